/*
 * Static facade over DeeplinkManager. The store and app navigation calls go to its singleton
 * instance, and launch data is read through a static manager method. isReady does no work of its
 * own: it reports status 0 at once when given a callback, and does nothing when the callback is
 * null.
 */
package com.htc.viveport;

import android.content.Context;

import com.htc.viveport.internal.DeeplinkManager;

public class Deeplink {
	public static void isReady(Api.StatusCallback callback) {
		if (callback == null) {
			return;
		}
		callback.onResult(0, "");
	}

	public static void GoToStore(Context context, Api.StatusCallback2 callback, String appId) {
		DeeplinkManager.getInstance().goToStore(context, callback, appId);
	}

	public static void GoToApp(Context context, Api.StatusCallback2 callback, String appId, String key) {
		DeeplinkManager.getInstance().goToApp(context, callback, appId, key);
	}

	public static void GoToAppOrGoToStore(Context context, Api.StatusCallback2 callback, String appId, String key) {
		DeeplinkManager.getInstance().goToAppOrGoToStore(context, callback, appId, key);
	}

	public static String GetAppLaunchData(Context context) {
		return DeeplinkManager.getAppLaunchData(context);
	}
}
