package com.pellavio.unity;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceJobsTest {
    @Test
    public void clipboardCopyThenPasteGivesTheText() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        DeviceInfo.init();
        assertEquals("null", DeviceInfo.pasteTextFromClipboard());
        DeviceInfo.copyTextToClipboard("invite-42");
        assertEquals("invite-42", DeviceInfo.pasteTextFromClipboard());
    }
}
