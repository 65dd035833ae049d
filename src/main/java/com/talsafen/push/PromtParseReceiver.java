/*
 * Base push receiver whose hooks subclasses override. By default it supplies statusbaricon and
 * ignores receive and open events.
 */
package com.talsafen.push;

import android.content.Context;
import android.content.Intent;

import com.talsafen.promtservicelib.R;

public class PromtParseReceiver {

    public final static String BROADCAST_PUSH_MSG = PromtParseReceiver.class.getName() + "_push_msg";

    /**
     * Ignores both arguments and always returns the same drawable.
     */
    protected int getSmallIconId(Context context, Intent intent) {
        return R.drawable.statusbaricon;
    }

    protected void onPushReceive(Context context, Intent intent) {
    }

    protected void onPushOpen(Context context, Intent intent) {
    }
}
