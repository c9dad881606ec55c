package com.dornefen.audiofield;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AppKeyPair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Signs in to Dropbox and uploads the recordings not yet uploaded.
 */
public class DropboxHandler {

	// App key and secret; placeholders
	private static final String APP_KEY_PLACEHOLDER = "APP_KEY_PLACEHOLDER";
	private static final String APP_SECRET_PLACEHOLDER = "APP_SECRET_PLACEHOLDER";

	// Where the signed-in session's access token is kept
	private static final String PREF_ACCESS_TOKEN = "dropbox_access_token";

	private Context context;
	private SharedPreferences sharedPrefs;
	private DropboxAPI<AndroidAuthSession> dropboxApi;

	public DropboxHandler(Context context) {
		this.context = context;
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		AndroidAuthSession session = new AndroidAuthSession(new AppKeyPair(APP_KEY_PLACEHOLDER,
				APP_SECRET_PLACEHOLDER));
		String accessToken = sharedPrefs.getString(PREF_ACCESS_TOKEN, null);
		if (accessToken != null) {
			session.setOAuth2AccessToken(accessToken);
		}
		dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
	}

	public boolean isHasSession() {
		return sharedPrefs.getString(PREF_ACCESS_TOKEN, null) != null;
	}

	public void dropboxAuthStart() {
		dropboxApi.getSession().startOAuth2Authentication(context);
	}

	/**
	 * Ends the sign-in and stores the session. Throws IllegalStateException when the session
	 * can't be finished.
	 */
	public boolean dropboxAuthFinish() {
		AndroidAuthSession session = dropboxApi.getSession();
		if (!session.authenticationSuccessful()) {
			return false;
		}
		session.finishAuthentication();
		sharedPrefs.edit().putString(PREF_ACCESS_TOKEN, session.getOAuth2AccessToken()).commit();
		return true;
	}

	public void logOut() {
		dropboxApi.getSession().unlink();
		sharedPrefs.edit().remove(PREF_ACCESS_TOKEN).commit();
	}

	/**
	 * Uploads, on a background thread, every recording not yet uploaded, when upload is on, a
	 * session exists and (with over Wi-Fi only) the device is on Wi-Fi.
	 */
	public void upload() {
		if (!sharedPrefs.getBoolean(SettingsActivity.PREF_DROPBOX_UPLOAD, false) || !isHasSession()) {
			return;
		}
		if (sharedPrefs.getBoolean(SettingsActivity.PREF_OVER_WIFI_ONLY, true) && !isOnWifi()) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				DatabaseHandler db = new DatabaseHandler(context);
				int uploaded = 0;
				for (Map<String, Object> recording : db.getRecordingsForUpload()) {
					String name = (String) recording.get(DatabaseHandler.KEY_NAME);
					File file = new File(MainActivity.mainFolder, name);
					try {
						InputStream is = new FileInputStream(file);
						try {
							dropboxApi.putFileOverwrite("/" + name, is, file.length(), null);
						} finally {
							is.close();
						}
						db.uploadRecording(name);
						uploaded++;
					} catch (IOException | DropboxException e) {
						e.printStackTrace();
					}
				}
				db.close();

				if (uploaded > 0) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, R.string.uploaded_to_dropbox, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	private boolean isOnWifi() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected()
				&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
