package com.htc.viveport;

import android.content.Context;
import android.util.Log;

import com.htc.viveport.internal.IAPManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPurchase {
    /**
     * One tag serves every handler. Each message starts with the handler's name in brackets so the
     * log lines can be told apart.
     */
    private static final String TAG = "IAPurchase";

    /**
     * Pairs a time type string with an int count. Both default to "" and 0, so a failed parse
     * yields those rather than null.
     */
    public static class TimePeriod {
        private String timeType = "";
        private int value = 0;

        TimePeriod(String timeType, int value) {
            this.timeType = timeType;
            this.value = value;
        }

        /**
         * time_type is read first. If it is missing, value is not read and both keep "" and 0. If
         * only value is missing, timeType is kept.
         */
        TimePeriod(JSONObject json) {
            try {
                this.timeType = json.getString("time_type");
                this.value = json.getInt("value");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getTimeType() {
            return timeType;
        }

        public int getValue() {
            return value;
        }
    }

    public static class StatusDetailTransaction {
        private long createTime = 0;
        private String paymentMethod = "";
        private String status = "";

        StatusDetailTransaction(long createTime, String paymentMethod, String status) {
            this.createTime = createTime;
            this.paymentMethod = paymentMethod;
            this.status = status;
        }

        /**
         * create_time, payment_method and status are read in order. The first missing one leaves
         * it and the rest at 0 or "".
         */
        StatusDetailTransaction(JSONObject json) {
            try {
                this.createTime = json.getLong("create_time");
                this.paymentMethod = json.getString("payment_method");
                this.status = json.getString("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public long getCreateTime() {
            return createTime;
        }

        public String getPaymentMethod() {
            return paymentMethod;
        }

        public String getStatus() {
            return status;
        }
    }

    public static class StatusDetail {
        private long dateNextCharge;
        /**
         * Initialised here so getTransactions never returns null, even when parsing fails.
         */
        private List<StatusDetailTransaction> transactions = new ArrayList<StatusDetailTransaction>();
        private String cancelReason;

        /**
         * Fields are read in order: dateNextCharge, transactions, cancel_reason. The first failure
         * stops the rest, leaving dateNextCharge 0, the transactions gathered so far, and
         * cancelReason null.
         */
        StatusDetail(JSONObject json) {
            try {
                this.dateNextCharge = json.getLong("dateNextCharge");
                JSONArray jsonArray = json.getJSONArray("transactions");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // A non-object entry throws ClassCastException, which the JSONException catch
                    // does not take, so it propagates to the caller.
                    this.transactions.add(new StatusDetailTransaction((JSONObject) jsonArray.get(i)));
                }
                this.cancelReason = json.getString("cancel_reason");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getCancelReason() {
            return cancelReason;
        }

        public long getDateNextCharge() {
            return dateNextCharge;
        }

        public List<StatusDetailTransaction> getTransactions() {
            return transactions;
        }
    }

    public static class Subscription {
        private String appId;
        private String orderId;
        private String subscriptionId;
        private String price;
        private String currency;
        private long subscribedTimestamp;
        private TimePeriod freeTrialPeriod;
        private TimePeriod chargePeriod;
        private int numberOfChargePeriod;
        private String planId;
        private String planName;
        private String status;
        private StatusDetail statusDetail;

        /**
         * The all-args constructor sets every field, including planName, which the JSON
         * constructor leaves null.
         */
        Subscription(String appId, String orderId, String subscriptionId, String price, String currency, long subscribedTimestamp, TimePeriod freeTrialPeriod, TimePeriod chargePeriod, int numberOfChargePeriod, String planId, String planName, String status, StatusDetail statusDetail) {
            this.appId = appId;
            this.orderId = orderId;
            this.subscriptionId = subscriptionId;
            this.price = price;
            this.currency = currency;
            this.subscribedTimestamp = subscribedTimestamp;
            this.freeTrialPeriod = freeTrialPeriod;
            this.chargePeriod = chargePeriod;
            this.numberOfChargePeriod = numberOfChargePeriod;
            this.planId = planId;
            this.planName = planName;
            this.status = status;
            this.statusDetail = statusDetail;
        }

        /**
         * Every key is optional and checked with has(), so absent keys leave fields null or 0. A
         * key that is present with the wrong type throws JSONException, which is caught once for
         * the whole block, so later keys are not read.
         */
        Subscription(JSONObject json) {
            try {
                if (json.has("app_id")) {
                    this.appId = json.getString("app_id");
                }
                if (json.has("order_id")) {
                    this.orderId = json.getString("order_id");
                }
                if (json.has("subscription_id")) {
                    this.subscriptionId = json.getString("subscription_id");
                }
                if (json.has("price")) {
                    this.price = json.getString("price");
                }
                if (json.has("currency")) {
                    this.currency = json.getString("currency");
                }
                if (json.has("subscribed_timestamp")) {
                    this.subscribedTimestamp = json.getLong("subscribed_timestamp");
                }
                if (json.has("free_trial_period")) {
                    // getJSONObject throws if the value is not an object. The catch below then
                    // leaves every later field unset.
                    this.freeTrialPeriod = new TimePeriod(json.getJSONObject("free_trial_period"));
                }
                if (json.has("charge_period")) {
                    this.chargePeriod = new TimePeriod(json.getJSONObject("charge_period"));
                }
                if (json.has("number_of_charge_period")) {
                    this.numberOfChargePeriod = json.getInt("number_of_charge_period");
                }
                if (json.has("plan_id")) {
                    this.planId = json.getString("plan_id");
                }
                if (json.has("status")) {
                    this.status = json.getString("status");
                }
                // status_detail is read last. Anything StatusDetail throws other than
                // JSONException is not caught here and leaves this constructor.
                if (json.has("status_detail")) {
                    this.statusDetail = new StatusDetail(json.getJSONObject("status_detail"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getAppId() {
            return appId;
        }

        public TimePeriod getChargePeriod() {
            return chargePeriod;
        }

        public String getCurrency() {
            return currency;
        }

        public TimePeriod getFreeTrialPeriod() {
            return freeTrialPeriod;
        }

        public int getNumberOfChargePeriod() {
            return numberOfChargePeriod;
        }

        public String getOrderId() {
            return orderId;
        }

        public String getPlanId() {
            return planId;
        }

        public String getPlanName() {
            return planName;
        }

        public String getPrice() {
            return price;
        }

        public String getStatus() {
            return status;
        }

        public StatusDetail getStatusDetail() {
            return statusDetail;
        }

        public long getSubscribedTimestamp() {
            return subscribedTimestamp;
        }

        public String getSubscriptionId() {
            return subscriptionId;
        }
    }

    /**
     * Holds one purchase from query by id. Every String is "" and the timestamp 0 when the handler
     * could not read it.
     */
    public static class QueryResponse {
        private String orderId;
        private String purchaseId;
        private String status;
        private String price;
        private String currency;
        private long paidTimestamp;

        QueryResponse(String orderId, String purchaseId, String status, String price, String currency, long paidTimestamp) {
            this.orderId = orderId;
            this.purchaseId = purchaseId;
            this.status = status;
            this.price = price;
            this.currency = currency;
            this.paidTimestamp = paidTimestamp;
        }

        public String getCurrency() {
            return currency;
        }

        public String getOrderId() {
            return orderId;
        }

        public long getPaidTimestamp() {
            return paidTimestamp;
        }

        public String getPrice() {
            return price;
        }

        public String getPurchaseId() {
            return purchaseId;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * Holds one entry of the purchase list. It carries appId and userData and has no status.
     */
    public static class QueryResponse2 {
        private String orderId;
        private String appId;
        private String purchaseId;
        private String userData;
        private String price;
        private String currency;
        private long paidTimestamp;

        QueryResponse2(String orderId, String appId, String purchaseId, String userData, String price, String currency, long paidTimestamp) {
            this.orderId = orderId;
            this.appId = appId;
            this.purchaseId = purchaseId;
            this.userData = userData;
            this.price = price;
            this.currency = currency;
            this.paidTimestamp = paidTimestamp;
        }

        public String getAppId() {
            return appId;
        }

        public String getCurrency() {
            return currency;
        }

        public String getOrderId() {
            return orderId;
        }

        public long getPaidTimestamp() {
            return paidTimestamp;
        }

        public String getPrice() {
            return price;
        }

        public String getPurchaseId() {
            return purchaseId;
        }

        public String getUserData() {
            return userData;
        }
    }


    /**
     * total, from and to are copied from the server message, or are 0 when it could not be parsed.
     * purchaseList may hold fewer entries than the server listed if parsing stopped early.
     */
    public static class QueryListResponse {
        private int total;
        private int from;
        private int to;
        private List<QueryResponse2> purchaseList;

        QueryListResponse(int total, int from, int to, List<QueryResponse2> purchaseList) {
            this.total = total;
            this.from = from;
            this.to = to;
            this.purchaseList = purchaseList;
        }

        public int getFrom() {
            return from;
        }

        public List<QueryResponse2> getPurchaseList() {
            return purchaseList;
        }

        public int getTo() {
            return to;
        }

        public int getTotal() {
            return total;
        }
    }

    /**
     * This call will initiate an item purchasing process.<br>
     * You can get the purchaseId from the callback's parameter if the request success and you can use this purchaseID for query.
     * @param ctx
     * @param cb   A callback will be called when the request of purchasing an item is processed.
     *             If it is onResult(0, message), it means your request success, and you can get the purchaseId from message as the result.
     *             Otherwise, if it is onResult(errorCode, message), it means your request failed, and you can check error code and message for detail.
     * @param sku  A key of in-app item.
     */
    public static void makePurchase(Context ctx, Api.StatusCallback cb, String sku) {
        // Pass-through: the result, including the purchaseId on success, arrives through cb.
        IAPManager.purchase(ctx, cb, sku);
    }

    /**
     * Wraps the listener in a PurchaseHandler, which decodes the JSON result. A null listener
     * still starts the purchase, and the result is then only logged.
     */
    public static void purchase(Context ctx, final PurchaseListener listener, String sku) {
        PurchaseHandler cb = new PurchaseHandler(listener);
        makePurchase(ctx, cb, sku);
    }

    /**
     * Query the previous purchase's information.<br>
     * You can get the purchaseId from makePurchase or request.<br>
     * And you can get the purchase's status and other information from the callback's parameter if the request success.
     * @param ctx
     * @param cb   A callback will be called when the request of some purchase's information is processed.
     *             If it is onResult(0, message), it means your request success, and you can get the callback's parameter for the purchase's information.
     *             Otherwise, if it is onResult(errorCode, message), it means your request failed, and you can check error code and message for detail.
     * @param id   Purchase ID or Order ID string.
     */
    public static void query(Context ctx, Api.StatusCallback cb, String id) {
        IAPManager.query(ctx, cb, id);
    }

    /**
     * Overloads are told apart by the second parameter's type. A bare null there is ambiguous
     * between StatusCallback and QueryListener and does not compile.
     */
    public static void query(Context ctx, final QueryListener listener, String id) {
        QueryHandler cb = new QueryHandler(listener);
        query(ctx, cb, id);
    }

    /**
     * Query a list of purchase's information.<br>
     * You can get the pagination info and purchase list from the callback's parameter if the call success.
     * @param ctx
     * @param cb   A callback will be called when the call is processed.
     *             If it is onResult(0, message), it means your request success, and you can get the callback's parameter for the purchases's information.
     *             Otherwise, if it is onResult(errorCode, message), it means your request failed, and you can check error code and message for detail.
     */
    public static void query(Context ctx, Api.StatusCallback cb) {
        IAPManager.query(ctx, cb);
    }

    /**
     * Same overload rule as above: a bare null for the second argument is ambiguous.
     */
    public static void query(Context ctx, final QueryListener2 listener) {
        QueryListHandler cb = new QueryListHandler(listener);
        query(ctx, cb);
    }

    /**
     * This call will initiate an item purchasing process with user data.<br>
     * You can get the purchaseId from the callback's parameter if the request success and you can use this purchaseID for query.
     * @param ctx
     * @param cb       A callback will be called when the request of purchasing an item is processed.
     *                 If it is onResult(0, message), it means your request success, and you can get the purchaseId from message as the result.
     *                 Otherwise, if it is onResult(errorCode, message), it means your request failed, and you can check error code and message for detail.
     * @param sku      A key of in-app item.
     * @param userData In-App user data
     */
    public static void request(Context ctx, Api.StatusCallback cb, String sku, String userData) {
        IAPManager.request(ctx, cb, sku, userData);
    }

    /**
     * This call will initiate an item purchasing process.<br>
     * You can get the purchaseId from the callback's parameter if the request success and you can use this purchaseID for query.
     * @param ctx
     * @param cb   A callback will be called when the request of purchasing an item is processed.
     *             If it is onResult(0, message), it means your request success, and you can get the purchaseId from message as the result.
     *             Otherwise, if it is onResult(errorCode, message), it means your request failed, and you can check error code and message for detail.
     * @param sku  A key of in-app item.
     */
    public static void request(Context ctx, Api.StatusCallback cb, String sku) {
        IAPManager.request(ctx, cb, sku);
    }

    /**
     * Both request overloads share RequestHandler. The only difference is whether userData is
     * passed on.
     */
    public static void request(Context ctx, final RequestListener listener, String sku, String userData) {
        RequestHandler cb = new RequestHandler(listener);
        request(ctx, cb, sku, userData);
    }

    public static void request(Context ctx, final RequestListener listener, String sku) {
        RequestHandler cb = new RequestHandler(listener);
        request(ctx, cb, sku);
    }

    /**
     * Ready for purchase
     * @param ctx
     * @param cb   A callback will be called when the request is processed.
     *             If it is onResult(0, message), it means your request success, and you can get the currencyName from message as the result.
     *             Otherwise, if it is onResult(errorCode, message), it means your request failed, and you can check error code and message for detail.
     * @param application  application key
     */
    public static void isReady(Context ctx, Api.StatusCallback cb, String application) {
        IAPManager.isReady(ctx, cb, application);
    }

    public static void isReady(Context ctx, final IsReadyListener listener, String application) {
        IsReadyStatusCallback cb = new IsReadyStatusCallback(listener);
        isReady(ctx, cb, application);
    }

    /**
     * Get app's balance
     * @param ctx
     * @param cb   A callback will be called when the request is processed.
     *             If it is onResult(0, message), it means your request success, and you can get the balance from message as the result.
     *             Otherwise, if it is onResult(errorCode, message), it means your request failed, and you can check error code and message for detail.
     */
    public static void getBalance(Context ctx, Api.StatusCallback cb) {
        IAPManager.getBalance(ctx, cb);
    }

    public static void getBalance(Context ctx, final GetBalanceListener listener) {
        BalanceHandler cb = new BalanceHandler(listener);
        getBalance(ctx, cb);
    }

    /**
     * Subscribe a subscription
     * @param ctx
     * @param cb   A callback will be called when the request is processed.
     *             If it is onResult(0, message), it means your request success, and you can get the subscriptionId from message as the result.
     *             Otherwise, if it is onResult(errorCode, message), it means your request failed, and you can check error code and message for detail.
     * @param planId A key of subscription.
     */
    public static void subscribe(Context ctx, Api.StatusCallback cb, String planId) {
        IAPManager.subscribe(ctx, cb, planId);
    }

    public static void subscribe(Context ctx, final SubscribeListener listener, String planId) {
        SubscribeHandler cb = new SubscribeHandler(listener);
        subscribe(ctx, cb, planId);
    }

    /**
     * Cancel a subscription
     * @param ctx
     * @param cb   A callback will be called when the request is processed.
     *             If it is onResult(errorCode, message), it means your request failed, and you can check error code and message for detail.
     * @param subscriptionId A key of subscription.
     */
    public static void cancelSubscription(Context ctx, Api.StatusCallback cb, String subscriptionId) {
        IAPManager.cancelSubscription(ctx, cb, subscriptionId);
    }

    public static void cancelSubscription(Context ctx, final CancelSubscriptionListener listener, String subscriptionId) {
        CancelSubscriptionHandler cb = new CancelSubscriptionHandler(listener);
        cancelSubscription(ctx, cb, subscriptionId);
    }

    /**
     * Query a list of subscription
     * @param ctx
     * @param cb   A callback will be called when the request is processed.
     *             If it is onResult(errorCode, message), it means your request failed, and you can check error code and message for detail.
     */
    public static void querySubscriptionList(Context ctx, Api.StatusCallback cb) {
        IAPManager.querySubscriptionList(ctx, cb);
    }

    /**
     * The list query and the single-plan query use the same handler, so both deliver a
     * List<Subscription>.
     */
    public static void querySubscriptionList(Context ctx, final QuerySubscriptionListener listener) {
        QuerySubscriptionHandler cb = new QuerySubscriptionHandler(listener);
        querySubscriptionList(ctx, cb);
    }

    /**
     * query a planId's subscription information
     * @param ctx
     * @param cb   A callback will be called when the request is processed.
     *             If it is onResult(errorCode, message), it means your request failed, and you can check error code and message for detail.
     * @param planId A key of subscription.
     */
    public static void querySubscription(Context ctx, Api.StatusCallback cb, String planId) {
        IAPManager.querySubscription(ctx, cb, planId);
    }

    public static void querySubscription(Context ctx, final QuerySubscriptionListener listener, String planId) {
        QuerySubscriptionHandler cb = new QuerySubscriptionHandler(listener);
        querySubscription(ctx, cb, planId);
    }

    /**
     * Purchase a subscription
     * @param ctx
     * @param cb          A callback will be called when the request is processed.
     * @param planId      planId
     * @param userData    In-App user data, sent as the price
     * @param freeTrialValue  free trial value
     * @param freeTrialTimeType time type of the free trial duration
     * @param chargeValue    value to charge in the duration
     * @param numberOfChargePeriod charge count to end this subscription
     * @param chargeTimeType  time type of the charge period
     */
    public static void requestSubscription(Context ctx, Api.StatusCallback cb, String planId, String userData, int freeTrialValue, String freeTrialTimeType, int chargeValue, int numberOfChargePeriod, String chargeTimeType) {
        IAPManager.requestSubscription(ctx, cb, userData, freeTrialTimeType, freeTrialValue, chargeTimeType, chargeValue, numberOfChargePeriod, planId);
    }

    /**
     * The arguments pass through unchanged. freeTrialValue, chargeValue and numberOfChargePeriod
     * are all ints, so swapping two of them compiles and goes unnoticed.
     */
    public static void requestSubscription(Context ctx, final RequestSubscriptionListener listener, String planId, String userData, int freeTrialValue, String freeTrialTimeType, int chargeValue, int numberOfChargePeriod, String chargeTimeType) {
        RequestSubscriptionHandler cb = new RequestSubscriptionHandler(listener);
        requestSubscription(ctx, cb, planId, userData, freeTrialValue, freeTrialTimeType, chargeValue, numberOfChargePeriod, chargeTimeType);
    }

    /**
     * Purchase a subscription with an existing plan.
     * @param ctx
     * @param cb          A callback will be called when the request is processed.
     * @param planId      planId
     */
    public static void requestSubscriptionWithPlanId(Context ctx, Api.StatusCallback cb, String planId) {
        IAPManager.requestSubscriptionWithPlanId(ctx, cb, planId);
    }

    /**
     * Spelled with "ID", unlike requestSubscriptionWithPlanId above, so the two are separate
     * methods rather than overloads of one name.
     */
    public static void requestSubscriptionWithPlanID(Context ctx, final RequestSubscriptionWithPlanIDListener listener, String planId) {
        RequestSubscriptionWithPlanIDHandler cb = new RequestSubscriptionWithPlanIDHandler(listener);
        requestSubscriptionWithPlanId(ctx, cb, planId);
    }

    private static class PurchaseHandler implements Api.StatusCallback {
        PurchaseListener listener;

        PurchaseHandler(PurchaseListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResult(int statusCode, String result) {
            // The raw result is logged at debug level on every call, failures included.
            Log.d(TAG, "[PurchaseHandler] message=" + result);
            String purchaseId = "";
            long paidTimestamp = 0L;
            // -1 means no inner status was read. If result is not JSON or has no statusCode, the
            // value stays -1 and the listener gets onFailure(-1, errMessage), where errMessage is
            // "" unless message was read.
            int innerStatusCode = -1;
            String errMessage = "";
            if (statusCode == 0) {
                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "[PurchaseHandler] parsing message fail, e=" + e);
                }
                if (json != null) {
                    try {
                        // statusCode is read before message in a single try. If statusCode is
                        // missing, message is never read. If only message is missing,
                        // innerStatusCode keeps its parsed value and errMessage stays "", so an
                        // inner 0 still counts as success.
                        innerStatusCode = json.getInt("statusCode");
                        errMessage = json.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "[PurchaseHandler] statusCode, message e=" + e);
                    }
                }
                Log.d(TAG, "[PurchaseHandler] statusCode =" + innerStatusCode + ",errMessage=" + errMessage);
                // innerStatusCode can only be 0 if json parsed and held a statusCode, so json is
                // non-null inside this branch even though nothing checks it here.
                if (innerStatusCode == 0) {
                    // Both reads share one try. A missing purchase_id leaves both values at their
                    // defaults, while a missing paid_timestamp keeps purchaseId. The failure is
                    // only logged, and the listener still gets onPurchaseSuccess, possibly with
                    // "".
                    try {
                        purchaseId = json.getString("purchase_id");
                        // paidTimestamp is only logged; the listener receives purchaseId alone.
                        paidTimestamp = json.getLong("paid_timestamp");
                    } catch (Exception ex) {
                        Log.e(TAG, "[PurchaseHandler] purchase_id ex=" + ex);
                    }
                    Log.d(TAG, "[PurchaseHandler] purchaseId=" + purchaseId + ", paidTimestamp=" + paidTimestamp);
                }
            }
            // The outer code is checked first, then the inner one. With outer 0 and result
            // {"statusCode":0,"message":"","purchase_id":"p1","paid_timestamp":5}, the listener
            // gets onPurchaseSuccess("p1"). With outer 0 and inner 1 with message "x", it gets
            // onFailure(1, "x"). With outer 3, it gets onFailure(3, result).
            if (listener != null) {
                if (statusCode == 0) {
                    if (innerStatusCode == 0) {
                        listener.onPurchaseSuccess(purchaseId);
                    } else {
                        listener.onFailure(innerStatusCode, errMessage);
                    }
                } else {
                    // On an outer failure the raw result string is passed unparsed as the error
                    // message.
                    listener.onFailure(statusCode, result);
                }
            }
        }
    }

    private static class RequestHandler implements Api.StatusCallback {
        RequestListener listener;

        RequestHandler(RequestListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResult(int statusCode, String result) {
            Log.d(TAG, "[RequestHandler] message=" + result);
            String purchaseId = "";
            int innerStatusCode = -1;
            String errMessage = "";
            if (statusCode == 0) {
                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "[RequestHandler] parsing message fail, e=" + e);
                }
                if (json != null) {
                    try {
                        innerStatusCode = json.getInt("statusCode");
                        errMessage = json.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "[RequestHandler] statusCode, message e=" + e);
                    }
                }
                Log.d(TAG, "[RequestHandler] statusCode =" + innerStatusCode + ",errMessage=" + errMessage);
                if (innerStatusCode == 0) {
                    try {
                        purchaseId = json.getString("purchase_id");
                    } catch (Exception ex) {
                        Log.e(TAG, "[RequestHandler] purchase_id ex=" + ex);
                    }
                    Log.d(TAG, "[RequestHandler] purchase_id=" + purchaseId);
                }
            }
            if (listener != null) {
                if (statusCode == 0) {
                    if (innerStatusCode == 0) {
                        listener.onRequestSuccess(purchaseId);
                    } else {
                        listener.onFailure(innerStatusCode, errMessage);
                    }
                } else {
                    listener.onFailure(statusCode, result);
                }
            }
        }
    }

    private static class QueryHandler implements Api.StatusCallback {
        QueryListener listener;

        QueryHandler(QueryListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResult(int statusCode, String result) {
            Log.d(TAG, "[QueryHandler] message=" + result);
            String purchaseId = "";
            String status = "";
            String orderId = "";
            String price = "";
            String currency = "";
            long paidTimestamp = 0L;
            int innerStatusCode = -1;
            String errMessage = "";
            if (statusCode == 0) {
                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "[QueryHandler] parsing message fail, e=" + e);
                }
                if (json != null) {
                    try {
                        innerStatusCode = json.getInt("statusCode");
                        errMessage = json.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "[QueryHandler] statusCode, message e=" + e);
                    }
                }
                Log.d(TAG, "[QueryHandler] statusCode =" + innerStatusCode + ",errMessage=" + errMessage);
                if (innerStatusCode == 0) {
                    // Fields are read in order; the first missing one stops the rest.
                    try {
                        purchaseId = json.getString("purchase_id");
                        orderId = json.getString("order_id");
                        status = json.getString("status");
                        price = json.getString("price");
                        currency = json.getString("currency");
                        paidTimestamp = json.getLong("paid_timestamp");
                    } catch (Exception ex) {
                        Log.e(TAG, "[QueryHandler] ex=" + ex);
                    }
                    Log.d(TAG, "[QueryHandler] purchaseId=" + purchaseId + ", status=" + status);
                }
            }
            if (listener != null) {
                if (statusCode == 0) {
                    if (innerStatusCode == 0) {
                        // QueryResponse takes orderId before purchaseId, the reverse of the read
                        // order above. All of these are Strings.
                        listener.onQuerySuccess(new QueryResponse(orderId, purchaseId, status, price, currency, paidTimestamp));
                    } else {
                        listener.onFailure(innerStatusCode, errMessage);
                    }
                } else {
                    listener.onFailure(statusCode, result);
                }
            }
        }
    }

    private static class QueryListHandler implements Api.StatusCallback {
        QueryListener2 listener;

        QueryListHandler(QueryListener2 listener) {
            this.listener = listener;
        }

        @Override
        public void onResult(int statusCode, String result) {
            Log.d(TAG, "[QueryListHandler] message=" + result);
            // Never null: the listener gets an empty list when the message cannot be parsed.
            List<QueryResponse2> purchaseList = new ArrayList<QueryResponse2>();
            int total = 0;
            int from = 0;
            int to = 0;
            int innerStatusCode = -1;
            String errMessage = "";
            if (statusCode == 0) {
                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "[QueryListHandler] parsing message fail, e=" + e);
                }
                if (json != null) {
                    try {
                        innerStatusCode = json.getInt("statusCode");
                        errMessage = json.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "[QueryListHandler] statusCode, message e=" + e);
                    }
                }
                Log.d(TAG, "[QueryListHandler] statusCode = " + innerStatusCode + ", errMessage = " + errMessage);
                if (innerStatusCode == 0) {
                    try {
                        // On success the message itself carries the paginated purchase list as JSON.
                        JSONObject purchases = new JSONObject(errMessage);
                        // total, from and to are read before the array. If "purchases" is missing
                        // or malformed, these keep what was read, the list stays empty, and the
                        // listener still gets onQuerySuccess.
                        total = purchases.getInt("total");
                        from = purchases.getInt("from");
                        to = purchases.getInt("to");
                        JSONArray jsonArray = purchases.getJSONArray("purchases");
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            // A non-object element throws ClassCastException, which the catch
                            // below takes. Items added before it are kept, the rest are dropped,
                            // and success is still reported.
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            String purchaseId = "", orderId = "", price = "", currency = "", userData = "", appId = "";
                            long paidTimestamp = 0L;
                            // Every per-item key is optional, and absent ones stay "" or 0. appId
                            // is looked up under the camel-case key "appId", while the keys beside
                            // it are snake case.
                            if (jsonObject.has("appId")) {
                                appId = jsonObject.getString("appId");
                            }
                            if (jsonObject.has("currency")) {
                                currency = jsonObject.getString("currency");
                            }
                            if (jsonObject.has("purchase_id")) {
                                purchaseId = jsonObject.getString("purchase_id");
                            }
                            if (jsonObject.has("order_id")) {
                                orderId = jsonObject.getString("order_id");
                            }
                            if (jsonObject.has("price")) {
                                price = jsonObject.getString("price");
                            }
                            if (jsonObject.has("user_data")) {
                                userData = jsonObject.getString("user_data");
                            }
                            if (jsonObject.has("paid_timestamp")) {
                                paidTimestamp = jsonObject.getLong("paid_timestamp");
                            }
                            // The constructor takes (orderId, appId, purchaseId, userData, price,
                            // currency, paidTimestamp). Six of these are Strings, so a reordering
                            // compiles and silently swaps values.
                            purchaseList.add(new QueryResponse2(orderId, appId, purchaseId, userData, price, currency, paidTimestamp));
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "[QueryListHandler] ex=" + ex);
                    }
                }
            }
            if (listener != null) {
                if (statusCode == 0) {
                    if (innerStatusCode == 0) {
                        // For the message
                        // {"total":2,"from":0,"to":1,"purchases":[{"purchase_id":"a"}]}, the
                        // response holds total 2, from 0, to 1 and a single entry whose other
                        // fields are "" or 0.
                        listener.onQuerySuccess(new QueryListResponse(total, from, to, purchaseList));
                    } else {
                        listener.onFailure(innerStatusCode, errMessage);
                    }
                } else {
                    listener.onFailure(statusCode, result);
                }
            }
        }
    }

    private static class BalanceHandler implements Api.StatusCallback {
        GetBalanceListener listener;

        BalanceHandler(GetBalanceListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResult(int statusCode, String result) {
            Log.d(TAG, "[BalanceHandler] message=" + result);
            String currencyName = "";
            String balance = "";
            int innerStatusCode = -1;
            String errMessage = "";
            if (statusCode == 0) {
                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "[BalanceHandler] parsing message fail, e=" + e);
                }
                if (json != null) {
                    try {
                        innerStatusCode = json.getInt("statusCode");
                        errMessage = json.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "[BalanceHandler] statusCode, message e=" + e);
                    }
                }
                Log.d(TAG, "[BalanceHandler] statusCode =" + innerStatusCode + ",errMessage=" + errMessage);
                if (innerStatusCode == 0) {
                    try {
                        currencyName = json.getString("currencyName");
                        // balance is read after currencyName in the same try, so a missing
                        // currencyName leaves balance "".
                        balance = json.getString("balance");
                    } catch (Exception ex) {
                        Log.e(TAG, "[BalanceHandler] purchase_id ex=" + ex);
                    }
                    Log.d(TAG, "[BalanceHandler] currencyName=" + currencyName + ", balance=" + balance);
                }
            }
            if (listener != null) {
                if (statusCode == 0) {
                    if (innerStatusCode == 0) {
                        // Only balance reaches the listener; currencyName is only logged.
                        listener.onBalanceSuccess(balance);
                    } else {
                        listener.onFailure(innerStatusCode, errMessage);
                    }
                } else {
                    listener.onFailure(statusCode, result);
                }
            }
        }
    }

    private static class IsReadyStatusCallback implements Api.StatusCallback {
        IsReadyListener listener;

        IsReadyStatusCallback(IsReadyListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResult(int statusCode, String result) {
            // This class logs under the prefix [IsReadyHandler], not its own name.
            Log.d(TAG, "[IsReadyHandler] message=" + result);
            String currencyName = "";
            int innerStatusCode = -1;
            String errMessage = "";
            if (statusCode == 0) {
                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "[IsReadyHandler] parsing message fail, e=" + e);
                }
                if (json != null) {
                    try {
                        innerStatusCode = json.getInt("statusCode");
                        errMessage = json.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "[IsReadyHandler] statusCode, message e=" + e);
                    }
                }
                Log.d(TAG, "[IsReadyHandler] statusCode =" + innerStatusCode + ",errMessage=" + errMessage);
                if (innerStatusCode == 0) {
                    try {
                        currencyName = json.getString("currencyName");
                    } catch (Exception ex) {
                        Log.e(TAG, "[IsReadyHandler] currencyName ex=" + ex);
                    }
                    Log.d(TAG, "[IsReadyHandler] currencyName=" + currencyName);
                }
            }
            if (listener != null) {
                if (statusCode == 0) {
                    if (innerStatusCode == 0) {
                        // currencyName is "" if the field was missing, yet this is still reported
                        // as success.
                        listener.onSuccess(currencyName);
                    } else {
                        listener.onFailure(innerStatusCode, errMessage);
                    }
                } else {
                    listener.onFailure(statusCode, result);
                }
            }
        }
    }

    private static class SubscribeHandler implements Api.StatusCallback {
        SubscribeListener listener;

        SubscribeHandler(SubscribeListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResult(int statusCode, String result) {
            Log.d(TAG, "[SubscribeHandler] message=" + result);
            String subscriptionId = "";
            String planId = "";
            long timestamp = 0L;
            int innerStatusCode = -1;
            String errMessage = "";
            if (statusCode == 0) {
                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "[SubscribeHandler] parsing message fail, e=" + e);
                }
                if (json != null) {
                    try {
                        innerStatusCode = json.getInt("statusCode");
                        errMessage = json.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "[SubscribeHandler] statusCode, message e=" + e);
                    }
                }
                Log.d(TAG, "[SubscribeHandler] statusCode =" + innerStatusCode + ",errMessage=" + errMessage);
                if (innerStatusCode == 0) {
                    try {
                        // Three reads run in order, and a missing subscription_id leaves all three
                        // at their defaults. Only subscriptionId is passed to the listener.
                        subscriptionId = json.getString("subscription_id");
                        planId = json.getString("plan_id");
                        timestamp = json.getLong("subscribed_timestamp");
                    } catch (Exception ex) {
                        Log.e(TAG, "[SubscribeHandler] purchase_id ex=" + ex);
                    }
                    Log.d(TAG, "[SubscribeHandler] subscription_id =" + subscriptionId + ", plan_id=" + planId + ", timestamp=" + timestamp);
                }
            }
            if (listener != null) {
                if (statusCode == 0) {
                    if (innerStatusCode == 0) {
                        listener.onSubscribeSuccess(subscriptionId);
                    } else {
                        listener.onFailure(innerStatusCode, errMessage);
                    }
                } else {
                    listener.onFailure(statusCode, result);
                }
            }
        }
    }

    private static class CancelSubscriptionHandler implements Api.StatusCallback {
        CancelSubscriptionListener listener;

        CancelSubscriptionHandler(CancelSubscriptionListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResult(int statusCode, String result) {
            Log.d(TAG, "[CancelSubscriptionHandler] message=" + result);
            boolean isSuccess = false;
            int innerStatusCode = -1;
            String errMessage = "";
            if (statusCode == 0) {
                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "[CancelSubscriptionHandler] parsing message fail, e=" + e);
                }
                if (json != null) {
                    try {
                        innerStatusCode = json.getInt("statusCode");
                        errMessage = json.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "[CancelSubscriptionHandler] statusCode, message e=" + e);
                    }
                }
                // isSuccess becomes true exactly when innerStatusCode is 0. That is also the only
                // case that reaches the success call below, so onCancelSubscriptionSuccess always
                // receives true. Every other outcome goes through onFailure.
                if (innerStatusCode == 0) {
                    isSuccess = true;
                }
            }
            if (listener != null) {
                if (statusCode == 0) {
                    if (innerStatusCode == 0) {
                        // Reached only when innerStatusCode is 0, which is exactly when isSuccess
                        // was set to true.
                        listener.onCancelSubscriptionSuccess(isSuccess);
                    } else {
                        listener.onFailure(innerStatusCode, errMessage);
                    }
                } else {
                    listener.onFailure(statusCode, result);
                }
            }
        }
    }

    private static class RequestSubscriptionWithPlanIDHandler implements Api.StatusCallback {
        RequestSubscriptionWithPlanIDListener listener;

        RequestSubscriptionWithPlanIDHandler(RequestSubscriptionWithPlanIDListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResult(int statusCode, String result) {
            Log.d(TAG, "[RequestSubscriptionWithPlanIDHandler] message=" + result);
            String subscriptionId = "";
            int innerStatusCode = -1;
            String errMessage = "";
            if (statusCode == 0) {
                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "[RequestSubscriptionWithPlanIDHandler] parsing message fail, e=" + e);
                }
                if (json != null) {
                    try {
                        innerStatusCode = json.getInt("statusCode");
                        errMessage = json.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "[RequestSubscriptionWithPlanIDHandler] statusCode, message e=" + e);
                    }
                }
                Log.d(TAG, "[RequestSubscriptionWithPlanIDHandler] statusCode =" + innerStatusCode + ",errMessage=" + errMessage);
                if (innerStatusCode == 0) {
                    try {
                        // A missing subscription_id is only logged, and success is reported with
                        // "".
                        subscriptionId = json.getString("subscription_id");
                    } catch (Exception ex) {
                        Log.e(TAG, "[RequestSubscriptionWithPlanIDHandler] subscription_id ex=" + ex);
                    }
                    Log.d(TAG, "[RequestSubscriptionWithPlanIDHandler] subscription_id =" + subscriptionId);
                }
            }
            if (listener != null) {
                if (statusCode == 0) {
                    if (innerStatusCode == 0) {
                        listener.onRequestSubscriptionWithPlanIDSuccess(subscriptionId);
                    } else {
                        listener.onFailure(innerStatusCode, errMessage);
                    }
                } else {
                    listener.onFailure(statusCode, result);
                }
            }
        }
    }

    private static class RequestSubscriptionHandler implements Api.StatusCallback {
        RequestSubscriptionListener listener;

        RequestSubscriptionHandler(RequestSubscriptionListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResult(int statusCode, String result) {
            Log.d(TAG, "[RequestSubscriptionHandler] message=" + result);
            String subscriptionId = "";
            int innerStatusCode = -1;
            String errMessage = "";
            if (statusCode == 0) {
                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "[RequestSubscriptionHandler] parsing message fail, e=" + e);
                }
                if (json != null) {
                    try {
                        innerStatusCode = json.getInt("statusCode");
                        errMessage = json.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "[RequestSubscriptionHandler] statusCode, message e=" + e);
                    }
                }
                Log.d(TAG, "[RequestSubscriptionHandler] statusCode =" + innerStatusCode + ",errMessage=" + errMessage);
                if (innerStatusCode == 0) {
                    try {
                        // A missing subscription_id is only logged, and success is reported with
                        // "".
                        subscriptionId = json.getString("subscription_id");
                    } catch (Exception ex) {
                        Log.e(TAG, "[RequestSubscriptionHandler] subscription_id ex=" + ex);
                    }
                    Log.d(TAG, "[RequestSubscriptionHandler] subscription_id =" + subscriptionId);
                }
            }
            if (listener != null) {
                if (statusCode == 0) {
                    if (innerStatusCode == 0) {
                        listener.onRequestSubscriptionSuccess(subscriptionId);
                    } else {
                        listener.onFailure(innerStatusCode, errMessage);
                    }
                } else {
                    listener.onFailure(statusCode, result);
                }
            }
        }
    }

    private static class QuerySubscriptionHandler implements Api.StatusCallback {
        QuerySubscriptionListener listener;

        QuerySubscriptionHandler(QuerySubscriptionListener listener) {
            this.listener = listener;
        }

        @Override
        public void onResult(int statusCode, String result) {
            Log.d(TAG, "[QuerySubscriptionHandler] message=" + result);
            // Never null; empty when nothing could be parsed.
            List<Subscription> subscriptions = new ArrayList<Subscription>();
            int innerStatusCode = -1;
            String errMessage = "";
            if (statusCode == 0) {
                JSONObject json = null;
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "[QuerySubscriptionHandler] parsing message fail, e=" + e);
                }
                if (json != null) {
                    try {
                        innerStatusCode = json.getInt("statusCode");
                        errMessage = json.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "[QuerySubscriptionHandler] statusCode, message e=" + e);
                    }
                }
                Log.d(TAG, "[QuerySubscriptionHandler] statusCode =" + innerStatusCode + ",errMessage=" + errMessage);
                if (innerStatusCode == 0) {
                    try {
                        // If "subscriptions" is missing, the exception is caught, the list stays
                        // empty, and onQuerySubscriptionSuccess still fires with it.
                        JSONArray subscriptionList = json.getJSONArray("subscriptions");
                        for (int i = 0; i < subscriptionList.length(); ++i) {
                            // The Subscription constructor swallows JSONException. A
                            // ClassCastException from a non-object element here, or from inside a
                            // StatusDetail, propagates to this catch and ends the loop, keeping
                            // the subscriptions already added.
                            subscriptions.add(new Subscription((JSONObject) subscriptionList.get(i)));
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "[QuerySubscriptionHandler] ex=" + ex);
                    }
                }
            }
            if (listener != null) {
                if (statusCode == 0) {
                    if (innerStatusCode == 0) {
                        // Any subscriptions dropped during parsing are missing from this list
                        // without notice.
                        listener.onQuerySubscriptionSuccess(subscriptions);
                    } else {
                        listener.onFailure(innerStatusCode, errMessage);
                    }
                } else {
                    listener.onFailure(statusCode, result);
                }
            }
        }
    }

    /**
     * In onFailure the code is either the outer status, the inner statusCode, or -1 when no inner
     * status could be read.
     */
    public interface QueryListener {
        void onQuerySuccess(QueryResponse response);

        void onFailure(int statusCode, String errMessage);
    }

    public interface QueryListener2 {
        void onQuerySuccess(QueryListResponse response);

        void onFailure(int statusCode, String errMessage);
    }

    public interface PurchaseListener {
        void onPurchaseSuccess(String purchaseId);

        void onFailure(int statusCode, String errMessage);
    }

    public interface RequestListener {
        void onRequestSuccess(String purchaseId);

        void onFailure(int statusCode, String errMessage);
    }

    public interface IsReadyListener {
        void onSuccess(String currencyName);

        void onFailure(int statusCode, String errMessage);
    }

    public interface GetBalanceListener {
        void onBalanceSuccess(String balance);

        void onFailure(int statusCode, String errMessage);
    }

    public interface SubscribeListener {
        void onSubscribeSuccess(String subscriptionId);

        void onFailure(int statusCode, String errMessage);
    }

    /**
     * The success call only happens on inner status 0, so its flag is true there.
     */
    public interface CancelSubscriptionListener {
        void onCancelSubscriptionSuccess(boolean isSuccess);

        void onFailure(int statusCode, String errMessage);
    }

    public interface RequestSubscriptionWithPlanIDListener {
        void onRequestSubscriptionWithPlanIDSuccess(String subscriptionId);

        void onFailure(int statusCode, String errMessage);
    }

    public interface RequestSubscriptionListener {
        void onRequestSubscriptionSuccess(String subscriptionId);

        void onFailure(int statusCode, String errMessage);
    }

    public interface QuerySubscriptionListener {
        void onQuerySubscriptionSuccess(List<Subscription> subscription);

        void onFailure(int statusCode, String errMessage);
    }

    /**
     * This API is used by overlay mode.
     *
     * @param ctx            This application's context instance.
     * @param cb             A callback will be called when the request is processed.
     * @param jsonProductInfo A json product info.
     */
    public static void sendOverlayMessagePurchaseItem(Context ctx, Api.StatusCallback cb, String jsonProductInfo) {
        IAPManager.sendOverlayMessagePurchaseItem(ctx, cb, jsonProductInfo);
    }

    /**
     * This API is used by overlay mode.
     *
     * @param ctx            This application's context instance.
     * @param cb             A callback will be called when the request is processed.
     * @param jsonProductInfo A json product info.
     */
    public static void sendOverlayMessagePurchaseEnd(Context ctx, Api.StatusCallback cb, String jsonProductInfo) {
        IAPManager.sendOverlayMessagePurchaseEnd(ctx, cb, jsonProductInfo);
    }

    /**
     * This API is used by overlay mode.
     *
     * @param ctx     This application's context instance.
     * @param cb      A callback will be called when the request is processed.
     * @param testStr Test string value
     */
    public static void testOverlayMessage(Context ctx, Api.StatusCallback cb, String testStr) {
        IAPManager.testOverlayMessage(ctx, cb, testStr);
    }

    /**
     * This API is used by overlay mode.
     *
     * @param ctx This application's context instance.
     */
    public static void testLaunchOverlay(Context ctx) {
        // Takes no callback, so no result comes back from this call.
        IAPManager.testLaunchOverlay(ctx);
    }

    /**
     * This API is used by overlay mode.
     *
     * @param ctx This application's context instance.
     * @param cb  A callback will be called when the request is processed.
     * @param msg Message to send.
     */
    public static void sendOverlayMessageLaunchNotify(Context ctx, Api.StatusCallback cb, String msg) {
        IAPManager.sendOverlayMessageLaunchNotify(ctx, cb, msg);
    }

    /**
     * This API is used by overlay mode.
     *
     * @param ctx         This application's context instance.
     * @param cb          A callback will be called when the request is processed.
     * @param displayType Display type of the scene change.
     */
    public static void sendPrepareOverlaySceneChange(Context ctx, Api.StatusCallback cb, String displayType) {
        IAPManager.sendPrepareOverlaySceneChange(ctx, cb, displayType);
    }

}
