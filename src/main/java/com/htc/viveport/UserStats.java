/*
 * Static facade for stats, achievements and leaderboards that forwards most calls to
 * UserStatsManager and only adapts arguments. Overloads taking Api.StatusCallback2 wrap it in
 * Api.CallbackHandler and call their StatusCallback twin. Leaderboard queries pass plain int codes
 * whose meanings the enums and constants here give by ordinal. Results are then read back by index
 * through getLeaderboardScoreCount and the per-index accessors. Achievement display attributes
 * turn an int displayType, and optionally an int localeIndex, into enum constants before the
 * manager is called.
 */
package com.htc.viveport;

import android.content.Context;

import com.htc.viveport.internal.UserStatsManager;

public class UserStats {
	public static interface StatusCallback {

		void onResult(int statusCode, String message);
	}

	/**
	 * toString yields the lowercase tag, so JP prints "ja_jp"; getAchievementDisplayAttribute
	 * picks a constant by ordinal.
	 */
	public static enum Locale {
		US("en_us"), DE("de_de"), JP("ja_jp"), KR("ko_kr"), RU("ru_ru"), CN("zh_cn"), TW("zh_tw"), FR("fr_fr");
		
		private final String description;

		private Locale(String description) {
			this.description = description;
		}

		@Override
		public String toString() {
			return this.description;
		}
	}

	/**
	 * The ordinals are the displayType codes: 0 name, 1 description, 2 hidden.
	 */
	public static enum AchievementDisplayAttribute {
		NAME("achievement name"), DESC("achievement description"), HIDDEN("achievement is hidden");

		private final String description;

		AchievementDisplayAttribute(String description) {
			this.description = description;
		}

		@Override
		public String toString() {
			return this.description;
		}
	}

	public static enum ELeaderboardRequestType {
		k_ELeaderboardDataRequestGlobal, 
		k_ELeaderboardDataRequestGlobalAroundUser,
		
		k_ELeaderboardDataRequestLocal, 
		k_ELeaderboardDataRequestLocalAroundUser
	}

	public static enum ELeaderboardSortMethod {
		k_ELeaderboardSortMethodNone, 
		k_ELeaderboardSortMethodAscending, 
		k_ELeaderboardSortMethodDescending;
	}

	public static enum ELeaderboardDisplayType {
		k_ELeaderboardDisplayTypeNone, 
		k_ELeaderboardDisplayTypeNumeric,
		k_ELeaderboardDisplayTypeTimeSeconds, 
		k_ELeaderboardDisplayTypeTimeMilliSeconds;
	}

	public static enum ELeaderboardTimeRange {
		k_ELeaderboardDataScropeAllTime, k_ELeaderboardDataScropeDaily, k_ELeaderboardDataScropeWeekly,
		k_ELeaderboardDataScropeMonthly;
	}

	// Match the ordinals of ELeaderboardRequestType.
	public static final int GLOBAL = 0;
	public static final int GLOBAL_AROUND_USER = 1;
	public static final int LOCAL = 2;
	public static final int LOCAL_AROUND_USER = 3;
	// Match the ordinals of ELeaderboardTimeRange.
	public static final int ALL_TIME = 0;

	public static final int DAILY = 1;
	public static final int WEEKLY = 2;
	public static final int MONTHLY = 3;

	/**
	 * Both setStats overloads return a fixed 1. The int or float type of the argument decides
	 * which manager overload receives the value.
	 */
	public static int setStats(String stat, int value) {
		UserStatsManager.setStats(stat, value);
		return 1;
	}

	public static int setStats(String stat, float value) {
		UserStatsManager.setStats(stat, value);
		return 1;
	}

	public static int getStats(String stat, int defaultValue) {
		return UserStatsManager.getStats(stat, defaultValue);
	}

	public static float getStats(String stat, float defaultValue) {
		return UserStatsManager.getStats(stat, defaultValue);
	}

	/**
	 * isReady, uploadStats, downloadStats, setLeaderboard and getLeaderboard return 1 right after
	 * forwarding. Any outcome reaches the caller only through the callback, if the manager calls
	 * it.
	 */
	public static int isReady(Context context, Api.StatusCallback appStatusCallback) {
		UserStatsManager.isReady(context, appStatusCallback);
		return 1;
	}

	/**
	 * With Api.CallbackHandler, a callback code of 0 becomes onSuccess and any other code becomes
	 * onFailure with the message; the other StatusCallback2 overloads below work the same way.
	 */
	public static int isReady(Context context, Api.StatusCallback2 appStatusCallback) {
		return isReady(context, new Api.CallbackHandler(appStatusCallback));
	}

	public static int uploadStats(Context context, Api.StatusCallback appStatusCallback) {
		UserStatsManager.uploadStats(context, appStatusCallback);
		return 1;
	}

	public static int uploadStats(Context context, Api.StatusCallback2 appStatusCallback) {
		return uploadStats(context, new Api.CallbackHandler(appStatusCallback));
	}

	public static int downloadStats(Context context, Api.StatusCallback appStatusCallback) {
		UserStatsManager.downloadStats(context, appStatusCallback);
		return 1;
	}

	public static int downloadStats(Context context, Api.StatusCallback2 appStatusCallback) {
		return downloadStats(context, new Api.CallbackHandler(appStatusCallback));
	}

	public static int setAchievement(String achievementName) {
		// Unlike setStats, this passes on the manager's own int result.
		return UserStatsManager.setAchievement(achievementName);
	}

	public static int clearAchievement(String achievementName) {
		return UserStatsManager.clearAchievement(achievementName);
	}

	public static boolean getAchievement(String achievementName) {
		return UserStatsManager.getAchievement(achievementName);
	}

	public static int setLeaderboard(Context context, Api.StatusCallback appStatusCallback, String leaderboardName,
			int score) {
		UserStatsManager.setLeaderboard(context, appStatusCallback, leaderboardName, score);
		return 1;
	}

	public static int setLeaderboard(Context context, Api.StatusCallback2 appStatusCallback, String leaderboardName,
			int score) {
		return setLeaderboard(context, new Api.CallbackHandler(appStatusCallback), leaderboardName, score);
	}

	public static int getLeaderboard(Context context, Api.StatusCallback appStatusCallback, String leaderboardName,
			int requestType, int startIndex, int endIndex, int timeRange) {

		// UserStatsManager takes requestType last, after timeRange, so the arguments are reordered
		// here. Swapping them would mix up two codes that share the range 0..3.
		UserStatsManager.getLeaderboard(context, appStatusCallback, leaderboardName, startIndex, endIndex,
				timeRange, requestType);
		return 1;
	}

	public static int getLeaderboard(Context context, Api.StatusCallback2 appStatusCallback, String leaderboardName,
			int requestType, int startIndex, int endIndex, int timeRange) {
		return getLeaderboard(context, new Api.CallbackHandler(appStatusCallback), leaderboardName, requestType,
				startIndex, endIndex, timeRange);
	}

	public static int getLeaderboardScoreCount() {
		return UserStatsManager.getLeaderboardScoreCount();
	}

	/**
	 * Each per-index accessor fetches the RankingItem at index again and reads one field, so
	 * reading name, score and rank for one entry costs three lookups.
	 */
	public static String getLeaderboardNameData(int index) {
		return UserStatsManager.getLeaderboardScore(index).name;
	}

	public static int getLeaderboardScoreData(int index) {
		return UserStatsManager.getLeaderboardScore(index).score;
	}

	public static int getLeaderboardRankData(int index) {
		return UserStatsManager.getLeaderboardScore(index).rank;
	}

	public static RankingItem getLeaderboardScore(int index) {
		return UserStatsManager.getLeaderboardScore(index);
	}

	public static int getLeaderboardSortType() {
		return UserStatsManager.getLeaderboardSortType();
	}

	public static int getLeaderboardDisplayType() {
		return UserStatsManager.getLeaderboardDisplayType();
	}

	/**
	 * Plain mutable holder for one leaderboard entry; the index accessors above read it field by
	 * field.
	 */
	public static final class RankingItem {
		public int rank;
		public int score;
		public String name;
		public String uid;
	}

	public static String getAchievementIcon(String achievementName) {
		return UserStatsManager.getAchievementIcon(achievementName);
	}

	public static String getAchievementDisplayAttribute(String achievementName, int displayType) {
		// A displayType outside 0..2 throws ArrayIndexOutOfBoundsException before any lookup.
		AchievementDisplayAttribute value = AchievementDisplayAttribute.values()[displayType];
		switch (value) {
		case NAME:
			// This overload always uses Locale.US; the three-argument version below takes the
			// locale as an index.
			return UserStatsManager.getAchievementName(achievementName, Locale.US);
		case DESC:
			return UserStatsManager.getAchievementDescription(achievementName, Locale.US);
		case HIDDEN:
			return "not supported yet";
		}
		// Reached only if a constant is added to AchievementDisplayAttribute without a case, since
		// each current constant returns above; Java still requires a return after the switch.
		return "unknown attribute";
	}

	public static String getAchievementDisplayAttribute(String achievementName, int displayType, int localeIndex) {
		AchievementDisplayAttribute value = AchievementDisplayAttribute.values()[displayType];
		// localeIndex selects in declaration order, so 5 gives CN and "zh_cn". Like displayType,
		// an index outside 0..7 throws ArrayIndexOutOfBoundsException.
		Locale locale = Locale.values()[localeIndex];

		switch (value) {
		case NAME:
			return UserStatsManager.getAchievementName(achievementName, locale);
		case DESC:
			return UserStatsManager.getAchievementDescription(achievementName, locale);
		case HIDDEN:
			return "not supported yet";
		}
		return "unknown attribute";
	}

	public static int getAchievementUnlockTime(String achievementName) {
		return UserStatsManager.getAchievementUnlockTime(achievementName);
	}
}
