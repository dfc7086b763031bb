package com.htc.viveport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.htc.viveport.internal.UserProfileManager;
import com.htc.viveport.stubs.Hosts;
import com.htc.viveport.stubs.StoreService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Deep links, session tokens, the subscription status and the user profile. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StoreService store;

    @Before
    public void installStore() throws Exception {
        store = Hosts.install(app);
        // The shared store keys tokens, orders and subscriptions by app id, so a new id for each
        // test keeps those apart between tests.
        Api.init(app, (Api.StatusCallback) null, "services-" + System.nanoTime());
    }

    private String token() throws Exception {
        Recorder recorder = new Recorder();
        SessionToken.getSessionToken(app, recorder);
        assertEquals(0, recorder.await().code);
        // The token arrives as the recorded message.
        return recorder.message;
    }

    private Recorder subscriptionReady() throws Exception {
        Recorder recorder = new Recorder();
        Subscription.isReady(app, recorder);
        return recorder.await();
    }

    @Test
    public void deeplinksSucceedForAnAppIdAndFailWithoutOne() throws Exception {
        Recorder app1 = new Recorder();
        Deeplink.GoToApp(app, app1, "other-app", "level=3");
        assertEquals(0, app1.await().code);
        Recorder either = new Recorder();
        Deeplink.GoToAppOrGoToStore(app, either, "other-app", "");
        assertEquals(0, either.await().code);
        Recorder noId = new Recorder();
        Deeplink.GoToStore(app, noId, "");
        assertEquals(400, noId.await().code);
        assertEquals("app id is empty", noId.message);
    }

    @Test
    public void launchDataComesFromTheLaunchingIntent() {
        Intent intent = new Intent().putExtra("LaunchData", "level=3");
        Activity launched = Robolectric.buildActivity(Activity.class, intent).get();
        assertEquals("level=3", Deeplink.GetAppLaunchData(launched));
        // An activity started without the extra yields an empty string, not null.
        assertEquals("", Deeplink.GetAppLaunchData(Robolectric.buildActivity(Activity.class).get()));
    }

    @Test
    public void sessionTokenIsKeptPerAppId() throws Exception {
        Recorder ready = new Recorder();
        SessionToken.isReady(app, ready);
        assertEquals(0, ready.await().code);
        String first = token();
        assertEquals(first, token());
        // The store issues tokens per app id and takes the id from the last message that carried
        // one. After re-initialising with a new id, a different token is therefore issued.
        Api.init(app, (Api.StatusCallback) null, "another-" + System.nanoTime());
        Recorder readyAgain = new Recorder();
        SessionToken.isReady(app, readyAgain);
        // Its code is not checked; the wait only lets isReady finish before the token is
        // requested.
        readyAgain.await();
        assertNotEquals(first, token());
    }

    @Test
    public void subscriberOnlyOnceASubscriptionIsPaid() throws Exception {
        assertEquals("Subscription API is ready.", subscriptionReady().message);
        // Before any payment, the status has no platform bits and the type is Unknown.
        assertFalse(Subscription.isAndroidSubscriber());
        assertEquals(Subscription.TransactionType.Unknown, Subscription.getTransactionType());

        Recorder requested = new Recorder();
        // The recorded value is the new subscription's id.
        IAPurchase.requestSubscriptionWithPlanID(app, requested, "plan-gold");
        store.markPaid((String) requested.await().value);
        subscriptionReady();
        assertTrue(Subscription.isAndroidSubscriber());
        assertFalse(Subscription.isWindowsSubscriber());
        assertEquals(Subscription.TransactionType.Paid, Subscription.getTransactionType());
    }

    @Test
    public void unreadableAnswersMapAsEachManagerSays() throws Exception {
        // Status 0 with a result that is not JSON. For this answer, deep links, the subscription
        // check and the session token each report 50009, and deep links and the token also pass
        // the raw text on as the message.
        store.failNextSend(0, "oops");
        Recorder deeplink = new Recorder();
        Deeplink.GoToApp(app, deeplink, "other-app", "");
        assertEquals(50009, deeplink.await().code);
        assertEquals("oops", deeplink.message);

        store.failNextSend(0, "oops");
        assertEquals(50009, subscriptionReady().code);

        store.failNextSend(0, "oops");
        Recorder token = new Recorder();
        SessionToken.getSessionToken(app, token);
        assertEquals(50009, token.await().code);
        assertEquals("oops", token.message);

        // Raw text with no status wrapper at all; UserStats.isReady reports -1 for that.
        store.garbleNextSend("not json");
        Recorder unread = new Recorder();
        UserStats.isReady(app, (Api.StatusCallback) unread);
        assertEquals(-1, unread.await().code);
    }

    @Test
    public void userProfileIsTheSignedInUser() throws Exception {
        Recorder ready = new Recorder();
        UserProfileManager.getInstance().isReady(app, ready);
        assertEquals(0, ready.await().code);
        // These are the values Hosts.store gave the shared user.
        assertEquals("u1", UserProfileManager.getInstance().getUserID(app));
        assertEquals("Ann", UserProfileManager.getInstance().getUserName(app));
        assertEquals("https://avatars.example/u1.png", UserProfileManager.getInstance().getUserAvatar(app));
    }
}
