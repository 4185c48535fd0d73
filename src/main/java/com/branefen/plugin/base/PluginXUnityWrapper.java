/*
 * Sends a text message to Unity by invoking one fixed callback method on one fixed game object.
 */
package com.branefen.plugin.base;

import com.unity3d.player.UnityPlayer;

public class PluginXUnityWrapper {

	private static String gameObjectName = "NtModule";
	private static String methodName = "OnPlatformCallback";
    public static void sendMessageToUnity(String msg){
    	UnityPlayer.UnitySendMessage(gameObjectName, methodName, msg);
    }
}
