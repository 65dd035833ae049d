package com.talsafen.promtservicelib;

import android.content.Context;

/**
 * Base of the connectors to a translation server of one's own; all it shares with them is in
 * BaseConnector.
 */
public abstract class PromtConnectImpl extends BaseConnector {

	public PromtConnectImpl(Context appContext) {
		super(appContext);
	}
}
