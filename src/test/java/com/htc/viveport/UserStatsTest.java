package com.htc.viveport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.htc.viveport.stubs.Hosts;
import com.htc.viveport.stubs.StoreService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserStatsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StoreService store;
    private String appId;

    @Before
    public void installStore() throws Exception {
        store = Hosts.install(app);
        // The store keeps stats and unlocks per app id, so a new id for each test means the first
        // download finds nothing from other tests.
        appId = "stats-" + System.nanoTime();
        Api.init(app, (Api.StatusCallback) null, appId);
    }

    private int download() throws Exception {
        Recorder recorder = new Recorder();
        // The cast picks the StatusCallback overload, since Recorder implements both
        // StatusCallback and StatusCallback2.
        UserStats.downloadStats(app, (Api.StatusCallback) recorder);
        return recorder.await().code;
    }

    private int upload() throws Exception {
        Recorder recorder = new Recorder();
        UserStats.uploadStats(app, (Api.StatusCallback) recorder);
        return recorder.await().code;
    }

    @Test
    public void isReadyAnswersZero() throws Exception {
        Recorder recorder = new Recorder();
        UserStats.isReady(app, (Api.StatusCallback) recorder);
        assertEquals(0, recorder.await().code);
    }

    @Test
    public void uploadedStatsAndUnlocksComeBackOnDownload() throws Exception {
        // The first download for this app id finds no stats, and first_win locked with its locked
        // icon.
        assertEquals(0, download());
        assertFalse(UserStats.getAchievement("first_win"));
        assertEquals("win_locked.png", UserStats.getAchievementIcon("first_win"));
        UserStats.setStats("kills", 3);
        UserStats.setStats("accuracy", 0.5f);
        // setAchievement returns 1 here; the unlock reaches the store only on the upload below.
        assertEquals(1, UserStats.setAchievement("first_win"));
        assertEquals(0, upload());

        assertEquals(0, download());
        assertEquals(3, UserStats.getStats("kills", 0));
        assertEquals(0.5f, UserStats.getStats("accuracy", 0f), 0f);
        // A whole number over a downloaded decimal replaces it.
        UserStats.setStats("accuracy", 1);
        assertEquals(1, UserStats.getStats("accuracy", 0));
        assertTrue(UserStats.getAchievement("first_win"));
        assertEquals("win.png", UserStats.getAchievementIcon("first_win"));
        // The unlock time comes back from the store, which set it when the upload first unlocked
        // the achievement.
        assertTrue(UserStats.getAchievementUnlockTime("first_win") > 0);
        // German has a name but no description; Korean has neither: both fall back to US.
        assertEquals("Erster Sieg", UserStats.getAchievementDisplayAttribute("first_win", 0, UserStats.Locale.DE.ordinal()));
        assertEquals("Win once", UserStats.getAchievementDisplayAttribute("first_win", 1, UserStats.Locale.DE.ordinal()));
        assertEquals("First win", UserStats.getAchievementDisplayAttribute("first_win", 0, UserStats.Locale.KR.ordinal()));

        // Clearing returns 1. The upload then sends the achievement as not unlocked, and the store
        // drops its unlock, so after the download the time reads 0.
        assertEquals(1, UserStats.clearAchievement("first_win"));
        assertEquals(0, upload());
        assertEquals(0, download());
        assertFalse(UserStats.getAchievement("first_win"));
        assertEquals(0, UserStats.getAchievementUnlockTime("first_win"));
    }

    @Test
    public void uploadSendsOnlyTheStatsThatChanged() throws Exception {
        download();
        UserStats.setStats("kills", 1);
        UserStats.setStats("deaths", 2);
        upload();
        download();
        // Another device raises deaths; this one sets deaths to the value it already has.
        store.send(200004, new JSONObject().put("app_id", appId)
                .put("stats", "[{\"stat\":\"deaths\",\"value\":\"9\"}]").put("achievements", "[]").toString());
        // If the unchanged deaths were uploaded as well, the store's 9 would be overwritten with 2
        // and the last assertion would fail. kills did change to 5, so it is sent.
        UserStats.setStats("deaths", 2);
        UserStats.setStats("kills", 5);
        upload();
        download();
        assertEquals(5, UserStats.getStats("kills", 0));
        assertEquals(9, UserStats.getStats("deaths", 0));
    }

    @Test
    public void uploadWithNoStatsAnswersAtOnce() throws Exception {
        download();
        Recorder recorder = new Recorder();
        UserStats.uploadStats(app, (Api.StatusCallback) recorder);
        // answered() is checked without awaiting, so the answer must arrive inside uploadStats
        // itself, before any looper run.
        assertTrue(recorder.answered());
        // The recorded message is JSON text, and its message field holds the reason.
        assertEquals("stats is empty.", new JSONObject(recorder.message).getString("message"));
    }

    @Test
    public void leaderboardRanksTheKeptScoreWithinStartAndEnd() throws Exception {
        Recorder set = new Recorder();
        // Only the signed-in user sets a score, so this board holds one entry.
        UserStats.setLeaderboard(app, (Api.StatusCallback) set, "score", 1200);
        assertEquals(0, set.await().code);

        Recorder get = new Recorder();
        // Positions 0 to 9 of the GLOBAL, ALL_TIME view. 1200 is the only score, so it ranks 1.
        UserStats.getLeaderboard(app, (Api.StatusCallback) get, "score", UserStats.GLOBAL, 0, 9, UserStats.ALL_TIME);
        assertEquals(0, get.await().code);
        assertEquals(1, UserStats.getLeaderboardScoreCount());
        assertEquals("Ann", UserStats.getLeaderboardNameData(0));
        assertEquals(1200, UserStats.getLeaderboardScoreData(0));
        assertEquals(1, UserStats.getLeaderboardRankData(0));
        assertEquals("u1", UserStats.getLeaderboardScore(0).uid);
        // The sort and display types come from the meta part of the ranking answer.
        assertEquals(2, UserStats.getLeaderboardSortType());
        assertEquals(1, UserStats.getLeaderboardDisplayType());

        Recorder fromSecond = new Recorder();
        // Starting at position 1 skips the only entry, so this fetch returns nothing and the count
        // drops to 0. The kept scores are replaced, not added to.
        UserStats.getLeaderboard(app, (Api.StatusCallback) fromSecond, "score", UserStats.GLOBAL, 1, 9, UserStats.ALL_TIME);
        fromSecond.await();
        assertEquals(0, UserStats.getLeaderboardScoreCount());
    }
}
