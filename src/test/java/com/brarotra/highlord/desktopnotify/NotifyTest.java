/*
 * Robolectric tests of the path from NotifyBridge through NotifyService to NotifyController.
 * startedService delivers the start that NotifyBridge requested. field and poll reach the
 * service's private notifyController and msgThread by reflection and call syncServer on msgThread,
 * so no test waits for the service's own timing. Shown notifications are read by id from the
 * shadow NotificationManager, and messages are JSON with the keys con, tm, id, day and url.
 */
package com.brarotra.highlord.desktopnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brarotra.highlord.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The service checks every three minutes; the tests run its check and its poll themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyTest
{
	private MainActivity activity;
	private NotificationManager manager;
	private ShadowNotificationManager notifications;

	@Before
	public void startGame()
	{
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications = shadowOf(manager);
	}

	/** Delivers the service start that NotifyBridge asked Android for. */
	private NotifyService startedService()
	{
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Creates the service from that intent and runs onStartCommand with start id 1.
		return Robolectric.buildService(NotifyService.class, started).create().startCommand(0, 1).get();
	}

	private static Object field(NotifyService service, String name) throws Exception
	{
		Field field = NotifyService.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(service);
	}

	private static void poll(NotifyService service) throws Exception
	{
		Object thread = field(service, "msgThread");
		Method syncServer = thread.getClass().getDeclaredMethod("syncServer");
		// syncServer is private, so it is made accessible first; it then runs on the test's
		// thread, not on msgThread.
		syncServer.setAccessible(true);
		syncServer.invoke(thread);
	}

	@Test
	public void localNotificationShowsAppNameAndOpensTheGame() throws Exception
	{
		NotifyBridge.activeNotification("{\"con\":\"Your energy is full\",\"tm\":1,\"id\":7}");
		NotifyService service = startedService();
		// Waits past tm 1 so the entry is due when the check runs.
		Thread.sleep(1100);
		((NotifyController) field(service, "notifyController")).checkLocalNotification();
		Notification shown = notifications.getNotification(7);
		assertEquals("Game", shadowOf(shown).getContentTitle());
		assertEquals("Your energy is full", shadowOf(shown).getContentText());
		assertEquals(activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName()), shown.icon);
		// The notification carries the title "Game", the app_icon drawable and a content intent
		// whose saved intent targets MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void controllerAddAndCheckRules() throws Exception
	{
		NotifyController controller = new NotifyController(Robolectric.buildService(NotifyService.class).create().get());
		controller.setMainActivityName(MainActivity.class.getName());
		// tm -60 is already past, so entry 1 is never shown; id 3 is added twice and the second
		// entry replaces the first.
		controller.addNewNotification("{\"con\":\"past\",\"tm\":-60,\"id\":1}");
		controller.addNewNotification("{\"con\":\"daily\",\"tm\":1,\"id\":2,\"day\":true}");
		controller.addNewNotification("{\"con\":\"first\",\"tm\":1,\"id\":3}");
		controller.addNewNotification("{\"con\":\"second\",\"tm\":1,\"id\":3}");
		Thread.sleep(1100);
		controller.checkLocalNotification();
		assertNull(notifications.getNotification(1));
		assertNotNull(notifications.getNotification(2));
		assertEquals("second", shadowOf(notifications.getNotification(3)).getContentText());
		manager.cancelAll();
		// After cancelAll a second check shows nothing, the daily entry included, so entries just
		// shown are not shown again at once.
		controller.checkLocalNotification();
		assertEquals(0, notifications.size());
	}

	@Test
	public void serverNotificationComesFromThePolledUrl() throws Exception
	{
		// An array, so the handler reads the current text at each poll.
		final String[] notis = { "Your castle is under siege" };
		// Port 0 lets the system pick a free port, which getAddress reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = ("{\"notis\":\"" + notis[0] + "\"}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			NotifyBridge.activeNotification("{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/notis\"}");
			NotifyService service = startedService();
			poll(service);
			// The polled text is shown under id 20001.
			assertEquals("Your castle is under siege", shadowOf(notifications.getNotification(20001)).getContentText());
			manager.cancelAll();
			notis[0] = "short";
			poll(service);
			// After the text changes to "short", the next poll shows nothing.
			assertEquals(0, notifications.size());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void emptyMessageStopsTheServiceWhichClearsItsNotifications() throws Exception
	{
		NotifyBridge.activeNotification("{\"con\":\"soon\",\"tm\":60,\"id\":1}");
		NotifyService service = startedService();
		((NotifyController) field(service, "notifyController")).showServerNotification("Come back to the game");
		Thread thread = (Thread) field(service, "msgThread");
		NotifyBridge.activeNotification("");
		Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(NotifyService.class.getName(), stop.getComponent().getClassName());
		// The test calls onDestroy itself after the stop request, then expects msgThread to end
		// within a second and every notification to be gone.
		service.onDestroy();
		thread.join(1000);
		assertFalse(thread.isAlive());
		assertEquals(0, notifications.size());
	}

	@Test
	public void startsWhileThePollWalksTheEntries() throws Exception
	{
		NotifyController controller = new NotifyController(Robolectric.buildService(NotifyService.class).create().get());
		controller.addNewNotification("{\"con\":\"later\",\"tm\":3600,\"id\":0}");
		Throwable[] failure = new Throwable[1];
		// One thread checks the entries in a loop while this thread adds 5000 more, all with tm
		// 3600; the test passes only if neither side throws, for example a
		// ConcurrentModificationException.
		Thread poll = new Thread(() -> {
			try
			{
				while (!Thread.currentThread().isInterrupted())
					controller.checkLocalNotification();
			}
			catch (Throwable t)
			{
				// Records whatever the checking thread throws; the add loop stops once it is set.
				failure[0] = t;
			}
		});
		poll.start();
		for (int id = 1; id <= 5000 && failure[0] == null; id++)
			controller.addNewNotification("{\"con\":\"later\",\"tm\":3600,\"id\":" + id + "}");
		// The interrupt ends the check loop at its next test, and join makes failure[0] visible to
		// this thread.
		poll.interrupt();
		poll.join();
		assertNull(failure[0]);
	}
}
