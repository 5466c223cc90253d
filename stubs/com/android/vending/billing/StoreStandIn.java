package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's billing service, answering as a store where nothing is paid: billing
 * is supported, SKU details come from catalogue.txt beside this file (sku, price, currency), no
 * purchase is owned, a buy request ends cancelled and a consume answers that the item is not owned.
 */
public class StoreStandIn extends Service
{
	static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_ITEM_NOT_OWNED = 8;

	@Override
	public IBinder onBind(Intent intent)
	{
		return new Store();
	}

	public static class Store extends IInAppBillingService.Stub
	{
		/** Price and currency by SKU. */
		private final Map<String, String[]> catalogue = new HashMap<String, String[]>();

		public Store()
		{
			try (BufferedReader in = new BufferedReader(new InputStreamReader(StoreStandIn.class.getResourceAsStream("catalogue.txt"), "UTF-8")))
			{
				for (String line; (line = in.readLine()) != null;)
				{
					String[] item = line.trim().split("\\s+");
					if (item.length == 3)
						catalogue.put(item[0], new String[] { item[1], item[2] });
				}
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
		}

		/**
		 * apiVersion and type are ignored here; Google Play answers with an error code for an
		 * unsupported API version or product type.
		 */
		public int isBillingSupported(int apiVersion, String packageName, String type)
		{
			return RESULT_OK;
		}

		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
		{
			ArrayList<String> details = new ArrayList<String>();
			try
			{
				for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
				{
					String[] item = catalogue.get(sku);
					// These details lack the title and description that Google Play's SKU details
					// carry.
					if (item != null)
						details.add(new JSONObject().put("productId", sku).put("type", type).put("price", item[0]).put("price_currency_code", item[1]).toString());
				}
			}
			catch (JSONException e)
			{
				throw new IllegalStateException(e);
			}
			Bundle answer = answer(RESULT_OK);
			answer.putStringArrayList("DETAILS_LIST", details);
			return answer;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
			return answer(RESULT_USER_CANCELED);
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			// Google Play's answer also carries INAPP_PURCHASE_ITEM_LIST, which this stub leaves
			// out.
			Bundle answer = answer(RESULT_OK);
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return answer;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
		{
			return RESULT_ITEM_NOT_OWNED;
		}

		protected static Bundle answer(int responseCode)
		{
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", responseCode);
			return answer;
		}
	}
}
