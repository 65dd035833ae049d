/*
 * Map menu item whose content is a "lat,lon" pair turned into a maps query URL, which the parent
 * URL element opens on click.
 */
package ru.vellavio.adwired.menu;

import android.content.Context;

import ru.vellavio.adwired.banner.AdAction;
import ru.vellavio.adwired.utilites.AWLog;
import ru.vellavio.adwired.utilites.AWResources;
import ru.vellavio.adwired.utilites.Utilites;

/**
 * Элемент всплывающего меню "Показать на карте"
 * 
 */
public class GPSElement extends UrlElement {
    /**
     * Широта
     */
    private float latitude;
    
    /**
     * Долгота
     */
    private float longitude;

    /**
     * Имя кнопки по умолчанию
     */
    @Override
    protected void init(Context context, String name, String content) {
	// The base constructors call init, so this override fixes the button name to the map label;
	// content given to a constructor is stored as-is, without the parsing in setContent.
	super.init(context, AWResources.getInstance(context).gps_button, content);
    }

    public GPSElement(Context context) {
	super(context);
    }

    public GPSElement(Context context, String content) {
	super(context, content);
    }

    @Override
    public AdAction onClick() {
	// Any result of the URL click other than NO_ACTION is reported as SHOW_ON_MAP.
	return super.onClick() != AdAction.NO_ACTION ? AdAction.SHOW_ON_MAP : AdAction.NO_ACTION;
    }

    /**
     * Установка GPS-координат
     * @param latitude широта
     * @param longitude долгота
     */
    public void setLocation(float latitude, float longitude) {
	this.latitude = latitude;
	this.longitude = longitude;
	String url = String.format("http://maps.google.com/maps?q=%s,%s", Float.valueOf(latitude).toString(), Float.valueOf(longitude).toString());
	// Calls the parent setContent directly, because this class's override would try to parse the
	// URL as coordinates instead of storing it.
	super.setContent(url);
	AWLog.getInstance().setMapLocation(url);
    }

    /**
     * @return широта
     */
    public float getLatitude() {
	return latitude;
    }

    /**
     * @return долгота
     */
    public float getLongitude() {
	return longitude;
    }

    @Override
    public void setContent(String content) {
	AWLog.getInstance().setMapContent(content);
	if (!Utilites.isEmptyString(content)) {

	    // Needs exactly two comma-separated numbers: "55.75,37.62" becomes setLocation(55.75,
	    // 37.62) and a maps URL; any other shape or an unparseable number leaves the stored
	    // content unchanged.
	    String[] xy = content.split(",");
	    if (xy.length == 2) {
		try {
		    float x = Float.valueOf(xy[0]).floatValue();
		    float y = Float.valueOf(xy[1]).floatValue();
		    setLocation(x, y);
		}
		catch (Exception e) {
		    AWLog.getInstance().writeErrorLine(e);
		}
	    }
	}
    }

}
