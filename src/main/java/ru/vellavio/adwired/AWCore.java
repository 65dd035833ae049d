/*
 * Central singleton of the ad client. It keeps the server key, next refresh time and server clock
 * shift in shared preferences, starts background list refreshes through AWCoreUpdater, and
 * receives their result as the updater's listener. On each banner request it may start a refresh,
 * counts the request, reports it as a statistic, and lets BannerSelector pick a cached banner from
 * the database. When a refreshed list arrives, DBWriter fetches structures for new or newer
 * banners, stores them and replaces the stored item list. The request counter and the time shift
 * are shared with BannerSelector, whose page frequency and stop time checks read them.
 */
package ru.vellavio.adwired;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import ru.vellavio.adwired.banner.AdAction;
import ru.vellavio.adwired.banner.AdBanner;
import ru.vellavio.adwired.banner.AdItem;
import ru.vellavio.adwired.banner.AdOrientation;
import ru.vellavio.adwired.client.submitter.statistic.AdActionStatistic;
import ru.vellavio.adwired.client.submitter.statistic.AdStatisticSubmitter;
import ru.vellavio.adwired.client.submitter.user.info.AdUserInfo;
import ru.vellavio.adwired.client.submitter.user.info.AdUserInfoSubmitter;
import ru.vellavio.adwired.db.AdDatabaseHelper;
import ru.vellavio.adwired.network.AWNetworkManager;
import ru.vellavio.adwired.utilites.AWLog;
import ru.vellavio.adwired.utilites.Utilites;

public final class AWCore implements IAWCoreUpdaterListener {
	/**
	 * Set both by getInstance and by the constructor; once set, later getInstance calls return it
	 * and ignore their context.
	 */
	private static AWCore mThis;
	private Context mContext;
	private String SETTINGS_FILE = "adwired.dat";
	private String SETTINGS_SERVER_KEY = "KEY";
	private String SETTINGS_NEXT_UPDATE_TIME = "UPDATE_TIME";
	private String SETTINGS_SERVER_TIME_SHIFT = "CLOCK_ERROR";

	/**
	 * Counts banner requests since the instance was created. It is incremented before each
	 * selection and is not persisted, so page frequency counting restarts with the process.
	 */
	private int mRequestsCount;
	/**
	 * Device-clock time after which the next banner request starts a refresh. It is 0 until a list
	 * has been loaded, so the first request refreshes.
	 */
	private long mNextUpdateTime;
	/**
	 * Device time minus server time; subtracting it from device time expresses a timestamp on the
	 * server clock.
	 */
	private long mServerTimeShift;
	private String mServerKey;

	private AWCoreUpdater mCoreUpdater;

	/**
	 * Set by DBWriter when the stored item list was empty before a refresh; the next
	 * getBannerForPid clears it and starts one more refresh after selecting.
	 */
	private boolean repeatRefresh;

	private AWCore(Context context) {
		mThis = this;

		mContext = context;

		mRequestsCount = 0;
		loadSettings();
		repeatRefresh = false;
	}

	public Context getContext() {
		return mContext;
	}
	
	public String getServerKey() {
		return mServerKey;
	};

	/**
	 * Missing preferences fall back to an empty key and zero times; on an exception it is logged
	 * and fields not yet read keep their defaults.
	 */
	private void loadSettings() {
		try {
			SharedPreferences preferences = mContext.getSharedPreferences(
					SETTINGS_FILE, Context.MODE_PRIVATE);
			mServerKey = preferences.getString(SETTINGS_SERVER_KEY, "");
			mNextUpdateTime = preferences.getLong(SETTINGS_NEXT_UPDATE_TIME, 0);
			mServerTimeShift = preferences
					.getLong(SETTINGS_SERVER_TIME_SHIFT, 0);
		} catch (Exception e) {
			AWLog.getInstance().writeErrorLine(e);
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	// Creation / loading //
	// //////////////////////////////////////////////////////////////////////////////////

	public static AWCore getInstance(final Context context) {
		// The class lock makes concurrent first calls create one instance; only the first caller's
		// context is stored.
		synchronized (AWCore.class) {
			if (mThis == null)
				mThis = new AWCore(context);
		}
		return mThis;
	}

	// ---------------------------------------------------------------------------------------------------
	// Starts loading the banner list in the background
	// unless a load is already running or there is no connection

	protected void refreshBanners() {
		// The first updater is created only so isAlive can be asked; its thread was never started,
		// so it reports false.
		if (mCoreUpdater == null) {
			mCoreUpdater = new AWCoreUpdater(this, mContext);
		}
		// A new updater is built for each load, so no second load starts while the current
		// updater's thread runs, and none starts while offline.
		if (!mCoreUpdater.isAlive()
				&& AWNetworkManager.isAnyTypeConnected(mContext)) {
			mCoreUpdater = new AWCoreUpdater(this, mContext);
			mCoreUpdater.loadBannersListItems();
		}
	}

	// Is the time to refresh banners structure given
	// for the client right now
	private boolean isTimeToRefresh() {
		long currDeviceTime = Utilites.getCurrentTime();
		return currDeviceTime > mNextUpdateTime;
	}

	/**
	 * The counter is incremented before selection so page frequency sees this request's number,
	 * and the REQUEST statistic is sent with no banner before one is chosen. Returns null when
	 * nothing suits.
	 */
	protected AdBanner getBannerForPid(char placeId, String placeKeyWords) {
		if (isTimeToRefresh())
			refreshBanners();

		mRequestsCount++;
		sendAction(placeId, null, AdAction.REQUEST);
		BannerSelector selector = new BannerSelector(mContext, placeId,
				placeKeyWords);

		AdBanner selectedBanner = selector.selectBannerFromDB();
		// Starts the follow-up refresh that DBWriter requested, on the first request after the
		// flag was set.
		if(repeatRefresh) repeatRefresh();

		return selectedBanner;
	}

	private void repeatRefresh() {
		repeatRefresh = false;
		refreshBanners();
	}

	/**
	 * Example: device time 1000, nextUpdateTime 300 and serverTime 950 give mNextUpdateTime 1300
	 * and a shift of 50, so a later device time of 1100 is sent as 1050.
	 */
	private void updateRefreshParams(String challengeKey,
			int nextUpdateTime, int serverTime) {
		long deviceTime = Utilites.getCurrentTime();
		mServerKey = challengeKey;
		mNextUpdateTime = nextUpdateTime + deviceTime;
		mServerTimeShift = deviceTime - serverTime;
		saveSettings();
	}

	/**
	 * Runs on the updater's background thread when parsing reaches the end of the root element. A
	 * list that Utilites.isEmptyArray reports as empty leaves settings and database unchanged, so
	 * the next request still sees the old refresh time.
	 */
	@Override
	public void onCoreLoadedListener(
			ArrayList<AdItem> newBannerListItems, String challengeKey, int nextUpdateTime,
			int serverTime) {
		if (!Utilites.isEmptyArray(newBannerListItems)) {
			updateRefreshParams(challengeKey, nextUpdateTime,
					serverTime);
			DBWriter writer = new DBWriter(mContext);
			writer.loadBannersXml(newBannerListItems);
		}
	}

	private void saveSettings() {
		SharedPreferences preferences = mContext.getSharedPreferences(
				SETTINGS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(SETTINGS_SERVER_KEY, mServerKey);
		editor.putLong(SETTINGS_NEXT_UPDATE_TIME, mNextUpdateTime);
		editor.putLong(SETTINGS_SERVER_TIME_SHIFT, mServerTimeShift);
		// commit writes synchronously, so the values are on disk before this method returns.
		editor.commit();
	}

	/*---------------------------------------------------------------------------------------------------
	 * Interactions with slave server
	---------------------------------------------------------------------------------------------------*/
	public void sendAction(char placeId, AdBanner banner,
			AdAction action) {
		// NO_ACTION produces no statistic; other actions are timestamped on the server clock,
		// which is device time minus mServerTimeShift.
		if (action != AdAction.NO_ACTION) {
			long currentTime = Utilites.getCurrentTime()
					- mServerTimeShift;
			AdActionStatistic actionStatistic = new AdActionStatistic(placeId, banner,
					action, currentTime);
			submitStatistics(actionStatistic);
		}
	}

	private void submitStatistics(AdActionStatistic actionStatistic) {
		AdStatisticSubmitter submitter = new AdStatisticSubmitter(
				this, actionStatistic);
		// The counter is incremented before start, once per submitter.
		submitter.incrementCounter();
		submitter.start();
	}

	public void submitUserInfo(AdUserInfo info) {
		AdUserInfoSubmitter submitter = new AdUserInfoSubmitter(
				getContext(), info);
		submitter.start();
	}

	/**
	 * Applies a refreshed item list: fetches banner structures through AWClient, stores them, then
	 * replaces the stored item table. Each instance handles one list.
	 */
	private class DBWriter {

		private AWClient mClient;

		private ArrayList<AdBanner> mBannersToCache;
		private ArrayList<AdItem> mItemsToCache;

		/**
		 * Item list as stored before this refresh, used to tell new and changed banners from
		 * unchanged ones.
		 */
		private ArrayList<AdItem> mBannersListItems;

		private AdDatabaseHelper dbHelper;

		protected DBWriter(Context context) {
			mClient = new AWClient(context);

			mBannersListItems = new ArrayList<AdItem>();

			mBannersToCache = new ArrayList<AdBanner>();
			mItemsToCache = new ArrayList<AdItem>();

			dbHelper = AdDatabaseHelper.getInstance(context);
		}

		private void readItemsFromDB() {
			mBannersListItems = dbHelper.getBannerItems().selectAll();
		}

		/**
		 * Linear search matching ids case-insensitively; returns null when the banner was not
		 * stored before.
		 */
		private AdItem getBannerListItem(String bannerId) {
			AdItem currDBItem = null;
			for (AdItem dbItem : mBannersListItems)
				if (bannerId.equalsIgnoreCase(dbItem.getBannerId())) {
					currDBItem = dbItem;
					break;
				}
			return currDBItem;
		}
		/**
		 * Every new item is kept for the item table, but a structure is requested only for an item
		 * that is new or more recent than its stored copy. A null structure is skipped while its
		 * item is still stored.
		 */
		private void loadBannersXml(ArrayList<AdItem> newItems) {
			readItemsFromDB();
			for (AdItem newItem : newItems) {
				mItemsToCache.add(newItem);
				AdItem currDBItem = getBannerListItem(newItem.getBannerId());
				if (currDBItem == null || newItem.isMoreRecent(currDBItem)) {
					AdBanner currBanner = mClient.loadBannerStructure(newItem
							.getBannerId());
					if (currBanner != null)
						mBannersToCache.add(currBanner);
				}
			}

			updateDB();
		}

		// Save information in the DataBase
		private void updateDB() {
			if (!Utilites.isEmptyArray(mBannersToCache))
				for (AdBanner banner : mBannersToCache) {
					dbHelper.getBanners().insert(banner);
				}
			// An empty stored list means this refresh filled the cache for the first time, so
			// another refresh is requested through repeatRefresh.
			if (mBannersListItems.size() == 0)
				repeatRefresh = true;
			// The table is cleared and rewritten, so items missing from the new list disappear;
			// banner structures are only inserted here, never removed.
			dbHelper.getBannerItems().clear();

			for (AdItem item : mItemsToCache) {
				dbHelper.getBannerItems().insert(item);
			}
		}
	}

	/**
	 * Picks one banner for a place from the database, for a single request.
	 */
	private class BannerSelector {
		private AdDatabaseHelper dbHelper;

		private char mPlaceId;
		private String mPlaceKeyWords;

		// This ArrayList is used for selection the suitable banner
		private ArrayList<AdItem> mBannerListItems;
		// Banners, last show times and suspension flags are stored
		// at the same index as their item in mBannerListItems
		private ArrayList<AdBanner> mBanners;
		private ArrayList<Integer> mBannersLastShowTime;
		private ArrayList<Boolean> mIsBannersSuspended;

		protected BannerSelector(Context context, char placeId, String placeKeyWords) {
			mBannerListItems = new ArrayList<AdItem>();
			mBanners = new ArrayList<AdBanner>();
			mBannersLastShowTime = new ArrayList<Integer>();
			mIsBannersSuspended = new ArrayList<Boolean>();

			mPlaceId = placeId;
			mPlaceKeyWords = placeKeyWords;

			dbHelper = AdDatabaseHelper.getInstance(context);
		}

		/**
		 * Item rows without a stored structure are deleted and skipped, which keeps the four lists
		 * aligned by index.
		 */
		private void initFieldsFromDB() {
			ArrayList<AdItem> dbItems = dbHelper.getBannerItems().selectAll();
			if (!Utilites.isEmptyArray(dbItems)) {
				for (AdItem item : dbItems) {
					String currentBannerId = item.getBannerId();
					AdBanner currBanner = dbHelper.getBanners()
							.select(currentBannerId);
					if (currBanner == null) {
						dbHelper.getBannerItems().delete(currentBannerId);
						continue;
					}
					mBannerListItems.add(item);
					mBanners.add(currBanner);
					mBannersLastShowTime.add(dbHelper.getActionStatistic()
							.selectBannerLastShowTime(currentBannerId));
					mIsBannersSuspended.add(dbHelper.getActionStatistic()
							.isBannerSuspended(currBanner));
				}
			}
		}

		/**
		 * Chooses, among suitable banners, the one with the smallest last show time; ties keep the
		 * lowest index because the comparison is strict. Example: times 50, 20, 20, all suitable,
		 * give index 1. A banner is checked only if its time is below the best so far. When
		 * nothing suits or the cache is empty, a refresh starts and null is returned.
		 */
		protected AdBanner selectBannerFromDB() {
			initFieldsFromDB();
			AdBanner banner = null;
			if (Utilites.isEmptyArray(mBanners) == false
					&& Utilites.isEmptyArray(mBannersLastShowTime) == false
					&& Utilites.isEmptyArray(mIsBannersSuspended) == false) {
				// anyBanner is a helper full with last show time of any
				// suitable banner
				int lastShowTimeAnyBanner = Integer.MAX_VALUE;
				for (int i = 0; i < mBanners.size(); i++) {
					int currBannerLastShowTime = mBannersLastShowTime.get(i);
					if (currBannerLastShowTime < lastShowTimeAnyBanner) {
						boolean isSuitable = isSuitable(i,
								currBannerLastShowTime);
						if (isSuitable) {
							banner = mBanners.get(i);
							lastShowTimeAnyBanner = currBannerLastShowTime;
						}
					}
				}
				if (banner == null)
					refreshBanners();
			} else
				refreshBanners();
			return banner;
		}

		// 1. Don't this banner (structure) suit to this pid
		// 2. Does this banner (structure) have any suitable banners (target)
		// - Does the stop time of campaign is not over
		// - Does any targets suit by all parameters
		protected boolean isSuitable(int index, int currBannerLastShowTime) {
			boolean suitable = true;
			AdItem currItem = mBannerListItems.get(index);
			if (currItem.isSuitableForPlaceId(mPlaceId) == false)
				suitable = false;
			else {
				AdBanner currBanner = mBanners.get(index);
				suitable = isSuitableByTargeting(currBanner,
						currBannerLastShowTime,
						mIsBannersSuspended.get(index));
			}
			return suitable;
		}

		private boolean isSuitableByTargeting(AdBanner banner, int lastShowTime,
				boolean isSuspended) {
			// The checks short-circuit from left to right, so one failing check skips the rest,
			// including the orientation logging.
			return banner != null
					&& isSuitableByTimeFrequency(banner.getTimeFrequency(),
							lastShowTime)
					&& isSuitableByPageFrequency(banner.getRequestFrequency())
					&& isSuitableByOrientation(banner)
					&& isCompanyNotOver(banner.getStopTime())
					&& AWNetworkManager.isSuitableByConnectionType(banner,
							mContext) && !isSuspended
					&& isSuitableByKeyWords(mPlaceKeyWords, banner);
		}

		private boolean isSuitableByTimeFrequency(int bannerTimeFrequency,
				int currentBannerLastShowTime) {
			long currentTime = Utilites.getCurrentTime();
			// Zero disables the check; otherwise the banner suits once current time minus
			// frequency reaches its last show time. Example: frequency 60 and last show 1000 make
			// it suitable from time 1060.
			return bannerTimeFrequency == 0
					|| currentTime - bannerTimeFrequency >= currentBannerLastShowTime;
		}

		private boolean isSuitableByPageFrequency(int bannerPageFrequency) {
			// Zero disables the check; otherwise only every nth request qualifies. Example:
			// frequency 3 suits requests 3, 6 and 9.
			return bannerPageFrequency == 0
					|| mRequestsCount % bannerPageFrequency == 0;
		}

		private boolean isSuitableByOrientation(AdBanner banner) {
			boolean show = false;
			int rotation = Utilites.getScreenRotation(mContext);
			AWLog.getInstance().orientationsCount(banner);
			// The first orientation with the current rotation decides; if no rotation matches, the
			// banner is not shown.
			for (AdOrientation orientation : banner.getOrientations()) {
				AWLog.getInstance().compareRotations(rotation, orientation.getRotation());
				if (orientation.getRotation() == rotation) {
					show = orientation.isAllowed();
					break;
				}
			}
			AWLog.getInstance().isSuitableByOrientation(show);
			return show;
		}

		private boolean isCompanyNotOver(long bannerStopTime) {
			long currentTime = Utilites.getCurrentTime();
			// Zero means no stop time; otherwise the current time, converted to the server clock,
			// must not pass the stop time.
			return bannerStopTime == 0
					|| currentTime - mServerTimeShift <= bannerStopTime;
		}

		// Suitable when either side has no key words
		// or at least one place key word matches a banner key word
		private boolean isSuitableByKeyWords(String placeKeyWords,
				AdBanner banner) {
			boolean suitable = true;
			ArrayList<String> placeKeyWordsArray = Utilites
					.getKeyWordsArray(placeKeyWords);
			ArrayList<String> bannerKeyWordsArray = Utilites
					.getKeyWordsArray(banner.getKeyWords());
			if (!Utilites.isEmptyArray(placeKeyWordsArray)
					&& !Utilites.isEmptyArray(bannerKeyWordsArray)) {
				for (String placeWord : placeKeyWordsArray) {
					for (String bannerWord : bannerKeyWordsArray) {
						// Comparison is exact and case-sensitive.
						if (placeWord.equals(bannerWord)) {
							return suitable;
						}
					}
				}
				suitable = false;
			}
			return suitable;
		}
	}
}
