package com.htc.viveport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.htc.store.licensing.LicenseCheckerPolling;
import com.htc.viveport.stubs.Hosts;

import java.security.KeyPairGenerator;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence jobs, through the public calls, against the licence service that always refuses. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    /** A public key and nothing more: the private half is never used. */
    private static String appKey;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new app id for each test instance, taken from the nanosecond clock, so no test reuses
     * another's id.
     */
    private final String appId = "licence-" + System.nanoTime();

    @BeforeClass
    public static void makeAppKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // NO_WRAP gives one line of Base64 with no newlines, which is how the key is passed, as a
        // string.
        appKey = android.util.Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(),
                android.util.Base64.NO_WRAP);
    }

    @After
    public void shutdown() {
        // The callback is null, so this test class never checks the outcome of shutdown.
        Api.shutdown((Api.StatusCallback) null);
    }

    private Recorder getLicense(String key) throws Exception {
        Recorder recorder = new Recorder();
        // The cast picks the overload that takes Api.LicenseChecker. Recorder implements several
        // callback interfaces, so without the cast the call could match more than one overload.
        Api.getLicense(app, (Api.LicenseChecker) recorder, appId, key);
        return recorder.await();
    }

    @Test
    public void getLicenseIsRefused() throws Exception {
        Hosts.install(app);
        Recorder recorder = getLicense(appKey);
        assertEquals(43200, recorder.code);
        assertEquals("no permission, not owner", recorder.message);
    }

    @Test
    public void getLicenseWithAnAppKeyThatIsNoRsaKeyReports90001() throws Exception {
        Hosts.install(app);
        // The key argument is a string that is not an encoded RSA public key, and the call is
        // expected to report 90001 for it.
        assertEquals(90001, getLicense("bm90IGEga2V5").code);
    }

    @Test
    public void getLicenseWithoutLicenceServiceReports20002() throws Exception {
        // This test skips Hosts.install and makes the licence action unbindable, so the bind fails
        // and the call reports 20002.
        shadowOf(app).declareActionUnbindable(Hosts.LICENSE_ACTION);
        assertEquals(20002, getLicense(appKey).code);
    }

    @Test
    public void pollingGoesFromInProgressToNotLicensed() throws Exception {
        Hosts.install(app);
        LicenseCheckerPolling polling = new LicenseCheckerPolling(app, appId, appKey);
        Recorder recorder = new Recorder();
        polling.GetLicense(recorder);
        // No looper has run yet, so the check has only started. await below idles the main looper
        // until the listener answers.
        assertEquals(LicenseCheckerPolling.CHECK_IN_PROGRESS, polling.getResult());
        recorder.await();
        assertEquals(LicenseCheckerPolling.DENY_NOT_LICENSED, polling.getResult());
        assertEquals("", recorder.message);
        assertEquals("", recorder.value);
        polling.onDestroy();
        // After onDestroy, the result reads UNKNOWN again.
        assertEquals(LicenseCheckerPolling.UNKNOWN, polling.getResult());
    }
}
