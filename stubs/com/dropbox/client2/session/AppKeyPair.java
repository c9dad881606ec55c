// Stands in for com.dropbox.client2.session.AppKeyPair of the Dropbox Android SDK (the app's key
// and secret). The stand-in never checks them.
package com.dropbox.client2.session;

public class AppKeyPair {

	public AppKeyPair(String key, String secret) {
	}
}
