/*
 * Keeps a process-wide static cache of one user's stats, achievements and most recently fetched
 * leaderboard, and exchanges that cache with a remote service by enqueuing Message requests whose
 * content is a JSON parameter object. Each request method adds the app id and component name and
 * version to its parameters, then picks a message id; replies come back through a wrapper
 * callback. The wrapper unpacks the status code from the JSON reply, writes parsed data into the
 * static fields and then forwards a status and result to the caller's callback. The local getters
 * and setters read and change the cache synchronously, so they only reflect server data after
 * downloadStats or getLeaderboard has delivered its reply. setStats marks changed stats dirty, and
 * uploadStats sends only dirty stats together with the unlock flag of every cached achievement.
 */
package com.htc.viveport.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.htc.viveport.Api;
import com.htc.viveport.UserStats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserStatsManager {
	/**
	 * Operation ids handed unchanged to Message.setId; each request method uses one of them.
	 */
	private static final int MSG_USERSTATS_ISREADY = 200000;
	private static final int MSG_GET_LEADERBOARD = 200001;
	private static final int MSG_SET_LEADERBOARD = 200002;
	private static final int MSG_GET_STATS = 200003;
	private static final int MSG_SET_STATS = 200004;
	private static final int MSG_POST_ACH = 200005;

	private static final String APPID = "app_id";
	private static final String START = "start"; // getLeaderboard
	private static final String END = "end"; // getLeaderboard
	public static final String TIME_RANGE = "time_range"; // getLeaderboard
	/**
	 * Return codes of the synchronous achievement methods; getAchievementUnlockTime also returns
	 * GET_DATA_ERROR as its not-found value.
	 */
	static final int SUCCESS = 1;
	static final int GET_DATA_ERROR = 50007;
	private static final String LEADERBOARD_NAME = "leaderboard_name"; // getLeaderboard,
																		// setLeaderboard
	private static final String SCORE = "score"; // setLeaderboard
	private static final String STATS = "stats";
	private static final String ACHIEVEMENTS = "achievements";

	public static final String DATA_REQUEST_TYPE = "data_request_type"; // getLeaderboard
	private static final String TAG = "UserStatsManager";

	/**
	 * Replaced as a whole by GetLeaderboardCallback after a successful parse; it stays unset until
	 * the first such reply, so getLeaderboardScore needs a completed getLeaderboard first.
	 */
	static ArrayList<UserStats.RankingItem> rankingData;
	/**
	 * Filled from the leaderboard reply's meta object and ranking length; all three stay 0 until
	 * the first successful fetch.
	 */
	private static int sortType, displayType, leaderboardCount;
	/**
	 * Stat name to value, kept as text and parsed by the getters; setStats(name, 3) stores "3" and
	 * setStats(name, 2.5f) stores "2.5".
	 */
	private static HashMap<String, String> myStats = new HashMap<String, String>();
	/**
	 * Keyed by the achievement's api_name; downloads add or overwrite entries but never remove
	 * them.
	 */
	private static HashMap<String, Achievement> myAchievement = new HashMap<String, Achievement>();

	/**
	 * Every key the shown code puts in myStats also gets an entry here, which uploadStats relies
	 * on when it unboxes the flag; server values start false and local changes set true.
	 */
	private static HashMap<String, Boolean> myStatsDirty = new HashMap<String, Boolean>();

	/**
	 * Translates the lowercase locale codes in the server's display_name and description objects
	 * into Locale values; a code missing from this table becomes a null key.
	 */
	private static final Map<String, UserStats.Locale> myLangMap;
	static {
		Map<String, UserStats.Locale> l = new HashMap<String, UserStats.Locale>();
		l.put("en_us", UserStats.Locale.US);
		l.put("de_de", UserStats.Locale.DE);
		l.put("ja_jp", UserStats.Locale.JP);
		l.put("ko_kr", UserStats.Locale.KR);
		l.put("ru_ru", UserStats.Locale.RU);
		l.put("zh_cn", UserStats.Locale.CN);
		l.put("zh_tw", UserStats.Locale.TW);
		l.put("fr_fr", UserStats.Locale.FR);
		myLangMap = Collections.unmodifiableMap(l);
	}

	/**
	 * Clear user achievement status.
	 * @param achName
	 *            The achievement name
	 * @return Returns 1 for success, GET_DATA_ERROR if the achievement is unknown.
	 */
	public static int clearAchievement(String achName) {
		// Changes only the local cache; the server learns of it on the next uploadStats, which
		// sends the unlock flag but not the count.
		if (myAchievement.containsKey(achName)) {
			myAchievement.get(achName).isAchieved = false;
			myAchievement.get(achName).achievedTimes = 0;
			return SUCCESS;

		} else {
			return GET_DATA_ERROR;
		}
	}

	/**
	 * One cached achievement, normally built from a downloaded JSON object, with per-locale names
	 * and descriptions.
	 */
	private static class Achievement {
		String achievementId;
		String apiName;
		Boolean isAchieved;
		int achievedTimes;
		String achievedIcon;
		String unachievedIcon;
		HashMap<UserStats.Locale, String> displayNames = new HashMap<UserStats.Locale, String>();
		HashMap<UserStats.Locale, String> descriptions = new HashMap<UserStats.Locale, String>();

		public Achievement(String id, String name, Boolean ach, int times, String achIcon, String unachIcon) {
			achievementId = id;
			apiName = name;
			isAchieved = ach;
			achievedTimes = times;
			achievedIcon = achIcon;
			unachievedIcon = unachIcon;
		}

		/**
		 * The six required fields throw JSONException when absent, and the exception propagates
		 * into GetStatsCallback, which stops parsing and reports its error code.
		 */
		public Achievement(JSONObject jsonObject) throws JSONException {
			achievementId = jsonObject.getString("achievement_id");
			apiName = jsonObject.getString("api_name");
			isAchieved = jsonObject.getBoolean("is_achieved");
			achievedTimes = jsonObject.getInt("achieved_times");
			achievedIcon = jsonObject.getString("achieved_icon");
			unachievedIcon = jsonObject.getString("unachieved_icon");
			if (jsonObject.has("display_name")) {
				// display_name holds a JSON object encoded as a string, so it is parsed a second
				// time; a malformed one propagates its exception, unlike description below.
				JSONObject displayNamesObj = new JSONObject(jsonObject.getString("display_name"));
				Iterator<String> iter = displayNamesObj.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					displayNames.put(myLangMap.get(key), displayNamesObj.getString(key));
				}
			}
			if (jsonObject.has("description")) {
				// A malformed description is swallowed here, so the achievement is still cached,
				// possibly with an empty or partial description map.
				try {
					JSONObject descriptionsObj = new JSONObject(jsonObject.getString("description"));
					Iterator<String> iterator = descriptionsObj.keys();
					while (iterator.hasNext()) {
						String key = iterator.next();
						descriptions.put(myLangMap.get(key), descriptionsObj.getString(key));
					}
				} catch (JSONException e) {
				}
			}
		}
	}

	/**
	 * Wraps the caller's callback for uploadStats and turns a transport status of 0 into the
	 * statusCode found in the reply body.
	 */
	private static class UploadStatsCallback implements Api.StatusCallback {
		private int mStatusCode = -1;
		private Api.StatusCallback mCallback;
		private String mResult = "";

		UploadStatsCallback(Api.StatusCallback callback) {
			mCallback = callback;
		}

		String getResult() {
			return mResult;
		}

		int getStatusCode() {
			return mStatusCode;
		}

		@Override
		public void onResult(int statusCode, String result) {
			Log.d(TAG, "UploadStatsCallback statusCode:" + statusCode + ", result:" + result);
			mStatusCode = statusCode;
			// Only a delivered reply is inspected; any nonzero transport status is passed to the
			// caller unchanged along with the raw result.
			if (mStatusCode == 0) {
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(result);
					mStatusCode = jsonObj.getInt("statusCode");
				} catch (JSONException e) {
					e.printStackTrace();
					// An unparsable body is reported as 50012 with "e:" plus the exception text
					// instead of the body.
					mCallback.onResult(50012, "e:"+ e.getMessage());
					return;
				}
			}
			// For example a reply of {"statusCode":0,...} reaches the caller as status 0 with the
			// full body string.
			mCallback.onResult(mStatusCode, result);
		}

	}

	/**
	 * Handles the downloadStats reply: it refills myStats and myStatsDirty and adds achievements
	 * before forwarding a status.
	 */
	private static class GetStatsCallback implements Api.StatusCallback {
		private int mStatusCode = -1;
		private Api.StatusCallback mCallback;
		private String mResult = "";

		GetStatsCallback(Api.StatusCallback callback) {
			mCallback = callback;
		}

		String getResult() {
			return mResult;
		}

		int getStatusCode() {
			return mStatusCode;
		}

		@Override
		public void onResult(int statusCode, String result) {
			Log.d(TAG, "GetStatsCallback statusCode:" + statusCode + ", result:" + result);
			// Starting from -1 means a nonzero transport status reaches the caller as -1 with the
			// original result.
			mStatusCode = -1;
			// Cleared before the status check, so after any reply, including a failure, no local
			// stats remain.
			myStats.clear();
			myStatsDirty.clear();

			if (statusCode == 0) {
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(result);
					mStatusCode = jsonObj.getInt("statusCode");
					// A nonnegative server status carries the payload in message, itself a JSON
					// string with optional stats and achievement sections.
					if (mStatusCode >= 0) {
						String message = jsonObj.getString("message");
						if (!TextUtils.isEmpty(message)) {
							JSONObject jsonData = new JSONObject(message);

							if (jsonData.has("stats")) {
								// Expected shape:
								// {"stats":{"success":{"stats":[{"stat":"kills","value":"3"}]}}},
								// which stores kills = "3" with dirty flag false.
								JSONArray stats = jsonData.getJSONObject("stats")
										.getJSONObject("success").getJSONArray("stats");
								for (int i = 0; i < stats.length(); i++) {
									Log.d(TAG, "stat name:" + stats.getJSONObject(i).getString("stat"));
									Log.d(TAG, "stat value:" + stats.getJSONObject(i).getString("value"));
									myStats.put(stats.getJSONObject(i).getString("stat"), stats.getJSONObject(i).getString("value"));
									myStatsDirty.put(stats.getJSONObject(i).getString("stat"), false);
								}
							}

							if (jsonData.has("achievement")) {
								// Each element goes through the Achievement constructor and
								// replaces any entry with the same api_name.
								JSONArray achievements = jsonData.getJSONObject("achievement").getJSONArray("achievements");
								for (int i = 0; i < achievements.length(); i++) {
									myAchievement.put(
											achievements.getJSONObject(i).getString("api_name"),
											new Achievement(achievements.getJSONObject(i)));
								}
							}
						} else {
							// With an empty message, or a negative server status below, the caller
							// receives the message text instead of the full reply.
							result = jsonObj.getString("message");
						}
					} else {
						result = jsonObj.getString("message");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Any parse error, including one thrown by the Achievement constructor, yields
					// 50009 and "e:" plus the text; entries stored before the error remain.
					mStatusCode = 50009;
					result = "e:"+ e.getMessage();
				}
			}

			mCallback.onResult(mStatusCode, result);
		}
	}

	/**
	 * Wraps the setLeaderboard reply with the same status unwrapping; a parse failure gives 50009
	 * but still forwards the raw body, and a null caller callback is skipped.
	 */
	private static class SetLeaderboardCallback implements Api.StatusCallback {
		private int mStatusCode = -1;
		private Api.StatusCallback mCallback;
		private String mResult = "";

		SetLeaderboardCallback(Api.StatusCallback callback) {
			mCallback = callback;
		}

		String getResult() {
			return mResult;
		}

		int getStatusCode() {
			return mStatusCode;
		}

		@Override
		public void onResult(int statusCode, String result) {
			mStatusCode = statusCode;
			if (mStatusCode == 0) {
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(result);
					mStatusCode = jsonObj.getInt("statusCode");
				} catch (JSONException e) {
					e.printStackTrace();
					mStatusCode = 50009;
				}
			}
			if (mCallback != null) {
				mCallback.onResult(mStatusCode, result);
			}
		}
	}

	/**
	 * Parses a getLeaderboard reply into the static leaderboard fields before forwarding the
	 * status and raw body to the caller.
	 */
	private static class GetLeaderboardCallback implements Api.StatusCallback {
		private int mStatusCode = -1;
		private Api.StatusCallback mCallback;
		private String mResult = "";

		GetLeaderboardCallback(Api.StatusCallback callback) {
			mCallback = callback;
		}

		String getResult() {
			return mResult;
		}

		int getStatusCode() {
			return mStatusCode;
		}

		@Override
		public void onResult(int statusCode, String result) {
			mStatusCode = statusCode;
			if (mStatusCode == 0) {
				JSONObject jsonObj;
				try {
					// ret code
					jsonObj = new JSONObject(result);
					mStatusCode = jsonObj.getInt("statusCode");

					// ret message
					if (mStatusCode == 0) {

						String message = jsonObj.getString("message");
						JSONObject jsonData = new JSONObject(message);
						// ranking array
						JSONArray array = jsonData.getJSONArray("ranking");

						// meta
						JSONObject metaJObj = jsonData.getJSONObject("meta");
						// Items go into a fresh list and the static fields are assigned only after
						// the loop, so a bad ranking element leaves the previous leaderboard in
						// place.
						ArrayList<UserStats.RankingItem> ranking = new ArrayList<>();
						for (int i = 0; i < array.length(); i++) {
							UserStats.RankingItem node = new UserStats.RankingItem();
							node.uid = array.getJSONObject(i).getString("uid");
							node.name = array.getJSONObject(i).getString("name");
							node.score = array.getJSONObject(i).getInt("value");
							node.rank = array.getJSONObject(i).getInt( "rank" );
							ranking.add(node);
						}
						sortType = metaJObj.getInt("sort_type");
						displayType = metaJObj.getInt("data_type");
						// Kept equal to the number of parsed items, which is the valid index range
						// for getLeaderboardScore.
						leaderboardCount = array.length();
						rankingData = ranking;

					}

				} catch (JSONException e) {
					e.printStackTrace();
					mStatusCode = 50009;
				}
			}
			if (mCallback != null) {
				mCallback.onResult(mStatusCode, result);
			}
		}
	}

	/**
	 * Checks if user stats is ready.
	 * @param context
	 * @param callback
	 */
	 public static void isReady(Context context, Api.StatusCallback callback) {
		// The caller's callback is attached directly, so it receives the transport status and raw
		// reply with no unwrapping.
		JSONObject param = new JSONObject();
		try {
			param.put(APPID, Identity.getInstance().getAppId()).put("component_name", "viveport_api_android")
					.put("component_version", Api.version());
		} catch (JSONException e) {
			// A failed put is only logged; the request is still sent with whichever fields were
			// already added.
			e.printStackTrace();
		}
		Message.create().setId(MSG_USERSTATS_ISREADY)
				.setContent(param.toString())
				.setStatusCallback(callback).enqueue(context);
	}

	/**
	 * Download user stats from server.
	 * @param context
	 * @param callback
	 */
	 public static void downloadStats(Context context, Api.StatusCallback callback) {
		JSONObject param = new JSONObject();
		try {
			param.put(APPID, Identity.getInstance().getAppId()).
					put("component_name", "viveport_api_android")
					.put("component_version", Api.version());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The caller is told of the result only after GetStatsCallback has rebuilt the local
		// cache.
		GetStatsCallback getStatsCallback = new GetStatsCallback(callback);
		Message.create().setId(MSG_GET_STATS)
				.setContent(param.toString())
				.setStatusCallback(getStatsCallback)
				.enqueue(context);

	}

	/**
	 * Gets the user achievement.
	 * @param achName
	 *            The achievement API name.
	 * @return If the user has gotten the achievement.
	 */
	public static boolean getAchievement(String achName) {
		if (myAchievement.containsKey(achName)) {
			return myAchievement.get(achName).isAchieved;

		} else {
			return false;
		}
	}

	 /**
	  * Returns "" for an unknown achievement or an empty description map, otherwise the requested
	  * locale's text, falling back to US; with only en_us present, a JP request gets the US text.
	  */
	 public static String getAchievementDescription(String achName, UserStats.Locale locale) {
		UserStats.Locale defaultLang = UserStats.Locale.US;

		if (!myAchievement.containsKey(achName)) {
			return "";
		}
		Achievement achievement = myAchievement.get(achName);
		if (achievement.descriptions.size() == 0) {
			return "";
		}
		UserStats.Locale targetLang = achievement.descriptions.containsKey(locale) ? locale : defaultLang;

		// If neither the requested locale nor US is present, HashMap.get yields null here.
		return achievement.descriptions.get(targetLang);
	}

	public static String getAchievementIcon(String achName) {
		if (!myAchievement.containsKey(achName)) {
			return "";
		}
		Achievement achievement = myAchievement.get(achName);
		// Reflects the current local flag, so setAchievement and clearAchievement switch the icon
		// before any upload.
		return achievement.isAchieved ? achievement.achievedIcon
				: achievement.unachievedIcon;
	}

	public static String getAchievementName(String achName, UserStats.Locale locale) {
		UserStats.Locale defaultLang = UserStats.Locale.US;

		if (!myAchievement.containsKey(achName)) {
			return "";
		}
		// Same fallback as the description lookup but without the empty-map check, so a missing US
		// entry also yields null.
		UserStats.Locale targetLang = myAchievement.get(achName).displayNames.containsKey(locale) ? locale : defaultLang;
		return myAchievement.get(achName).displayNames.get(targetLang);
	}

	 public static int getAchievementUnlockTime(String achName) {
		if (myAchievement.containsKey(achName)) {
			// Holds the downloaded count, or 0 after clearAchievement; setAchievement leaves it
			// unchanged.
			return myAchievement.get(achName).achievedTimes;

		} else {
			return GET_DATA_ERROR;
		}
	}

	/**
	 * Gets a leaderboard.
	 * @param context
     * @param callback
	 * @param leaderboardName The leaderboard name.
	 * @param start
	 *            The lower limit of ranking.
	 * @param end
	 *            The upper limit of ranking.
	 * @param timeFilter
	 *            Data filter for specified time range.
	 * @param dataType
	 *            Data range.
	 */

	 public static void getLeaderboard(Context context, Api.StatusCallback callback, String leaderboardName,
                                          int start, int end, int timeFilter, int dataType) {
		// start, end, time range and data request type are passed through unchecked; the reply
		// fills the static leaderboard fields only when GetLeaderboardCallback parses it.
		JSONObject param = new JSONObject();
		try {
			param.put(APPID, Identity.getInstance().getAppId()).
					put(LEADERBOARD_NAME, leaderboardName).
					put(START, start).
					put(END, end).
					put(TIME_RANGE, timeFilter).
					put(DATA_REQUEST_TYPE, dataType).
					put("component_name", "viveport_api_android")
					.put("component_version", Api.version());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		GetLeaderboardCallback getLeaderboardCallback = new GetLeaderboardCallback(callback);
		Message.create().setId(MSG_GET_LEADERBOARD)
				.setContent(param.toString())
				.setStatusCallback(getLeaderboardCallback)
				.enqueue(context);
	}

	/**
	 * Returns the leaderboard display format from the last fetched leaderboard.
	 */
	 public static int getLeaderboardDisplayType() {
		// Holds the meta data_type value of the last successful leaderboard reply.
		return displayType;
	}

	/**
	 * Gets a leaderboard score item.
	 * @param index
	 *            The item order.
	 * @return Returns leaderboard ranking item.
	 */
	 public static UserStats.RankingItem getLeaderboardScore(int index) {
		// Valid indexes run from 0 to getLeaderboardScoreCount() minus one; ArrayList.get throws
		// outside that range.
		return rankingData.get(index);
	}

	/**
	 * Gets leaderboard score count.
	 * @return Returns the number of leaderboard ranking items.
	 */
	 public static int getLeaderboardScoreCount() {
		return leaderboardCount;
	}

	/**
	 * Gets the sort type of user ranking from the last fetched leaderboard.
	 */
	 public static int getLeaderboardSortType() {
		return sortType;
	}

	/**
	 * Gets the stat value.
	 * @param statName
	 *            The stat name.
	 * @param defaultValue
	 *            Returned if the stat is missing or not a number.
	 */
	 public static float getStats(String statName, float defaultValue) {
		if (myStats.containsKey(statName)) {
			try {
				// Stored text is parsed on each call, so "3" gives 3.0f and a non-numeric value
				// gives defaultValue.
				return Float.parseFloat(myStats.get(statName));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}

	/**
	 * Gets the stat value.
	 * @param statName
	 *            The stat name.
	 * @param defaultValue
	 *            Returned if the stat is missing or not a number.
	 */
	 public static int getStats(String statName, int defaultValue) {
		if (myStats.containsKey(statName)) {
			try {
				// Parsed as float and cast, truncating toward zero: "2.9" gives 2 and "-2.9" gives
				// -2.
				return (int) Float.parseFloat(myStats.get(statName));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}

	/**
	 * Marks the achievement as achieved locally.
	 * @param achName
	 *            The achievement name.
	 * @return Returns 1 for success, GET_DATA_ERROR if the achievement is unknown.
	 */
	 public static int setAchievement(String achName) {
		if (myAchievement.containsKey(achName)) {
			// Only the flag changes; uploadStats later sends it as unlock true for this api_name.
			myAchievement.get(achName).isAchieved = true;
			return SUCCESS;

		} else {
			return GET_DATA_ERROR;
		}
	}


	/**
	 * Sets a leaderboard.
	 * @param context
	 * @param callback
	 * @param leaderboardName The leaderboard name.
	 * @param score The user score in leaderboard.
	 */
	 public static void setLeaderboard(Context context, Api.StatusCallback callback,
										 String leaderboardName, int score) {

		// The score is sent as a string value rather than a JSON number.
		JSONObject param = new JSONObject();
		try {
			param.put(APPID, Identity.getInstance().getAppId()).
					put(LEADERBOARD_NAME, leaderboardName).
					put(SCORE, String.valueOf(score)).
					put("component_name", "viveport_api_android").
					put("component_version", Api.version());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		SetLeaderboardCallback setLeaderboardCallback = new SetLeaderboardCallback(callback);
		Message.create().setId(MSG_SET_LEADERBOARD)
				.setContent(param.toString())
				.setStatusCallback(setLeaderboardCallback)
				.enqueue(context);
	}

	/**
	 * Updates the stat value to local. Use {@link #uploadStats(Context, Api.StatusCallback)} to upload to server.
	 * @param statName The stat name.
	 * @param value The stat value.
	 */
	 public static void setStats(String statName, int value) {
		// The stored text is compared numerically, so "3.0" against 3 counts as unchanged and
		// leaves the dirty flag alone; a stored non-numeric value makes Double.valueOf throw
		// NumberFormatException.
		if (!myStats.containsKey(statName) ||
				Double.valueOf(myStats.get(statName)) != value) {
			myStats.put(statName, String.valueOf(value));
			myStatsDirty.put(statName, true);
		}
	}

	/**
	 * Updates the stat value to local. Use {@link #uploadStats(Context, Api.StatusCallback)} to upload to server.
	 * @param statName The stat name.
	 * @param value The stat value.
	 */
	 public static void setStats(String statName, float value) {
		// Compares as float, so a stored "2.5" and 2.5f are equal; a new value is stored via
		// String.valueOf, so 3f becomes "3.0".
		if (!myStats.containsKey(statName) ||
				Float.valueOf(myStats.get(statName)) != value) {
			myStats.put(statName, String.valueOf(value));
			myStatsDirty.put(statName, true);
		}
	}

	/**
	 * Upload user stats to server.
	 * @param context
     * @param callback
	 */
	 public static void uploadStats(Context context, Api.StatusCallback callback) {

		// With no cached stats, the callback runs synchronously with status 0 and a generated
		// message, and no request is sent, even if achievements are cached.
		if( myStats.size() == 0 ){
			JSONObject jsonMsg = new JSONObject();
			try {
				jsonMsg.put("statusCode", 0);
				jsonMsg.put("message", "stats is empty.");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			callback.onResult(0, jsonMsg.toString());
			return;
		}

		JSONArray jsonStats = new JSONArray();
		// Only stats marked dirty are sent; if none are dirty the request still goes out with an
		// empty stats array.
		for (String key : myStats.keySet()) {
			if (myStatsDirty.get(key)) {
				try {
					JSONObject keyObj = new JSONObject();
					keyObj.put("stat", key);
					keyObj.put("value", myStats.get(key));
					jsonStats.put(keyObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		JSONArray jsonAch = new JSONArray();
		// Every cached achievement is sent with its current unlock flag whether or not it changed.
		for (String key : myAchievement.keySet()) {
			try {
				JSONObject keyObj = new JSONObject();
				keyObj.put("api_name", key);
				keyObj.put("unlock", myAchievement.get(key).isAchieved);
				jsonAch.put(keyObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		JSONObject param = new JSONObject();
		try {
			param.put(APPID, Identity.getInstance().getAppId());
			// Both arrays are embedded as JSON strings inside the parameter object rather than as
			// nested arrays.
			param.put(STATS, jsonStats.toString());
			param.put(ACHIEVEMENTS, jsonAch.toString());
			param.put("component_name", "viveport_api_android").
					put("component_version", Api.version());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		UploadStatsCallback uploadCallback = new UploadStatsCallback(callback);
		Message.create().setId(MSG_SET_STATS)
				.setContent(param.toString())
				.setStatusCallback(uploadCallback)
				.enqueue(context);
	}

}
