package ru.vellavio.adwired.menu;

import android.content.Context;

import ru.vellavio.adwired.banner.AdAction;
import ru.vellavio.adwired.utilites.Utilites;

/**
 * Базовый класс элемента всплывающего меню
 * 
 */
public abstract class AdMenuElement {
    /**
     * Контекст приложения
     */
    protected Context context;

    /**
     * Название элемента меню
     */
    protected String name;

    /**
     * Содержимое элемента меню
     */
    protected String content;

    protected void init(Context context, String name, String content) {
	this.context = context;
	this.name = name;
	this.content = content;
    }

    /**
     * Создание пустого элемента меню
     * 
     * @param context
     *            Контекст приложения
     */
    public AdMenuElement(Context context) {
	init(context, "", "");
    }

    /**
     * Создание элемента меню
     * 
     * @param context
     *            Контекст приложения
     * @param content
     *            Значение элемента меню
     */
    public AdMenuElement(Context context, String content) {
	init(context, "", content);
    }

    protected abstract String getDefaultName();

    /**
     * @return Название элемента меню
     */
    public String getName() {
	if (Utilites.isEmptyString(name)) {
	    name = getDefaultName();
	}
	return name;
    }

    /**
     * Установка названия элемента меню
     * 
     * @param name
     *            Название элемента меню
     */
    // TODO защитить от пустого имени кнопки меню
    public void setName(String name) {
	this.name = name;
    }

    /**
     * Установка содержимого элемента меню
     * 
     * @param content
     *            содержимое элемента меню
     */
    public void setContent(String content) {
	this.content = content;
    }

    /**
     * @return содержимое элемента меню
     */
    public String getContent() {
	return content;
    }

    @Override
    public String toString() {
	return name;
    }

    /**
     * Действие при нажатии на кнопку меню
     * 
     * @return тип действия, выполненного при нажатии на кнопку меню
     */
    public abstract AdAction onClick();
}
