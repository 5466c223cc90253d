package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the PayPal payment library's checkout screen: nothing is paid, so it answers the
 * delegate that the payment was cancelled and finishes.
 */
public class CheckoutActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		PayPalResultDelegate delegate = (PayPalResultDelegate) getIntent().getSerializableExtra(PayPal.EXTRA_DELEGATE);
		delegate.onPaymentCanceled("Canceled");
		setResult(RESULT_CANCELED);
		finish();
	}
}
