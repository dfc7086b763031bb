/*
 * Builds in-app purchase and subscription requests as JSON payloads and enqueues each one through
 * Message under its own message id, with the caller's StatusCallback receiving the reply. Most
 * payloads carry app_id and app_key read from the shared Identity instance, plus the component
 * name and Api.version(). isReady is the only method here that stores the app key, and the app id
 * must be set on Identity by other code or it stays empty. The overlay senders instead pass the
 * caller's string through as the content.
 */
package com.htc.viveport.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.htc.viveport.Api;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPManager {
    private static final String TAG = "IAPManager";

    private static final int MSG_IAP_INIT = 100000;
    private static final int MSG_IAP_QUERY = 100001;
    private static final int MSG_IAP_REQUEST = 100002;
    private static final int MSG_LAUNCH_OVERLAY = 100020;
    private static final int MSG_IAP_GET_BALANCE = 100011;
    private static final int MSG_IAP_PURCHASE = 100005;

    private static final int MSG_IAP_QUERY_SUBSCRIPTION = 100031;
    private static final int MSG_IAP_REQUEST_SUBSCRIPTION = 100032;
    private static final int MSG_IAP_SUBSCRIBE = 100035;
    private static final int MSG_IAP_REQUEST_SUBSCRIPTION_WITH_PLANID = 100036;

    private static final int MSG_QUICKPAY_QUERY_PURCHASE_LIST = 100038;

    private static final int MSG_IAP_CANCEL_SUBSCRIPTION = 100034;

    private static final int MSG_ID_IAP_PREPARE_OVERLAY_SCENECHANGE = 100500;
    private static final int MSG_ID_IAP_PURCHASE_END = 100504;
    private static final int MSG_ID_IAP_PURCHASE_ITEM = 100505;
    private static final int MSG_ID_IAP_LAUNCH_NOTIFY = 100506;

    /**
     * Defaults: status "success", start "0" and size "-1".
     */
    public static void query(Context ctx, Api.StatusCallback cb) {
        String status = "success";
        String start = "0";
        String size = "-1";
        // The defaults go through the five-argument query, so they are sent under the
        // purchase-list id, not under MSG_IAP_QUERY.
        query(ctx, cb, status, start, size);
    }

    /**
     * query order list
     *
     * @param ctx
     * @param cb
     * @param status
     * @param start
     * @param size
     */
    public static void query(Context ctx, Api.StatusCallback cb, String status, String start,
      String size) {
        // Every value here is a string, so size "-1" goes out as the JSON string "-1", not as a
        // number.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id",
              Identity.getInstance().getAppId()).put("app_key",
              Identity.getInstance()
                .getAppKey()).put("status", status).put("start", start).put(
              "size", size).put("component_name",
              "viveport_api_android").put("component_version",
              Api.version());
        } catch (JSONException e) {
            // A JSONException is only printed, here and in every builder below, and the message is
            // still enqueued with the fields added before the error.
            e.printStackTrace();
        }

        // This form lists orders under MSG_QUICKPAY_QUERY_PURCHASE_LIST. The three-argument query
        // further down sends a single purchase_id under MSG_IAP_QUERY; the two overloads differ
        // only in argument count.
        Message.create().setId(MSG_QUICKPAY_QUERY_PURCHASE_LIST).setContent(jsonObject.toString()).setStatusCallback(cb).enqueue(ctx);
    }

    /**
     * Sends only the identity and version fields, with no query parameters.
     */
    public static void getBalance(Context ctx, Api.StatusCallback cb) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey())
                    .put("component_name", "viveport_api_android")
                    .put("component_version", Api.version());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Message.create()
               .setId(MSG_IAP_GET_BALANCE)
               .setContent(jsonObject.toString())
               .setStatusCallback(cb)
               .enqueue(ctx);
    }

    public static void testLaunchOverlay(Context ctx) {
        // Sends the literal content "empty" rather than JSON. The callback only logs the reply, so
        // no result reaches any caller.
        Message.create().setId(MSG_LAUNCH_OVERLAY).setContent("empty").setStatusCallback(new Api.StatusCallback() {
            @Override
            public void onResult(int i, String s) {
                Log.d("MICK", "CALLBACK is coming:" + i +":" +s);
            }
        }).enqueue(ctx);
    }

    public static void request(Context ctx, Api.StatusCallback cb, String price) {
        // Passes empty metadata, so the payload gets no user_data key.
        request(ctx, cb, price, "");
    }

    public static void request(Context ctx, Api.StatusCallback cb, String price, String metadata) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey())
                    .put("price", price)
                    .put("component_name", "viveport_api_android")
                    .put("component_version", Api.version());
            // TextUtils.isEmpty is true for both null and "", so user_data appears only for
            // non-empty metadata; for example, metadata "x" adds "user_data":"x".
            if (!TextUtils.isEmpty(metadata)) {
                jsonObject.put("user_data", metadata);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Message.create()
               .setId(MSG_IAP_REQUEST)
               .setContent(jsonObject.toString())
               .setStatusCallback(cb)
               .enqueue(ctx);
    }

    public static void isReady(Context ctx, Api.StatusCallback cb, String appKey) {
        // The key is stored before the payload is built, so app_key below and in every later
        // request is this key. An empty or null appKey leaves the earlier key in place, because
        // setAppKey ignores it.
        Identity.getInstance().setAppKey(appKey);

        String packageName = ctx.getPackageName();
        // The package name and current activity name are logged and also sent as app_pkg and
        // app_activity.
        String activityName = Utils.getCurrentActivityName(ctx);
        Log.d(TAG,"isReady: " + packageName + "/" + activityName);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey())
                    .put("app_pkg", packageName)
                    .put("app_activity", activityName)
                    .put("component_name", "viveport_api_android")
                    .put("component_version", Api.version());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Message.create()
               .setId(MSG_IAP_INIT)
               .setContent(jsonObject.toString())
               .setStatusCallback(cb)
               .enqueue(ctx);
    }

    public static void purchase(Context ctx, Api.StatusCallback cb, String purchase_id) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey())
                    .put("purchase_id", purchase_id)
                    .put("component_name", "viveport_api_android")
                    .put("component_version", Api.version());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Message.create()
               .setId(MSG_IAP_PURCHASE)
               .setContent(jsonObject.toString())
               .setStatusCallback(cb)
               .enqueue(ctx);
    }

    /**
     * This payload is identical to the one built by purchase; only the message id differs.
     */
    public static void query(Context ctx, Api.StatusCallback cb, String purchase_id) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey())
                    .put("purchase_id", purchase_id)
                    .put("component_name", "viveport_api_android")
                    .put("component_version", Api.version());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Message.create()
                .setId(MSG_IAP_QUERY)
                .setContent(jsonObject.toString())
                .setStatusCallback(cb)
                .enqueue(ctx);
    }

    //////////////////////////////////////////////////////////////
    // API for Subscription service
    //////////////////////////////////////////////////////////////
    public static void querySubscription(Context ctx, Api.StatusCallback cb,
                                    String subscription_id) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey())
                    .put("subscription_id", subscription_id)
                    .put("component_name", "viveport_api_android")
                    .put("component_version", Api.version());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Message.create()
                .setId(MSG_IAP_QUERY_SUBSCRIPTION)
                .setContent(jsonObject.toString())
                .setStatusCallback(cb)
                .enqueue(ctx);
    }

    public static void querySubscriptionList(Context ctx, Api.StatusCallback cb) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject
                    .put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey())
                    .put("subscription_id", "")
                    .put("component_name", "viveport_api_android")
                    .put("component_version", Api.version());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Message.create()
                .setId(MSG_IAP_QUERY_SUBSCRIPTION)
                .setContent(jsonObject.toString())
                .setStatusCallback(cb)
                .enqueue(ctx);
    }

    public static void requestSubscription(Context ctx, Api.StatusCallback cb, String price,
                              String freeTrialPeriodTimeType, int freeTrialPeriodValue,
                              String chargePeriodTimeType, int chargePeriodValue,
                              int numberOfChargePeriod, String planId) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The two periods become nested objects. For example, time type T with value 7 yields
            // "free_trial_period":{"time_type":"T","value":7}. The int arguments stay JSON
            // numbers, while price stays a string.
            JSONObject free_trial_period = new JSONObject()
                    .put("time_type", freeTrialPeriodTimeType)
                    .put("value", freeTrialPeriodValue);

            JSONObject charge_period = new JSONObject()
                    .put("time_type", chargePeriodTimeType)
                    .put("value", chargePeriodValue);

            jsonObject.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey())
                    .put("price", price)
                    .put("plan_id", planId)
                    .put("free_trial_period", free_trial_period)
                    .put("charge_period", charge_period)
                    .put("number_of_charge_period", numberOfChargePeriod)
                    .put("component_name", "viveport_api_android")
                    .put("component_version", Api.version());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Message.create()
                .setId(MSG_IAP_REQUEST_SUBSCRIPTION)
                .setContent(jsonObject.toString())
                .setStatusCallback(cb)
                .enqueue(ctx);
    }

    public static void requestSubscriptionWithPlanId(Context ctx, Api.StatusCallback cb, String planId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey())
                    .put("plan_id", planId)
                    .put("component_name", "viveport_api_android")
                    .put("component_version", Api.version());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Message.create()
                .setId(MSG_IAP_REQUEST_SUBSCRIPTION_WITH_PLANID)
                .setContent(jsonObject.toString())
                .setStatusCallback(cb)
                .enqueue(ctx);
    }

    public static void subscribe(Context ctx, Api.StatusCallback cb, String subscription_id) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey())
                    .put("subscription_id", subscription_id)
                    .put("component_name", "viveport_api_android")
                    .put("component_version", Api.version());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Message.create()
               .setId(MSG_IAP_SUBSCRIBE)
               .setContent(jsonObject.toString())
               .setStatusCallback(cb)
               .enqueue(ctx);
    }

    /**
     * Same payload as querySubscription and subscribe; only the message id differs.
     */
    public static void cancelSubscription(Context ctx, Api.StatusCallback cb, String subscription_id) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_id", Identity.getInstance().getAppId())
                    .put("app_key", Identity.getInstance().getAppKey())
                    .put("subscription_id", subscription_id)
                    .put("component_name", "viveport_api_android")
                    .put("component_version", Api.version());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Message.create()
               .setId(MSG_IAP_CANCEL_SUBSCRIPTION)
               .setContent(jsonObject.toString())
               .setStatusCallback(cb)
               .enqueue(ctx);
    }

    public static void sendPrepareOverlaySceneChange(Context ctx, Api.StatusCallback cb, String msg) {
        // The caller's msg is sent unchanged as the content, with no app id, key or version added.
        // The same holds for the three overlay senders at the end, which differ only in message
        // id.
        Message.create().setId(MSG_ID_IAP_PREPARE_OVERLAY_SCENECHANGE).setContent(msg).setStatusCallback(cb).enqueue(ctx);
    }

    public static void testOverlayMessage(Context ctx, Api.StatusCallback cb, String msg) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Wraps msg as {"message": msg} and sends it under MSG_ID_IAP_PURCHASE_END, the same
            // id that sendOverlayMessagePurchaseEnd uses for a raw string.
            jsonObject.put("message", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message.create().setId(MSG_ID_IAP_PURCHASE_END).setContent(jsonObject.toString()).setStatusCallback(cb).enqueue(ctx);
    }

    public static void sendOverlayMessagePurchaseEnd(Context ctx, Api.StatusCallback cb, String msg) {
        Message.create().setId(MSG_ID_IAP_PURCHASE_END).setContent(msg).setStatusCallback(cb).enqueue(ctx);
    }

    public static void sendOverlayMessagePurchaseItem(Context ctx, Api.StatusCallback cb, String msg) {
        Message.create().setId(MSG_ID_IAP_PURCHASE_ITEM).setContent(msg).setStatusCallback(cb).enqueue(ctx);
    }

    public static void sendOverlayMessageLaunchNotify(Context ctx, Api.StatusCallback cb, String msg) {
        Message.create().setId(MSG_ID_IAP_LAUNCH_NOTIFY).setContent(msg).setStatusCallback(cb).enqueue(ctx);
    }
}
