/*
 * Sends deep-link requests that open an app, open its store page, or open the app with the store
 * as a fallback. Each request is a JSON payload enqueued through Message under a fixed message id.
 * Replies arrive on a DeeplinkCallback, which turns the single status-code callback into the
 * success/failure pair of Api.StatusCallback2. It also reads launch data from the intent of the
 * Activity behind a context.
 */
package com.htc.viveport.internal;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;

import com.htc.viveport.Api;

import org.json.JSONException;
import org.json.JSONObject;

public class DeeplinkManager {
    private static final String TAG = "DeeplinkManager";

    private static final int MSG_IS_GOTO_APP = 305001;
    private static final int MSG_IS_GOTO_STORE = 305002;
    private static final int MSG_IS_GOTO_APP_OR_STORE = 305003;

    private static final String MSG_KEY_APP_ID = "app_id";
    private static final String MSG_KEY_LAUNCH_DATA = "launch_data";

    private static volatile DeeplinkManager instance;

    // Returns the Activity behind the given context.
    // Return null if the Context is not an Activity context.
    private static Activity getActivity(Context context) {
        // The context may be an activity, or it may be a
        // ContextWrapper wrapping an activity.
        if (context == null) {
            return null;
        } else if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            // Follows the wrapper chain one base context at a time. The search ends at the first
            // Activity, or with null at a context that is not a wrapper.
            return getActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    public static String getAppLaunchData(Context context) {
        // The context must resolve to an Activity, since its intent is read without a null check.
        Activity activity = getActivity(context);
        Intent intent = activity.getIntent();

        String launchData = intent.getStringExtra("LaunchData");

        if (launchData != null) {
            return launchData;
        }

        // A missing "LaunchData" extra yields an empty string rather than null.
        return "";
    }

    public static DeeplinkManager getInstance() {
        if (instance == null) {
            // Double-checked lazy creation; the volatile field keeps other threads from seeing a
            // half-built instance on the unlocked first check.
            synchronized(SubscriptionManager.class) {
                if (instance == null) {
                    instance = new DeeplinkManager();
                }
            }
        }
        return instance;
    }

    private class DeeplinkCallback implements Api.StatusCallback {

        private Api.StatusCallback2 callback2;

        DeeplinkCallback(Api.StatusCallback2 cb) {
            callback2 = cb;
        }

        @Override
        public void onResult(int statusCode, String result) {
            Log.d(TAG, "DeeplinkCallback, statusCode:" + statusCode + ", result:" + result);
            int errorCode = statusCode;
            String errorMsg = result;

            // An outer code of zero only means that a reply came back; the real outcome is the
            // "statusCode" inside the JSON body. For example, {"statusCode":0} calls onSuccess,
            // and {"statusCode":3,"message":"m"} calls onFailure(3, "m").
            if (statusCode == 0) {
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    int status = jsonObject.getInt("statusCode");
                    if (status == 0) {
                        callback2.onSuccess();
                    } else {
                        errorCode = status;
                        errorMsg = jsonObject.getString("message");

                        callback2.onFailure(errorCode, errorMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any parse failure, including a missing "statusCode" or "message" key, is
                    // reported as 50009 with the raw reply text, because errorMsg is reassigned
                    // only after "message" has been read.
                    callback2.onFailure(50009, errorMsg);
                }
            } else {
                // A non-zero outer code is passed through, with the raw result as the message.
                callback2.onFailure(errorCode, errorMsg);
            }
        }
    }

    public void goToApp(Context ctx, Api.StatusCallback2 callback_2, String appId, String launchData) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(MSG_KEY_APP_ID, appId)
                    .put(MSG_KEY_LAUNCH_DATA, launchData)
                    .put("component_name", "viveport_api_android")
                    .put("component_version", Api.version());
        } catch (JSONException e) {
            // A JSON error is only printed; the message is still sent with whatever fields were
            // added before the failure.
            e.printStackTrace();
        }

        DeeplinkCallback callback = new DeeplinkCallback(callback_2);
        Message.create()
               .setId(MSG_IS_GOTO_APP)
               .setContent(jsonObject.toString())
               .setStatusCallback(callback)
               .enqueue(ctx);
    }

    public void goToAppOrGoToStore(Context ctx, Api.StatusCallback2 callback_2, String appId, String launchData) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(MSG_KEY_APP_ID, appId)
                    .put(MSG_KEY_LAUNCH_DATA, launchData)
                    .put("component_name", "viveport_api_android")
                    .put("component_version", Api.version());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DeeplinkCallback callback = new DeeplinkCallback(callback_2);
        Message.create()
                .setId(MSG_IS_GOTO_APP_OR_STORE)
                .setContent(jsonObject.toString())
                .setStatusCallback(callback)
                .enqueue(ctx);
    }

    /**
     * Unlike the other two calls, this payload carries no launch_data key.
     */
    public void goToStore(Context ctx, Api.StatusCallback2 callback_2, String appId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(MSG_KEY_APP_ID, appId)
                    .put("component_name", "viveport_api_android")
                    .put("component_version", Api.version());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DeeplinkCallback callback = new DeeplinkCallback(callback_2);
        Message.create()
                .setId(MSG_IS_GOTO_STORE)
                .setContent(jsonObject.toString())
                .setStatusCallback(callback)
                .enqueue(ctx);
    }

}
