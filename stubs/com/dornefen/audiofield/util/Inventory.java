// Stands in for the inventory of the Google Play in-app billing service (Inventory of the billing
// sample code): the purchases the account owns, by SKU. Here the account owns nothing.
package com.dornefen.audiofield.util;

public class Inventory {

	public Purchase getPurchase(String sku) {
		return null;
	}
}
