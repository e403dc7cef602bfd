package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's player (the engine is not here): the messages that the Java side sends to
 * the game's scripts are recorded and printed.
 */
public class UnityPlayer {
    /**
     * Every message sent, as "object.method: message", oldest first.
     */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + ": " + message;
        messages.add(line);
        System.out.println("[unity] " + line);
    }
}
