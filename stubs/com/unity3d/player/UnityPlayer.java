/*
 * Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), which is not served by
 * any registry. It holds only what the project calls: the current activity, quit(), and
 * UnitySendMessage, which hands each message to the listener that a test or the UnityHost start
 * example sets, in place of the game's C# scripts.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    /** Receives what the Java side sends to the game's GameObjects. */
    public interface MessageListener {
        void onMessage(String gameObject, String method, String message);
    }

    public static volatile MessageListener listener;

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        MessageListener l = listener;
        if (l != null) {
            l.onMessage(gameObject, method, message);
        }
    }

    public void quit() {
        removeAllViews();
    }
}
