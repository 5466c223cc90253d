/*
 * Connects Unity game code to Google Play in-app billing and AppsFlyer tracking. Every result goes
 * back to Unity as a JSON string with an "act" action code, an "err" status and an optional "ext"
 * payload, sent to the class and method registered through initSDK or changeUnityListener.
 * initProductList must run before billing works: it sets up the IabHelper, reports product prices
 * and re-adds owned purchases. pay launches the purchase flow, and the activity must forward
 * results to handleActivityResult. Successful purchases are kept in a map by order id, their
 * receipts are sent to Unity, and they are removed once consumed; quit disposes the helper and
 * clears this state.
 */
package com.brarotra.highlord;

import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.brarotra.highlord.payments.checkout3v.IabHelper;
import com.brarotra.highlord.payments.checkout3v.IabResult;
import com.brarotra.highlord.payments.checkout3v.Inventory;
import com.brarotra.highlord.payments.checkout3v.Purchase;
import com.brarotra.highlord.payments.checkout3v.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBridge
{
	/**
	 * Values for the "err" field: 1 means success, -100 means billing is unsupported, and -200
	 * covers every other failure.
	 */
	private static final int ERROR_UNKNOWN = -200;
	private static final int ERROR_NOT_SUPPORT = -100;
	private static final int ERROR_SUCCESS = 1;

	/**
	 * Values for the "act" field, telling Unity which request a message answers.
	 */
	private static final int Action_init = 1;
	private static final int Action_login = 2;
	private static final int Action_pay = 4;
	private static final int Action_product = 100;
	private static final int Action_Refer = 101;
	private static final String action = "act";
	private static final String error = "err";
	private static final String extData = "ext";
	private static final String receipt = "d_rep";
	private static final String signature = "d_sig";

	private static final String productSKU = "sku";
	private static final String productPrice = "pri";
	private static final String productCurrency = "cur";

	/**
	 * Held until both a referrer and a listener exist, so setReferSource and changeUnityListener
	 * may be called in either order.
	 */
	private static String referSource = null;
	/**
	 * Target of UnitySendMessage; both stay null until initSDK or changeUnityListener sets them.
	 */
	private static String U3DNotifyClass, U3DNotifyMethod;
	/**
	 * Request code handed to launchPurchaseFlow; the activity passes it back through
	 * handleActivityResult.
	 */
	public static final int Checkout_request = 2222;
	public static final int GooglePlusSignin = 2223;

	/**
	 * Because changeUnityListener runs first, a referrer that was already received reaches Unity
	 * before the init message.
	 */
	public static void initSDK(String U3DsourceClass, String U3DsourceMethod)
	{
		changeUnityListener(U3DsourceClass, U3DsourceMethod);

		JSONObject jo = new JSONObject();
		try
		{
			jo.put(action, Action_init);
			jo.put(error, ERROR_SUCCESS);
			unity3dSendMessage(jo.toString());
		}
		catch (JSONException e)
		{
		}
	}

	public static void changeUnityListener(String U3DsourceClass, String U3DsourceMethod)
	{
		U3DNotifyClass = U3DsourceClass;
		U3DNotifyMethod = U3DsourceMethod;
		sendReferSource();
	}
	
	/**
	 * On success "ext" carries debugInfo; on failure only the error code is sent.
	 */
	public static void notifyGoogleLoginResult(boolean ret, String debugInfo)
	{
		JSONObject jo = new JSONObject();
		try
		{
			jo.put(action, Action_login);
			jo.put(error, ret ? ERROR_SUCCESS : ERROR_UNKNOWN);
			if (ret)
				jo.put(extData, debugInfo);
			unity3dSendMessage(jo.toString());
		}
		catch (JSONException e)
		{
		}
	}

	public static void setReferSource(String refer)
	{
		referSource = refer;
		sendReferSource();
	}

	/**
	 * Sends nothing until both the referrer and the listener class are set; each later call to
	 * either setter resends it.
	 */
	private static void sendReferSource()
	{
		if (referSource != null && U3DNotifyClass != null)
		{
			JSONObject jo = new JSONObject();
			try
			{
				jo.put(action, Action_Refer);
				jo.put(error, ERROR_SUCCESS);
				jo.put(extData, referSource);
				unity3dSendMessage(jo.toString());
			}
			catch (JSONException e)
			{
			}
		}
	}

	// pay====================================================================
	static IabHelper mHelper;
	/**
	 * Stays false until setup succeeds, so pay reports "not supported" before initProductList
	 * finishes setup; quit resets it.
	 */
	static boolean billingSupported;
	/**
	 * Only a successful consume removes the purchase. A failed one stays in the map, so the next
	 * consumeAll reports it again and retries.
	 */
	private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			if (result.isSuccess())
				removePurchase(purchase);
		}
	};
	/**
	 * On success the purchase is recorded and consumed, and consume sends its receipt to Unity. On
	 * failure "ext" carries the helper's message.
	 */
	private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			if (result.isSuccess())
			{
				addPurchase(purchase);
				consumeAll();
			}
			else
			{
				JSONObject jo = new JSONObject();
				try
				{
					jo.put(action, Action_pay);
					jo.put(error, ERROR_UNKNOWN);
					jo.put(extData, result.getMessage());
					unity3dSendMessage(jo.toString());
				}
				catch (JSONException e)
				{
				}
			}
		}
	};

	/**
	 * Keyed by order id, so a purchase seen both in the purchase flow and in the inventory query
	 * is held once.
	 */
	private static HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

	/**
	 * productlist is a comma-separated SKU string; for example "a,b" queries ["a","b"], and null
	 * queries an empty list. Setup runs only once per helper, so later calls flush pending
	 * purchases without querying products again.
	 */
	public static void initProductList(final String productlist)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (mHelper == null)
					mHelper = new IabHelper(UnityPlayer.currentActivity);

				try
				{
					if (!mHelper.isSetupDone())
					{
						mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
						{
							public void onIabSetupFinished(IabResult result)
							{
								billingSupported = result.isSuccess();
								if (!billingSupported)
									return;
								// Stops if quit disposed the helper in the meantime or if another
								// async operation is running.
								if (mHelper == null || mHelper.asyncInProgress())
									return;
								final List<String> moreSkus = new LinkedList<String>();
								if (productlist != null)
								{
									for (String sku : productlist.split(","))
										moreSkus.add(sku);
								}
								mHelper.queryInventoryAsync(true, moreSkus, new IabHelper.QueryInventoryFinishedListener()
								{
									public void onQueryInventoryFinished(IabResult result, Inventory inventory)
									{
										if (result.isFailure() || inventory == null)
											return;
										JSONArray jarr = new JSONArray();
										try
										{
											// Only listed SKUs that have details are reported. If
											// an exception occurs, the loop stops, but items
											// already added are still sent.
											for (String sku : moreSkus)
											{
												SkuDetails product = inventory.getSkuDetails(sku);
												if (product != null)
												{
													JSONObject jo = new JSONObject();
													jo.put(productSKU, product.getSku());
													jo.put(productPrice, product.getPrice());
													jo.put(productCurrency, product.getCurrency());
													jarr.put(jo);
												}
											}
										}
										catch (Exception e)
										{
										}
										// No product message is sent when no SKU resolved.
										if (jarr.length() > 0)
										{
											JSONObject jo = new JSONObject();
											try
											{
												jo.put(action, Action_product);
												jo.put(error, ERROR_SUCCESS);
												jo.put(extData, jarr.toString());
												unity3dSendMessage(jo.toString());
											}
											catch (JSONException e)
											{
											}
										}

										// consume pending
										// Owned purchases left unconsumed earlier are re-added
										// here so they are reported and consumed.
										for (Purchase purchase : inventory.getAllPurchases())
											addPurchase(purchase);
										consumeAll();
									}
								});
							}
						});
					}
					else
					{
						consumeAll();
					}
				}
				catch (Exception e)
				{
				}
			}
		});
	}

	public static void login()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
			}
		});
	}

	public static void showGoogleLeaderBoard()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
			}
		});
	}

	public static void showGoogleAchievement()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
			}
		});
	}

	public static void sendGoogleScore(final String rankId, final int score)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
			}
		});
	}

	public static void unlockGoogleAchievement(final String achieveId)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
			}
		});
	}

	/**
	 * Forwards the event to AppsFlyer on the UI thread; any exception is dropped.
	 */
	public static void sendTrackingWithEvent(final String eventName, final String eventValue)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					AppsFlyerLib.sendTrackingWithEvent(UnityPlayer.currentActivity.getApplicationContext(), eventName, eventValue);
				}
				catch (Exception e)
				{
				}
			}
		});
	}
	
	public static void setCurrencyCode(final String currency)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					AppsFlyerLib.setCurrencyCode(currency);
				}
				catch (Exception e)
				{
				}
			}
		});
	}

	/**
	 * packId is the SKU, and orderId is passed as the last argument of launchPurchaseFlow. Pending
	 * purchases are flushed first. The checks then run in order: unsupported gives -100, and a
	 * helper that is not ready gives -200.
	 */
	public static void pay(final String orderId, final String packId)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				consumeAll();
				if (!billingSupported)
				{
					// not support
					JSONObject jo = new JSONObject();
					try
					{
						jo.put(action, Action_pay);
						jo.put(error, ERROR_NOT_SUPPORT);
						unity3dSendMessage(jo.toString());
					}
					catch (JSONException e)
					{
					}
					return;
				}

				if (mHelper == null || !mHelper.isSetupDone() || mHelper.asyncInProgress())
				{
					// not ready
					JSONObject jo = new JSONObject();
					try
					{
						jo.put(action, Action_pay);
						jo.put(error, ERROR_UNKNOWN);
						unity3dSendMessage(jo.toString());
					}
					catch (JSONException e)
					{
					}
					return;
				}

				try
				{
					mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, packId, Checkout_request, mPurchaseFinishedListener, orderId);
				}
				catch (Exception e)
				{
					JSONObject jo = new JSONObject();
					try
					{
						jo.put(action, Action_pay);
						jo.put(error, ERROR_UNKNOWN);
						unity3dSendMessage(jo.toString());
					}
					catch (JSONException jsonE)
					{
					}
				}
			}
		});
	}

	/**
	 * After quit, the next initProductList builds a new helper and re-adds any purchases that are
	 * still owned from the inventory.
	 */
	public static void quit()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					if (mHelper != null)
					{
						mHelper.dispose();
						mHelper = null;
					}
				}
				catch (Exception e)
				{
				}
				billingSupported = false;
				purchases.clear();
			}
		});
	}

	/**
	 * Must be called from the activity's onActivityResult; it is ignored unless setup finished and
	 * billing is supported.
	 */
	public static void handleActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (mHelper != null && mHelper.isSetupDone() && billingSupported)
			mHelper.handleActivityResult(requestCode, resultCode, intent);
	}

	static void addPurchase(Purchase purchase)
	{
		if (purchase != null)
			purchases.put(purchase.getOrderId(), purchase);
	}

	private static void removePurchase(Purchase purchase)
	{
		if (purchase != null)
			purchases.remove(purchase.getOrderId());
	}

	/**
	 * Copies the values into an array so that removePurchase, run from the consume listener, does
	 * not change the map while the loop iterates it.
	 */
	static void consumeAll()
	{
		if (!purchases.isEmpty())
		{
			Purchase[] items = new Purchase[purchases.size()];
			purchases.values().toArray(items);
			for (Purchase item : items)
				consume(item);
		}
	}

	/**
	 * Reports before consuming. "ext" is itself a JSON string holding d_rep, the purchase's
	 * original JSON, and d_sig, its signature. Because each consumeAll reports again, Unity may
	 * receive the same receipt more than once while it stays unconsumed.
	 */
	private static void consume(Purchase purchase)
	{
		JSONObject jo = new JSONObject();
		try
		{
			jo.put(action, Action_pay);
			jo.put(error, ERROR_SUCCESS);
			JSONObject obj = new JSONObject();
			obj.put(receipt, purchase.getOriginalJson());
			obj.put(signature, purchase.getSignature());
			jo.put(extData, obj.toString());
			unity3dSendMessage(jo.toString());
		}
		catch (JSONException e)
		{
		}

		try
		{
			if (mHelper != null)
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The class and method names are null until initSDK or changeUnityListener has run.
	 */
	static void unity3dSendMessage(String str)
	{
		UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, str);
	}
}
