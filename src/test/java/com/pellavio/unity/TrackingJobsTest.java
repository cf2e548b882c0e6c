/*
 * Checks where the tracking calls Unity makes end up: Adjust events in the package queue file
 * Adjust keeps in app storage, BI records in the local server's request log, the country codes,
 * and deep links delivered with a new Intent. The app process and the request log persist across
 * the tests of this class, so the helpers filter the log by host, path and record type, and tests
 * read the newest matching records. Adjust and the BI sender work on their own threads, so tests
 * either poll with a deadline or wait with awaitQuiet before reading.
 */
package com.pellavio.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import androidx.test.platform.app.InstrumentationRegistry;

import com.adjust.sdk.ActivityPackage;
import com.talviria.deepLink.rewardLink.WarriorRewardLink;
import com.talviria.deepLink.rewardLink.WarriorRewardLinkListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StandInServer.Request;

/** Tracking, country and deep links: what Unity asks through UnityActivityDelegate. */
@RunWith(RobolectricTestRunner.class)
public class TrackingJobsTest {
    @Before
    public void start() throws Exception {
        UnityGame.start();
    }

    @Test
    public void adjustAndAfEventsReachAdjust() throws Exception {
        // The adjust prefix passes the token itself, with the JSON as the event's properties.
        UnityActivityDelegate.Track("adjust,ev7k2q", "{\"revenue\":1}");
        // QdSdk.afLogEvent maps the game's name to its Adjust token.
        UnityActivityDelegate.Track("af,adjust_star_1", "");
        // The second token is the one expected from the af mapping of adjust_star_1.
        List<String> tokens = Arrays.asList("ev7k2q", "9nx0yz");
        // Polls every 100 ms for up to 15 seconds. awaitQuiet only watches threads whose names
        // start with Warrior, so it cannot tell when Adjust has written its queue.
        for (long end = System.currentTimeMillis() + 15000; !adjustEventTokens().containsAll(tokens) && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        // On failure the message shows the tokens that were found.
        assertTrue(adjustEventTokens().toString(), adjustEventTokens().containsAll(tokens));
    }

    @Test
    public void waEventCarriesCommonPropertiesAndTimedDuration() throws Exception {
        // The common properties are merged into every later wa record, alongside the event's own
        // properties.
        UnityActivityDelegate.setCommonProperties("{\"level\":12,\"server\":\"s1\"}");
        // Starts a timer for this event name. A later Track with the same name adds #duration to
        // its record.
        UnityActivityDelegate.timeEvent("build_floor");
        // Sleeps so that the measured duration is at least 1.1 seconds.
        Thread.sleep(1100);
        UnityActivityDelegate.Track("wa,build_floor", "{\"floor\":3}");
        UnityGame.awaitQuiet();
        JSONObject record = biRecords("track", "build_floor").get(0);
        JSONObject properties = record.getJSONObject("properties");
        assertEquals(12, properties.getInt("level"));
        assertEquals("s1", properties.getString("server"));
        assertEquals(3, properties.getInt("floor"));
        // #duration is in seconds, so after the 1.1 second sleep it must be at least 1.1.
        assertTrue(properties.getDouble("#duration") >= 1.1);
        assertTrue(record.getString("#distinct_id").length() > 0);
    }

    @Test
    public void userPropertiesBecomeUserRecordsInOrder() throws Exception {
        // The mode string becomes the suffix of the record's #type: user_set, user_add and
        // user_setOnce.
        UnityActivityDelegate.setUserProperties("{\"vip\":2}", "set");
        UnityActivityDelegate.setUserProperties("{\"coins\":50}", "add");
        UnityActivityDelegate.setUserProperties("{\"first_pay_day\":\"2026-01-02\"}", "setOnce");
        UnityGame.awaitQuiet();
        // Takes the last three user records. Records are listed oldest first, and other tests in
        // the process may have sent user records earlier.
        List<JSONObject> records = biRecords("user_", null);
        int n = records.size();
        assertEquals("user_set", records.get(n - 3).getString("#type"));
        assertEquals(2, records.get(n - 3).getJSONObject("properties").getInt("vip"));
        // is_test_user was not passed in, so the SDK adds it to the user_set record with the value
        // 0.
        assertEquals(0, records.get(n - 3).getJSONObject("properties").getInt("is_test_user"));
        assertEquals("user_add", records.get(n - 2).getString("#type"));
        assertEquals(50, records.get(n - 2).getJSONObject("properties").getInt("coins"));
        assertEquals("user_setOnce", records.get(n - 1).getString("#type"));
    }

    @Test
    public void malformedJsonSendsNoRecord() throws Exception {
        // Counts every BI record so far, of any type and name.
        int before = biRecords(null, null).size();
        // Invalid JSON makes neither call send a record, and neither call throws, because a throw
        // would fail the test here.
        UnityActivityDelegate.Track("wa,bad_event", "{oops");
        UnityActivityDelegate.setUserProperties("{oops", "set");
        UnityGame.awaitQuiet();
        assertEquals(before, biRecords(null, null).size());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void countryFromIpLookupAndFromDeviceLocale() {
        // The stand-in's ip_countries.json puts 127.0.0.0/8 in the US.
        assertEquals("US", UnityActivityDelegate.getIPCountryCode());
        // The analysis code comes from the device locale set by the Config qualifiers, not from
        // the IP lookup.
        assertEquals("DE", UnityActivityDelegate.getCountryCodeAnalysis());
    }

    @Test
    public void newIntentLinkReachesUnityAndRewardLink() throws Exception {
        // Delivers the link to the running activity as a new Intent, not as a fresh launch.
        newIntent("officebuilding://open?id=spring-gift");
        assertEquals("officebuilding://open?id=spring-gift", UnityActivityDelegate.getDeeplinkData());
        // The reward link keeps the link's id query parameter as its code.
        assertEquals("spring-gift", rewardLinkCode());
        // A link Unity has not read yet stays; the reward link takes the newer one.
        newIntent("officebuilding://open?id=summer-gift");
        // The first link is still returned because Unity has not read it yet.
        assertEquals("officebuilding://open?id=spring-gift", UnityActivityDelegate.getDeeplinkData());
        assertEquals("summer-gift", rewardLinkCode());
    }

    private static void newIntent(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // callActivityOnNewIntent runs the activity's onNewIntent with this Intent.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(UnityGame.activity, intent);
    }

    /** The code the reward link asks the studio backend about, i.e. the "id" it kept. */
    public static String rewardLinkCode() throws Exception {
        // Sets a listener with empty callbacks; the test reads the outgoing request and ignores
        // the callbacks.
        WarriorRewardLink.getInstance().setListener(new WarriorRewardLinkListener() {
            @Override
            public void onRequestRewarded(int code, String desc) {
            }

            @Override
            public void onGetRewared(int state) {
            }
        });
        // Sends the reward request, then waits until the SDK threads are idle so that it appears
        // in the log.
        WarriorRewardLink.getInstance().requstReward();
        UnityGame.awaitQuiet();
        String code = null;
        // Keeps the last match, so the newest request's code wins. The method returns null if no
        // request was made.
        for (Request request : UnityGame.server.requests()) {
            if (request.path.equals("/client-api/rfm/user/award/info")) {
                code = request.query.get("code");
            }
        }
        return code;
    }

    /** The records the BI collector received, oldest first, by type prefix and name (null: any). */
    private static List<JSONObject> biRecords(String type, String eventName) throws Exception {
        List<JSONObject> records = new ArrayList<>();
        for (Request request : UnityGame.server.requests()) {
            // Checking the host as well keeps requests to the same path on other hosts out of the
            // result.
            if (request.host.equals("warrior-bi.example") && request.path.equals("/bi/receive/add/event")) {
                JSONObject record = new JSONObject(request.body);
                // #type is matched by prefix, so user_ matches every user record. optString is
                // used because user records have no #event_name.
                if ((type == null || record.getString("#type").startsWith(type)) && (eventName == null || eventName.equals(record.optString("#event_name")))) {
                    records.add(record);
                }
            }
        }
        return records;
    }

    /** The event tokens in the package queue Adjust keeps in the app's files until its server takes them. */
    private static List<String> adjustEventTokens() throws Exception {
        List<String> tokens = new ArrayList<>();
        // Adjust's queue file in the app's files directory.
        File queue = new File(UnityGame.activity.getFilesDir(), "AdjustIoPackageQueue");
        if (queue.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(queue))) {
                // The file holds a Java-serialized list of ActivityPackage. A package without an
                // event_token parameter adds null to the list.
                for (Object activityPackage : (List<?>) in.readObject()) {
                    tokens.add(((ActivityPackage) activityPackage).getParameters().get("event_token"));
                }
            } catch (java.io.IOException e) {
                // Adjust is writing it; read again later.
            }
        }
        return tokens;
    }
}
