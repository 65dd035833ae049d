/*
 * Supplies an online connector, built with fixed identifying strings, to the shared translate
 * flow, and reports itself as not offline.
 */
package com.talsafen.services;

import android.content.Context;

import com.talsafen.pmtappfree.ONEConnector;
import com.talsafen.promtservicelib.IPromtConnector;

public class ClipboardTranslatorONE extends ClipboardTranslator {

    @Override
    public IPromtConnector createConnector(Context ctx) {
        return new ONEConnector(ctx, "PMTAndroid", "YOUR_API_KEY");
    }

    @Override
    public boolean isOffline() {
        return false;
    }

}
