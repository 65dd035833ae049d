package com.talsafen.services;

import android.content.Context;

import com.talsafen.offlinelib.OfflineConnector;
import com.talsafen.promtservicelib.IPromtConnector;
import com.talsafen.promtservicelib.PromtServiceException;

public class ClipboardTranslatorOffline extends ClipboardTranslator {

    @Override
    public IPromtConnector createConnector(Context ctx) throws PromtServiceException {
        // Neither the push receiver nor the clipboard service is registered again: the service
        // that owns this translator is already running.
        return new OfflineConnector(ctx, null, null, false, false);
    }

    @Override
    public boolean isOffline() {
        return true;
    }

}
