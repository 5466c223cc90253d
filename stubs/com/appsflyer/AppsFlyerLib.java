package com.appsflyer;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the AppsFlyer attribution service: events are written to the Android log under tag
 * AppsFlyer, each with the currency last set.
 */
public class AppsFlyerLib
{
	private static String currencyCode;

	public static void setCurrencyCode(String code)
	{
		currencyCode = code;
		Log.i("AppsFlyer", "currency " + code);
	}

	public static void sendTrackingWithEvent(Context context, String name, String value)
	{
		Log.i("AppsFlyer", "event " + name + " value " + value + " currency " + currencyCode);
	}
}
