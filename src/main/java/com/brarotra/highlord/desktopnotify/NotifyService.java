/*
 * Android service that takes scheduling requests as intent extras and runs a background thread
 * that wakes every three minutes to post due local notifications and poll a server for a message.
 * The first start command creates the controller and the thread; each start command then hands the
 * main-activity class name and the JSON info to the controller. onDestroy clears the notifications
 * and stops the thread. The thread and the service share the controller field, which the thread
 * checks for null after each sleep.
 */
package com.brarotra.highlord.desktopnotify;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class NotifyService extends Service 
{
	public static final String Info = "info";
	public static final String ServerNotificationRespInfo = "notis";
	public static final String MainClass = "main";
	private static final int WaitTime = 180000; // 3 minutes
	private NotifyController notifyController;
	private MessageThread msgThread;

	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Controller and thread are created only once per service instance; later starts just add
		// data.
		if (notifyController == null)
		{
			notifyController = new NotifyController(this);
			msgThread = new MessageThread();
			msgThread.start();
		}
		
		if (intent.hasExtra(MainClass))
		{
			String className = intent.getStringExtra(MainClass);
			notifyController.setMainActivityName(className);
		}
		
		if (intent.hasExtra(Info))
		{
			String content = intent.getStringExtra(Info);
			notifyController.addNewNotification(content);
		}
		
		// If the process is killed, the system restarts the service with the last intent, so that
		// entry is added again.
		return START_REDELIVER_INTENT;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (notifyController != null)
		{
			notifyController.finish();
			notifyController = null;
			// The flag alone would leave the thread asleep for up to three minutes; the interrupt
			// wakes it and the catch ends the loop.
			msgThread.isRunning = false;
			msgThread.interrupt();
			msgThread = null;
		}
	}
	
	private class MessageThread extends Thread
	{
		private static final int TimeOut = 30; 
		private boolean isRunning = true;
		
		public void run()
		{
			while (isRunning)
			{
				try 
				{
					Thread.sleep(WaitTime);
				} 
				catch (InterruptedException e) 
				{
					break;
				}
				
				// onDestroy may have cleared the controller while the thread slept.
				if (notifyController != null)
				{
					notifyController.checkLocalNotification();
					syncServer();
				}
			}
		}
		
		private synchronized void syncServer()
		{
			HttpURLConnection conn = null;
			try
			{
				// The URL starts as an empty string, which new URL rejects with
				// MalformedURLException; the catch below prints it, so no request is made until a
				// url record is added.
				conn = (HttpURLConnection) new URL(notifyController.GetServerNotifyUrl()).openConnection();
				// Connect and read each time out after 30 seconds.
				conn.setConnectTimeout(1000 * TimeOut);
				conn.setReadTimeout(1000 * TimeOut);
				conn.setDoInput(true);
				conn.setDoOutput(false);
				conn.setRequestMethod("GET");

				int resultCode = conn.getResponseCode();
				if (resultCode == HttpURLConnection.HTTP_OK)
				{
					String txt = inputStream2String(conn.getInputStream());
					JSONObject jo = new JSONObject(txt);
					
					if (notifyController != null)
					{
						if (jo.has(ServerNotificationRespInfo))
						{
							String tipInfo = jo.optString(ServerNotificationRespInfo);
							// Messages of five characters or fewer are ignored.
							if (tipInfo.length() > 5)
							{
								notifyController.showServerNotification(tipInfo);
							}
						}
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				if (conn != null)
				{
					conn.disconnect();
				}
			}
		}
	}
	
	/**
	 * Reads the stream line by line and joins the lines with no separator, so line breaks in the
	 * response are dropped.
	 */
	public String inputStream2String(InputStream is) throws IOException 
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		StringBuffer buffer = new StringBuffer();
		String line = "";
		while ((line = in.readLine()) != null)
		{
			buffer.append(line);
		}
		return buffer.toString();
	}
}
