package com.htc.viveport;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.htc.viveport.internal.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Collects what an Api.LicenseChecker was told. */
    static class Checker implements Api.LicenseChecker {
        int code;
        String message;

        @Override
        public void onSuccess(long licenseType, long expirationDate, int apkid, boolean isTrial) {
            code = -999;
        }

        @Override
        public void onFailure(int errorCode, String errorMsg) {
            code = errorCode;
            message = errorMsg;
        }
    }

    @Test
    public void getLicenseWithoutAppIdOrKeyReports60000() {
        Checker checker = new Checker();
        Api.getLicense(context, checker, "app", "");
        assertEquals(60000, checker.code);
        checker = new Checker();
        Api.getLicense(context, checker, null, "key");
        assertEquals(60000, checker.code);
    }

    @Test
    public void initReportsOneWithoutHostUnlessTheCheckIsSkipped() {
        final int[] result = {-1};
        Api.StatusCallback callback = new Api.StatusCallback() {
            @Override
            public void onResult(int statusCode, String message) {
                result[0] = statusCode;
            }
        };
        Api.init(context, callback, "app");
        assertEquals(1, result[0]);
        Config.setIgnoreHostCheck(true);
        try {
            Api.init(context, callback, "app");
            assertEquals(0, result[0]);
        } finally {
            Config.setIgnoreHostCheck(false);
        }
    }
}
