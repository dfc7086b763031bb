package com.htc.viveport;

import android.content.Context;

import com.htc.viveport.internal.SessionTokenManager;

public class SessionToken {
	/**
	 * With a null callback this returns without calling the manager.
	 */
	public static void isReady(Context context, Api.StatusCallback srlt) {
		if (srlt == null) {
			return;
		}
		SessionTokenManager.isReady(context, srlt);
	}

	public static void getSessionToken(Context context, Api.StatusCallback srlt) {
		if (srlt == null) {
			return;
		}
		SessionTokenManager.getSessionToken(context, srlt);
	}
}
