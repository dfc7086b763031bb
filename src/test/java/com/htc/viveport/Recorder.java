/*
 * One object that a test can pass as any of the library's callbacks or listeners. Success
 * callbacks record code 0 and a value where one is given. Result and failure callbacks record the
 * code and message they receive. Every answer opens a latch of count one. await runs the main
 * looper through Hosts until that latch opens, and fails the test if no answer comes in time.
 */
package com.htc.viveport;

import static org.junit.Assert.assertTrue;

import com.htc.viveport.stubs.Hosts;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Records the one answer that a call gives, through whichever callback or listener it takes.
 */
class Recorder implements Api.StatusCallback, Api.StatusCallback2, Api.LicenseChecker,
        Api.GetLicenseCallback, IAPurchase.IsReadyListener, IAPurchase.RequestListener,
        IAPurchase.PurchaseListener, IAPurchase.QueryListener, IAPurchase.QueryListener2,
        IAPurchase.GetBalanceListener, IAPurchase.RequestSubscriptionListener,
        IAPurchase.RequestSubscriptionWithPlanIDListener, IAPurchase.SubscribeListener,
        IAPurchase.QuerySubscriptionListener, IAPurchase.CancelSubscriptionListener {

    private final CountDownLatch latch = new CountDownLatch(1);
    /**
     * MIN_VALUE means no answer has arrived yet. 0 means success, and some codes are negative (-1
     * appears in ServicesTest).
     */
    volatile int code = Integer.MIN_VALUE;
    /**
     * The fields are volatile because an answer may be written on a different thread from the one
     * the test reads on.
     */
    volatile String message;
    volatile Object value;

    /** Waits, bounded, for the answer. */
    Recorder await() throws InterruptedException {
        // Hosts.await idles the main looper in short steps, since service connections and replies
        // are delivered on that looper.
        assertTrue("no answer", Hosts.await(latch));
        return this;
    }

    boolean answered() {
        // True once any answer has arrived. Unlike await, it does not run the looper, so it shows
        // whether a call answered before returning.
        return latch.getCount() == 0;
    }

    private void answer(int code, String message, Object value) {
        // The fields are set before countDown, so a thread returning from await sees all three. A
        // second answer would overwrite them, while the already-open latch stays open.
        this.code = code;
        this.message = message;
        this.value = value;
        latch.countDown();
    }

    @Override public void onResult(int statusCode, String message) { answer(statusCode, message, null); }
    @Override public void onSuccess() { answer(0, null, null); }
    @Override public void onFailure(int errorCode, String errorMsg) { answer(errorCode, errorMsg, null); }
    /**
     * The licence details are dropped; only code 0 is recorded.
     */
    @Override public void onSuccess(long issueTime, long expirationTime, int latestVersion, boolean updateRequired) { answer(0, null, null); }
    /**
     * The licence message goes into message and the signature into value, with code 0.
     */
    @Override public void onGetLicense(String message, String signature) { answer(0, message, signature); }
    @Override public void onSuccess(String currencyName) { answer(0, null, currencyName); }
    @Override public void onRequestSuccess(String purchaseId) { answer(0, null, purchaseId); }
    @Override public void onPurchaseSuccess(String purchaseId) { answer(0, null, purchaseId); }
    @Override public void onQuerySuccess(IAPurchase.QueryResponse response) { answer(0, null, response); }
    @Override public void onQuerySuccess(IAPurchase.QueryListResponse response) { answer(0, null, response); }
    @Override public void onBalanceSuccess(String balance) { answer(0, null, balance); }
    @Override public void onRequestSubscriptionSuccess(String subscriptionId) { answer(0, null, subscriptionId); }
    @Override public void onRequestSubscriptionWithPlanIDSuccess(String subscriptionId) { answer(0, null, subscriptionId); }
    @Override public void onSubscribeSuccess(String subscriptionId) { answer(0, null, subscriptionId); }
    @Override public void onQuerySubscriptionSuccess(List<IAPurchase.Subscription> subscriptions) { answer(0, null, subscriptions); }
    /**
     * The boolean is boxed into value, and code stays 0 even when it is false.
     */
    @Override public void onCancelSubscriptionSuccess(boolean isSuccess) { answer(0, null, isSuccess); }
}
