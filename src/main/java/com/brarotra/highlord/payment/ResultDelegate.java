/*
 * Receives the PayPal checkout callbacks and turns each outcome into one of PaypalBridge's result
 * codes (success 1, cancel 2, fail 3), which setResult sends on to Unity; the status strings and
 * error details are not passed on.
 */
package com.brarotra.highlord.payment;

import com.paypal.android.MEP.PayPalResultDelegate;

import java.io.Serializable;

public class ResultDelegate implements PayPalResultDelegate, Serializable
{
	private static final long serialVersionUID = 10001L;
	
	@Override
	public void onPaymentCanceled(String paymentStatus) 
	{
		PaypalBridge.setResult(PaypalBridge.result_cancel);
	}

	@Override
	public void onPaymentFailed(String paymentStatus, String correlationID, String payKey,
			String errorID, String errorMessage) 
	{
		PaypalBridge.setResult(PaypalBridge.result_fail);
	}

	@Override
	public void onPaymentSucceeded(String payKey, String paymentStatus) 
	{
		PaypalBridge.setResult(PaypalBridge.result_success);
	}
}
