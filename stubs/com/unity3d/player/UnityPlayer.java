// Stand-in for the Unity engine, which cannot be had here: UnitySendMessage prints each message that
// Unity would receive, one line with the game object, the method and the message.
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + methodName + " " + message);
    }
}
