package ru.vellavio.adwired.client.submitter;

import org.json.JSONObject;

import ru.vellavio.adwired.utilites.AWLog;

/**
 * Data sent to the server as one JSON object. Subclasses fill json in toJSON.
 */
public abstract class AdAbstractJSON {

	protected JSONObject json;

	protected void putString(String key, String value) {
		try {
			json.put(key, value);
		} catch (Exception e) {
			AWLog.getInstance().writeErrorLine(e);
		}
	}

	public abstract JSONObject toJSON();
}
