// Stand-in for Google Play's old in-app billing v3 AIDL interface IInAppBillingService. There is no
// Play Store here: every call answers BILLING_UNAVAILABLE (3), so nothing is ever bought.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    abstract class Stub {

        private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

        public static IInAppBillingService asInterface(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Unlike the AIDL-generated Stub, whose proxy sends each call through the binder to
            // the Play Store service, this object never calls the binder; it only hands it back
            // from asBinder.
            return new IInAppBillingService() {
                @Override
                public int isBillingSupported(int apiVersion, String packageName, String type) {
                    return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                }

                @Override
                public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                    return unavailable();
                }

                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                    return unavailable();
                }

                @Override
                public IBinder asBinder() {
                    return obj;
                }
            };
        }

        private static Bundle unavailable() {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
            return bundle;
        }
    }
}
