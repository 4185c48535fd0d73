/*
 * Prints and keeps messages; Unity instead calls the named GameObject method.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's player, the host engine that loads this plug-in. Unity can't run here:
 * UnitySendMessage prints each message on a line of its own and keeps it, so that the example
 * and the tests can read what Unity got.
 */
public class UnityPlayer {

    /** Every message sent to Unity, oldest first. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("Unity " + gameObject + "." + methodName + ": " + message);
        messages.add(message);
    }
}
