package com.pellavio.leyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pellavio.unity.UnityGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
    @Test
    public void appStartsTheSdk() throws Exception {
        UnityGame.start();
        for (server.StandInServer.Request r : UnityGame.server.requests()) System.out.println("REQ " + r);
        System.out.println("MSGS " + UnityGame.messages);
        assertTrue(com.talviria.core.WarriorGame.getInstance().isInit());
        assertEquals("10086", com.talviria.core.WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
    }
}
