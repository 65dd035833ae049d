/*
 * Records a banner id with its last update time and the place ids it may fill, and offers a
 * comparison by update time and a logged per-place check.
 */
package ru.vellavio.adwired.banner;

import ru.vellavio.adwired.utilites.AWLog;

public class AdItem {

    String bannerId;
    long lastUpdateTime;
    String placesIds;

    public AdItem(String bannerId, long lastUpdateTime, String placesIds) {
        this.bannerId = bannerId;
        this.lastUpdateTime = lastUpdateTime;
        this.placesIds = placesIds;
    }

    public String getBannerId() {
        return bannerId;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public String getPlacesIds() {
        return placesIds;
    }

    public boolean isMoreRecent(AdItem comparingItem) {
        // False for null or for equal times.
        return (comparingItem != null) && (lastUpdateTime > comparingItem.lastUpdateTime);
    }

    /**
     * Each character of placesIds is one place id, so "ab" suits 'b' but not 'c'. placesIds must
     * be non-null.
     */
    public boolean isSuitableForPlaceId(char placeId) {
        boolean isSuitable = (placesIds.indexOf(placeId) >= 0);
        AWLog.getInstance().isSuitablePid(placeId, isSuitable);
        return isSuitable;
    }
}
