/*
 * Robolectric tests that drive GoogleBridge the way the game does and read what Unity received
 * through UnityLog. storeIs registers a binder for the store's bind intent: either
 * StoreStandIn.Store, which lists products and refuses to sell, or PaidStore, which sells, owns
 * receipts and answers consumes as told. Each test first calls GoogleBridge.quit and sets the
 * listener to Game/OnMessage, so every expected message starts with "Game.OnMessage: ". Answers
 * from billing's worker threads arrive only when await or an idle runs the main looper.
 */
package com.brarotra.highlord;

import static com.brarotra.highlord.UnityLog.await;
import static com.brarotra.highlord.UnityLog.last;
import static com.brarotra.highlord.UnityLog.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StoreStandIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
	private static final String RECEIPT = "{\"orderId\":\"order-1\",\"productId\":\"gem_small\",\"purchaseToken\":\"token-1\"}";
	/**
	 * Expected answer to a paid receipt: act 4, err 1, and ext, a JSON string quoted inside the
	 * outer object, holding the receipt under d_rep and its signature under d_sig.
	 */
	private static final String RECEIPT_MESSAGE = receiptMessage();

	private static String receiptMessage()
	{
		try
		{
			String ext = new JSONObject().put("d_rep", RECEIPT).put("d_sig", "sig-1").toString();
			return "Game.OnMessage: " + new JSONObject().put("act", 4).put("err", 1).put("ext", ext);
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** A store where things are paid; only this test code makes one. */
	static class PaidStore extends StoreStandIn.Store
	{
		final List<String> owned = new ArrayList<String>();
		final List<String> consumed = new ArrayList<String>();
		/**
		 * An answer of 0 clears owned on consume; any other value leaves the receipt owned, so the
		 * next inventory query finds it again.
		 */
		int consumeAnswer = 0;

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
			Bundle answer = answer(0);
			Intent buy = new Intent("buy").putExtra("sku", sku);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, buy, PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			Bundle answer = answer(0);
			// One signature per owned receipt, so the two lists line up by index; the answer has
			// no continuation token, so the query reads one page.
			ArrayList<String> signatures = new ArrayList<String>(Collections.nCopies(owned.size(), "sig-1"));
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned));
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return answer;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
		{
			consumed.add(purchaseToken);
			if (consumeAnswer == 0)
				owned.clear();
			return consumeAnswer;
		}
	}

	private MainActivity activity;

	@Before
	public void startGame()
	{
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// GoogleBridge keeps static state such as mHelper, so quit resets billing left over from
		// an earlier test.
		GoogleBridge.quit();
		GoogleBridge.setReferSource(null);
		GoogleBridge.changeUnityListener("Game", "OnMessage");
	}

	private static void storeIs(IInAppBillingService.Stub store)
	{
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Store"), store);
	}

	/** Sets billing up with store, the way the game does at start. */
	private static void billingReadyWith(IInAppBillingService.Stub store) throws InterruptedException
	{
		storeIs(store);
		GoogleBridge.initProductList("gem_small");
		awaitIdleBilling();
	}

	private static void awaitIdleBilling() throws InterruptedException
	{
		// Setup succeeded and no operation holds the slot, so no query or consume is running.
		await(() -> GoogleBridge.mHelper.isSetupDone() && !GoogleBridge.mHelper.asyncInProgress());
	}

	@Test
	public void productListHoldsTheStoresSkusAmongThoseAsked() throws Exception
	{
		storeIs(new StoreStandIn.Store());
		GoogleBridge.initProductList("gem_small,unknown,gold_pack");
		await(() -> last() != null);
		JSONObject answer = new JSONObject(last().substring("Game.OnMessage: ".length()));
		assertEquals(100, answer.getInt("act"));
		assertEquals(1, answer.getInt("err"));
		// Of the three SKUs asked for, only the two the store knows are listed, in this order,
		// each with its price and currency.
		assertEquals("[{\"sku\":\"gem_small\",\"pri\":\"$0.99\",\"cur\":\"USD\"},{\"sku\":\"gold_pack\",\"pri\":\"$1.99\",\"cur\":\"USD\"}]", answer.getString("ext"));
	}

	@Test
	public void productListOfUnknownSkusSendsNothing() throws Exception
	{
		storeIs(new StoreStandIn.Store());
		GoogleBridge.initProductList("unknown");
		// Waiting for idle billing shows the query has finished, so the empty log is not just
		// early.
		awaitIdleBilling();
		assertTrue(messages().isEmpty());
	}

	@Test
	public void payWithoutBillingServiceIsNotSupported()
	{
		GoogleBridge.initProductList("gem_small");
		shadowOf(Looper.getMainLooper()).idle();
		GoogleBridge.pay("order-1", "gem_small");
		// With no store registered, pay answers err -100 right away.
		assertEquals("Game.OnMessage: {\"act\":4,\"err\":-100}", last());
	}

	@Test
	public void payCancelledByTheStoreCarriesItsMessage() throws Exception
	{
		billingReadyWith(new StoreStandIn.Store());
		GoogleBridge.pay("order-1", "gem_small");
		// The store's refusal reaches Unity as err -200, carrying IabHelper's message with the
		// code that IabResult appends.
		assertEquals("Game.OnMessage: {\"act\":4,\"err\":-200,\"ext\":\"Unable to buy item. (response: 1)\"}", last());
	}

	@Test
	public void paidPurchaseComesBackThroughTheActivityAndIsConsumedOnce() throws Exception
	{
		PaidStore store = new PaidStore();
		billingReadyWith(store);
		GoogleBridge.pay("order-1", "gem_small");
		IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
		// The buy screen is started with GoogleBridge.Checkout_request; its result goes back
		// through MainActivity.onActivityResult.
		assertEquals(GoogleBridge.Checkout_request, buy.requestCode);
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", RECEIPT).putExtra("INAPP_DATA_SIGNATURE", "sig-1");
		shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_OK, result);
		awaitIdleBilling();
		assertEquals(RECEIPT_MESSAGE, last());
		// The receipt reaches Unity once and its token is consumed once; the query after that
		// sends nothing, since the successful consume cleared owned.
		assertEquals("[token-1]", store.consumed.toString());
		int sent = messages().size();
		GoogleBridge.initProductList("gem_small");
		assertEquals(sent, messages().size());
	}

	@Test
	public void ownedPurchaseIsReportedAgainUntilItsConsumeSucceeds() throws Exception
	{
		PaidStore store = new PaidStore();
		store.owned.add(RECEIPT);
		// Non-zero, so the consume fails and the receipt stays owned.
		store.consumeAnswer = 6;
		storeIs(store);
		GoogleBridge.initProductList("gem_small");
		await(() -> store.consumed.size() == 1 && !GoogleBridge.mHelper.asyncInProgress());
		assertEquals(RECEIPT_MESSAGE, last());
		store.consumeAnswer = 0;
		GoogleBridge.initProductList("gem_small");
		await(() -> store.consumed.size() == 2 && !GoogleBridge.mHelper.asyncInProgress());
		GoogleBridge.initProductList("gem_small");
		long receipts = messages().stream().filter(RECEIPT_MESSAGE::equals).count();
		// Query one reports the receipt and its consume fails; query two reports it again and its
		// consume succeeds; query three finds nothing owned, which gives two receipt messages.
		assertEquals(2, receipts);
	}

	@Test
	public void payWhileAPurchaseRunsIsRefused() throws Exception
	{
		billingReadyWith(new PaidStore());
		GoogleBridge.pay("order-1", "gem_small");
		GoogleBridge.pay("order-2", "gem_small");
		// The first purchase still waits for its result, so the second pay gets err -200 with no
		// ext.
		assertEquals("Game.OnMessage: {\"act\":4,\"err\":-200}", last());
	}

	@Test
	public void quitTurnsBillingOff() throws Exception
	{
		billingReadyWith(new StoreStandIn.Store());
		GoogleBridge.quit();
		GoogleBridge.pay("order-1", "gem_small");
		// After quit, pay answers as it does when no store was ever bound.
		assertEquals("Game.OnMessage: {\"act\":4,\"err\":-100}", last());
	}
}
