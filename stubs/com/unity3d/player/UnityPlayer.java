package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's engine class com.unity3d.player.UnityPlayer, which
 * com.evsavio.android.unity.Plugin finds by reflection: the activity Unity runs in, and the
 * message channel to C# objects (each message is recorded as {object, method, message}).
 */
public class UnityPlayer {

	public static Activity currentActivity;

	public static final List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<String[]>());

	public static void UnitySendMessage(String object, String method, String message) {
		sentMessages.add(new String[] { object, method, message });
	}
}
