package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Unity engine's player activity, the game's launcher: it only makes itself the
 * current activity, as the engine's player does.
 */
public class UnityPlayerNativeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates no Unity player view.
        UnityPlayer.currentActivity = this;
    }
}
