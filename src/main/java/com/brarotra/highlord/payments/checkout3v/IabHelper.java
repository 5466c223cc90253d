/*
 * Drives Google Play billing through IInAppBillingService. startSetup binds the service and must
 * report success before queryInventoryAsync, launchPurchaseFlow or consumeAsync may run. Those
 * three share one slot, asyncOperation, which flagStartAsync takes and which answerOnUiThread, a
 * failed launch or handleActivityResult frees. Queries and consumes call the store on a new thread
 * and post their answer to the main looper. A purchase instead records its request code and
 * listener, and finishes when the activity's result reaches handleActivityResult.
 */
package com.brarotra.highlord.payments.checkout3v;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * In-app billing through Google Play's billing service (API version 3). Queries and consumes run on
 * a worker thread and answer their listener on the UI thread. One asynchronous operation runs at a
 * time: starting another, or one before setup, throws IllegalStateException. Signatures are not
 * checked here; they go to the game with the purchase.
 */
public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Negative codes are set here when a store call throws or answers unusably; IabResult treats
	 * every code other than 0 as failure and appends it to the message.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	private static final int API_VERSION = 3;
	/** The store takes at most this many SKUs in one details query. */
	private static final int SKU_QUERY_LIMIT = 20;
	private static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context context;
	/**
	 * Bound to the main looper, so queued answers run on the UI thread whatever thread started the
	 * work.
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	/**
	 * Non-null only between a successful connection and dispose; answerOnUiThread reads null as
	 * disposed and drops the answer.
	 */
	private IInAppBillingService service;
	private ServiceConnection connection;
	/**
	 * True only after isBillingSupported answered 0; flagStartAsync refuses every operation while
	 * it is false.
	 */
	private boolean setupDone;
	/** Names the asynchronous operation that runs, or is null. */
	private String asyncOperation;
	/**
	 * handleActivityResult needs both this code and a non-null purchaseListener to match, since
	 * the code alone starts at 0; the listener is set only while a purchase waits for its result.
	 */
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Activity activity)
	{
		context = activity.getApplicationContext();
	}

	/**
	 * Binds the billing service and asks whether it sells in-app items; setup fails when no
	 * service answers.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		if (setupDone)
			throw new IllegalStateException("IAB helper is already set up.");
		connection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				service = IInAppBillingService.Stub.asInterface(binder);
				// Starts as unavailable, so a null interface from asInterface reports 3 without
				// calling the store.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try
				{
					if (service != null)
						response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
				}
				catch (RemoteException e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Any answer but 0 unbinds through dispose before the listener runs, so a failed
				// helper holds no connection and its service is null.
				setupDone = response == BILLING_RESPONSE_RESULT_OK;
				if (!setupDone)
					dispose();
				listener.onIabSetupFinished(new IabResult(response, setupDone ? "Setup successful." : "Billing unavailable."));
			}

			public void onServiceDisconnected(ComponentName name)
			{
			}
		};
		// The package makes the intent explicit for bindService; BillingTest.storeIs registers
		// this same intent.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When bindService returns false the connection is never called, so the listener is
		// answered here on the caller's thread.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
		{
			connection = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public boolean isSetupDone()
	{
		return setupDone;
	}

	public boolean asyncInProgress()
	{
		return asyncOperation != null;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		// Throws on the caller's thread, before any thread starts, when setup isn't done or
		// another operation holds the slot.
		flagStartAsync("refresh inventory");
		// The worker uses this copy, so a dispose during the query does not null the reference
		// under it.
		final IInAppBillingService store = service;
		new Thread(new Runnable()
		{
			public void run()
			{
				// The listener gets this inventory even on failure; purchases from pages read
				// before an error stay in it.
				final Inventory inventory = new Inventory();
				IabResult result;
				try
				{
					result = queryPurchases(store, inventory);
					if (result.isSuccess() && querySkuDetails)
						result = querySkuDetails(store, inventory, moreSkus);
				}
				catch (RemoteException e)
				{
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				}
				catch (JSONException e)
				{
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult answer = result;
				answerOnUiThread(new Runnable()
				{
					public void run()
					{
						listener.onQueryInventoryFinished(answer, inventory);
					}
				});
			}
		}).start();
	}

	private IabResult queryPurchases(IInAppBillingService store, Inventory inventory) throws RemoteException, JSONException
	{
		// Pages through owned purchases: the first call sends a null token, then each answer's
		// INAPP_CONTINUATION_TOKEN is sent until it is missing or empty, so a store that sends two
		// pages gets two calls.
		String continuationToken = null;
		do
		{
			Bundle owned = store.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			int response = responseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (data == null || signatures == null)
				return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
			for (int i = 0; i < data.size(); i++)
				inventory.purchases.add(new Purchase(data.get(i), signatures.get(i)));
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		}
		while (continuationToken != null && continuationToken.length() > 0);
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	private IabResult querySkuDetails(IInAppBillingService store, Inventory inventory, List<String> skus) throws RemoteException, JSONException
	{
		// Queries SKUs in batches of SKU_QUERY_LIMIT: 45 SKUs give queries for 0–19, 20–39 and
		// 40–44; an empty list makes no call and succeeds.
		for (int from = 0; from < skus.size(); from += SKU_QUERY_LIMIT)
		{
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(from, Math.min(from + SKU_QUERY_LIMIT, skus.size()))));
			Bundle details = store.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
			int response = responseCode(details);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return new IabResult(response, "Error refreshing inventory (querying prices of items).");
			ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
			if (list == null)
				return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getSkuDetails() doesn't contain a details list.");
			// Entries are keyed by productId; a SKU the store leaves out of DETAILS_LIST gets no
			// entry, so getSkuDetails returns null for it.
			for (String json : list)
			{
				SkuDetails product = new SkuDetails(json);
				inventory.skuMap.put(product.getSku(), product);
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Starts the store's buy screen from act with requestCode; the purchase completes when act hands
	 * the matching result to handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		// After a successful launch the slot stays taken until handleActivityResult frees it; each
		// failure below frees it before answering.
		flagStartAsync("launchPurchaseFlow");
		IabResult failure;
		try
		{
			Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = responseCode(buy);
			if (response == BILLING_RESPONSE_RESULT_OK)
			{
				PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
				// Recorded before the screen starts so that the result, which
				// MainActivity.onActivityResult forwards to GoogleBridge, can be matched.
				purchaseRequestCode = requestCode;
				purchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			failure = new IabResult(response, "Unable to buy item.");
		}
		catch (SendIntentException e)
		{
			failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		}
		catch (RemoteException e)
		{
			failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
		}
		// On failure the slot is freed, then the listener is answered synchronously on the
		// caller's thread with a null purchase.
		asyncOperation = null;
		purchaseListener = null;
		listener.onIabPurchaseFinished(failure, null);
	}

	/**
	 * Completes the purchase flow when requestCode is the one it started with; returns whether the
	 * result was the purchase's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results for other request codes, or any result while no purchase waits, are left alone
		// and return false.
		if (requestCode != purchaseRequestCode || purchaseListener == null)
			return false;
		// Slot and listener are cleared before the listener runs, so it may start the next
		// operation, such as a consume, at once.
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		asyncOperation = null;

		// Extras without a code count as success, as responseCode reads them; a null Intent counts
		// as a bad response.
		int response = data == null ? IABHELPER_BAD_RESPONSE : responseCode(data.getExtras());
		String message = "Problem purchasing item.";
		Purchase purchase = null;
		// The activity's result code wins: RESULT_CANCELED gives -1005 whatever the extras say;
		// RESULT_OK with code 0 parses the purchase; RESULT_OK with code 7 keeps 7 and "Problem
		// purchasing item.".
		if (resultCode == Activity.RESULT_CANCELED)
		{
			response = IABHELPER_USER_CANCELLED;
			message = "User canceled.";
		}
		else if (resultCode != Activity.RESULT_OK)
			response = IABHELPER_UNKNOWN_PURCHASE_RESPONSE;
		else if (response == BILLING_RESPONSE_RESULT_OK)
		{
			message = "Success.";
			try
			{
				String json = data.getStringExtra("INAPP_PURCHASE_DATA");
				// Missing purchase data takes the same bad-response path as unparsable JSON.
				if (json == null)
					throw new JSONException("no purchase data");
				purchase = new Purchase(json, data.getStringExtra("INAPP_DATA_SIGNATURE"));
			}
			catch (JSONException e)
			{
				response = IABHELPER_BAD_RESPONSE;
				message = "Failed to parse purchase data.";
			}
		}
		listener.onIabPurchaseFinished(new IabResult(response, message), purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		flagStartAsync("consume");
		final IInAppBillingService store = service;
		final String packageName = context.getPackageName();
		new Thread(new Runnable()
		{
			public void run()
			{
				int response;
				try
				{
					// The store identifies the purchase to consume by its token.
					response = store.consumePurchase(API_VERSION, packageName, purchase.token);
				}
				catch (RemoteException e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume." : "Error consuming purchase.");
				answerOnUiThread(new Runnable()
				{
					public void run()
					{
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/**
	 * Unbinds the billing service; answers of operations still running are dropped.
	 */
	public void dispose()
	{
		// With setupDone false flagStartAsync refuses, with service null pending answers drop, and
		// with purchaseListener null handleActivityResult returns false.
		setupDone = false;
		// unbindService throws for a connection that is not bound, so a helper never bound, or
		// already disposed, skips it.
		if (connection != null)
			context.unbindService(connection);
		connection = null;
		service = null;
		purchaseListener = null;
	}

	private void flagStartAsync(String operation)
	{
		if (!setupDone)
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		if (asyncOperation != null)
			throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation (" + asyncOperation + ") is in progress.");
		asyncOperation = operation;
	}

	/**
	 * Ends the running operation on the UI thread, then runs answer there unless the helper was
	 * disposed meanwhile.
	 */
	private void answerOnUiThread(final Runnable answer)
	{
		uiHandler.post(new Runnable()
		{
			public void run()
			{
				asyncOperation = null;
				if (service != null)
					answer.run();
			}
		});
	}

	/** A missing code means success. */
	private static int responseCode(Bundle bundle)
	{
		// Reads the code as any Number, so an int or a long value both work; a null bundle, a
		// missing key or a non-number all count as 0.
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		return code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
	}
}
