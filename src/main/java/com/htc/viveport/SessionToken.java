/*
 * Forwards session-token readiness checks and token requests to SessionTokenManager, dropping each
 * call when the callback is null so the manager never receives one.
 */
package com.htc.viveport;

import android.content.Context;

import com.htc.viveport.internal.SessionTokenManager;

public class SessionToken {
	public static void isReady(Context context, Api.StatusCallback callback) {
		if (callback == null) {
			return;
		}
		SessionTokenManager.isReady(context, callback);
	}

	public static void getSessionToken(Context context, Api.StatusCallback callback) {
		if (callback == null) {
			return;
		}
		SessionTokenManager.getSessionToken(context, callback);
	}
}
