// Stand-in for Huawei HMS Analytics (not served): keeps the events it is given; sends nothing.
package com.huawei.hms.analytics;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class HiAnalyticsInstance {

    private final List<String> events = new ArrayList<>();

    public void onEvent(String eventId, Bundle params) {
        events.add(eventId);
    }

    public void pageStart(String pageName, String pageClassOverride) {
        events.add("page:" + pageName);
    }
}
