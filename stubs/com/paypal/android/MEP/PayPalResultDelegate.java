package com.paypal.android.MEP;

/**
 * Stand-in for the PayPal payment library's result callback: one call per checkout outcome.
 */
public interface PayPalResultDelegate
{
	void onPaymentSucceeded(String payKey, String paymentStatus);

	void onPaymentCanceled(String paymentStatus);

	void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID, String errorMessage);
}
