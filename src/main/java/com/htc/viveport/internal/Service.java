package com.htc.viveport.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

/**
 * Tells whether a host that Message can bind to is installed.
 */
public class Service {

    private static final String TAG = "Service";

    public enum Compatibility {
        COMPATIBLE, INCOMPATIBLE
    }

    public static class Checker {

        /**
         * Compatible when the host check is skipped, or when at least one service answers the
         * action that Message binds to.
         */
        public static Compatibility checkCompatibility(Context context) {
            if (Config.shouldIgnoreHostCheck()) {
                return Compatibility.COMPATIBLE;
            }
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> resolveInfos = pm.queryIntentServices(
                    new Intent(Config.getSendSdkMessageActionName()), 0);
            Log.d(TAG, "hosts found:" + resolveInfos.size());
            return resolveInfos.isEmpty() ? Compatibility.INCOMPATIBLE : Compatibility.COMPATIBLE;
        }
    }
}
