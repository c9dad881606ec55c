/*
 * Runs a one-time first-launch flow, then forwards to MainActivity on every later start. On the
 * first launch it creates the app folder with a .nomedia file, starts an in-app billing check that
 * unlocks the Pro state through TrialManager when "pro_version" is owned, and registers a receiver
 * for screen broadcasts. onResume then either stops non-phone layouts with a dialog or shows a
 * spinner while StartupTask probes microphone sample rates in the background, after which the
 * defaults screen fades in. The proceed button, or any resume once firstStartup is false, calls
 * proceedToLoad, which clears the "first_startup" preference so later launches go straight to
 * MainActivity.
 */
package com.dornefen.audiofield;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dornefen.audiofield.util.IabHelper;
import com.dornefen.audiofield.util.IabResult;
import com.dornefen.audiofield.util.Inventory;
import com.dornefen.audiofield.util.Purchase;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class StartupActivity extends Activity implements View.OnClickListener {

	// ==========================================================
	// Variables
	// ==========================================================

	private static final Handler handler = new Handler();

	private SharedPreferences sharedPrefs;
	private IabHelper iabHelper;

	/**
	 * Read once in onCreate from the "first_startup" preference, defaulting to true so a fresh
	 * install runs the setup flow; the settings button clears it in memory so the next onResume
	 * forwards to MainActivity.
	 */
	private boolean firstStartup;
	private ScreenReceiver screenReceiver;
	/**
	 * Set by ScreenReceiver on SCREEN_ON or USER_PRESENT and never reset, so once either broadcast
	 * arrives, later onResume calls skip both the tablet dialog and the startup task.
	 */
	private boolean screenTurnedOn;

	/**
	 * These views are looked up only on the first startup and stay null otherwise; every use of
	 * them sits on a path that only the first-startup branch reaches.
	 */
	private LinearLayout loadingScreen;
	private ImageView loaderIcon;
	private LinearLayout defaultsScreen;
	private Button proceedButton;
	private Button settingsButton;

	private IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// Have we been disposed of in the meantime? If so, quit.
			if (iabHelper == null) return;

			// A failed query leaves the trial state untouched and shows nothing on this screen.
			if (result.isFailure()) {
				return;
			}

			// Did the user purchase the Pro version?
			Purchase proPurchase = inventory.getPurchase("pro_version");
			boolean isProVersion = (proPurchase != null);

			// Unlock?
			if (isProVersion) {
				// init loads the stored counts first so unlock's save keeps them and only sets the
				// Pro flag; init's return code is not checked, so even after it locks the counts
				// at their maxima, Pro still becomes true and both lock checks turn false.
				TrialManager tm = new TrialManager(StartupActivity.this);
				tm.init();
				tm.unlock();
			}
		}
	};

	// ==========================================================
	// Main Functions
	// ==========================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startup_activity);

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		firstStartup = sharedPrefs.getBoolean("first_startup", true);

		if (firstStartup) {
			// Create main app folder on external storage
			if (!MainActivity.mainFolder.exists()) {
				MainActivity.mainFolder.mkdir();
			}

			// Create .nomedia file to keep the app's files out of media apps
			try {
				File nomediaFile = new File(MainActivity.mainFolder.getPath() + File.separator
						+ ".nomedia");
				if (!nomediaFile.exists()) {
					nomediaFile.createNewFile();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			String base64EncodedPublicKey = HelperUtils.getPublicKey();

			// Create the helper, passing it our context and the public key to verify signatures
			// with
			iabHelper = new IabHelper(this, base64EncodedPublicKey);
			iabHelper.enableDebugLogging(false);

			// Start setup. This is asynchronous and the specified listener will be called once
			// setup completes.
			iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						// On setup failure the Pro check is dropped and startup continues without
						// it.
						return;
					}

					// Have we been disposed of in the meantime? If so, quit.
					if (iabHelper == null) return;

					// IAB is fully set up. Now, let's get an inventory of stuff we own.
					iabHelper.queryInventoryAsync(gotInventoryListener);
				}
			});

			screenReceiver = new ScreenReceiver();
			IntentFilter ifiltr = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			ifiltr.addAction(Intent.ACTION_SCREEN_ON);
			ifiltr.addAction(Intent.ACTION_USER_PRESENT);
			// Registered only in this first-startup branch; onDestroy unregisters it only when the
			// field is set.
			registerReceiver(screenReceiver, ifiltr);

			loadingScreen = (LinearLayout) findViewById(R.id.loading_screen);
			loaderIcon = (ImageView) findViewById(R.id.loader_icon);
			defaultsScreen = (LinearLayout) findViewById(R.id.defaults_screen);
			proceedButton = (Button) findViewById(R.id.proceed_button);
			settingsButton = (Button) findViewById(R.id.settings_button);

			proceedButton.setOnClickListener(this);
			settingsButton.setOnClickListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (firstStartup) {
			// Delay the startup process until user is viewing the screen
			if (!screenTurnedOn) {
				// Alert tablet users that this is a phone-only app
				if (!getResources().getString(R.string.screen_type).equals("phone")) {
					// Not cancelable, so the OK button is the only way out; it finishes the
					// activity without calling proceedToLoad, leaving first_startup true.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.tablet_dialog_title)
							.setMessage(R.string.tablet_dialog_msg)
							.setCancelable(false)
							.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									finish();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					// Adjust layout for devices with very small screen sizes
					DisplayMetrics metrics = getResources().getDisplayMetrics();
					// Width in dp: 480 px at density 1.5 gives 320, below 360, so the web address
					// row is hidden and both buttons are narrowed; 720 px at density 2.0 gives
					// exactly 360 and keeps the default layout.
					float screenWidth = metrics.widthPixels / metrics.density;
					if (screenWidth < 360) {
						LinearLayout webAddress = (LinearLayout) findViewById(R.id.web_address);
						webAddress.setVisibility(View.GONE);

						ViewGroup.LayoutParams params = proceedButton.getLayoutParams();
						// LayoutParams.width is in pixels, so the buttons get this fixed pixel
						// width whatever the screen density.
						params.width = 171;
						proceedButton.invalidate();

						params = settingsButton.getLayoutParams();
						params.width = 171;
						settingsButton.invalidate();
					}

					Animation loadingSpinner = AnimationUtils.loadAnimation(this,
							R.anim.loading_spinner_anim);

					loaderIcon.startAnimation(loadingSpinner);
					// The spinner keeps turning while StartupTask probes the microphone off the UI
					// thread; its onPostExecute then swaps the loading screen for the defaults
					// screen.
					new StartupTask().execute();
				}
			}
		} else {
			// Reached on every launch after the first and on returning from SettingsActivity after
			// the settings button cleared firstStartup.
			proceedToLoad();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null unless the first-startup branch registered the receiver; unregistering a receiver
		// that was never registered throws IllegalArgumentException.
		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
		}
	}

	// ==========================================================
	// Interface Functions
	// ==========================================================

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.proceed_button:
			Animation fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			defaultsScreen.startAnimation(fadeOut);
			// The view is hidden at once while the fade-out plays on it; the 500 ms delay lets the
			// animation run before proceedToLoad finishes this activity.
			defaultsScreen.setVisibility(View.GONE);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					proceedToLoad();
				}
			}, 500);
			break;

		case R.id.settings_button:
			// Cleared in memory only, not in preferences, so returning from settings goes through
			// proceedToLoad in onResume, which then stores the flag.
			firstStartup = false;
			startActivity(new Intent(this, SettingsActivity.class));
			break;

		default:
			break;
		}
	}

	// ==========================================================
	// Helper Functions
	// ==========================================================

	private void findAudioRecord() {
		// Every entry of the sampleRateVals array must be a decimal integer; parseInt throws
		// NumberFormatException on any other entry.
		String[] sampleRateStrings = getResources().getStringArray(R.array.sampleRateVals);
		int[] sampleRates = new int[sampleRateStrings.length];
		for (int i = 0; i < sampleRateStrings.length; i++) {
			sampleRates[i] = Integer.parseInt(sampleRateStrings[i]);
		}

		Set<String> sampleRatesSet = new HashSet<String>();

		// Collect the sample rates that can't record 16-bit mono from the mic
		for (int rate : sampleRates) {
			boolean isSupported = false;
			// A negative result marks the rate unsupported without creating a recorder.
			int bufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			// Both ERROR_BAD_VALUE and ERROR are negative
			if (bufferSize > 0) {
				// check if we can instantiate and have a success
				AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

				// A recorder that constructs but is not STATE_INITIALIZED also counts as
				// unsupported; release runs either way so the microphone is freed before the next
				// rate is tried.
				if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
					isSupported = true;
				}
				recorder.release();
			}

			if (!isSupported) {
				sampleRatesSet.add(String.valueOf(rate));
			}
		}
		// Written only when at least one rate failed, so when every rate works any earlier
		// "bad_sample_rates" set is left as it was.
		if (sampleRatesSet.size() > 0) {
			sharedPrefs.edit().putStringSet("bad_sample_rates", sampleRatesSet).apply();
		}
	}

	private void proceedToLoad() {
		// Stored with apply, which writes asynchronously, before MainActivity starts; finish then
		// removes this activity from the back stack.
		sharedPrefs.edit().putBoolean("first_startup", false).apply();
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
	}

	/**
	 * Only SCREEN_ON and USER_PRESENT change state, and both set the same flag to true; SCREEN_OFF
	 * is filtered for but has no effect.
	 */
	private class ScreenReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				// Nothing to do when the screen turns off
			}

			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				screenTurnedOn = true;
			}

			if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
				screenTurnedOn = true;
			}
		}
	}

	private class StartupTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The loading screen therefore stays up for at least one second plus the time
				// findAudioRecord takes on this worker thread.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			findAudioRecord();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Animation fadeOut = AnimationUtils.loadAnimation(StartupActivity.this,
					android.R.anim.fade_out);
			// The 750 ms fade-out matches the 750 ms delay below, so the defaults screen fades in
			// only after the loading screen's animation has run.
			fadeOut.setDuration(750);
			loadingScreen.startAnimation(fadeOut);
			loadingScreen.setVisibility(View.GONE);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					// Stops the spinner started in onResume before the defaults screen appears.
					loaderIcon.clearAnimation();
					Animation fadeIn = AnimationUtils.loadAnimation(StartupActivity.this,
							android.R.anim.fade_in);
					defaultsScreen.startAnimation(fadeIn);
					defaultsScreen.setVisibility(View.VISIBLE);
				}
			}, 750);
		}

	}
}
