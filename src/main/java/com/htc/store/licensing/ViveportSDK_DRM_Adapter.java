/*
 * Connects the SDK's Api.LicenseChecker to LicenseChecker. getLicense finds or creates one
 * LicenseChecker per app id, version and base context, keeps it in the static mCheckers map, and
 * starts checkAccess with an adapter callback. The adapter turns LicenseValidator's allow, deny
 * and applicationError codes into onSuccess or onFailure with numeric codes and messages. A
 * successful allow with data also starts DrmConcurrent for that app. shutdown and getLicense are
 * both synchronized on the class, so they do not interleave.
 */
package com.htc.store.licensing;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.Log;

import com.htc.store.licensing.ext.DrmConcurrent;
import com.htc.viveport.Api;

import java.util.HashMap;
import java.util.Map;

public class ViveportSDK_DRM_Adapter {

    private static final String TAG = ViveportSDK_DRM_Adapter.class.getSimpleName();
    /**
     * Both extras must be on the launching Activity's intent and be non-empty for getLicense to
     * build a checker that targets a specific package and component.
     */
    private static final String EXTRA_KEY_PACKAGE = "com.htc.viveport/sdk.drm.package";
    private static final String EXTRA_KEY_COMPONENT = "com.htc.viveport/sdk.drm.component";

    public static synchronized void shutdown() {
        // onDestroy runs on every cached checker before the map is emptied, so the next getLicense
        // builds fresh ones.
        for (Map.Entry<String, LicenseChecker> entry : mCheckers.entrySet()) {
            entry.getValue().onDestroy();
        }
        mCheckers.clear();
    }

    static class LicenseCheckerCallbackAdapter implements LicenseCheckerCallbackExtented {
        Api.LicenseChecker mChecker;
        Context mContext;

        public LicenseCheckerCallbackAdapter(Context context, Api.LicenseChecker checker) {
            mChecker = checker;
            mContext = context;
        }

        @Override
        public void allow() {
            Log.e(TAG, "LicenseCheckerCallbackAdapter.allow()");
            mChecker.onSuccess(0, 0, 9999, false);
        }

        @Override
        public void allow(ResponseData data) {
            if (data == null) {
                Log.e(TAG, "LicenseCheckerCallbackAdapter.allow(null)");
                mChecker.onSuccess(0, 0, 8888, false);
            } else {
                Log.d(TAG, "LicenseCheckerCallbackAdapter.allow:" + data.appId);
                // Forwards the parsed times, version and update flag unchanged.
                mChecker.onSuccess(data.issueTime, data.expirationTime, data.latestVersion, data.updateRequired);
                // add App to background concurrency check
                DrmConcurrent.getInstance().start(mContext, data.appId);
            }
        }

        @Override
        public void applicationError(int errorCode) {
            // LicenseValidator sends 307 and 5 here. Any code not listed is ignored, so the SDK
            // checker gets no result for it.
            switch (errorCode) {
                case 307:
                    mChecker.onFailure(43202,
                            "no permission, app not exists.");
                    break;
                case 5: // ERROR_OVER_QUOTA
                    mChecker.onFailure(90001,
                            "license verification fail");
                    break;
                case 6:
                    mChecker.onFailure(20001,
                            "Functions are not supported: APP_MISSING_PERMISSION");
                    break;
            }
        }

        @Override
        public void deny(int code) {
            // -1 covers both NOT_LICENSED and every failed signature or data check.
            // LicenseValidator as shown never sends -4. Unlisted codes call nothing.
            switch (code) {
                case -1:
                    mChecker.onFailure(43200,
                            "no permission, not owner");
                    break;
                case -2:
                    mChecker.onFailure(50004,
                            "Cannot connect server");
                    break;
                case -3:
                    mChecker.onFailure(20001, "Functions are not supported: NOT_SIGN_IN");
                    break;
                case -4:
                    mChecker.onFailure(20002, "service not available");
                    break;
                case -5:
                    mChecker.onFailure(43203, "license expired");
                    break;
                case -6:
                    mChecker.onFailure(43201, "policy violated, exceed maximum allowed devices");
                    break;
                case -7:
                    mChecker.onFailure(43205, "concurrent apps exceed limit");
                    break;
                case -11:
                    mChecker.onFailure(50003, "unknown error");
                    break;
            }
        }
    }
    /**
     * The key is app id, then version, then the hex identity hash of the base context, joined with
     * no separator. It is read and written only inside the two synchronized methods here.
     */
    static final Map<String, LicenseChecker> mCheckers =
            new HashMap<String, LicenseChecker>();

    /**
     * Unwraps ContextWrapper layers one base context at a time until it finds an Activity, and
     * returns null when the chain ends without one.
     */
    private static Activity getActivity(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return getActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    public synchronized static void getLicense(Context context, Api.LicenseChecker checker, String appId, String version) {
        String targetPkg = "";
        String targetComponent = "";
        Activity activity = getActivity(context);
        if (activity != null && activity.getIntent().hasExtra(EXTRA_KEY_PACKAGE) &&
                activity.getIntent().hasExtra(EXTRA_KEY_COMPONENT)) {
            targetPkg = activity.getIntent().getStringExtra(EXTRA_KEY_PACKAGE);
            targetComponent = activity.getIntent().getStringExtra(EXTRA_KEY_COMPONENT);
            Log.i(TAG, "get intent extra pkgName:" + targetPkg + ", serviceName:" + targetComponent);
        }

        Context applicationContext = context;
        if (activity != null) {
            // The Activity's base context replaces the Activity itself, both for the checker and
            // in the identity-hash key.
            applicationContext = activity.getBaseContext();
        }
        // For example, an app id "a", version "1" and hash 1b2c give the key "a11b2c".
        String key = Integer.toHexString(System.identityHashCode(applicationContext));
        LicenseChecker licenseChecker = mCheckers.get(appId + version + key);
        if (licenseChecker == null) {
            Log.i(TAG, "new LicenseChecker("+key+","+appId+")");
            if (TextUtils.isEmpty(targetPkg) || TextUtils.isEmpty(targetComponent))
                licenseChecker = new LicenseChecker(applicationContext, appId, version);
            else
                licenseChecker = new LicenseChecker(applicationContext, appId, version, targetPkg, targetComponent);
            mCheckers.put(appId + version + key, licenseChecker);
        }

        // A new adapter is made on every call, so each caller's checker gets the result even when
        // the LicenseChecker is shared from the map.
        licenseChecker.checkAccess(new LicenseCheckerCallbackAdapter(applicationContext, checker));
    }
}
