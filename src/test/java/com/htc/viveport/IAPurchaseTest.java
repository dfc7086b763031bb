/*
 * Each test gets a new store from Hosts.install and an init with its own app id, so orders and
 * subscriptions never carry over. The tests drive IAPurchase calls and await each recorder,
 * reading its code, message or value. markPaid and failNextSend on the store change what later
 * calls are answered. The request and querySubscription helpers unwrap the purchase id and the
 * subscription list.
 */
package com.htc.viveport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.htc.viveport.stubs.Hosts;
import com.htc.viveport.stubs.StoreService;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IAPurchaseTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StoreService store;

    @Before
    public void installStore() throws Exception {
        store = Hosts.install(app);
        // Null callback: the init answer is not needed; nanoTime keeps the app id apart from other
        // tests.
        Api.init(app, (Api.StatusCallback) null, "iap-" + System.nanoTime());
    }

    private String request(String sku, String userData) throws Exception {
        Recorder recorder = new Recorder();
        IAPurchase.request(app, (IAPurchase.RequestListener) recorder, sku, userData);
        // The value of a successful request is the new purchase id.
        return (String) recorder.await().value;
    }

    private List<IAPurchase.Subscription> querySubscription(String id) throws Exception {
        Recorder recorder = new Recorder();
        IAPurchase.querySubscription(app, (IAPurchase.QuerySubscriptionListener) recorder, id);
        @SuppressWarnings("unchecked")
        List<IAPurchase.Subscription> subscriptions = (List<IAPurchase.Subscription>) recorder.await().value;
        return subscriptions;
    }

    @Test
    public void isReadyAnswersTheStoreCurrency() throws Exception {
        Recorder recorder = new Recorder();
        IAPurchase.isReady(app, (IAPurchase.IsReadyListener) recorder, "key");
        // isReady answers with the store's currency name.
        assertEquals("coins", recorder.await().value);
    }

    @Test
    public void requestKeepsAnUnpaidOrderThatQueryReturns() throws Exception {
        String purchaseId = request("sword", "red");
        Recorder recorder = new Recorder();
        IAPurchase.query(app, (IAPurchase.QueryListener) recorder, purchaseId);
        IAPurchase.QueryResponse response = (IAPurchase.QueryResponse) recorder.await().value;
        assertEquals(purchaseId, response.getPurchaseId());
        // A requested order is "created" with paid timestamp 0 until paid; its price field holds
        // the sku sent.
        assertEquals("created", response.getStatus());
        assertEquals("sword", response.getPrice());
        assertEquals("coins", response.getCurrency());
        assertEquals(0, response.getPaidTimestamp());
    }

    @Test
    public void purchaseFailsUntilTheOrderIsPaid() throws Exception {
        String purchaseId = request("shield", "");
        Recorder unpaid = new Recorder();
        IAPurchase.purchase(app, unpaid, purchaseId);
        // An unpaid order fails with 402 and "payment failed"; after markPaid the purchase answers
        // with the id.
        assertEquals(402, unpaid.await().code);
        assertEquals("payment failed", unpaid.message);

        store.markPaid(purchaseId);
        Recorder paid = new Recorder();
        IAPurchase.purchase(app, paid, purchaseId);
        assertEquals(purchaseId, paid.await().value);
    }

    @Test
    public void queryListGivesThePaidOrders() throws Exception {
        String paidId = request("bow", "green");
        // This order stays unpaid, so the list holds only the paid one: total 1.
        request("arrow", "");
        store.markPaid(paidId);
        Recorder recorder = new Recorder();
        IAPurchase.query(app, (IAPurchase.QueryListener2) recorder);
        IAPurchase.QueryListResponse response = (IAPurchase.QueryListResponse) recorder.await().value;
        assertEquals(1, response.getTotal());
        assertEquals(1, response.getPurchaseList().size());
        IAPurchase.QueryResponse2 order = response.getPurchaseList().get(0);
        assertEquals(paidId, order.getPurchaseId());
        assertEquals("green", order.getUserData());
        // The paid timestamp is set once markPaid runs.
        assertTrue(order.getPaidTimestamp() > 0);
    }

    @Test
    public void getBalanceAnswersTheBalance() throws Exception {
        Recorder recorder = new Recorder();
        IAPurchase.getBalance(app, (IAPurchase.GetBalanceListener) recorder);
        assertEquals("100", recorder.await().value);
    }

    @Test
    public void requestSubscriptionSendsEachValueUnderItsName() throws Exception {
        Recorder recorder = new Recorder();
        IAPurchase.requestSubscription(app, (IAPurchase.RequestSubscriptionListener) recorder,
                "plan-gold", "9.99", 7, "day", 1, 12, "month");
        String subscriptionId = (String) recorder.await().value;

        IAPurchase.Subscription subscription = querySubscription(subscriptionId).get(0);
        assertEquals("plan-gold", subscription.getPlanId());
        assertEquals("9.99", subscription.getPrice());
        assertEquals("day", subscription.getFreeTrialPeriod().getTimeType());
        assertEquals(7, subscription.getFreeTrialPeriod().getValue());
        assertEquals("month", subscription.getChargePeriod().getTimeType());
        assertEquals(1, subscription.getChargePeriod().getValue());
        assertEquals(12, subscription.getNumberOfChargePeriod());
    }

    @Test
    public void planSubscriptionStaysUnpaidAndCanBeCanceled() throws Exception {
        Recorder requested = new Recorder();
        IAPurchase.requestSubscriptionWithPlanID(app, requested, "plan-silver");
        String subscriptionId = (String) requested.await().value;

        Recorder subscribe = new Recorder();
        IAPurchase.subscribe(app, (IAPurchase.SubscribeListener) subscribe, subscriptionId);
        // A plan subscription is unpaid, so subscribe fails with 402.
        assertEquals(402, subscribe.await().code);

        Recorder list = new Recorder();
        IAPurchase.querySubscriptionList(app, (IAPurchase.QuerySubscriptionListener) list);
        @SuppressWarnings("unchecked")
        List<IAPurchase.Subscription> all = (List<IAPurchase.Subscription>) list.await().value;
        // Exactly one, since the store is new for this test.
        assertEquals(1, all.size());
        assertEquals("created", all.get(0).getStatus());

        Recorder cancel = new Recorder();
        IAPurchase.cancelSubscription(app, (IAPurchase.CancelSubscriptionListener) cancel, subscriptionId);
        // Cancel answers TRUE and the status becomes "canceled"; an unknown id gets 404.
        assertEquals(Boolean.TRUE, cancel.await().value);
        assertEquals("canceled", querySubscription(subscriptionId).get(0).getStatus());

        Recorder unknown = new Recorder();
        IAPurchase.cancelSubscription(app, (IAPurchase.CancelSubscriptionListener) unknown, "no-such-id");
        assertEquals(404, unknown.await().code);
    }

    @Test
    public void overlayCallsAreEchoed() throws Exception {
        Recorder item = new Recorder();
        IAPurchase.sendOverlayMessagePurchaseItem(app, item, "{\"sku\":\"sword\"}");
        // The item call echoes its JSON in the message field; end, notify and scene change answer
        // status 0.
        assertEquals("{\"sku\":\"sword\"}", new JSONObject(item.await().message).getString("message"));
        Recorder end = new Recorder();
        IAPurchase.sendOverlayMessagePurchaseEnd(app, end, "{\"done\":true}");
        assertEquals(0, new JSONObject(end.await().message).getInt("statusCode"));
        Recorder notify = new Recorder();
        IAPurchase.sendOverlayMessageLaunchNotify(app, notify, "{\"launch\":1}");
        assertEquals(0, new JSONObject(notify.await().message).getInt("statusCode"));
        Recorder test = new Recorder();
        IAPurchase.testOverlayMessage(app, test, "hello");
        // The test message comes back wrapped as a JSON object with a message field.
        assertEquals("{\"message\":\"hello\"}", new JSONObject(test.await().message).getString("message"));
        Recorder scene = new Recorder();
        IAPurchase.sendPrepareOverlaySceneChange(app, scene, "{\"display\":\"2d\"}");
        assertEquals(0, new JSONObject(scene.await().message).getInt("statusCode"));
        // Takes no callback; the test passes as long as it does not throw.
        IAPurchase.testLaunchOverlay(app);
    }

    @Test
    public void handlersPassOuterFailureRawInnerFailureMessageAndUnreadableAsMinusOne() throws Exception {
        // A failed send passes its status and text through unchanged.
        store.failNextSend(503, "host busy");
        Recorder outer = new Recorder();
        IAPurchase.query(app, (IAPurchase.QueryListener) outer, "any");
        assertEquals(503, outer.await().code);
        assertEquals("host busy", outer.message);

        Recorder inner = new Recorder();
        IAPurchase.query(app, (IAPurchase.QueryListener) inner, "no-such-purchase");
        // An error reported inside the store's answer gives its own code and message.
        assertEquals(404, inner.await().code);
        assertEquals("no such purchase", inner.message);

        // Status 0 with a body that is not JSON gives -1, an empty message and no QueryResponse.
        store.failNextSend(0, "not json");
        Recorder unreadable = new Recorder();
        IAPurchase.query(app, (IAPurchase.QueryListener) unreadable, "any");
        assertEquals(-1, unreadable.await().code);
        assertEquals("", unreadable.message);
        assertFalse(unreadable.value instanceof IAPurchase.QueryResponse);
    }
}
