// Stand-in for the OneSignal SDK 4.x OneSignalRestClient. The OneSignal server cannot be reached
// here: every request fails, reported on a background thread as the SDK does.
package com.onesignal;

import org.json.JSONObject;

import java.io.IOException;

class OneSignalRestClient {

    static abstract class ResponseHandler {
        void onFailure(int statusCode, String response, Throwable throwable) {
        }
    }

    static void put(final String url, JSONObject jsonBody, final ResponseHandler responseHandler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (responseHandler != null) {
                    responseHandler.onFailure(0, null, new IOException("OneSignal server unreachable: " + url));
                }
            }
        }).start();
    }
}
