// Stands in for the result type of the Google Play in-app billing service (IabResult of the
// billing sample code): a billing response code.
package com.dornefen.audiofield.util;

public class IabResult {

	static final int BILLING_RESPONSE_RESULT_OK = 0;

	private final int response;

	public IabResult(int response) {
		this.response = response;
	}

	public boolean isSuccess() {
		return response == BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
