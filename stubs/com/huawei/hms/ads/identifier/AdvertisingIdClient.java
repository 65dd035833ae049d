// Stand-in for Huawei HMS Ads' identifier AdvertisingIdClient. There is no HMS Core here, so asking
// for the OAID throws IOException, as it does on a device without it.
package com.huawei.hms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    public static final class Info {
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("HMS Core is not available");
    }
}
