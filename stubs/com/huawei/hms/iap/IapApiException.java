// Stand-in for Huawei IAP's IapApiException.
package com.huawei.hms.iap;

import com.huawei.hms.support.api.client.Status;

public class IapApiException extends Exception {

    private final Status mStatus;

    public IapApiException(Status status) {
        mStatus = status;
    }

    public Status getStatus() {
        return mStatus;
    }
}
