/*
 * Sends one license check to several _LicenseChecker instances and merges their answers into a
 * single callback. checkAccess wraps the caller's callback in a new NewCheckerCallback and starts
 * every checker with it. The first allow or applicationError is passed on at once. Denials are
 * collected until every checker has denied, then reduced to one code by priority. Each wrapper
 * reports at most one result, and the getters return the first non-empty value across the checkers
 * in list order.
 */
package com.htc.store.licensing;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LicenseChecker
{
	private static final String TAG = "LicenseChecker";

	/**
	 * One checker is built per name, in this order, and that order decides whose data the getters
	 * return first.
	 */
	private static final String[] PACKAGES = new String[] { "com.htc.vpc", "com.htc.vpc.odm", "com.htc.mobilevr.launcher", "com.htc.viveport.store" };

	private List<_LicenseChecker> mCheckers = new ArrayList<_LicenseChecker>();

	public LicenseChecker(Context context, String base64PublicKey, String salt)
	{
		for (String name : LicenseChecker.PACKAGES)
		{
			Log.d(TAG, "add package name:" + name);
			mCheckers.add(new _LicenseChecker(context, name, base64PublicKey, salt, null));
		}
	}

	/**
	 * Builds one checker, with signUp in the slot where the other constructor passes a package
	 * name and signIn as its last argument.
	 */
	public LicenseChecker(Context context, String base64PublicKey, String salt, String signUp,  String signIn)
	{
		mCheckers.clear();
		mCheckers.add(new _LicenseChecker(context, signUp, base64PublicKey, salt, signIn));
	}

	static void handleCallbackAllow(LicenseCheckerCallback callback, ResponseData rd)
	{
		// Extended callbacks always get a ResponseData, with an empty one substituted for null;
		// plain callbacks get the no-argument allow.
		if (callback instanceof LicenseCheckerCallbackExtented) ((LicenseCheckerCallbackExtented) callback).allow(rd == null ? new ResponseData() : rd);
		else callback.allow();
	}

	private class NewCheckerCallback implements LicenseCheckerCallbackExtented
	{
		LicenseCheckerCallback mCallback;
		/**
		 * Deny codes received so far for this check, in arrival order.
		 */
		List<Integer> codes = new ArrayList<Integer>();
		int mDenyCode = 0;

		public NewCheckerCallback(LicenseCheckerCallback callback)
		{
			mCallback = callback;
		}

		@Override
        public synchronized void allow()
		{
			Log.e(TAG, "BothCheckerCallback.allow(): should not happen! pass an empty ResponseData.");
			allow(new ResponseData());
		}

		@Override
        public synchronized void allow(ResponseData rd)
		{
			if (mCallback == null) return;
			Log.d(TAG, "allow " + mDenyCode);
			handleCallbackAllow(mCallback, rd);
			// Clearing mCallback turns every later report for this check into a no-op, so the
			// caller hears once.
			mCallback = null;
		}

		@Override
        public synchronized void applicationError(int errorCode)
		{
			if (mCallback == null) return;
			Log.d(TAG, "applicationError " + mDenyCode + " & " + errorCode);
			mCallback.applicationError(errorCode);
			mCallback = null;
        }

		@Override
        public synchronized void deny(int denyCode)
		{
			if (mCallback == null) return;
			Log.d(TAG, "deny denyCode = " + denyCode);
			
			codes.add(denyCode);
			// Waits until every checker has denied; an allow or applicationError arriving first is
			// forwarded instead.
			if ( codes.size() < mCheckers.size() )
				return;

			// Priority per negated deny code; the code with the lowest priority value wins
			int[] codeMap = new int[]{999, 5, 0, 6, 7, 4, 1, 2, 0, 0, 0, 3};
			int result = 0;
			// result starts at 0, whose entry is 999, so the first code always replaces it, and
			// ties go to the later code. For codes -2 then -1, -2 has priority 0 and is taken,
			// while -1 has priority 5 and 0 >= 5 fails, so -2 is reported.
			for ( Integer eachCode : codes )
			{
				String hex = String.valueOf(eachCode);
				int priorityNew = codeMap[-eachCode];
				int priorityNow = codeMap[-result];
				Log.d(TAG, "error code:" + hex + ", priority:" + priorityNew + ", previous priority:" + priorityNow);
				
				if ( priorityNow >= priorityNew)
					result = eachCode;
			}
			
			Log.d(TAG, "Final result..... Deny code = " + result);
			mCallback.deny(result);
			mCallback = null;
        }
	}

	/**
	 * Each call gets its own wrapper, so codes from an earlier check never count toward this one.
	 */
	public synchronized void checkAccess(LicenseCheckerCallback callback)
	{
		NewCheckerCallback _callback = new NewCheckerCallback(callback);
		for (_LicenseChecker checker : mCheckers)
		{
			checker.checkAccess(_callback);
		}
	}

	public void clearCache()
	{
		Log.d(TAG, "clearCache");
		for (_LicenseChecker checker : mCheckers)
		{
			checker.clearCache();
		}
	}

	public String getRawMessage()
	{
		for (_LicenseChecker checker : mCheckers)
		{
			if (!TextUtils.isEmpty(checker.getRawMessage()))
			{
				return checker.getRawMessage();
			}
		}
		return "";
	}

	public String getSignature()
	{
		for (_LicenseChecker checker : mCheckers)
		{
			if (!TextUtils.isEmpty(checker.getSignature()))
			{
				return checker.getSignature();
			}
		}
		return "";
	}

	public String getSignedData()
	{
		for (_LicenseChecker checker : mCheckers)
		{
			if (!TextUtils.isEmpty(checker.getSignedData()))
			{
				return checker.getSignedData();
			}
		}
		return "";
	}

	public boolean getVerifyMessage()
	{
		boolean result = false;
		for (_LicenseChecker checker : mCheckers)
		{
			// Becomes true once any checker verifies; after that, the remaining checkers are not
			// queried.
			if ( !result && !checker.getVerifyMessage() )
				continue;

			result = true;			
		}
		return result;
	}

	public synchronized void onDestroy()
	{
		Log.d(TAG, "onDestroy");
		for (_LicenseChecker checker : mCheckers)
		{
			checker.onDestroy();
		}
	}
}
