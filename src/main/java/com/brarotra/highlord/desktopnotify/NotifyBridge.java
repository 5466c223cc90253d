/*
 * Lets the Unity side start or stop the notification service with one static call: a non-empty
 * message starts the service and passes it the message and the current activity's class name,
 * while a null or empty message stops the service.
 */
package com.brarotra.highlord.desktopnotify;

import android.content.ComponentName;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class NotifyBridge 
{
	private NotifyBridge()
	{
		
	}
	
	public static void activeNotification(String message)
	{
		// Does nothing before Unity has a current activity.
		if (UnityPlayer.currentActivity != null)
		{
			String serviceName = NotifyService.class.getName();
			Intent intent = new Intent(serviceName);
			// Service and activity are resolved in the app's own package.
			ComponentName cn = new ComponentName(UnityPlayer.currentActivity.getPackageName(), serviceName);  
			intent.setComponent(cn);
			
			if (message != null && message.length() > 0)
			{
				intent.putExtra(NotifyService.Info, message);
				intent.putExtra(NotifyService.MainClass, UnityPlayer.currentActivity.getClass().getName());
				UnityPlayer.currentActivity.startService(intent);
			}
			else
			{
				UnityPlayer.currentActivity.stopService(intent);
			}
		}
	}
}
