/*
 * Tests Api entry points, passing one Recorder cast to whichever callback type each overload
 * takes. Some answers are read straight from the recorder, so they come before the call returns;
 * the others are awaited. The Config settings are static, so each test that changes one restores
 * it in finally, leaving later tests with the defaults.
 */
package com.htc.viveport;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.htc.viveport.internal.Config;
import com.htc.viveport.internal.Identity;
import com.htc.viveport.internal.LicenseManager;
import com.htc.viveport.stubs.Hosts;
import com.htc.viveport.stubs.StoreService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the code without awaiting, since init answers before it returns.
     */
    private int init(String appId) {
        Recorder recorder = new Recorder();
        Api.init(app, (Api.StatusCallback) recorder, appId);
        return recorder.code;
    }

    @Test
    public void getLicenseWithoutAppIdOrKeyReports60000() throws Exception {
        Recorder recorder = new Recorder();
        Api.getLicense(app, (Api.LicenseChecker) recorder, "app", "");
        assertEquals(60000, recorder.code);
        recorder = new Recorder();
        Api.getLicense(app, (Api.LicenseChecker) recorder, null, "key");
        assertEquals(60000, recorder.code);
    }

    @Test
    public void initReportsOneWithoutHostUnlessTheCheckIsSkipped() {
        // No host is installed here, so init reports 1 unless the host check is skipped.
        assertEquals(1, init("app"));
        Config.setIgnoreHostCheck(true);
        try {
            assertEquals(0, init("app"));
        } finally {
            Config.setIgnoreHostCheck(false);
        }
    }

    @Test
    public void initFindsTheHostUnderTheActionThatConfigNames() throws Exception {
        Hosts.install(app);
        assertEquals(0, init("app"));
        // The installed host answers only the default action; under another name none is found.
        // Null is set back in finally.
        Config.setSendSdkMessageActionName("com.example.OTHER_ACTION");
        try {
            assertEquals(1, init("app"));
        } finally {
            Config.setSendSdkMessageActionName(null);
        }
    }

    @Test
    public void isInstallAsksTheStoreForThatAppId() throws Exception {
        StoreService store = Hosts.install(app);
        store.installApp("installed-app");
        Recorder installed = new Recorder();
        Api.isInstall(app, installed, "installed-app");
        // The answer's message is JSON: an installed app gives "installed" in its message field, a
        // missing one status 404.
        assertEquals("installed", new JSONObject(installed.await().message).getString("message"));
        Recorder missing = new Recorder();
        Api.isInstall(app, missing, "missing-app");
        assertEquals(404, new JSONObject(missing.await().message).getInt("statusCode"));
    }

    @Test
    public void getLicenseFromTheStoreIsRefused() throws Exception {
        Hosts.install(app);
        Recorder raw = new Recorder();
        Api.getLicense(app, (Api.GetLicenseCallback) raw, "app", "key");
        // The raw callback gets the store's JSON unchanged and an empty signature.
        assertEquals("{\"code\":43200,\"message\":\"no permission, not owner\"}", raw.await().message);
        assertEquals("", raw.value);

        Recorder checker = new Recorder();
        // LicenseManager splits the same answer into code 43200 and its message text.
        LicenseManager.getLicense(app, (Api.LicenseChecker) checker, "app", "key");
        assertEquals(43200, checker.await().code);
        assertEquals("no permission, not owner", checker.message);
    }

    @Test
    public void shutdownClearsTheIdentity() {
        init("app");
        Identity.getInstance().setAppKey("key");
        Recorder recorder = new Recorder();
        // shutdown returns 1, reports 0, and empties both the app id and the key.
        assertEquals(1, Api.shutdown((Api.StatusCallback) recorder));
        assertEquals(0, recorder.code);
        assertEquals("", Identity.getInstance().getAppId());
        assertEquals("", Identity.getInstance().getAppKey());
    }
}
