/*
 * Parses one details entry: productId is required and its absence throws JSONException, while
 * price and currency fall back to empty strings through optString.
 */
package com.brarotra.highlord.payments.checkout3v;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store describes it in JSON.
 */
public class SkuDetails
{
	private final String sku, price, currency;

	SkuDetails(String json) throws JSONException
	{
		JSONObject jo = new JSONObject(json);
		sku = jo.getString("productId");
		price = jo.optString("price");
		currency = jo.optString("price_currency_code");
	}

	public String getSku()
	{
		return sku;
	}

	public String getPrice()
	{
		return price;
	}

	public String getCurrency()
	{
		return currency;
	}
}
