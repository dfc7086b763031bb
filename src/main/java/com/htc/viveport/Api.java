/*
 * Public entry points for setup, licensing and teardown. init stores the app id in the Identity
 * singleton and reports platform compatibility. shutdown clears that instance and shuts down the
 * DRM adapter, and the license calls are forwarded to LicenseManager or the adapter. Each overload
 * taking StatusCallback2 wraps a non-null listener in CallbackHandler and calls its StatusCallback
 * twin, so result code 0 reaches onSuccess and any other code reaches onFailure.
 */
package com.htc.viveport;

import android.content.Context;
import android.util.Log;

import com.htc.store.licensing.ViveportSDK_DRM_Adapter;
import com.htc.viveport.internal.Identity;
import com.htc.viveport.internal.LicenseManager;
import com.htc.viveport.internal.Service;

public class Api {
	public static interface StatusCallback2 {

		void onSuccess();

		void onFailure(int errorCode, String errorMsg);
	}

	public static interface StatusCallback {

		void onResult(int statusCode, String message);
	}

	public static interface GetLicenseCallback {

		void onGetLicense(String appId, String license);
	}

	public static interface LicenseChecker {
		public void onSuccess(long licenseType, long expirationDate, int apkid, boolean isTrial);

		public void onFailure(int errorCode, String errorMsg);
	}

	public static int init(Context context, StatusCallback2 listener, String appId) {
		return init(context, listener == null ? null : new CallbackHandler(listener), appId);
	}

	/**
	 * The app id is stored even without a callback. The return value only says whether a callback
	 * was made: 0 for none, otherwise 1 after synchronously reporting 0 for COMPATIBLE or 1 for
	 * any other result.
	 */
	public static int init(Context context, StatusCallback statusCallback, String appId) {
		Identity.getInstance().setAppId(appId);
		if (statusCallback == null) {
			return 0;
		}
		if (Service.Checker.checkCompatibility(context) == Service.Compatibility.COMPATIBLE) {
			statusCallback.onResult(0, "");
		} else {
			statusCallback.onResult(1, "");
		}
		return 1;
	}

	// Adapts a StatusCallback2 to StatusCallback: result 0 means success.
	static class CallbackHandler implements StatusCallback {
		Api.StatusCallback2 listener;

		CallbackHandler(Api.StatusCallback2 l) {
			this.listener = l;
		}

		public void onResult(int result, String detail) {
			if (result == 0) {
				this.listener.onSuccess();
			} else {
				this.listener.onFailure(result, detail);
			}
		}
	}

	public static void isInstall(Context context, StatusCallback statusCallback, String appId) {
		LicenseManager.isInstall(context, statusCallback, appId);
	}

	public static void getLicense(Context context, GetLicenseCallback listener, String appId, String password) {
		LicenseManager.getLicense(context, listener, appId, password);
	}

	public static void getLicense(Context context, LicenseChecker licenseChecker, String appId, String password) {
		Log.d("viveport.Api", "getLicense:" + appId + " :  : " + context);
		// A null checker gets only a log warning, since there is nothing to report the failure to.
		if (licenseChecker == null) {
			Log.w("viveport.Api", "getLicense with null callback. ignore...");
			return;
		}
		// Both appId and password must be non-empty; otherwise the checker receives error 60000
		// and the adapter is not called.
		if ((appId == null) || (appId.isEmpty()) || (password == null) || (password.isEmpty())) {
			Log.w("viveport.Api", "getLicense with empty input...");
			licenseChecker.onFailure(60000, "Lost App Id or App Key");
			return;
		}
		ViveportSDK_DRM_Adapter.getLicense(context, licenseChecker, appId, password);
	}

	public static int shutdown(StatusCallback2 listener) {
		return shutdown(listener == null ? null : new CallbackHandler(listener));
	}

	public static int shutdown(StatusCallback statusCallback) {
		// Cleanup runs before the callback check, so it happens even when the method returns 0.
		Identity.clearInstance();
		ViveportSDK_DRM_Adapter.shutdown();
		if (statusCallback == null) {
			return 0;
		}
		statusCallback.onResult(0, "");
		return 1;
	}

	private static final String VIVEPORT_API_VERSION = "1.2.59";

	public static String version() {
		return VIVEPORT_API_VERSION;
	}

	/**
	 * Yields a JSON object such as
	 * {"component_name":"viveport_api_android","component_version":"1.2.59"}.
	 */
	public static String clientInfoStr() {
		return String.format("{\"component_name\":\"viveport_api_android\",\"component_version\":\"%s\"}",
				version());
	}
}
