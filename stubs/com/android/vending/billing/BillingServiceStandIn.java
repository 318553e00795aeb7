/*
 * STAND-IN: a plain stand-in for the Play store's billing service, registered for the intent
 * com.android.vending.billing.InAppBillingService.BIND by the start and the tests. It prices the
 * SKUs of its own price list and owns nothing, unless a test's own call adds an item. It answers
 * unpaid and signs nothing.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub
{
	private static final int RESULT_OK = 0;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;
	
	private final Context context;
	public final Map<String, String> prices = new LinkedHashMap<String, String>();
	/** Owned SKUs, each with its purchase data and signature. */
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	
	public BillingServiceStandIn(Context context)
	{
		this.context = context;
	}
	
	/** For a test's own call only: the store then reports sku as owned. */
	public void addOwnedItem(String sku, String purchaseData, String signature)
	{
		owned.put(sku, new String[] {purchaseData, signature});
	}
	
	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return RESULT_OK;
	}
	
	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			if (prices.containsKey(sku))
				details.add("{\"productId\":\"" + sku + "\",\"price\":\"" + prices.get(sku) + "\"}");
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}
	
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle answer = new Bundle();
		if (owned.containsKey(sku))
		{
			answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
			return answer;
		}
		Intent purchase = new Intent("com.android.vending.billing.PURCHASE").putExtra("ITEM_ID", sku);
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sku.hashCode(), purchase, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}
	
	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> item : owned.entrySet())
		{
			items.add(item.getKey());
			data.add(item.getValue()[0]);
			signatures.add(item.getValue()[1]);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}
	
	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (Map.Entry<String, String[]> item : owned.entrySet())
		{
			if (item.getValue()[0].contains("\"purchaseToken\":\"" + purchaseToken + "\""))
			{
				owned.remove(item.getKey());
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}
}
