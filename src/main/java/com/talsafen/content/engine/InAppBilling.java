package com.talsafen.content.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.talsafen.content.R;
import com.talsafen.promtservicelib.PMTUtils;

import g.b.c.c;
import g.b.c.d_2;
import g.b.c.e_2;
import g.b.c.f_2;
import g.b.c.g_2;
import g.b.c.i_2;

import java.util.ArrayList;
import java.util.List;

public class InAppBilling{
    private static final int ITEM_CANCELED = 1;

    private static d_2 mHelper;
    public static final int ITEM_PURCHASED = 0;


    public static class PurchaseDetails {
        public PurchaseDetails(String id, String descr, String price, boolean isPurchase){
            this.id = id;

            if (descr != null)
                this.descr = descr.trim();

            this.price = price;
            this.isPurchase = isPurchase;
        }
        String id;
        String price;
        String descr;
        boolean isPurchase;
    }

    private static boolean mInitSuccess = false;

    public static void init(Context context){
        init(context, null);
    }

    public static void init(Context context, final d_2.c listener){
        if (mHelper != null && mInitSuccess)
            return;

        close();

        mHelper = new d_2(context, context.getString(R.string.google_play_key));

        mHelper.a(new d_2.c() {
            @Override
            public void onIabSetupFinished(e_2 result) {
                mInitSuccess = result.b();

                if (listener != null)
                    listener.onIabSetupFinished(result);
            }
        });
    }

    public static void close(){
        if (mHelper != null) {
            try {
                mHelper.a();
            }
            catch (Exception e){
                //ничего не делаем
            }
        }

        mInitSuccess = false;
        mHelper = null;
    }

    public static boolean isInitSuccess(){
        return mInitSuccess;
    }

    public static final int RC_REQUEST = 10001; // Какое-то уникальное число

    public static boolean resultPurchase(int requestCode, int resultCode, Intent data){
        try {
            if (data != null) {
                data.getExtras();
            }

            return mHelper.a(requestCode, resultCode, data);
        }
        catch (Exception e){
            return false;
        }
    }

    public static void buyPurchase(final Activity activity, String itemName, final Handler handler){
        String payload;
        // Дополнительная строка, которая передаётся вместе с запросом покупки
        // и затем проверяется в verifyDeveloperPayload
        payload = PMTUtils.md5(itemName);

        try {
            mHelper.a(activity, itemName, RC_REQUEST,
                    new d_2.b() {
                        public void onIabPurchaseFinished(e_2 result, g_2 purchase) {
                            if (handler != null) {
                                handler.sendEmptyMessage(
                                        result.b() &&
                                        verifyDeveloperPayload(activity, purchase) ? ITEM_PURCHASED : ITEM_CANCELED);
                            }
                        }
                    }, payload);
        }
        catch (Exception e){
            if (handler != null) {
                handler.sendEmptyMessage(ITEM_CANCELED);
            }
        }
    }

    public static void buySubscription(final Activity activity, String itemName, String userToken, final Handler handler){
        try {
            mHelper.b(activity, itemName, RC_REQUEST,
                    new d_2.b() {
                        public void onIabPurchaseFinished(e_2 result, g_2 purchase) {
                            if (handler != null) {
                                handler.sendEmptyMessage(
                                        result.b() &&
                                        verifyDeveloperPayload(activity, purchase) ? ITEM_PURCHASED : ITEM_CANCELED);
                            }
                        }
                    }, userToken);
        }
        catch (Exception e){
            if (handler != null) {
                handler.sendEmptyMessage(ITEM_CANCELED);
            }
        }
    }

    public static List<PurchaseDetails> getPurchaseDetails(Context context, List<String> sku) throws InAppBillingException{
        List<PurchaseDetails> list = new ArrayList<PurchaseDetails>();

        f_2 inv = null;

        try {
            inv = mHelper.a(true, sku);
        } catch (c e) {
            throw new InAppBillingException();
        }

        if (sku != null) {
            for (String key : sku) {
                String descr = null;
                String price = null;

                g_2 purchase = null;
                i_2 details = null;

                if (inv != null) {
                    purchase = inv.b(key);
                    details = inv.c(key);
                }

                if (details != null) {
                    descr = details.a();
                    price = details.b();
                }

                list.add(new PurchaseDetails(key, descr, price, verifyDeveloperPayload(context, purchase)));
            }
        }
        return list;
    }

    static boolean verifyDeveloperPayload(Context context, g_2 purchase) {
        if (purchase == null) {
            return false;
        }

        String payload = purchase.a();

        if (payload == null) {
            return false;
        }

        String userId;

        userId = purchase.c();

        if (payload.equals(PMTUtils.md5(userId))){
            return true;
        }

        return false;
    }
}
