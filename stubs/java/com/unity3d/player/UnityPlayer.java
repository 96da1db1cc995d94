/*
 * Stand-in for Unity's player class, which the host engine provides on a device. The host sets
 * currentActivity; UnitySendMessage, which on a device delivers the message to the named object's
 * method on Unity's side, prints it and keeps it, in order, for the host's part here to read.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Each message as "gameObject.method: message".
     */
    public static final List<String> sentMessages = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Unity delivers this to the named object's method; this stub only prints and records it.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "." + methodName + ": " + message;
        System.out.println(line);
        sentMessages.add(line);
    }
}
