package ru.vellavio.adwired.client.submitter.statistic;

import android.content.Context;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.vellavio.adwired.AWCore;
import ru.vellavio.adwired.banner.AdAction;
import ru.vellavio.adwired.client.submitter.AdAbstractJSON;
import ru.vellavio.adwired.client.submitter.AdAbstractSubmitter;
import ru.vellavio.adwired.db.AdDatabaseHelper;
import ru.vellavio.adwired.network.AWNetworkManager;
import ru.vellavio.adwired.utilites.AWDeviceInfo;
import ru.vellavio.adwired.utilites.AWLog;

/**
 * Sends one action statistic to the server together with the statistics kept while offline.
 * Without a connection, or when sending fails, the statistic is kept in the offline table for the
 * next time. Impressions and closures also update the banner's counters used for selection.
 */
public class AdStatisticSubmitter extends AdAbstractSubmitter {
	private static final String STATISTIC_SERVICE = "http://ads.sample-host.example/services/statistic";

	private Context context;
	private AdActionStatistic actionStatistic;

	public AdStatisticSubmitter(AWCore core, AdActionStatistic actionStatistic) {
		super(new StatisticData(core, actionStatistic));
		this.context = core.getContext();
		this.actionStatistic = actionStatistic;
	}

	/**
	 * Counts impressions and closures in the statistic table; other actions have no counter.
	 */
	public void incrementCounter() {
		AdAction action = actionStatistic.getAction();
		if (action == AdAction.IMPRESSION || action == AdAction.CLOSURE)
			AdDatabaseHelper.getInstance(context).getActionStatistic().incrementCounter(actionStatistic);
	}

	@Override
	public void start() {
		if (AWNetworkManager.isAnyTypeConnected(context))
			super.start();
		else
			AdDatabaseHelper.getInstance(context).getOfflineStatistic().insert(actionStatistic);
	}

	@Override
	protected URL getURL() {
		URL url = null;
		try {
			url = new URL(STATISTIC_SERVICE);
		} catch (Exception e) {
			AWLog.getInstance().writeErrorLine(e);
		}
		return url;
	}

	/**
	 * On success the sent offline statistics are dropped; on failure this one is kept offline.
	 */
	@Override
	protected void onInteractionFinished(boolean success) {
		if (success)
			AdDatabaseHelper.getInstance(context).getOfflineStatistic().clear();
		else
			AdDatabaseHelper.getInstance(context).getOfflineStatistic().insert(actionStatistic);
	}

	/**
	 * {"key":server key,"dev":device,"stat":[offline statistics..., this statistic]}
	 */
	private static class StatisticData extends AdAbstractJSON {
		public static final String KEY = "key";
		public static final String DEVICE = "dev";
		public static final String STATISTIC = "stat";

		private AWCore core;
		private AdActionStatistic actionStatistic;

		private StatisticData(AWCore core, AdActionStatistic actionStatistic) {
			this.core = core;
			this.actionStatistic = actionStatistic;
		}

		@Override
		public JSONObject toJSON() {
			JSONObject result = null;
			try {
				json = new JSONObject();
				Context context = core.getContext();
				JSONArray statistics = AdDatabaseHelper.getInstance(context).getOfflineStatistic().selectAll();
				statistics.put(actionStatistic.toJSON());
				putString(KEY, core.getServerKey());
				putString(DEVICE, new AWDeviceInfo(context).getUDID());
				json.put(STATISTIC, statistics);
				result = json;
			} catch (Exception e) {
				AWLog.getInstance().writeErrorLine(e);
			}
			return result;
		}
	}
}
