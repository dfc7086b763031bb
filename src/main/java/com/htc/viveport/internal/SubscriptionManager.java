/*
 * Holds the subscription state for the process in one shared instance, filled from the service's
 * readiness reply. isReady sends the app id and component details. IsReadyCallback parses the
 * nested reply and stores the platform bits and the transaction type, which the getters then read.
 * Until a successful reply arrives, both values stay 0, so both subscriber checks return false and
 * getTransactionType returns 0.
 */
package com.htc.viveport.internal;

import android.content.Context;

import com.htc.viveport.Api;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionManager {

  private static final String TAG = SubscriptionManager.class.getSimpleName();
  private static final String API_READY_MSG = "Subscription API is ready.";
  private static final String APP_ID = "app_id";

  private static final int MSG_IS_READY = 302000;

  private static volatile SubscriptionManager instance;

  /**
   * Platforms is a bit field with bit 0 for Windows and bit 1 for Android. Example: Platforms 3
   * makes both checks true, while 2 makes only the Android check true.
   */
  private static final int WINDOWS_MASK = (1 << 0);

  private static final int ANDROID_MASK = (1 << 1);

  private int platforms = 0;

  private int transactionType = 0;

  public static SubscriptionManager getInstance() {
    if (instance == null) {
      synchronized (SubscriptionManager.class) {
        if (instance == null) {
          instance = new SubscriptionManager();
        }
      }
    }
    return instance;
  }

  public void isReady(Context context, Api.StatusCallback cb) {
    JSONObject content = new JSONObject();
    try {
      content.put(APP_ID, Identity.getInstance().getAppId()).put("component_name",
          "viveport_api_android").put("component_version", Api.version());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    IsReadyCallback bridge = new IsReadyCallback(cb);
    Message.create()
        .setId(MSG_IS_READY)
        .setContent(content.toString())
        .setStatusCallback(bridge)
        .enqueue(context);
  }

  public int getTransactionType() {
    return transactionType;
  }

  public boolean isAndroidSubscriber() {
    return (platforms & ANDROID_MASK) > 0;
  }

  public boolean isWindowsSubscriber() {
    return (platforms & WINDOWS_MASK) > 0;
  }

  private class IsReadyCallback implements Api.StatusCallback {

    private Api.StatusCallback mCallback;

    IsReadyCallback(Api.StatusCallback callback) {
      mCallback = callback;
    }

    /**
     * The finally block runs the callback in every case, with 50009 after a JSON error. On inner
     * status 0 the message is itself JSON with required Platforms and Type fields. If Type is
     * missing, platforms has already been updated when the 50009 error is raised.
     */
    @Override
    public void onResult(int statusCode, String msg) {
      String outMsg = msg;
      try {
        if (statusCode == 0) {
          JSONObject object = new JSONObject(msg);
          statusCode = object.getInt("statusCode");
          String message = object.getString("message");
          if (statusCode == 0) {
            JSONObject data = new JSONObject(message);
            platforms = data.getInt("Platforms");
            transactionType = data.getInt("Type");
            // The caller gets a fixed ready text, and the parsed values go only into the fields.
            outMsg = API_READY_MSG;
          } else {
            outMsg = message;
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
        statusCode = 50009;
      } finally {
        if (mCallback != null) {
          mCallback.onResult(statusCode, outMsg);
        }
      }
    }
  }

}
