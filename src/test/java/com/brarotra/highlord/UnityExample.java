/*
 * Runs the scenario in a fixed order. The billing service is registered before MainActivity
 * starts, the listener is set through initSDK before the other bridge calls, billing is idle
 * before pay, and GoogleBridge.quit ends the run.
 */
package com.brarotra.highlord;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StoreStandIn;
import com.brarotra.highlord.desktopnotify.NotifyBridge;
import com.brarotra.highlord.desktopnotify.NotifyService;
import com.brarotra.highlord.payment.PaypalBridge;
import com.paypal.android.MEP.CheckoutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity game's part on Robolectric: it starts the game's activity with the billing
 * stand-in where Google Play's billing service would be, calls the bridges with sample input,
 * delivers what Android would, and prints every message Unity receives (and the AppsFlyer log).
 * Not run by the tests; start it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
	@Test
	public void play() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// StoreStandIn is created as a Service, and its onBind binder is what binding the store's
		// intent returns.
		ServiceController<StoreStandIn> store = Robolectric.buildService(StoreStandIn.class, bind).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, StoreStandIn.class), store.get().onBind(bind));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		GoogleBridge.initSDK("GameManager", "OnPluginMessage");
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dexample%26utm_medium%3Dbanner"));
		// Runs the main looper so the referrer broadcast is delivered.
		shadowOf(Looper.getMainLooper()).idle();
		GoogleBridge.notifyGoogleLoginResult(true, "player-1");
		GoogleBridge.setCurrencyCode("USD");
		GoogleBridge.sendTrackingWithEvent("level_up", "5");

		GoogleBridge.initProductList("gem_small,gem_large,unknown_sku");
		// Billing refuses pay while setup or the inventory query still runs, so the example waits
		// for idle billing first.
		UnityLog.await(() -> GoogleBridge.mHelper.isSetupDone() && !GoogleBridge.mHelper.asyncInProgress());
		GoogleBridge.pay("order-1", "gem_small");

		PaypalBridge.initSDK("GameManager", "OnPaypalMessage");
		// PaypalBridge starts CheckoutActivity from the game's activity; the example creates that
		// activity from the started intent, then hands MainActivity a cancelled result with no
		// data.
		PaypalBridge.pay("http://127.0.0.1:8080", "order-2", "Game", "USD", 4.5f, "450");
		IntentForResult checkout = shadowOf(activity).getNextStartedActivityForResult();
		Robolectric.buildActivity(CheckoutActivity.class, checkout.intent).create();
		shadowOf(activity).receiveResult(checkout.intent, Activity.RESULT_CANCELED, null);

		NotifyBridge.activeNotification("{\"con\":\"Your energy is full\",\"tm\":3600,\"id\":1,\"day\":true}");
		// Delivers the service start that NotifyBridge requested, with start id 1.
		ServiceController<NotifyService> notify = Robolectric.buildService(NotifyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// An empty message asks Android to stop NotifyService; the stop request is printed, then
		// the service is destroyed by hand.
		NotifyBridge.activeNotification("");
		System.out.println("NotifyService stopped by " + shadowOf(app).getNextStoppedService());
		notify.destroy();
		GoogleBridge.quit();

		// Only Unity's messages and AppsFlyer lines are printed, in log order.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.tag.equals("Unity") || item.tag.equals("AppsFlyer"))
				System.out.println(item.tag + " | " + item.msg);
	}
}
