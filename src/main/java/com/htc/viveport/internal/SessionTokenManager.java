/*
 * Asks the service for a session token or a readiness check through Message. getSessionToken sends
 * the client info and unwraps the reply, so the caller gets the token text with status 0. isReady
 * sends the app id from Identity with the component name and version, and passes the raw reply
 * through.
 */
package com.htc.viveport.internal;

import android.content.Context;

import com.htc.viveport.Api;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionTokenManager {

  private static final String TAG = "SessionTokenManager";

  private static final int MSG_GET_SESSIONTOKEN = 638;
  private static final int MSG_IS_READY = 637;

  private static final String APPID = "app_id";
  static final int SUCCESS = 1;

  public static void getSessionToken(Context context, final Api.StatusCallback cb) {

    Api.StatusCallback bridge = new GetSessionTokenCallback(cb);
    Message.create()
        .setId(MSG_GET_SESSIONTOKEN)
        .setContent(Api.clientInfoStr())
        .setStatusCallback(bridge)
        .enqueue(context);
  }

  public static void isReady(Context context, final Api.StatusCallback cb) {
    JSONObject content = new JSONObject();
    try {
      content.put(APPID, Identity.getInstance().getAppId())
          .put("component_name", "viveport_api_android")
          .put("component_version", Api.version());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    Message.create()
        .setId(MSG_IS_READY)
        .setContent(content.toString())
        .setStatusCallback(cb)
        .enqueue(context);
  }

  private static class GetSessionTokenCallback implements Api.StatusCallback {

    private Api.StatusCallback mCallback;

    GetSessionTokenCallback(Api.StatusCallback callback) {
      mCallback = callback;
    }

    /**
     * Transport status 0 means the reply arrived. Its content is JSON with an inner statusCode and
     * message. Inner 0 yields the message as the token. A nonzero inner code is passed on with the
     * raw content. Bad or incomplete JSON gives 50009 with the raw content. Nonzero transport
     * codes, such as -1 for a failed bind, pass through unchanged.
     */
    @Override
    public void onResult(int statusCode, String msg) {
      String token = msg;
      if (statusCode == 0) {
        try {
          JSONObject object = new JSONObject(msg);
          statusCode = object.getInt("statusCode");
          if (statusCode == 0)
            token = object.getString("message");
        } catch (JSONException jsonException) {
          jsonException.printStackTrace();
          statusCode = 50009;
        }
      }
      if (mCallback != null) {
        mCallback.onResult(statusCode, token);
      }
    }
  }
}
