package ru.vellavio.adwired.client.submitter.statistic;

import org.json.JSONObject;

import ru.vellavio.adwired.banner.AdAction;
import ru.vellavio.adwired.banner.AdBanner;
import ru.vellavio.adwired.client.submitter.AdAbstractJSON;
import ru.vellavio.adwired.utilites.AWLog;

/**
 * One action on a place: which banner (empty for a request with no banner), what was done and
 * when, in server seconds.
 */
public class AdActionStatistic extends AdAbstractJSON {
	public static final String PLACE_ID = "pid";
	public static final String BANNER_ID = "ban";
	public static final String ACTION = "act";
	public static final String TIME = "time";

	private String placeId;
	private String bannerId;
	private AdAction action;
	private long time;

	public AdActionStatistic(char placeId, AdBanner banner, AdAction action, long time) {
		this.placeId = String.valueOf(placeId);
		this.bannerId = (banner != null) ? banner.getId() : "";
		this.action = action;
		this.time = time;
	}

	/**
	 * Rebuilds a statistic stored in the offline table. An unknown action code gives NO_ACTION.
	 */
	public AdActionStatistic(String placeId, String bannerId, int action, long time) {
		this.placeId = placeId;
		this.bannerId = bannerId;
		this.action = AdAction.NO_ACTION;
		for (AdAction value : AdAction.values())
			if (value.toInt() == action)
				this.action = value;
		this.time = time;
	}

	public String getPlaceId() {
		return placeId;
	}

	public String getBannerId() {
		return bannerId;
	}

	public AdAction getAction() {
		return action;
	}

	public int getActionInt() {
		return action.toInt();
	}

	public long getTime() {
		return time;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject result = null;
		try {
			json = new JSONObject();
			putString(PLACE_ID, placeId);
			putString(BANNER_ID, bannerId);
			json.put(ACTION, getActionInt());
			json.put(TIME, time);
			result = json;
		} catch (Exception e) {
			AWLog.getInstance().writeErrorLine(e);
		}
		return result;
	}
}
