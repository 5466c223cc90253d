package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

/**
 * Stand-in for the PayPal payment library: one instance, initialised once created; checkout opens
 * the stand-in checkout screen, which answers unpaid.
 */
public class PayPal
{
	public static final String EXTRA_PAYMENT = "payment";
	public static final String EXTRA_DELEGATE = "delegate";
	private static PayPal instance;

	public static PayPal getInstance()
	{
		return instance;
	}

	public static PayPal initWithAppID(Context context, String appID, int server)
	{
		instance = new PayPal();
		return instance;
	}

	public void setShippingEnabled(boolean enabled)
	{
	}

	public void setLanguage(String language)
	{
	}

	public void setFeesPayer(int feesPayer)
	{
	}

	/**
	 * This is fixed at true here; the PayPal library reports whether its initialisation has
	 * finished.
	 */
	public boolean isLibraryInitialized()
	{
		return true;
	}

	public Intent checkout(PayPalPayment payment, Context context, PayPalResultDelegate delegate)
	{
		return new Intent(context, CheckoutActivity.class)
			.putExtra(EXTRA_PAYMENT, payment)
			.putExtra(EXTRA_DELEGATE, (Serializable) delegate);
	}
}
