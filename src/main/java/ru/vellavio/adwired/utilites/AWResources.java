/*
 * Holds the SDK's user-visible strings, such as menu labels, dialog buttons and callback form
 * texts, in one shared instance. The constructor picks Russian when the device locale's language
 * is ru, and English for every other language or a missing locale. Each init method assigns all of
 * the public fields. Menu elements read fields such as link_button and call_button through
 * getInstance.
 */
package ru.vellavio.adwired.utilites;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class AWResources {
	
	/**
	 * Created on the first getInstance call and kept for the life of the process, so the language
	 * chosen then stays fixed even if the device locale changes later.
	 */
	private static AWResources mThis = null;

	public String menu_title;
	public String connection_offline;
	public String dialog_continue;
	public String dialog_yes;
	public String dialog_no;
	public String dialog_accept;
	public String dialog_deny;
	public String dialog_cancel;
	public String open_link_title;
	public String open_link_message;
	public String callback_button;
	public String callback_title;
	public String callback_message;
	public String callback_info_title;
	public String callback_number;
	public String callback_name;
	public String callback_send;
	public String call_button;
	public String email_button;
	public String link_button;
	public String gps_button;
	
	
	/**
	 * Reads only the context's resources and keeps no reference to it, so the context passed in is
	 * not held by the singleton.
	 */
	private AWResources(Context context) {
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		Locale loc = config.locale;
		if (loc != null) {
			String lang = loc.getLanguage();
			// Only the language code counts, so ru_RU and ru_UA both get Russian, while en, de or
			// an empty code get English.
			switch (lang) {
			case "ru":
				initRu();
				break;
			case "en":
			default:
				initEn();
				break;
			}
		} else {
			initEn();
		}
	}
	
	private void initRu() {
		menu_title = "Выберите действие";
		// The message is split across two literals mid-word, and the concatenation restores the
		// full text.
		connection_offline = "Для выполнения данной операции требуется подключение к интернету.По" +
				"жалуйста убедитесь, что вы подключены и попробуйте снова.";


        dialog_yes = "Да";
        dialog_no = "Нет";
        dialog_accept = "Принимаю";
		dialog_deny = "Не принимаю";
		dialog_cancel = "Отмена";
		dialog_continue = "Продолжить";

		
		open_link_title = "Открыть ссылку";
		open_link_message = "Открыть ссылку во внешнем браузере?";
		callback_button = "Запрос звонка";
		callback_title = "Запрос на передачу данных"; 
		callback_message = "Сведения о вашем телефонном номере передаются по защищенному протоколу " +
				"связи и недоступны третьим лицам. Неприкосновенность ваших персональных данных " +
				"гарантируется на основании закона \"О персональных данных\"";
		callback_info_title = "Запрос персональной информации";
		callback_number = "Номер телефона";
		callback_name = "ФИО";
		callback_send = "Отправить";
		call_button = "Позвонить";
		email_button = "Отправить E-mail";
		link_button = "Открыть ссылку";
		gps_button = "Показать на карте";
	}
	
	private void initEn() {
		menu_title = "Select an action";
		connection_offline = "This operation require an internet connection. Please make sure that you are connected and try again. ";
		dialog_yes = "Yes";
		dialog_no = "No";
		dialog_accept = "Accept";
		dialog_deny = "Deny";
		dialog_cancel = "Cancel";
		dialog_continue = "Continue";
		open_link_title = "Open link";
		open_link_message = "Open link in external browser?";
		callback_button = "Callback request";
		callback_title = "Sending data request"; 
		callback_message = "Information about your phone number sending via " +
				"security connection and it is not available for third party. " +
				"Your privacy is ensured based on the \"About Personal Data\" law.";
		callback_info_title = "Personal information request";
		callback_number = "Phone number";
		callback_name = "Full name";
		callback_send = "Send";
		call_button = "Make phone call";
		email_button = "Send E-mail";
		link_button = "Open link";
		gps_button = "Show on map";	
	}
	
	/**
	 * Every call after the first returns the existing instance and ignores its context argument.
	 */
	public static AWResources getInstance(Context context) {
		if (mThis == null) {
			synchronized (AWResources.class) {
				mThis = new AWResources(context);
			}
		}
		return mThis;
	}
}
