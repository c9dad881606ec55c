// Stands in for a purchase of the Google Play in-app billing service (Purchase of the billing
// sample code): the SKU bought.
package com.dornefen.audiofield.util;

public class Purchase {

	private final String sku;

	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
