// Stands in for the inventory of the Google Play in-app billing service (Inventory of the billing
// sample code): the purchases the account owns, by SKU.
package com.dornefen.audiofield.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	/**
	 * Records an owned purchase, as the billing service would after a payment. Only tests call it.
	 */
	public void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}
}
