/*
 * Each test builds a LicenseChecker for a fresh app id over the hosts from Hosts.install, using
 * one RSA key made for the whole class, and records the answers in an Outcome. The Robolectric
 * shadow of the application makes components unbindable, throws from bindService or counts bound
 * connections. Idling the main looper delivers the bind callbacks, so the answers that depend on
 * them come only after that idle. The verify tests call LicenseValidator directly with chosen
 * response codes.
 */
package com.htc.store.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.htc.viveport.stubs.Hosts;

import java.security.KeyPairGenerator;
import java.security.PublicKey;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that the licence check rests on: how LicenseChecker merges its checkers' answers, how
 * LicenseValidator maps response codes, and what ResponseData rejects.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseRulesTest {

    /** A public key and nothing more: the private half is never used. */
    private static PublicKey publicKey;
    /**
     * Base64 without line breaks of the X.509 encoding, the form that _LicenseChecker decodes.
     */
    private static String appKey;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * nanoTime makes the app id unique, so no cache entry written for another test matches.
     */
    private final String appId = "rules-" + System.nanoTime();
    private final Outcome outcome = new Outcome();

    /** Counts the answers and keeps the last one: deny codes as they are, errors as 1000 + code. */
    static class Outcome implements LicenseCheckerCallbackExtented {
        /**
         * Number of answers; every test expects exactly one.
         */
        int calls;
        int code;

        @Override public void allow() { allow(null); }
        /**
         * An allow is recorded as code 1.
         */
        @Override public void allow(ResponseData data) { calls++; code = 1; }
        @Override public void deny(int denyCode) { calls++; code = denyCode; }
        /**
         * An error code 307 is kept as 1307, which the table below expects for response 0x3.
         */
        @Override public void applicationError(int errorCode) { calls++; code = 1000 + errorCode; }
    }

    @BeforeClass
    public static void makeAppKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 1024-bit keys give 128-byte signatures, the size the wrong signature below uses.
        generator.initialize(1024);
        publicKey = generator.generateKeyPair().getPublic();
        appKey = android.util.Base64.encodeToString(publicKey.getEncoded(), android.util.Base64.NO_WRAP);
    }

    @Before
    public void installHosts() throws Exception {
        Hosts.install(app);
    }

    private void check() {
        new LicenseChecker(app, appId, appKey).checkAccess(outcome);
    }

    @Test
    public void denyIsReportedOnceAllCheckersDeniedWithTheCodeOfHighestPriority() {
        // The first two packages cannot be bound, so the other checkers bind and their answers
        // wait for the looper.
        shadowOf(app).declareComponentUnbindable(Hosts.licenseComponent(Hosts.LICENSE_PACKAGES[0]));
        shadowOf(app).declareComponentUnbindable(Hosts.licenseComponent(Hosts.LICENSE_PACKAGES[1]));
        check();
        // Nothing is answered before the looper runs, since some checkers are still waiting.
        assertEquals(0, outcome.calls);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, outcome.calls);
        assertEquals(LicenseCheckerPolling.DENY_NOT_LICENSED, outcome.code);
    }

    @Test
    public void noServiceAnywhereDeniesWithNoService() {
        // With every package unbindable, the one answer comes at once, without idling the looper.
        for (String pkg : Hosts.LICENSE_PACKAGES) {
            shadowOf(app).declareComponentUnbindable(Hosts.licenseComponent(pkg));
        }
        check();
        assertEquals(1, outcome.calls);
        assertEquals(LicenseCheckerPolling.DENY_NO_SERVICE, outcome.code);
    }

    @Test
    public void missingPermissionIsReportedOnceAtOnce() {
        // Every bindService throws, and the single error answer comes at once.
        shadowOf(app).setThrowInBindService(new SecurityException("no permission"));
        check();
        assertEquals(1, outcome.calls);
        assertEquals(1000 + LicenseCheckerPolling.ERROR_MISSING_PERMISSION, outcome.code);
    }

    @Test
    public void aCacheEntryThatDoesNotDecryptIsIgnoredAndClearCacheEmptiesIt() {
        SharedPreferences cache = app.getSharedPreferences("viveport.license.com.htc.vpc", Context.MODE_PRIVATE);
        // A plain value fails to decrypt, so the cache is ignored and the check goes on to deny.
        cache.edit().putString(appId, "not a licence").commit();
        LicenseChecker checker = new LicenseChecker(app, appId, appKey);
        checker.checkAccess(outcome);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LicenseCheckerPolling.DENY_NOT_LICENSED, outcome.code);
        // clearCache must remove the entry from that same preferences file.
        checker.clearCache();
        assertTrue(cache.getAll().isEmpty());
    }

    @Test
    public void onDestroyUnbindsEveryPendingCheck() {
        LicenseChecker checker = new LicenseChecker(app, appId, appKey);
        checker.checkAccess(outcome);
        // One checkAccess leaves four bound connections, and onDestroy unbinds all of them.
        assertEquals(4, shadowOf(app).getBoundServiceConnections().size());
        checker.onDestroy();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(4, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void verifyMapsEachResponseCode() {
        // Pairs of response code and expected Outcome code, each checked with empty signed data
        // and signature; e.g. 0x3 gives 1307 and 0x999 gives -11.
        int[][] expected = {
                {0x1, -1}, {0x4, -2}, {0x5, -2}, {0x101, -2}, {0xA01, -3}, {0xA02, -5},
                {0xA03, -6}, {0xA04, -7}, {0x3, 1000 + 307}, {0x999, -11}};
        for (int[] pair : expected) {
            Outcome each = new Outcome();
            new LicenseValidator(each, 1, appId, "device", appKey, "com.htc.vpc", app)
                    .verify(publicKey, pair[0], "", "");
            assertEquals("response 0x" + Integer.toHexString(pair[0]), pair[1], each.code);
        }
    }

    @Test
    public void verifyDeniesASignatureThatDoesNotVerifyOrDecode() {
        // App id, device id and base64 JSON on separate lines, matching the validator's ids, so
        // only the signature can fail.
        String signedData = appId + "\ndevice\n" + android.util.Base64.encodeToString(
                "{\"issueTime\":1,\"expirationTime\":2}".getBytes(), android.util.Base64.NO_WRAP);
        // 128 zero bytes decode as base64 but do not verify; "not*base64" does not decode; both
        // must deny.
        String wrongSignature = android.util.Base64.encodeToString(new byte[128], android.util.Base64.NO_WRAP);
        for (String signature : new String[] {wrongSignature, "not*base64"}) {
            Outcome each = new Outcome();
            new LicenseValidator(each, 1, appId, "device", appKey, "com.htc.vpc", app)
                    .verify(publicKey, 0x0, signedData, signature);
            assertEquals(signature, LicenseCheckerPolling.DENY_NOT_LICENSED, each.code);
        }
    }

    @Test
    public void parseRejectsWrongFieldCountBadBase64AndBadLicence() {
        String notJson = android.util.Base64.encodeToString("not json".getBytes(), android.util.Base64.NO_WRAP);
        // Two fields only, a third field that is not base64, and base64 that is not JSON: each
        // must throw IllegalArgumentException.
        for (String content : new String[] {"app\ndevice", "app\ndevice\nnot*base64", "app\ndevice\n" + notJson}) {
            try {
                ResponseData.parse(content);
                fail("accepted " + content);
            } catch (IllegalArgumentException expected) {
                // rejected
            }
        }
    }
}
