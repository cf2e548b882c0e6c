/*
 * Tests the content calls Unity makes on UnityActivityDelegate: game data and redeem codes through
 * WarriorSDKAPI commands, notices with their rewards, campaigns and gift packs. Each call is
 * paired with the reply read back under its message name, and some tests also inspect the requests
 * recorded by UnityGame.server. The game-data and redeem-code tests log in first, and the other
 * content requests run without a login.
 */
package com.pellavio.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/** Game data, redeem codes, notices, campaigns and gift packs, as Unity asks for them. */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {
    @Before
    public void start() throws Exception {
        UnityGame.start();
    }

    /** Logs the device's user in, as game data and redeem codes need; returns its user id. */
    private static String login() throws Exception {
        UnityActivityDelegate.WarriorApiLogin("1");
        return UnityGame.awaitJson("WarriorLoginInfo").getString("warrior_login_user_id");
    }

    /**
     * Sends one JSON command and awaits one WarriorSDKAPI reply, so commands are issued one after
     * another with each reply taken before the next call.
     */
    private static JSONObject sdkApi(String command) throws Exception {
        UnityActivityDelegate.WarriorSDKAPI(command);
        return UnityGame.awaitJson("WarriorSDKAPI");
    }

    /**
     * Scans all recorded requests and keeps the last one on the path; it returns null if none
     * matched, and callers then fail on reading its query.
     */
    private static StandInServer.Request lastRequest(String path) {
        StandInServer.Request last = null;
        for (StandInServer.Request request : UnityGame.server.requests()) {
            last = request.path.equals(path) ? request : last;
        }
        return last;
    }

    @Test
    public void gameDataUploadFetchAndClear() throws Exception {
        login();
        // Before any upload, fetching game data for uid u1 returns an empty data string.
        String fetch = "{\"url\":\"game_data\",\"uid\":\"u1\"}";
        assertEquals("", sdkApi(fetch).getString("data"));
        // The data field is itself JSON carried as a string. After the escaping, the stored text
        // is {"floor":12}, and the fetch must return exactly that text.
        JSONObject upload = sdkApi("{\"url\":\"game_data\",\"uid\":\"u1\",\"data\":\"{\\\"floor\\\":12}\"}");
        assertEquals("true", upload.getString("result"));
        assertEquals("u1", upload.getString("uid"));
        JSONObject fetched = sdkApi(fetch);
        assertEquals("true", fetched.getString("result"));
        assertEquals("{\"floor\":12}", fetched.getString("data"));
        // clear_data answers "true", and the next fetch is empty again.
        assertEquals("true", sdkApi("{\"url\":\"clear_data\",\"uid\":\"u1\"}").getString("result"));
        assertEquals("", sdkApi(fetch).getString("data"));
    }

    @Test
    public void redeemCodeRewardsOnceAndUnknownCodeFails() throws Exception {
        login();
        // The award reply's data is a JSON array in string form whose first entry has num 100.
        // Redeeming the same code again gives result "false" with errorCode 2023, and an unknown
        // code gives 2022.
        JSONObject redeemed = sdkApi("{\"url\":\"award\",\"uid\":\"u1\",\"code\":\"OFFICE2025\"}");
        assertEquals("true", redeemed.getString("result"));
        assertEquals(100, new JSONArray(redeemed.getString("data")).getJSONObject(0).getInt("num"));
        JSONObject again = sdkApi("{\"url\":\"award\",\"uid\":\"u1\",\"code\":\"OFFICE2025\"}");
        assertEquals("false", again.getString("result"));
        assertEquals("2023", again.getString("errorCode"));
        assertEquals("2022", sdkApi("{\"url\":\"award\",\"uid\":\"u1\",\"code\":\"NOSUCHCODE\"}").getString("errorCode"));
    }

    @Test
    public void awardWithoutCodeIsDropped() throws Exception {
        // Counts the recorded requests first, so that an award without a code can be shown to send
        // no request and post no Unity message.
        int requests = UnityGame.server.requests().size();
        UnityActivityDelegate.WarriorSDKAPI("{\"url\":\"award\",\"uid\":\"u1\"}");
        UnityGame.awaitQuiet();
        assertTrue(UnityGame.messages.toString(), UnityGame.messages.isEmpty());
        assertEquals(requests, UnityGame.server.requests().size());
    }

    @Test
    public void noticesOfLanguageAndVersionAndTheirRewardTakenOnce() throws Exception {
        String userId = login();
        // Language "en" with version "2.9.4" yields exactly two notices in this order. The reply
        // is parsed with UnityGame.await because the array sits under the key WarriorNoticeData
        // inside a message of the same name.
        UnityActivityDelegate.WarriorApiGetNotice("en", "2.9.4");
        JSONArray notices = new JSONObject(UnityGame.await("WarriorNoticeData")).getJSONArray("WarriorNoticeData");
        assertEquals(2, notices.length());
        assertEquals("N294-WELCOME", notices.getJSONObject(0).getString("instanceID"));
        assertEquals("N294-MAINT", notices.getJSONObject(1).getString("instanceID"));

        // The first take of a notice's reward succeeds and echoes the noticeCode; the second take
        // fails with errorMsg "409".
        UnityActivityDelegate.WarriorCostNoticeReward(userId, "N294-WELCOME");
        JSONObject taken = UnityGame.awaitJson("WarriorCostNoticeReward");
        assertTrue(taken.getBoolean("isSuccess"));
        assertEquals("N294-WELCOME", taken.getString("noticeCode"));
        UnityActivityDelegate.WarriorCostNoticeReward(userId, "N294-WELCOME");
        JSONObject again = UnityGame.awaitJson("WarriorCostNoticeReward");
        assertFalse(again.getBoolean("isSuccess"));
        assertEquals("409", again.getString("errorMsg"));
    }

    @Test
    public void campaignsArriveOneMessageEach() throws Exception {
        // Each campaign arrives as its own WarriorActivityData message. Two are awaited, and the
        // empty message queue after awaitQuiet shows there is no third. Without a login, the
        // campaign list request carries the ANDROID_ID as userId.
        UnityActivityDelegate.WarriorApiRequestActivityData("en", "2.9.4");
        JSONObject pass = UnityGame.awaitJson("WarriorActivityData");
        JSONObject race = UnityGame.awaitJson("WarriorActivityData");
        UnityGame.awaitQuiet();
        assertTrue(UnityGame.messages.toString(), UnityGame.messages.isEmpty());
        assertEquals("SP-S12", pass.getString("instanceID"));
        assertEquals("season_pass", pass.getString("tag"));
        assertEquals("Skyline Season Pass", pass.getJSONObject("title").getString("en"));
        assertEquals(12, pass.getJSONArray("conditionList").getJSONObject(0).getInt("value"));
        assertEquals(150, pass.getJSONArray("rewards").getJSONObject(1).getInt("deluxeNum"));
        assertEquals("RACE-7", race.getString("instanceID"));
        assertEquals(80, race.getJSONArray("stages").getJSONObject(1).getJSONArray("rewards").getJSONObject(0).getInt("num"));
        assertEquals(UnityGame.ANDROID_ID, lastRequest("/client-api/rfm/user/campaign/list").query.get("userId"));
    }

    @Test
    public void giftPacksArriveOneMessageEach() throws Exception {
        // Each gift pack is its own WarriorGiftPackData message, and the messages arrive in list
        // order. The language and version passed in must reach the gift pack list request as query
        // parameters.
        UnityActivityDelegate.requestGiftPackData("100001", "2.9.4", "ru");
        JSONObject starter = UnityGame.awaitJson("WarriorGiftPackData");
        JSONObject tycoon = UnityGame.awaitJson("WarriorGiftPackData");
        UnityGame.awaitQuiet();
        assertTrue(UnityGame.messages.toString(), UnityGame.messages.isEmpty());
        assertEquals("GP-STARTER", starter.getString("giftPackId"));
        assertEquals("Набор новичка", starter.getString("title"));
        assertEquals(120, starter.getJSONArray("rewards").getJSONObject(0).getInt("num"));
        assertEquals("GP-TYCOON", tycoon.getString("giftPackId"));
        assertEquals("Tycoon Pack", tycoon.getString("title"));
        StandInServer.Request request = lastRequest("/client-api/rfm/user/gift/pack/list");
        assertEquals("ru", request.query.get("language"));
        assertEquals("2.9.4", request.query.get("version"));
    }
}
