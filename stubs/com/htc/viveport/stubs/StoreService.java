/*
 * send first returns and clears any reply queued by failNextSend or garbleNextSend, then parses
 * the request, remembers a non-empty app_id as the current app, and lets answer choose a reply by
 * message id. outer then wraps that reply as statusCode 0, an unknown id as 404 and a
 * JSONException as 400. Every public method is synchronized, so test calls and calls to send take
 * turns on the shared maps. An order or subscription counts as paid only after markPaid adds its
 * id to mPaid; before that, purchase and subscribe answer 402.
 */
package com.htc.viveport.stubs;

import com.htc.viveport.internal.Channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store service app that the library binds to with the SEND_SDK_MESSAGE action.
 * It answers every message of the wire format from state kept in memory: orders, subscriptions,
 * stats, achievement unlocks, leaderboard scores and session tokens, each per app id. Billing
 * answers unpaid: an order or subscription is paid only when a test calls markPaid. As a licence
 * server (message 143) it always refuses.
 */
public class StoreService extends Channel.Stub {

    private static final int NOT_FOUND = 404;
    private static final int PAYMENT_REQUIRED = 402;
    private static final int BAD_REQUEST = 400;

    private final String mUserId;
    private final String mUserName;
    private final String mUserAvatar;
    private final String mCurrencyName;
    private final String mBalance;

    private final Set<String> mInstalledApps = new HashSet<>();
    private final Map<String, JSONObject> mAchievementsOnOffer = new LinkedHashMap<>();
    private final Map<String, JSONObject> mOrders = new LinkedHashMap<>();
    private final Map<String, JSONObject> mSubscriptions = new LinkedHashMap<>();
    private final Set<String> mPaid = new HashSet<>();
    private final Map<String, Map<String, String>> mStats = new HashMap<>();
    private final Map<String, Map<String, Long>> mUnlocks = new HashMap<>();
    /** Per app and leaderboard, the score of each user id; only the signed-in user sets one. */
    private final Map<String, Map<String, Integer>> mScores = new HashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    /** Messages without an app id (session token, profile) belong to the app last heard from. */
    private String mCurrentAppId = "";
    private String mNextFailure;

    public StoreService(String userId, String userName, String userAvatar, String currencyName,
            String balance) {
        mUserId = userId;
        mUserName = userName;
        mUserAvatar = userAvatar;
        mCurrencyName = currencyName;
        mBalance = balance;
    }

    public synchronized void installApp(String appId) {
        mInstalledApps.add(appId);
    }

    /**
     * An achievement that every app may unlock; names and descriptions map locale keys such as
     * "en_us" to text.
     */
    public synchronized void offerAchievement(String apiName, String achievedIcon,
            String unachievedIcon, JSONObject names, JSONObject descriptions) throws JSONException {
        mAchievementsOnOffer.put(apiName, new JSONObject()
                .put("achievement_id", String.valueOf(mAchievementsOnOffer.size() + 1))
                .put("api_name", apiName)
                .put("achieved_icon", achievedIcon)
                .put("unachieved_icon", unachievedIcon)
                .put("display_name", names.toString())
                .put("description", descriptions.toString()));
    }

    /** What a payment would do; only a test calls it. */
    public synchronized void markPaid(String purchaseOrSubscriptionId) throws JSONException {
        JSONObject order = mOrders.get(purchaseOrSubscriptionId);
        JSONObject subscription = mSubscriptions.get(purchaseOrSubscriptionId);
        long now = System.currentTimeMillis();
        if (order != null) {
            order.put("status", "success").put("paid_timestamp", now);
        } else if (subscription != null) {
            subscription.put("status", "active").put("subscribed_timestamp", now);
        } else {
            throw new IllegalArgumentException("unknown id " + purchaseOrSubscriptionId);
        }
        mPaid.add(purchaseOrSubscriptionId);
    }

    /**
     * A test's own call: the next send answers with this status and raw result instead, as a host
     * that fails in transport or answers garbage would.
     */
    public synchronized void failNextSend(int statusCode, String result) {
        mNextFailure = outer(statusCode, result);
    }

    /** A test's own call: the next send answers this raw text, unwrapped, as a broken host would. */
    public synchronized void garbleNextSend(String raw) {
        mNextFailure = raw;
    }

    @Override
    public synchronized String send(int messageId, String json) {
        if (mNextFailure != null) {
            String failure = mNextFailure;
            mNextFailure = null;
            return failure;
        }
        try {
            JSONObject in = json != null && json.startsWith("{") ? new JSONObject(json) : new JSONObject();
            if (in.optString("app_id").length() > 0) {
                mCurrentAppId = in.getString("app_id");
            }
            String result = answer(messageId, in, json);
            if (result == null) {
                return outer(NOT_FOUND, "unknown message " + messageId);
            }
            return outer(0, result);
        } catch (JSONException e) {
            return outer(BAD_REQUEST, e.getMessage());
        }
    }

    private String answer(int messageId, JSONObject in, String raw) throws JSONException {
        String appId = mCurrentAppId;
        switch (messageId) {
            case 143:
                return new JSONObject()
                        .put("message", new JSONObject().put("code", 43200)
                                .put("message", "no permission, not owner").toString())
                        .put("signature", "").toString();
            case 500001:
                return mInstalledApps.contains(in.optString("app_id"))
                        ? ok("installed").toString() : fail(NOT_FOUND, "app not installed");
            case 305001:
            case 305002:
            case 305003:
                return in.optString("app_id").isEmpty()
                        ? fail(BAD_REQUEST, "app id is empty") : ok("launched").toString();
            case 637:
            case 200000:
                return ok("ready").toString();
            case 638:
                if (!mTokens.containsKey(appId)) {
                    mTokens.put(appId, UUID.randomUUID().toString());
                }
                return ok(mTokens.get(appId)).toString();
            case 300000:
                return ok(mUserId).toString();
            case 300001:
                return ok(mUserName).toString();
            case 300002:
                return ok(mUserAvatar).toString();
            case 302000:
                return ok(subscriptionStatus(appId)).toString();
            case 100000:
                return ok("").put("currencyName", mCurrencyName).toString();
            case 100011:
                return ok("").put("currencyName", mCurrencyName).put("balance", mBalance).toString();
            case 100002:
                return request(appId, in);
            case 100005:
                return purchase(in.optString("purchase_id"));
            case 100001:
                return query(in.optString("purchase_id"));
            case 100038:
                return queryList(appId, in);
            case 100032:
            case 100036:
                return requestSubscription(appId, in);
            case 100035:
                return subscribe(in.optString("subscription_id"));
            case 100031:
                return querySubscriptions(appId, in.optString("subscription_id"));
            case 100034:
                return cancelSubscription(in.optString("subscription_id"));
            case 100020:
            case 100500:
            case 100504:
            case 100505:
            case 100506:
                return ok(raw).toString();
            case 200003:
                return ok(stats(appId)).toString();
            case 200004:
                return upload(appId, in);
            case 200002:
                mapOf(mScores, appId + "/" + in.getString("leaderboard_name")).put(mUserId, in.getInt("score"));
                return ok("score kept").toString();
            case 200001:
                return ok(ranking(appId, in)).toString();
            default:
                return null;
        }
    }

    private static String outer(int statusCode, String result) {
        try {
            return new JSONObject().put("statusCode", statusCode).put("result", result).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok(String message) throws JSONException {
        return new JSONObject().put("statusCode", 0).put("message", message);
    }

    private static String fail(int statusCode, String message) throws JSONException {
        return new JSONObject().put("statusCode", statusCode).put("message", message).toString();
    }

    private String subscriptionStatus(String appId) throws JSONException {
        boolean subscribed = false;
        for (JSONObject subscription : mSubscriptions.values()) {
            subscribed |= appId.equals(subscription.getString("app_id"))
                    && "active".equals(subscription.getString("status"));
        }
        // Platforms: bit 1 is Android; Type 1 is Paid.
        return new JSONObject().put("Platforms", subscribed ? 2 : 0)
                .put("Type", subscribed ? 1 : 0).toString();
    }

    private String request(String appId, JSONObject in) throws JSONException {
        String purchaseId = UUID.randomUUID().toString();
        mOrders.put(purchaseId, new JSONObject()
                .put("purchase_id", purchaseId)
                .put("order_id", "order-" + (mOrders.size() + 1))
                .put("appId", appId)
                .put("price", in.getString("price"))
                .put("currency", mCurrencyName)
                .put("user_data", in.optString("user_data"))
                .put("status", "created")
                .put("paid_timestamp", 0));
        return ok("").put("purchase_id", purchaseId).toString();
    }

    private String purchase(String purchaseId) throws JSONException {
        JSONObject order = mOrders.get(purchaseId);
        if (order == null) {
            return fail(NOT_FOUND, "no such purchase");
        }
        if (!mPaid.contains(purchaseId)) {
            return fail(PAYMENT_REQUIRED, "payment failed");
        }
        return ok("").put("purchase_id", purchaseId)
                .put("paid_timestamp", order.getLong("paid_timestamp")).toString();
    }

    private String query(String id) throws JSONException {
        for (JSONObject order : mOrders.values()) {
            if (id.equals(order.getString("purchase_id")) || id.equals(order.getString("order_id"))) {
                return ok("").put("purchase_id", order.get("purchase_id"))
                        .put("order_id", order.get("order_id")).put("status", order.get("status"))
                        .put("price", order.get("price")).put("currency", order.get("currency"))
                        .put("paid_timestamp", order.get("paid_timestamp")).toString();
            }
        }
        return fail(NOT_FOUND, "no such purchase");
    }

    /** "start" is the first index, "size" the count, -1 for all. */
    private String queryList(String appId, JSONObject in) throws JSONException {
        List<JSONObject> matching = new ArrayList<>();
        for (JSONObject order : mOrders.values()) {
            if (appId.equals(order.getString("appId"))
                    && in.getString("status").equals(order.getString("status"))) {
                matching.add(order);
            }
        }
        int from = Math.min(in.getInt("start"), matching.size());
        int size = in.getInt("size");
        int to = size < 0 ? matching.size() : Math.min(from + size, matching.size());
        return ok(new JSONObject().put("total", matching.size()).put("from", from).put("to", to)
                .put("purchases", new JSONArray(matching.subList(from, to))).toString()).toString();
    }

    private String requestSubscription(String appId, JSONObject in) throws JSONException {
        String subscriptionId = UUID.randomUUID().toString();
        JSONObject subscription = new JSONObject(in.toString())
                .put("subscription_id", subscriptionId)
                .put("order_id", "order-s" + (mSubscriptions.size() + 1))
                .put("currency", mCurrencyName)
                .put("status", "created")
                .put("subscribed_timestamp", 0);
        subscription.remove("app_key");
        mSubscriptions.put(subscriptionId, subscription.put("app_id", appId));
        return ok("").put("subscription_id", subscriptionId).toString();
    }

    private String subscribe(String subscriptionId) throws JSONException {
        JSONObject subscription = mSubscriptions.get(subscriptionId);
        if (subscription == null) {
            return fail(NOT_FOUND, "no such subscription");
        }
        if (!mPaid.contains(subscriptionId)) {
            return fail(PAYMENT_REQUIRED, "payment failed");
        }
        return ok("").put("subscription_id", subscriptionId)
                .put("plan_id", subscription.optString("plan_id"))
                .put("subscribed_timestamp", subscription.getLong("subscribed_timestamp")).toString();
    }

    /** An empty id lists all of the app's subscriptions; else those with that id or plan id. */
    private String querySubscriptions(String appId, String id) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject subscription : mSubscriptions.values()) {
            if (appId.equals(subscription.getString("app_id")) && (id.isEmpty()
                    || id.equals(subscription.getString("subscription_id"))
                    || id.equals(subscription.optString("plan_id")))) {
                list.put(subscription);
            }
        }
        return ok("").put("subscriptions", list).toString();
    }

    private String cancelSubscription(String subscriptionId) throws JSONException {
        JSONObject subscription = mSubscriptions.get(subscriptionId);
        if (subscription == null) {
            return fail(NOT_FOUND, "no such subscription");
        }
        subscription.put("status", "canceled");
        return ok("canceled").toString();
    }

    private String stats(String appId) throws JSONException {
        JSONArray stats = new JSONArray();
        for (Map.Entry<String, String> stat : mapOf(mStats, appId).entrySet()) {
            stats.put(new JSONObject().put("stat", stat.getKey()).put("value", stat.getValue()));
        }
        JSONArray achievements = new JSONArray();
        Map<String, Long> unlocks = mapOf(mUnlocks, appId);
        for (JSONObject offered : mAchievementsOnOffer.values()) {
            Long unlockTime = unlocks.get(offered.getString("api_name"));
            achievements.put(new JSONObject(offered.toString())
                    .put("is_achieved", unlockTime != null)
                    .put("achieved_times", unlockTime == null ? 0 : unlockTime));
        }
        return new JSONObject()
                .put("stats", new JSONObject().put("success", new JSONObject().put("stats", stats)))
                .put("achievement", new JSONObject().put("achievements", achievements)).toString();
    }

    /** Stats and achievements arrive as JSON strings; an unlock keeps its time in seconds. */
    private String upload(String appId, JSONObject in) throws JSONException {
        JSONArray stats = new JSONArray(in.getString("stats"));
        for (int i = 0; i < stats.length(); i++) {
            mapOf(mStats, appId).put(stats.getJSONObject(i).getString("stat"),
                    stats.getJSONObject(i).getString("value"));
        }
        JSONArray achievements = new JSONArray(in.getString("achievements"));
        Map<String, Long> unlocks = mapOf(mUnlocks, appId);
        for (int i = 0; i < achievements.length(); i++) {
            String apiName = achievements.getJSONObject(i).getString("api_name");
            if (!achievements.getJSONObject(i).getBoolean("unlock")) {
                unlocks.remove(apiName);
            } else if (!unlocks.containsKey(apiName)) {
                unlocks.put(apiName, System.currentTimeMillis() / 1000);
            }
        }
        return ok("stats kept").toString();
    }

    /** Ranked by score, highest first; start and end are 0-based positions, end included. */
    private String ranking(String appId, JSONObject in) throws JSONException {
        List<Map.Entry<String, Integer>> ranked =
                new ArrayList<>(mapOf(mScores, appId + "/" + in.getString("leaderboard_name")).entrySet());
        Collections.sort(ranked, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                return b.getValue().compareTo(a.getValue());
            }
        });
        JSONArray ranking = new JSONArray();
        for (int i = Math.max(0, in.getInt("start")); i <= in.getInt("end") && i < ranked.size(); i++) {
            String uid = ranked.get(i).getKey();
            ranking.put(new JSONObject().put("uid", uid)
                    .put("name", mUserName)
                    .put("value", ranked.get(i).getValue()).put("rank", i + 1));
        }
        // sort_type 2 is descending, data_type 1 numeric.
        return new JSONObject().put("ranking", ranking)
                .put("meta", new JSONObject().put("sort_type", 2).put("data_type", 1)).toString();
    }

    /** The inner map kept under key, made empty on first use. */
    private static <V> Map<String, V> mapOf(Map<String, Map<String, V>> maps, String key) {
        if (!maps.containsKey(key)) {
            maps.put(key, new LinkedHashMap<String, V>());
        }
        return maps.get(key);
    }
}
