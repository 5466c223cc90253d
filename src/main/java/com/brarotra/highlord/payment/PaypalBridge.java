/*
 * Static bridge through which Unity starts a PayPal checkout and gets its outcome back. pay stores
 * the order fields and posts payInternal to the UI thread; when status is success it builds a
 * payment from those fields and opens the checkout activity, otherwise prepare initializes the
 * library and posts payInternal again. The checkout reports back through ResultDelegate, whose
 * calls reach setResult, and sendResult sends the code as JSON to the Unity object and method
 * recorded by initSDK or changeUnityListener. All state is static, so each pay call overwrites the
 * fields of the previous order.
 */
package com.brarotra.highlord.payment;

import android.content.Intent;

import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPayment;
import com.unity3d.player.UnityPlayer;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PaypalBridge implements Serializable 
{
	private static final long serialVersionUID = 10001L;
	public static final int Action_pay = 4;
	private static final int Action_Paypal_Request = 1001;
	/**
	 * Last outcome code, one of result_success, result_cancel or result_fail.
	 */
	private static int result;
	
	public final static int result_success = 1;
	public final static int result_cancel = 2;
	public final static int result_fail = 3;
	
	public static enum Status
	{
		not_start,
		initializing,
		failed,
		success
	}
	private static final String appID = "YOUR_PAYPAL_APP_ID";
	private static final String error = "err";
	private static final String action = "act";
	private static final String extData = "ext";
	/**
	 * Decides in payInternal whether the checkout opens or initialization runs first.
	 */
	public static Status status = Status.not_start;
	private static String U3DNotifyClass;
	private static String U3DNotifyMethod;
	private static float payAmount;
	private static String currencyType;
	private static String orderId;
	private static String callbackUrl;
	private static String appName;
	private static String mojoAmount;
	
	public static void initSDK(String u3dNotifyClass, String u3dNotifyMethod)
	{
		// Records the Unity object and method that will receive payment results.
		changeUnityListener(u3dNotifyClass, u3dNotifyMethod);
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
			}
		});
	}
	
	private static void initSDKInternal()
	{
		PayPal pp;
		try
		{
			pp = PayPal.getInstance();
			if (pp == null)
			{
				pp = PayPal.initWithAppID(UnityPlayer.currentActivity, appID, 1);
			}
			
			if (pp != null)
			{
				pp.setShippingEnabled(false);
				pp.setLanguage("en_US");
				pp.setFeesPayer(0);
				// Status becomes success only when the library reports itself initialized; an
				// exception leaves status unchanged.
				if (pp.isLibraryInitialized()) 
					status = Status.success;
				else
					status = Status.failed;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void changeUnityListener(String u3dNotifyClass, String u3dNotifyMethod)
	{
		U3DNotifyClass = u3dNotifyClass;
		U3DNotifyMethod = u3dNotifyMethod;
	}
	
	private static void prepare()
	{
		// While status is initializing, neither branch runs and the payment is not shown.
		if (status.equals(Status.not_start) || status.equals(Status.failed))
		{	
			initSDKInternal();
			payInternal();
		}
	}
	
	/**
	 * Amount and order fields are kept in static fields for createPayment, which reads them on the
	 * UI thread.
	 */
	public static void pay(String _callbackUrl, String _orderId, String _appName, String _currencyType, float _payAmount, String _mojoAmount)
	{
		currencyType = _currencyType;
		payAmount = _payAmount;
		mojoAmount = _mojoAmount;
		orderId = _orderId;
		appName = _appName;
		callbackUrl = _callbackUrl;
		payInternal();
	}
	
	private static void payInternal()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				if (isAvailable())
				{
					showPayPanel();
				}
				else
				{
					prepare();
				}
			}
		});
	}
	
	/**
	 * Initialization that marks status as initializing while the library starts, then opens the
	 * checkout once it reports initialized.
	 */
	private static class PayChannelThread extends Thread
	{
		PayChannelThread()
		{
		}
		public void run()
		{
			PayPal pp = PayPal.getInstance();
			
			if (pp == null)
			{
				PaypalBridge.status = Status.initializing;
				try
				{
					pp = PayPal.initWithAppID(UnityPlayer.currentActivity, appID, 1);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				if (pp != null)
				{
					pp.setShippingEnabled(false);
					pp.setLanguage("en_US");
					pp.setFeesPayer(0);
					if (pp.isLibraryInitialized()) 
					{
						PaypalBridge.status = Status.success;
						showPayPanel();
					}
					else
						PaypalBridge.status = Status.failed;
				}
				else
				{
					PaypalBridge.status = Status.failed;
				}
			}
			else
			{
				pp.setLanguage("en_US");
				pp.setFeesPayer(0);
				pp.setShippingEnabled(false);
				PaypalBridge.status = Status.success;
				showPayPanel();
			}
		}
	}
	
	private static void showPayPanel()
	{
		PayPalPayment payment = createPayment();
		// The checkout carries a new ResultDelegate for the outcome and is started with request
		// code Action_pay (4).
		Intent checkoutIntent = PayPal.getInstance().checkout(payment, UnityPlayer.currentActivity, new ResultDelegate());
		UnityPlayer.currentActivity.startActivityForResult(checkoutIntent, Action_pay);
	}
	
	private static boolean isAvailable()
	{
		return status.equals(PaypalBridge.Status.success);
	}
	
	/**
	 * US locale fixes the decimal point that BigDecimal needs, with two decimals; e.g. 4.999f
	 * becomes "5.00".
	 */
	private static String getAmountString(float price)
	{
		return String.format(Locale.US, "%.2f", price);
	}
	
	private static PayPalPayment createPayment()
	{
		PayPalPayment newPayment = new PayPalPayment();
		
		newPayment.setCurrencyType(currencyType);
		newPayment.setRecipient("payments@merchant.example");
		newPayment.setSubtotal(new BigDecimal(getAmountString(payAmount)));
		newPayment.setPaymentType(0);
		newPayment.setMerchantName(appName);
		newPayment.setCustomID(orderId);
		newPayment.setMemo(mojoAmount);
		// orderId is used as the custom ID and again as the user_k query value of the payment
		// notification URL.
		newPayment.setIpnUrl(callbackUrl + "/api/paypal?user_k=" + orderId);
		return newPayment;
	}
	
	private static void sendResult()
	{
		// Without a recorded listener the result is dropped.
		if (U3DNotifyClass != null)
		{
			JSONObject jo = new JSONObject();
			try 
			{
				// e.g. a cancelled payment sends {"act":1001,"err":2}.
				jo.put(action, Action_Paypal_Request);
				jo.put(error, result);
				UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, jo.toString());
			} 
			catch (JSONException e) 
			{
			}
		}
	}
	
	public static void setResult(int _result)
	{
		result = _result;
		sendResult();
	}
}
