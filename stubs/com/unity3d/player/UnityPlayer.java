package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player, which the game supplies: only the members the plug-ins
 * call. UnitySendMessage logs what the game would be sent, under the tag "Unity".
 */
public class UnityPlayer {

    public static Activity currentActivity;

    /**
     * Only logs; Unity delivers it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
