package com.htc.viveport.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host's part under Robolectric: registers the store service stand-in with the shadow
 * PackageManager and Application, so that Api.init finds a host and Message binds to it, and the
 * licence service stand-in under the licence action in each of its packages. The
 * library's Processor keeps its first channel for the whole run, so every test shares one store.
 */
public final class Hosts {

    public static final String ACTION = "com.htc.viveport.intent.action.SEND_SDK_MESSAGE";
    public static final ComponentName STORE =
            new ComponentName("com.htc.vpc", "com.htc.store.sdk.ViveportService");

    public static final String LICENSE_ACTION = "com.htc.store.licensing.ILicensingService";
    /** The packages that LicenseChecker asks, each holding the licence service stand-in. */
    public static final String[] LICENSE_PACKAGES = {
            "com.htc.vpc", "com.htc.vpc.odm", "com.htc.mobilevr.launcher", "com.htc.viveport.store"};

    private static StoreService sStore;
    private static final LicensingService sLicensing = new LicensingService();

    private Hosts() {
    }

    /** The store everyone shares: user "u1" (Ann), currency "coins" with balance 100. */
    public static synchronized StoreService store() throws JSONException {
        if (sStore == null) {
            sStore = new StoreService("u1", "Ann", "https://avatars.example/u1.png", "coins", "100");
            sStore.offerAchievement("first_win", "win.png", "win_locked.png",
                    new JSONObject().put("en_us", "First win").put("de_de", "Erster Sieg"),
                    new JSONObject().put("en_us", "Win once"));
        }
        return sStore;
    }

    /** Registers the stand-ins with this test's Application and returns the store. */
    public static StoreService install(Application app) throws JSONException {
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = STORE.getPackageName();
        info.serviceInfo.name = STORE.getClassName();
        info.serviceInfo.applicationInfo = new ApplicationInfo();
        info.serviceInfo.applicationInfo.packageName = STORE.getPackageName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(ACTION), info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setComponent(STORE), STORE, store());
        for (String pkg : LICENSE_PACKAGES) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(LICENSE_ACTION).setPackage(pkg), licenseComponent(pkg), sLicensing);
        }
        return store();
    }

    public static ComponentName licenseComponent(String pkg) {
        return new ComponentName(pkg, LicensingService.class.getName());
    }

    /**
     * Runs the main looper, where the service connects, until the latch opens; false after five
     * seconds.
     */
    public static boolean await(CountDownLatch latch) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (!latch.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end);
        return latch.getCount() == 0;
    }
}
