/*
 * Builds a JSON body with the app id, player id and, when given, the device type, then PUTs it to
 * the notification's report_received path; a JSON building failure is logged as an error and
 * nothing is sent.
 */
package com.onesignal;

import org.json.JSONException;
import org.json.JSONObject;

class DirectReceiptReporter {

    void sendReceivedReceipt(String appId, String userId, Integer deviceType, String notificationId, OneSignalRestClient.ResponseHandler responseHandler) {

        try {
            JSONObject jsonBody = new JSONObject()
                    .put("app_id", appId)
                    .put("player_id", userId);

            if (deviceType != null)
                jsonBody.put("device_type", deviceType);

            OneSignalRestClient.put("notifications/" + notificationId + "/report_received", jsonBody, responseHandler);

        } catch (JSONException e) {
            OneSignal.Log(OneSignal.LOG_LEVEL.ERROR, "Generating direct receive receipt:JSON Failed.", e);
        }
    }
}
