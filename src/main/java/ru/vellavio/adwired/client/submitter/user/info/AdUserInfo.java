/*
 * Builds the user-info JSON object: the device MAC address under dev plus name, number, age, male
 * and arpu as given to the constructor.
 */
package ru.vellavio.adwired.client.submitter.user.info;

import android.content.Context;

import org.json.JSONObject;

import ru.vellavio.adwired.client.submitter.AdAbstractJSON;
import ru.vellavio.adwired.utilites.AWDeviceInfo;
import ru.vellavio.adwired.utilites.AWLog;

/**
 * What the application tells about its user, sent with the device's MAC address.
 */
public class AdUserInfo extends AdAbstractJSON {
	public static final String DEVICE = "dev";
	public static final String USER_NAME = "usr";
	public static final String USER_NUMBER = "tel";
	public static final String AGE = "age";
	public static final String MALE = "male";
	public static final String ARPU = "arpu";

	private Context context;
	private String name;
	private String number;
	private int age;
	private int male;
	private int arpu;

	public AdUserInfo(Context context, String name, String number, int age, int male, int arpu) {
		this.context = context;
		this.name = name;
		this.number = number;
		this.age = age;
		this.male = male;
		this.arpu = arpu;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject result = null;
		try {
			// A fresh object on each call, replacing the inherited json field.
			json = new JSONObject();
			// putString logs and skips a failed put, so one bad field does not stop the rest; with
			// org.json a null value removes the key instead of storing it.
			putString(DEVICE, new AWDeviceInfo(context).getMACAddress());
			putString(USER_NAME, name);
			putString(USER_NUMBER, number);
			json.put(AGE, age);
			json.put(MALE, male);
			json.put(ARPU, arpu);
			result = json;
		} catch (Exception e) {
			AWLog.getInstance().writeErrorLine(e);
		}
		return result;
	}
}
