package com.dornefen.audiofield;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	public final static String PREF_DROPBOX_UPLOAD = "upload_to_dropbox";
	public final static String PREF_OVER_WIFI_ONLY = "over_wifi_only";
	private final static String PREF_KEEP_SCREEN_ON = "keep_screen_on";
	private final static String PREF_AUDIO_CODEC = "audio_codec";
	private final static String PREF_BIT_RATE = "bit_rate";
	private final static String PREF_SAMPLE_RATE = "sample_rate";
	private final static String PREF_BIT_DEPTH = "bit_depth";
	private final static String PREF_APP_VERSION = "app_version";

	/**
	 * Set when the Dropbox login flow is launched, so that onResume knows to finish it after the
	 * user comes back.
	 */
	private boolean dropboxAuthStarted = false; // did the auth occur?

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.settings_activity);
		setContentView(R.layout.prefs_holder);

		// get app version
		PackageInfo pInfo = null;
		String version = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Runs before the summaries are filled so that list preferences with no stored value
		// already show their default entry.
		PreferenceManager.setDefaultValues(this, R.layout.settings_activity,
				false);

		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			initSummary(getPreferenceScreen().getPreference(i));
		}

		// disable stuff that's meant to be
		updateAudioPrefs();

		// version preference
		Preference versionPref = findPreference(PREF_APP_VERSION);
		versionPref.setSummary(version);
		versionPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						showAboutDialog();
						// Returning false lets the framework's own click handling run after the
						// about dialog opens.
						return false;
					}
				});
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		// Set up a listener whenever a key changes
		SharedPreferences sharedPrefs = getPreferenceScreen()
				.getSharedPreferences();
		sharedPrefs.registerOnSharedPreferenceChangeListener(this);

		// remove MP3 audio codec option if not purchased
		if (sharedPrefs.getBoolean("is_mp3_locked", true) == true) {
			// remove option
			removeMP3Option();
		}

		// set keep screen on
		if (sharedPrefs.getBoolean(PREF_KEEP_SCREEN_ON, true) == true) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		/*
		 * trigger upload when returned to activity if files available when it
		 * wasn't earlier because authorization had not been established.
		 */
		if (dropboxAuthStarted == true) {
			boolean hasEnabled = sharedPrefs.getBoolean(
					PREF_DROPBOX_UPLOAD, false);

			if (hasEnabled) { // if still enabled
				try {
					DropboxHandler dbOps = new DropboxHandler(this);
					// finish auth, then attempt to upload files
					boolean success = dbOps.dropboxAuthFinish();
					if (success) {
						dbOps.upload();
					} else {
						// set false
						SharedPreferences.Editor edit = sharedPrefs
								.edit();
						edit.putBoolean(PREF_DROPBOX_UPLOAD, false);
						edit.commit();

						SwitchPreference swi = (SwitchPreference) findPreference("upload_to_dropbox");
						swi.setChecked(false);
						Toast.makeText(this, "Dropbox authenticating error!",
								Toast.LENGTH_LONG).show();
					}

					// Cleared only on the non-exception path; after an IllegalStateException the
					// flag stays set, and the next resume tries again.
					dropboxAuthStarted = false;
				} catch (IllegalStateException e) {
					// set false
					SharedPreferences.Editor edit = sharedPrefs.edit();
					edit.putBoolean(PREF_DROPBOX_UPLOAD, false);
					edit.commit();

					SwitchPreference swi = (SwitchPreference) findPreference("upload_to_dropbox");
					swi.setChecked(false);

					Toast.makeText(this, "Dropbox API error!",
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		// Unregister our listener when the activity pauses
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Handle dropbox enable request
		if (key.equals(PREF_DROPBOX_UPLOAD)) {
			DropboxHandler dbOps = new DropboxHandler(this);

			boolean hasEnabled = sharedPreferences.getBoolean(
					PREF_DROPBOX_UPLOAD, false);

			// enable api if user set true
			if (hasEnabled) {
				// Only starts login when no session exists; with a stored session, turning the
				// switch on does nothing more.
				if (dbOps.isHasSession() == false) {
					dropboxAuthStarted = true;
					dbOps.dropboxAuthStart();
				}
			} else {
				// sign out
				dbOps.logOut();
			}
		}

		// findPreference returns null for keys that are not on this screen; updatePrefSummary then
		// does nothing, because instanceof is false for null.
		Preference pref = findPreference(key);
		updatePrefSummary(pref);

		// Handle audio prefs updates
		if (key.equals(PREF_AUDIO_CODEC) || key.equals(PREF_SAMPLE_RATE)
				|| key.equals(PREF_BIT_DEPTH)) {
			updateAudioPrefs();
		}
	}

	/**
	 * Walks into categories recursively, since only leaf preferences carry list entries.
	 */
	private void initSummary(Preference p) {
		if (p instanceof PreferenceCategory) {
			PreferenceCategory pCat = (PreferenceCategory) p;
			for (int i = 0; i < pCat.getPreferenceCount(); i++) {
				initSummary(pCat.getPreference(i));
			}
		} else {
			updatePrefSummary(p);
		}
	}

	private void updatePrefSummary(Preference p) {
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			p.setSummary(listPref.getEntry());
		}
	}

	/**
	 * Updates the audio pref summaries and disables them as such:
	 * 
	 * AAC/MP3 = BIT RATE: ON BIT DEPTH: OFF
	 * 
	 * WAV = BIT RATE: OFF BIT DEPTH: ON
	 * 
	 * AMR = All OFF
	 */
	private void updateAudioPrefs() {
		ListPreference bitRatePref = (ListPreference) findPreference(PREF_BIT_RATE);
		ListPreference sampleRatePref = (ListPreference) findPreference(PREF_SAMPLE_RATE);
		ListPreference bitDepthPref = (ListPreference) findPreference(PREF_BIT_DEPTH);

		SharedPreferences sharedPref = getPreferenceScreen()
				.getSharedPreferences();
		// Values are stored as strings by ListPreference, so they are parsed here; the defaults
		// give MP3, 128 kbit/s, 44100 Hz and 16 bit.
		int audioCodec = Integer.valueOf(sharedPref.getString(
				PREF_AUDIO_CODEC, String.valueOf(AudioCodecs.MP3)));
		int bitRate = Integer.valueOf(sharedPref.getString(PREF_BIT_RATE, "128"));
		int sampleRate = Integer.valueOf(sharedPref.getString(
				PREF_SAMPLE_RATE, "44100"));
		int bitDepth = Integer.valueOf(sharedPref
				.getString(PREF_BIT_DEPTH, "16"));

		// if AMR then disable all
		if (audioCodec == AudioCodecs.AMR) {
			bitRatePref.setSummary("12.8 kbit/s");
			bitRatePref.setEnabled(false);

			sampleRatePref.setSummary("8000 Hz");
			sampleRatePref.setEnabled(false);

			bitDepthPref.setSummary("13 bit");
			bitDepthPref.setEnabled(false);
		} else {
			// check if there's bad sample rates
			Set<String> badSampleRates = sharedPref.getStringSet(
					"bad_sample_rates", null);
			if (badSampleRates != null) {
				// remove sample rate options that are not supported
				String[] sampleRatesArr = getResources().getStringArray(
						R.array.sampleRates);
				String[] sampleRatesValArr = getResources().getStringArray(
						R.array.sampleRateVals);

				List<String> sampleRatesAl = new LinkedList<String>(
						Arrays.asList(sampleRatesArr));
				List<String> sampleRatesValAl = new LinkedList<String>(
						Arrays.asList(sampleRatesValArr));

				// Both branches remove the same rates; the else branch covers the single-entry
				// set, and an empty set would throw NoSuchElementException on next().
				if (badSampleRates.size() > 1) {
					for (String rate : badSampleRates) {
						sampleRatesValAl.remove(rate);
						// Entries are matched by their display text, so this relies on each label
						// being the value followed by " Hz".
						sampleRatesAl.remove(rate + " Hz");
					}
				} else {
					Iterator<String> iter = badSampleRates.iterator();
					String rate = iter.next();
					sampleRatesValAl.remove(rate);
					sampleRatesAl.remove(rate + " Hz");
				}

				sampleRatePref.setEntries(sampleRatesAl
						.toArray(new String[sampleRatesAl.size()]));
				sampleRatePref.setEntryValues(sampleRatesValAl
						.toArray(new String[sampleRatesValAl.size()]));
			}

			// if WAV then disable bit rate only
			if (audioCodec == AudioCodecs.PCM) {
				// set bit rate summary data
				float wavBitRate = (float) (sampleRate * bitDepth) / 1000;
				DecimalFormat df = new DecimalFormat("0.#");
				bitRatePref.setSummary(df.format(wavBitRate) + " kbit/s");
				bitRatePref.setEnabled(false);

				bitDepthPref.setSummary(bitDepth + " bit");
				bitDepthPref.setEnabled(true);
			} else {
				// if AAC and bit rate > 160 then reset and limit to 160
				if (audioCodec == AudioCodecs.AAC) {
					// update key values based on if mp3 or aac
					bitRatePref.setEntries(getResources().getStringArray(
							R.array.bitRatesAAC));
					bitRatePref.setEntryValues(getResources().getStringArray(
							R.array.bitRateValsAAC));

					// Only the summary and the list index are lowered; index 4 must be the 160
					// entry in bitRateValsAAC for the stored value to match.
					if (bitRate > 160) {
						bitRate = 160;

						bitRatePref.setValueIndex(4); // set default to 160
					}
				} else if (audioCodec == AudioCodecs.MP3) {
					bitRatePref.setEntries(getResources().getStringArray(
							R.array.bitRates));
					bitRatePref.setEntryValues(getResources().getStringArray(
							R.array.bitRateVals));
				}

				bitRatePref.setSummary(bitRate + " kbit/s");
				bitRatePref.setEnabled(true);

				bitDepthPref.setSummary("N/A");
				bitDepthPref.setEnabled(false);
			}

			// set sample rate back to enabled
			sampleRatePref.setSummary(sampleRate + " Hz");
			sampleRatePref.setEnabled(true);
		}
	}

	private void removeMP3Option() {
		ListPreference audioCodecPref = (ListPreference) findPreference("audio_codec");

		String[] audioCodecs = getResources()
				.getStringArray(R.array.audioCodecs);
		String[] audioCodecVals = getResources().getStringArray(
				R.array.audioCodecVals);

		List<String> codecs = new LinkedList<String>(Arrays.asList(audioCodecs));
		List<String> codecVals = new LinkedList<String>(
				Arrays.asList(audioCodecVals));

		// remove MP3 (second entry) from array then set
		codecs.remove(1);
		codecVals.remove(1);

		audioCodecPref.setEntries(codecs.toArray(new String[codecs.size()]));
		audioCodecPref
				.setEntryValues(codecVals.toArray(new String[codecVals.size()]));
	}
	
	/**
	 * Show the about dialog
	 */
	private void showAboutDialog() {
		// custom dialog
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Holo_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.about_dialog);

		// set button handler
		Button button = (Button) dialog.findViewById(R.id.about_close_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
}
