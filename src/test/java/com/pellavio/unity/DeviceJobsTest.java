/*
 * Tests device queries that Unity makes on UnityActivityDelegate: a clipboard round trip and the
 * ids and flags read from the device.
 */
package com.pellavio.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What Unity asks of the device through UnityActivityDelegate. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    @Before
    public void start() throws Exception {
        UnityGame.start();
    }

    @Test
    public void clipboardCopyThenPasteGivesTheText() {
        // Text copied through the delegate must come back unchanged from its paste call.
        UnityActivityDelegate.copyTextToClipboard("invite-42");
        assertEquals("invite-42", UnityActivityDelegate.pasteTextFromClipboard());
    }

    @Test
    public void deviceIdsComeFromTheAndroidId() {
        // getDeviceId equals the ANDROID_ID and getSysUdid begins with it; the emulator flag is
        // false and the keyboard height is 0 here.
        assertEquals(UnityGame.ANDROID_ID, UnityActivityDelegate.getDeviceId());
        assertTrue(UnityActivityDelegate.getSysUdid().startsWith(UnityGame.ANDROID_ID));
        assertFalse(UnityActivityDelegate.IsEmulator());
        assertEquals(0, UnityActivityDelegate.getSoftKeyboardHeight());
    }
}
