/*
 * Stand-in for the Unity engine's com.unity3d.player.UnityPlayer (not rebuilt here): it holds the
 * current activity and records each message that Unity would receive, printing it as well.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent to Unity, oldest first, as "object.method(message)". */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        synchronized (messages) {
            messages.add(line);
        }
        System.out.println("Unity <- " + line);
    }
}
