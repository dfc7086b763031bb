/*
 * Walks a game's calls through the library in order: init and isReady, a purchase request with its
 * query and unpaid purchase, stats and leaderboard, a session token and the license. Each callback
 * prints its answer and counts down the shared latch `done`, and waitForAnswer blocks on that
 * latch through Hosts.await. So a fresh latch must exist before each call is made, and each wait
 * follows its call. The purchase id from request is kept in purchaseId and passed on to query and
 * makePurchase.
 */
package com.htc.viveport.example;

import android.app.Activity;

import com.htc.viveport.Api;
import com.htc.viveport.IAPurchase;
import com.htc.viveport.SessionToken;
import com.htc.viveport.UserStats;
import com.htc.viveport.stubs.Hosts;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The library as a game uses it from its Activity, against the store service stand-in in stubs/.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private static final String APP_ID = "example-game";
    private static final String APP_KEY = "example-key";

    private Activity activity;
    private CountDownLatch done;
    /**
     * Starts as "" so that query and makePurchase still get a non-null id when request fails.
     */
    private String purchaseId = "";

    /** Prints what a call returned, then lets the next call go. */
    private Api.StatusCallback print(final String call) {
        // Each print replaces the latch, so print must be called for the call it belongs to, and
        // the following wait watches only the latest latch.
        done = new CountDownLatch(1);
        return new Api.StatusCallback() {
            @Override
            public void onResult(int statusCode, String message) {
                System.out.println(call + " -> " + statusCode + " " + message);
                done.countDown();
            }
        };
    }

    private void waitForAnswer() throws InterruptedException {
        // A false result from Hosts.await is printed as a note and the run goes on instead of
        // failing.
        if (!Hosts.await(done)) {
            System.out.println("  (no answer)");
        }
    }

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Hosts.install(activity.getApplication());

        Api.init(activity, print("Api.init"), APP_ID);
        // print here replaces the latch that Api.init just got, so the wait below waits on the
        // isReady answer only.
        IAPurchase.isReady(activity, print("IAPurchase.isReady"), APP_KEY);
        waitForAnswer();

        // Listeners other than StatusCallback do not go through print, so their latch is made by
        // hand.
        done = new CountDownLatch(1);
        IAPurchase.request(activity, new IAPurchase.RequestListener() {
            @Override
            public void onRequestSuccess(String id) {
                System.out.println("IAPurchase.request -> purchase id " + id);
                // Stored before countDown so the wait returns only once the id can be read.
                purchaseId = id;
                done.countDown();
            }

            @Override
            public void onFailure(int statusCode, String errMessage) {
                System.out.println("IAPurchase.request -> failed " + statusCode + " " + errMessage);
                done.countDown();
            }
        }, "sword", "red");
        waitForAnswer();
        IAPurchase.query(activity, print("IAPurchase.query"), purchaseId);
        waitForAnswer();
        IAPurchase.makePurchase(activity, print("IAPurchase.makePurchase (unpaid)"), purchaseId);
        waitForAnswer();

        UserStats.downloadStats(activity, print("UserStats.downloadStats"));
        waitForAnswer();
        // Adds 3 to the downloaded value, or to 0 when there is none, e.g. 5 becomes 8, before
        // upload sends it.
        UserStats.setStats("kills", UserStats.getStats("kills", 0) + 3);
        UserStats.uploadStats(activity, print("UserStats.uploadStats"));
        waitForAnswer();
        UserStats.setLeaderboard(activity, print("UserStats.setLeaderboard"), "score", 1200);
        waitForAnswer();
        // Asks the global all-time board for ranks 0 to 9; the data read at index 0 below is there
        // only after this wait.
        UserStats.getLeaderboard(activity, print("UserStats.getLeaderboard"), "score",
                UserStats.GLOBAL, 0, 9, UserStats.ALL_TIME);
        waitForAnswer();
        System.out.println("  first place: " + UserStats.getLeaderboardNameData(0) + " with "
                + UserStats.getLeaderboardScoreData(0));

        SessionToken.getSessionToken(activity, print("SessionToken.getSessionToken"));
        waitForAnswer();

        done = new CountDownLatch(1);
        Api.getLicense(activity, new Api.GetLicenseCallback() {
            @Override
            public void onGetLicense(String message, String signature) {
                // The signature is printed in quotes so an empty one shows as ''.
                System.out.println("Api.getLicense -> " + message + " signature '" + signature + "'");
                done.countDown();
            }
        }, APP_ID, APP_KEY);
        waitForAnswer();
    }
}
