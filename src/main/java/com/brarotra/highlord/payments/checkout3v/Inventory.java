package com.brarotra.highlord.payments.checkout3v;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: product details by SKU and the purchases owned.
 */
public class Inventory
{
	final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	final List<Purchase> purchases = new ArrayList<Purchase>();

	public SkuDetails getSkuDetails(String sku)
	{
		return skuMap.get(sku);
	}

	public List<Purchase> getAllPurchases()
	{
		return new ArrayList<Purchase>(purchases);
	}
}
