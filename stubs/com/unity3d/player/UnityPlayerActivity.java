/*
 * Stand-in for the Unity engine's launcher activity (com.unity3d.player.UnityPlayerActivity), not
 * served by any registry: it creates the player view and makes itself the current activity, as
 * the engine does before the game starts calling Java.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }
}
