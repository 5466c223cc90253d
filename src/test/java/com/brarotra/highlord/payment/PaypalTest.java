/*
 * Checks under Robolectric that PaypalBridge.pay starts checkout for a result with a payment built
 * from its arguments, and that each delegate outcome reaches the Unity listener as JSON with act
 * 1001 and its own err code.
 */
package com.brarotra.highlord.payment;

import static com.brarotra.highlord.UnityLog.last;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.brarotra.highlord.MainActivity;
import com.paypal.android.MEP.CheckoutActivity;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPayment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class PaypalTest
{
	@Test
	public void payOpensCheckoutAndItsOutcomeReachesUnity()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		PaypalBridge.initSDK("Shop", "OnPaypal");
		PaypalBridge.pay("http://127.0.0.1:8080", "order-7", "Game", "USD", 4.5f, "450");
		IntentForResult checkout = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PaypalBridge.Action_pay, checkout.requestCode);
		PayPalPayment payment = (PayPalPayment) checkout.intent.getSerializableExtra(PayPal.EXTRA_PAYMENT);
		// The float 4.5 arrives as a subtotal that prints as 4.50, with two decimal places.
		assertEquals("4.50", payment.getSubtotal().toString());
		assertEquals("order-7", payment.getCustomID());
		// The IPN URL is the server argument, then /api/paypal?user_k=, then the order id.
		assertEquals("http://127.0.0.1:8080/api/paypal?user_k=order-7", payment.getIpnUrl());
		// Creating the checkout screen runs its onCreate, which reports cancellation to the
		// delegate carried in the intent, giving err 2 below.
		Robolectric.buildActivity(CheckoutActivity.class, checkout.intent).create();
		assertEquals("Shop.OnPaypal: {\"act\":1001,\"err\":2}", last());
	}

	@Test
	public void eachOutcomeHasItsCode()
	{
		// Sets the listener directly, so this test runs without an activity or initSDK.
		PaypalBridge.changeUnityListener("Shop", "OnPaypal");
		ResultDelegate delegate = new ResultDelegate();
		delegate.onPaymentSucceeded("key", "COMPLETED");
		assertEquals("Shop.OnPaypal: {\"act\":1001,\"err\":1}", last());
		delegate.onPaymentCanceled("CANCELED");
		assertEquals("Shop.OnPaypal: {\"act\":1001,\"err\":2}", last());
		delegate.onPaymentFailed("FAILED", "corr", "key", "580001", "declined");
		assertEquals("Shop.OnPaypal: {\"act\":1001,\"err\":3}", last());
	}
}
