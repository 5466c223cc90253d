package com.brarotra.highlord.payments.checkout3v;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON and signature, kept as given for the game's server.
 */
public class Purchase
{
	private final String orderId, originalJson, signature;
	/** Names the purchase when it is consumed. */
	final String token;

	Purchase(String json, String signature) throws JSONException
	{
		JSONObject jo = new JSONObject(json);
		orderId = jo.optString("orderId");
		token = jo.getString("purchaseToken");
		originalJson = json;
		this.signature = signature;
	}

	public String getOrderId()
	{
		return orderId;
	}

	public String getOriginalJson()
	{
		return originalJson;
	}

	public String getSignature()
	{
		return signature;
	}
}
