// Stands in for com.dropbox.client2.android.AndroidAuthSession of the Dropbox Android SDK. There is
// no Dropbox sign-in here: starting the OAuth2 sign-in completes it at once with a generated token,
// which is held (as the SDK's sign-in activity holds its result) until finishAuthentication()
// takes it into the session. The app key pair is not checked.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

public class AndroidAuthSession {

	// The result of the last sign-in, waiting for finishAuthentication()
	private static String signInResult;

	private String accessToken;

	public AndroidAuthSession(AppKeyPair appKeyPair) {
	}

	public void startOAuth2Authentication(Context context) {
		signInResult = UUID.randomUUID().toString();
	}

	public boolean authenticationSuccessful() {
		return signInResult != null;
	}

	public void finishAuthentication() throws IllegalStateException {
		if (signInResult == null) {
			throw new IllegalStateException("No sign-in to finish");
		}
		accessToken = signInResult;
		signInResult = null;
	}

	public String getOAuth2AccessToken() {
		return accessToken;
	}

	public void setOAuth2AccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void unlink() {
		accessToken = null;
	}
}
