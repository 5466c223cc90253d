/*
 * Robolectric tests of GoogleBridge's messages to Unity, read from the log through UnityLog, and
 * of its AppsFlyer log line. Each test starts MainActivity and clears the listener and the refer
 * source, so only its own calls shape the output.
 */
package com.brarotra.highlord;

import static com.brarotra.highlord.UnityLog.last;
import static com.brarotra.highlord.UnityLog.messages;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GoogleBridgeTest
{
	@Before
	public void startGame()
	{
		Robolectric.buildActivity(MainActivity.class).setup();
		GoogleBridge.changeUnityListener(null, null);
		GoogleBridge.setReferSource(null);
	}

	@Test
	public void initSdkAnswersAndSendsReferSourceHeldBefore()
	{
		GoogleBridge.setReferSource("held");
		GoogleBridge.initSDK("Game", "OnMessage");
		// A refer source held before initSDK is sent first, as act 101, and the init answer
		// follows as act 1.
		assertEquals(Arrays.asList("Game.OnMessage: {\"act\":101,\"err\":1,\"ext\":\"held\"}", "Game.OnMessage: {\"act\":1,\"err\":1}"), messages());
	}

	@Test
	public void changeUnityListenerMovesAnswersAndResendsReferSource()
	{
		GoogleBridge.initSDK("Game", "OnMessage");
		GoogleBridge.setReferSource("held");
		GoogleBridge.changeUnityListener("Shop", "OnShop");
		GoogleBridge.notifyGoogleLoginResult(false, "ignored");
		List<String> messages = messages();
		// The first two messages come before the change; the next two go to Shop.OnShop, with the
		// held refer source first.
		assertEquals(Arrays.asList("Shop.OnShop: {\"act\":101,\"err\":1,\"ext\":\"held\"}", "Shop.OnShop: {\"act\":2,\"err\":-200}"), messages.subList(2, 4));
	}

	@Test
	public void loginResultCarriesInfoOnlyOnSuccess()
	{
		GoogleBridge.initSDK("Game", "OnMessage");
		GoogleBridge.notifyGoogleLoginResult(true, "player-1");
		assertEquals("Game.OnMessage: {\"act\":2,\"err\":1,\"ext\":\"player-1\"}", last());
		GoogleBridge.notifyGoogleLoginResult(false, "player-1");
		assertEquals("Game.OnMessage: {\"act\":2,\"err\":-200}", last());
	}

	@Test
	public void installReferrerBroadcastReachesUnityThroughManifest()
	{
		GoogleBridge.initSDK("Game", "OnMessage");
		// Each row pairs a referrer extra with the expected ext. URL-encoded utm_source=ads gives
		// "ads", pid with c gives "net|spring", and pid alone gives "net". A referrer with neither
		// key, or no referrer at all, gives "cgnature".
		String[][] referrers = { { "utm_source%3Dads%26utm_medium%3Dcpc", "ads" }, { "pid=net&c=spring", "net|spring" },
			{ "pid=net", "net" }, { "utm_medium=cpc", "cgnature" }, { null, "cgnature" } };
		for (String[] referrer : referrers)
		{
			Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
			if (referrer[0] != null)
				intent.putExtra("referrer", referrer[0]);
			RuntimeEnvironment.getApplication().sendBroadcast(intent);
			shadowOf(Looper.getMainLooper()).idle();
			// The referrer is the assertion message, so a failure names its row.
			assertEquals(referrer[0], "Game.OnMessage: {\"act\":101,\"err\":1,\"ext\":\"" + referrer[1] + "\"}", last());
		}
	}

	@Test
	public void trackingEventReachesAppsFlyerWithCurrency()
	{
		GoogleBridge.setCurrencyCode("EUR");
		GoogleBridge.sendTrackingWithEvent("purchase", "4.99");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppsFlyer");
		// The last AppsFlyer line shows the event, its value and the currency set just before.
		assertEquals("event purchase value 4.99 currency EUR", logs.get(logs.size() - 1).msg);
	}

	@Test
	public void googleGamesCallsRunWithoutAnswer()
	{
		GoogleBridge.initSDK("Game", "OnMessage");
		GoogleBridge.login();
		GoogleBridge.showGoogleLeaderBoard();
		GoogleBridge.showGoogleAchievement();
		GoogleBridge.sendGoogleScore("board", 10);
		GoogleBridge.unlockGoogleAchievement("first");
		// Only initSDK's answer is logged; the Google Games calls add none.
		assertEquals(1, messages().size());
	}
}
