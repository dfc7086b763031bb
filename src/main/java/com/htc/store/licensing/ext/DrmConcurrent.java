package com.htc.store.licensing.ext;

import android.content.Context;
import android.util.Log;

import com.htc.viveport.Api;
import com.htc.viveport.internal.LicenseManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Background concurrency check: every licensed app id is reported to the store service at a fixed
 * interval for as long as the process runs.
 */
public class DrmConcurrent {
    private static final String TAG = "DrmConcurrent";
    private static final long INTERVAL_MINUTES = 5;

    private static DrmConcurrent sInstance;

    private final Set<String> mAppIds = new HashSet<String>();
    private final ScheduledExecutorService mScheduler = Executors.newSingleThreadScheduledExecutor();

    public static synchronized DrmConcurrent getInstance() {
        if (sInstance == null) {
            sInstance = new DrmConcurrent();
        }
        return sInstance;
    }

    /**
     * An app id already under the check is not added again.
     */
    public synchronized void start(final Context context, final String appId) {
        if (!mAppIds.add(appId)) {
            return;
        }
        Log.d(TAG, "start: " + appId);
        mScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                LicenseManager.isReady(context, new Api.StatusCallback() {
                    @Override
                    public void onResult(int statusCode, String message) {
                        Log.d(TAG, "check " + appId + ": " + statusCode + ", " + message);
                    }
                }, appId);
            }
        }, 0, INTERVAL_MINUTES, TimeUnit.MINUTES);
    }
}
