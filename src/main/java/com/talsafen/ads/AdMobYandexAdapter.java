/*
 * Adapter built by AdMobLoader's YANDEX constant; it keeps nothing from its block id.
 */
package com.talsafen.ads;

public class AdMobYandexAdapter extends BaseCustomEventBanner
{
    public AdMobYandexAdapter(String blockId)
    {
    }
}
