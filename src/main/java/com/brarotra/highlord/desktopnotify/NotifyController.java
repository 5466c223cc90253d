/*
 * Keeps the notifications scheduled from JSON strings and posts them through the system
 * notification manager. addNewNotification parses each string into a record keyed by its id, or
 * stores the record's url for server polling instead of scheduling it. checkLocalNotification is
 * called on each wakeup of the service's thread; it posts every record whose time has passed,
 * moves daily ones a day ahead and drops one-shot ones. The map is reached from that thread and
 * from start commands, so the methods that touch it are synchronized. A notification can only be
 * built after setMainActivityName has given the class that a tap opens.
 */
package com.brarotra.highlord.desktopnotify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class NotifyController 
{
	private static final int MilliSecondsOneDay = 24 * 60 * 60 * 1000;
	private static class NotifyData
	{
		public String message;
		public int msgId;
		public long notifyTime;
		public boolean dailyNotify;
		public String url;
		
		public static NotifyData fromJSON(String info)
		{
			NotifyData ret;
			try 
			{
				JSONObject jo = new JSONObject(info);
				ret = new NotifyData();
				// A missing id falls back to 1000, so entries without an id replace each other in
				// the map.
				ret.msgId = jo.optInt("id", 1000);
				ret.dailyNotify = jo.optBoolean("day", false);
				ret.message = jo.optString("con", null);
				// tm is a delay in seconds from parse time, widened to long before the multiply;
				// e.g. tm 60 gives now plus 60000 ms, and a missing tm gives now.
				ret.notifyTime = jo.optInt("tm", 0) * 1000L + System.currentTimeMillis();
				ret.url = jo.optString("url", null);
			} 
			catch (JSONException e) 
			{
				// Malformed JSON yields null, which addNewNotification ignores.
				ret = null;
			}
			return ret;
		}
	}
	
	private Map<Integer, NotifyData> notifyMap = new HashMap<Integer, NotifyData>();
	private NotificationManager notificationManager;
	private NotifyService service;
	private String serverNotifyUrl = "";
	private String mainActivityClass;
	
	public NotifyController(NotifyService service)
	{
		this.service = service;
		this.notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	public synchronized void checkLocalNotification()
	{
		if (notifyMap.size() > 0)
		{
			LinkedList<Integer> ids = null;
			
			long now = System.currentTimeMillis();
			// Daily records are changed in place, but one-shot ids are only collected here and
			// removed after the loop, since removing from a HashMap while iterating its key set
			// throws ConcurrentModificationException.
			for (Integer id : notifyMap.keySet())
			{
				NotifyData notify = notifyMap.get(id);
				if (notify != null && notify.notifyTime < now)
				{
					showNotification(notify.message, id);
					if (notify.dailyNotify)
					{
						// The day is added to the old time, not to now, so a record overdue by
						// more than a day is still due at the next check.
						notify.notifyTime += MilliSecondsOneDay;
					}
					else
					{
						if (ids == null)
						{
							ids = new LinkedList<Integer>();
						}
						ids.add(id);
					}
				}
			}
			
			if (ids != null)
			{
				for (Integer id : ids)
				{
					notifyMap.remove(id);
				}
			}
		}
	}

	public void showServerNotification(String message)
	{
		// Server messages share this one id, so each new one replaces the previous one on screen.
		int id = 20001;
		showNotification(message, id);
	}
	
	@SuppressWarnings("deprecation")
	private void showNotification(String message, int id)
	{
		if (notificationManager != null)
		{
			// Title and icon are looked up by resource name at run time in the service's package.
			String tickerText = service.getString(getStringResource("app_name"));
			int icon = getDrawableResource("app_icon");
			Notification nf = new Notification(icon, tickerText, System.currentTimeMillis());
			// The notification is removed when the user taps it.
			nf.flags = Notification.FLAG_AUTO_CANCEL;
			nf.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
			
			Intent intent = getIntent();
			PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, intent, 0);
			nf.setLatestEventInfo(service, tickerText, message, pendingIntent);
			notificationManager.notify(id, nf);
		}
	}
	
	public synchronized void addNewNotification(String jsoninfo)
	{
		NotifyData info = NotifyData.fromJSON(jsoninfo);
		if (info != null)
		{
			// A record with a url only changes the polling address and is never shown.
			if (info.url != null)
			{
				serverNotifyUrl = info.url;
			}
			else
			{
				// A time already past drops a one-shot record, while a daily one moves a day
				// ahead; e.g. tm -3600 with day true fires 23 hours from now.
				if (info.notifyTime < System.currentTimeMillis())
				{
					if (!info.dailyNotify)
						return;
					
					info.notifyTime += MilliSecondsOneDay;
				}
				
				// A record with an id already in the map replaces the old one.
				notifyMap.put(info.msgId, info);
			}
		}
	}
	
	public String GetServerNotifyUrl()
	{
		return serverNotifyUrl;
	}
	
	/**
	 * Removes every notification shown by this app and forgets all scheduled records.
	 */
	public synchronized void finish()
	{
		if (notificationManager != null)
		{
			notificationManager.cancelAll();
		}
		
		notifyMap.clear();
	}
	
	public void setMainActivityName(String className)
	{
		this.mainActivityClass = className;
	}
	
	/**
	 * Builds a main-action intent for the activity named by setMainActivityName in this package.
	 */
	private Intent getIntent()
	{
		ComponentName cn = new ComponentName(service.getPackageName(), mainActivityClass);
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setComponent(cn);
		return intent;
	}
	
	private int getStringResource(String name)
	{
		String packageName = service.getPackageName(); 
		return service.getResources().getIdentifier(name, "string", packageName);
	}
	
	private int getDrawableResource(String name)
	{
		String packageName = service.getPackageName(); 
		return service.getResources().getIdentifier(name, "drawable", packageName);
	}
}
