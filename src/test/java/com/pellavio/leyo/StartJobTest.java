package com.pellavio.leyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.pellavio.unity.TrackingJobsTest;
import com.pellavio.unity.UnityActivityDelegate;
import com.pellavio.unity.UnityGame;
import com.talviria.core.WarriorGame;
import com.vellalia.sdk.Contants;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer.Request;

/** Android starts the app with a deep link; the SDK initialises against the servers. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
    private static final String LINK = "officebuilding://open?id=launch-gift";

    @Test
    public void appStartsTheSdk() throws Exception {
        UnityGame.launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK));
        UnityGame.start();
        // Config from res/xml/warrior_sdk_params.xml; a key it lacks reads as "".
        assertTrue(WarriorGame.getInstance().isInit());
        assertEquals("10086", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
        assertEquals("", WarriorGame.getInstance().getGameConfig("no_such_key"));
        // The active event reached the BI collector.
        boolean active = false;
        boolean countryAsked = false;
        for (Request request : UnityGame.server.requests()) {
            if (request.path.equals("/bi/receive/add/event")) {
                active |= new JSONObject(request.body).optString("#event_name").equals("app_active");
            }
            countryAsked |= request.path.equals("/client-api/rfm/user/ip/country") && "10086".equals(request.query.get("appId"));
        }
        assertTrue(active);
        assertTrue(countryAsked);
        // Consent is not required, so MAX started and the rewarded ad loaded.
        assertTrue(MaxRewardedAd.getInstance(Contants.APPLOVIN_REWARD_ID, UnityGame.activity).isReady());
        // The launch intent's link: Unity reads it, the reward link keeps its id, Adjust has it.
        assertEquals(LINK, UnityActivityDelegate.getDeeplinkData());
        assertEquals("launch-gift", TrackingJobsTest.rewardLinkCode());
        final Uri[] adjustLink = new Uri[1];
        Adjust.getLastDeeplink(UnityGame.activity, uri -> adjustLink[0] = uri);
        for (long end = System.currentTimeMillis() + 5000; adjustLink[0] == null && System.currentTimeMillis() < end; ) {
            UnityGame.awaitQuiet();
        }
        assertEquals(Uri.parse(LINK), adjustLink[0]);
    }
}
