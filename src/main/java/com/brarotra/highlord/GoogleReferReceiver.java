/*
 * Handles the install-referrer broadcast by parsing its "referrer" extra as a query string,
 * choosing a source value and passing it to GoogleBridge.setReferSource. Every path, including an
 * empty extra or any exception, ends in one setReferSource call, using the default channel when
 * nothing is found.
 */
package com.brarotra.highlord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class GoogleReferReceiver extends BroadcastReceiver
{
	private static final String default_channel = "cgnature";
	private final static String referrerSourceKey1 = "utm_source";
	private final static String referrerSourceKey2 = "pid";
	private final static String referrerSourceKey3 = "c";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			String referData = intent.getStringExtra("referrer");
			if (referData != null && referData.length() != 0)
			{
				// The whole string is decoded before splitting, so an encoded '&' or '=' inside a
				// value becomes a separator.
				referData = URLDecoder.decode(referData, "UTF-8");
				Map<String, String> map = new HashMap<String, String>();
				for (String pair : referData.split("&"))
				{
					// "k=v=w" keeps "v", a pair without "=" is skipped, and a later duplicate key
					// overwrites an earlier one.
					String[] keyValue = pair.split("=");
					if (keyValue.length >= 2)
						map.put(keyValue[0], keyValue[1]);
				}
				// utm_source wins. Otherwise pid is used, with c appended after "|"; for example
				// pid=net&c=spring gives "net|spring". If neither is present, the default channel
				// is used.
				String referSource = map.get(referrerSourceKey1);
				if (referSource == null)
				{
					referSource = map.get(referrerSourceKey2);
					if (referSource != null)
					{
						String value3 = map.get(referrerSourceKey3);
						if (value3 != null)
							referSource += "|" + value3;
					}
				}
				if (referSource == null)
					referSource = default_channel;
				GoogleBridge.setReferSource(referSource);
			}
			else
			{
				GoogleBridge.setReferSource(default_channel);
			}			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			GoogleBridge.setReferSource(default_channel);
		}		
	}
}
