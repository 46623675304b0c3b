package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's engine class com.unity3d.player.UnityPlayer, which
 * com.evsavio.android.unity.Plugin finds by reflection: the activity Unity runs in, and the
 * message channel to C# objects, which has no C# side here.
 */
public class UnityPlayer {

	public static Activity currentActivity;

	public static void UnitySendMessage(String object, String method, String message) {
	}
}
