package com.talsafen.promtservicelib;

/**
 * Told by a connector when the active direction or the service data change.
 */
public interface IPromtServiceListener {
	/**
	 * True when the source language is written right to left; listeners that do not lay out text
	 * ignore it.
	 */
	default public void setRTLGravity(boolean isRTL) {
	}

	public PMTActivityHelper getHelper();

	public void onChangeDirection();

	public void onChangedServiceData();
}
