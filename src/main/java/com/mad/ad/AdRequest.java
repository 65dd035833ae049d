package com.mad.ad;

import android.content.Context;

/**
 * A banner request. Its URL carries the device parameters, the partner (pid) and space (p) ids and
 * the banner size; see BaseRequest.
 */
public class AdRequest {

	private AdRequest() {
	}

	String getUrl(Context context, Dimension dimension, String partnerId, String spaceId, boolean testMode, boolean debugMode) {
		return BaseRequest.buildRequestUrl(context, dimension, partnerId, spaceId, 1, null, testMode, debugMode);
	}

	public static class Builder {

		public Builder() {
		}

		public AdRequest getRequest() {
			return new AdRequest();
		}
	}
}
