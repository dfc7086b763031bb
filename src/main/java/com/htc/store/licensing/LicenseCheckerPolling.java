/*
 * Wraps LicenseChecker so callers can poll a single int result instead of handling callbacks.
 * checkAccess sets the result to CHECK_IN_PROGRESS and starts the check. MyLicenseCheckerCallback
 * later overwrites it with ALLOW_LICENSED, a deny code or an error code. For allow and deny it
 * also passes the signed data and signature to the callback given to GetLicense. mResult is read
 * and written only under mResultLock, and onDestroy resets it to UNKNOWN before passing onDestroy
 * on to the checker.
 */
package com.htc.store.licensing;

import android.content.Context;
import android.util.Log;

import com.htc.viveport.Api;

public class LicenseCheckerPolling {
    private static final String TAG = "LicenseCheckerPolling";
    public static final int UNKNOWN = 0;
    /**
     * Both sentinels lie outside the deny and error ranges, so a polled value tells them apart.
     */
    public static final int CHECK_IN_PROGRESS = -888;
    public static final int ALLOW_LICENSED = -999;
    /**
     * Deny codes -1 to -11 are the negated indexes into LicenseChecker's priority table.
     */
    public static final int DENY_NOT_LICENSED = -1;
    public static final int DENY_RETRY = -2;
    public static final int DENY_NOT_SIGN_IN = -3;
    public static final int DENY_NO_SERVICE = -4;
    public static final int DENY_LICENSE_EXPIRED = -5;
    public static final int DENY_EXCEED_MAX_DEVICES = -6;
    public static final int DENY_EXCEED_MAX_DEVICES2 = -7;
    public static final int DENY_UNKNOWN_ERR = -11;
    
    /**
     * Positive codes reach mResult only through applicationError.
     */
    public static final int ERROR_INVALID_PUBLIC_KEY = 5;
    public static final int ERROR_MISSING_PERMISSION = 6;
    public static final int ERROR_INVALID_APP_ID = 307;
    private LicenseChecker mChecker;
    private MyLicenseCheckerCallback mLicenseCheckerCallback;

	private int mResult = 0;
	private Object mResultLock = new Object();

    public LicenseCheckerPolling(Context context, String publicKey, String salt) {
        Log.d(TAG, "create LicenseCheckerPolling");
        mLicenseCheckerCallback = new MyLicenseCheckerCallback(this);
        mChecker = new LicenseChecker(context, publicKey, salt);
    }

    private void setResult(int mResult) {
		synchronized (mResultLock) {
			this.mResult = mResult;
		}
	}

	/**
	 * Never cleared, so it is also notified by checks started later through checkAccess.
	 */
	Api.GetLicenseCallback mViveportLicenseCallback = null;
    public void GetLicense(Api.GetLicenseCallback viveportLicenseCallback) {
    	mViveportLicenseCallback = viveportLicenseCallback;
    	checkAccess();
    }
    
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        private LicenseCheckerPolling mChecker;

        public MyLicenseCheckerCallback(LicenseCheckerPolling checker) {
            mChecker = checker;
        }

        public void allow()
        {
            mChecker.setResult(ALLOW_LICENSED);
            
        	// Reads the combined checker values, which are empty strings if no checker has them.
        	if ( mViveportLicenseCallback != null )
        		mViveportLicenseCallback.onGetLicense(getSignedData(), getSignature());
        }

        public void applicationError(int errorCode)
        {
            // Only the polled result changes; the GetLicense callback is not told about
            // application errors.
            mChecker.setResult(errorCode);
        }

        public void deny(int denyCode)
        {
            mChecker.setResult(denyCode);
            
        	if ( mViveportLicenseCallback != null )
        		mViveportLicenseCallback.onGetLicense(getSignedData(), getSignature());
        }
    
    };
	
    public boolean VerifyMessage()
    {
    	return mChecker.getVerifyMessage();
    }

    public void checkAccess() {
        Log.d(TAG, "checkAccess");
        // A second request during a running check is dropped, and its caller sees the first
        // check's result.
        if (getResult() == CHECK_IN_PROGRESS) {
            Log.d(TAG, "Ignore CheckLicense() because it is in progress!");
            return;
        }

        setResult(CHECK_IN_PROGRESS);
        // Start the new check
        mChecker.checkAccess(mLicenseCheckerCallback);
    }

    public void clearCache() {
        Log.d(TAG, "clearCache");
        mChecker.clearCache();
    }
    
    public String getRawMessage()
    {
    	return mChecker.getRawMessage();
    }
    
    public int getResult() {
		synchronized (mResultLock) {
			return mResult;
		}
	}


    public String getSignature()
    {
    	return mChecker.getSignature();
    }

    public String getSignedData()
    {
    	return mChecker.getSignedData();
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Resetting to UNKNOWN keeps a later checkAccess from being ignored as already in
        // progress.
        setResult(UNKNOWN);
        mChecker.onDestroy();
    }
}
