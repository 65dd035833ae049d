/*
 * Sends AdUserInfo to the user-info service through AdAbstractSubmitter, which does all the
 * posting.
 */
package ru.vellavio.adwired.client.submitter.user.info;

import android.content.Context;

import java.net.URL;

import ru.vellavio.adwired.client.submitter.AdAbstractSubmitter;
import ru.vellavio.adwired.utilites.AWLog;

/**
 * Posts the user info once; the result is not used.
 */
public class AdUserInfoSubmitter extends AdAbstractSubmitter {
	private static final String USER_INFO_SERVICE = "http://ads.sample-host.example/services/user-info";

	public AdUserInfoSubmitter(Context context, AdUserInfo info) {
		super(info);
	}

	@Override
	protected URL getURL() {
		URL url = null;
		// Logged and null if the address cannot be parsed.
		try {
			url = new URL(USER_INFO_SERVICE);
		} catch (Exception e) {
			AWLog.getInstance().writeErrorLine(e);
		}
		return url;
	}

	/**
	 * Empty: success or failure leaves no trace beyond what the base class logs.
	 */
	@Override
	protected void onInteractionFinished(boolean success) {
	}
}
