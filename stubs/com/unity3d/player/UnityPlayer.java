package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's player: it holds the game's activity, and a message to a game
 * object is written to the Android log under tag Unity as "object.method: message".
 */
public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage(String object, String method, String message)
	{
		Log.i("Unity", object + "." + method + ": " + message);
	}
}
