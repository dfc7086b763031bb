/*
 * Sends license, readiness and install queries to a background service and, for license requests,
 * checks the reply before reporting it. buildContent turns the app id and key into the JSON
 * request body and saves any non-empty values in static fields. Each call queues a Message.
 * License replies go through MyStatusCallback, which splits the reply into message and signature.
 * It hands both raw to a GetLicenseCallback, or has verifyMessage check the RSA signature for a
 * LicenseChecker, using the id and key saved by the most recent buildContent.
 */
package com.htc.viveport.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.htc.viveport.Api;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseManager {

  static final private String LOG_TAG = LicenseManager.class.getSimpleName();

  private static final int MSG_GET_LICENSE = 143;
  private static final int MSG_LIC_ISREADY = 500000;
  private static final int MSG_GET_IS_INSTALL = 500001;
  /**
   * Verification reads these fields rather than the values sent with the request being answered.
   * They change only when a non-empty value is passed, so they always hold the last non-empty id
   * and key given to buildContent.
   */
  private static String sAppId = "";
  private static String sAppKey = "";

  /**
   * Saves non-empty id and key in the statics, then returns JSON with the id and key as given plus
   * a fixed component name and Api.version(). isReady and isInstall pass an empty key, which goes
   * into the JSON but leaves sAppKey as it was.
   */
  private static String buildContent(String appId, String appKey) {
    if (!TextUtils.isEmpty(appId)) {
      sAppId = appId;
    }

    if (!TextUtils.isEmpty(appKey)) {
      sAppKey = appKey;
    }

    JSONObject content = new JSONObject();

    try {
      content.put("app_id", appId)
          .put("app_key", appKey)
          .put("component_name", "viveport_api_android")
          .put("component_version", Api.version());

    } catch (JSONException je) {
      // On failure the object keeps any fields already put, so the request is still sent with that
      // partial JSON.
      Log.e(LOG_TAG, "Can not build content with app_id and app_key", je);
    }

    return content.toString();
  }

  /**
   * MyStatusCallback splits the reply and passes message and signature to the callback without
   * checking the signature.
   */
  public static void getLicense(
      Context context,
      Api.GetLicenseCallback callback,
      String appId,
      String appKey) {
    Message.create()
        .setId(MSG_GET_LICENSE)
        .setContent(buildContent(appId, appKey))
        .setStatusCallback(new MyStatusCallback(callback))
        .enqueue(context);
  }

  /**
   * Same request as above, but the reply is verified and decoded before the checker gets onSuccess
   * or onFailure.
   */
  public static void getLicense(
      Context context,
      Api.LicenseChecker callback,
      String appId,
      String appKey) {
    Message.create()
        .setId(MSG_GET_LICENSE)
        .setContent(buildContent(appId, appKey))
        .setStatusCallback(new MyStatusCallback(callback))
        .enqueue(context);
  }

  /**
   * The callback gets the status code and content exactly as Message delivers them, with no
   * parsing here.
   */
  public static void isReady(Context context, Api.StatusCallback callback, String appId) {

    Message.create()
        .setId(MSG_LIC_ISREADY)
        .setContent(buildContent(appId, ""))
        .setStatusCallback(callback)
        .enqueue(context);
  }

  public static void isInstall(Context context, Api.StatusCallback callback, String appId) {

    Message.create()
        .setId(MSG_GET_IS_INSTALL)
        .setContent(buildContent(appId, ""))
        .setStatusCallback(callback)
        .enqueue(context);
  }

  /**
   * Decodes appKey from Base64 into an X.509 RSA public key, then checks the Base64 signature over
   * appId, a newline and licMessage using SHA1withRSA. Any exception, such as a bad key, bad
   * Base64 or unknown algorithm, is logged and returns false, the same as a signature that does
   * not match.
   */
  private static boolean doVerifyMessage(
      String appId,
      String appKey,
      String licMessage,
      String signature) {

    try {
      //decode base64
      byte[] decodeKey = Base64.decode(appKey, Base64.DEFAULT);

      PublicKey key = KeyFactory.getInstance("RSA")
          .generatePublic(new X509EncodedKeySpec(decodeKey));
      String message = appId + "\n" + licMessage;
      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initVerify(key);
      sig.update(message.getBytes());
      //decode base64
      byte[] decodeSig = Base64.decode(signature, Base64.DEFAULT);
      return sig.verify(decodeSig);

    } catch (Exception e) {
      Log.e(LOG_TAG, "Can not verify message", e);
    }
    return false;
  }

  /**
   * Returns at once for a null checker. An empty message fails with 90003. An empty signature
   * forwards the message's own code and text, using 99999 if no code can be read. A signature that
   * fails the check gives 90001. Only a verified message reaches the decoding below.
   */
  private static void verifyMessage(Api.LicenseChecker callback, String msg, String signature) {
    if (callback == null) return;
    if (TextUtils.isEmpty(msg)) {
      callback.onFailure(90003, "License message is empty");
      return;
    }
    if (TextUtils.isEmpty(signature)) {
      // without a signature the message carries the error code and text
      int code = 99999;
      String message = "";
      try {
        JSONObject object = new JSONObject(msg);
        code = object.optInt("code", code);
        message = object.optString("message", "");
      } catch (JSONException je) {
        Log.e(LOG_TAG, "Can not parse code or message", je);
      }

      callback.onFailure(code, message);
      return;
    }

    if (!doVerifyMessage(sAppId, sAppKey, msg, signature)) {
      // Returning false means the verification is failed.
      callback.onFailure(90001, "License verification failed");
      return;
    }

    // Everything after the first newline is taken as Base64 JSON. For "hdr\nABC" this decodes
    // "ABC". With no newline, indexOf returns -1, so the whole message is decoded.
    String encoded = msg.substring(msg.indexOf("\n") + 1);
    String decoded = new String(Base64.decode(encoded, Base64.DEFAULT));
    // These defaults reach onSuccess when a field is absent or the JSON fails to parse, so a
    // verified license can report -1 times and version.
    long issueTime = -1;
    long expirationTime = -1;
    int latestVersion = -1;
    boolean updateRequired = false;

    try {
      JSONObject obj = new JSONObject(decoded);
      issueTime = obj.optLong("issueTime", issueTime);
      expirationTime = obj.optLong("expirationTime", expirationTime);
      latestVersion = obj.optInt("latestVersion", latestVersion);
      updateRequired = obj.optBoolean("updateRequired", updateRequired);
    } catch (JSONException je) {
      Log.e(LOG_TAG, "Can not parse data in license", je);
    }

    callback.onSuccess(issueTime, expirationTime, latestVersion, updateRequired);

  }

  /**
   * Each constructor sets only its own field, so a non-null argument leaves exactly one of the two
   * callbacks set.
   */
  private static class MyStatusCallback implements Api.StatusCallback {

    Api.GetLicenseCallback mCallback = null;
    Api.LicenseChecker mLicenseChecker = null;

    private MyStatusCallback(Api.GetLicenseCallback cb) {
      if (cb != null) {
        mCallback = cb;
      }
    }

    private MyStatusCallback(Api.LicenseChecker cb) {
      if (cb != null) {
        mLicenseChecker = cb;
      }
    }

    @Override
    public void onResult(int statusCode, String content) {
      // The status code is not used here. Empty or unparsable content leaves both strings empty,
      // which verifyMessage reports as 90003.
      String msg = "";
      String signature = "";

      if (!TextUtils.isEmpty(content)) {
        try {
          JSONObject obj = new JSONObject(content);
          msg = obj.optString("message", "");
          signature = obj.optString("signature", "");
        } catch (JSONException je) {
          Log.e(LOG_TAG, "Can not parse message or signature for result: " + content, je);
        }
      }
      if (null != mCallback) {
        mCallback.onGetLicense(msg, signature);
      }

      // verifyMessage returns early when mLicenseChecker is null, so a GetLicenseCallback wrapper
      // skips verification.
      verifyMessage(mLicenseChecker, msg, signature);
    }
  }

}
