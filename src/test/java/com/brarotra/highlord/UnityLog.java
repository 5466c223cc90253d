package com.brarotra.highlord;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

/**
 * What Unity received, read from the Unity stand-in's log, and a wait for work that answers on the
 * UI thread.
 */
public final class UnityLog
{
	private UnityLog()
	{
	}

	public static List<String> messages()
	{
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			messages.add(item.msg);
		return messages;
	}

	public static String last()
	{
		List<String> messages = messages();
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	/** Runs what worker threads post to the UI thread until done holds; fails after five seconds. */
	public static void await(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 500; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}
}
