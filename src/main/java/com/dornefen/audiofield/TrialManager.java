/*
 * Keeps the trial and Pro state as one string, "pro|edits|mp3s|" followed by a hash of that
 * prefix, stored in two copies: a database setting and a file on external storage. init reads both
 * copies, compares them, checks the hash and loads the counts, locking the trial when the copies
 * disagree or the hash or field count is wrong. Every change (lock, unlock and the increment
 * methods) goes through save, which rewrites both copies and mirrors the fields into
 * SharedPreferences. The count getters read those preferences, so they reflect current values only
 * after init or save has run.
 */
package com.dornefen.audiofield;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

public class TrialManager {

	// ==========================================================
	// Constants
	// ==========================================================

	public static final String IS_PRO_VERSION = "is_pro_version";
	public static final String IS_EDITOR_LOCKED = "is_editor_locked";
	public static final String IS_MP3_LOCKED = "is_mp3_locked";
	public static final String NUM_OF_EDITS = "num_of_edits";
	public static final String NUM_OF_ENCODED_MP3S = "num_of_encoded_mp3";

	/**
	 * Reaching either maximum without Pro sets the matching lock flag; lock jumps straight to both
	 * maxima.
	 */
	public static final int MAX_NUM_OF_EDITS = 10;
	public static final int MAX_ENCODED_MP3S = 20;

	private static final String FILENAME = "._csdefault";
	private static final String DIVIDER = "|";
	private static final String DIRECTORY = Environment.getExternalStorageDirectory() + "/Android/data/com.google.android.music/files";

	public static final int WARN_NUM_OF_EDITS = 1;
	public static final int WARN_ENCODED_MP3S = 10;

	/**
	 * Returned by init and save; init returns RESULT_HACK for differing copies, a bad hash, a
	 * wrong field count or a year past 2015.
	 */
	public static final int RESULT_OK = 1;
	public static final int RESULT_ERROR = 2;
	public static final int RESULT_HACK = 3;

	// ==========================================================
	// Variables
	// ==========================================================

	private boolean isProVersion;
	private int numOfEdits;
	private int numOfEncodedMP3s;

	private Context context;
	private SharedPreferences sharedPrefs;

	// ==========================================================
	// Constructors
	// ==========================================================

	public TrialManager(Context context) {
		this.context = context;
		isProVersion = false;
		numOfEdits = 0;
		numOfEncodedMP3s = 0;
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	// ==========================================================
	// Main Functions
	// ==========================================================

	public int init() {
		// After 2015 the trial data is treated as tampered with
		Calendar calendar = Calendar.getInstance();
		// Returns before reading any copy, so the fields keep their constructor defaults and
		// nothing is saved or mirrored.
		if (calendar.get(Calendar.YEAR) > 2015) {
			return RESULT_HACK;
		}

		// Look for saved data
		String loadedString = "";
		File trialFile = new File(DIRECTORY + File.separator + FILENAME);

		if (trialFile.exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(trialFile));
				loadedString = br.readLine();
				br.close();
				// readLine returns null for an empty file; mapping it to "" lets the comparison
				// below treat the file as absent.
				if (loadedString == null) {
					loadedString = "";
				}
			} catch (Exception e) {
				return RESULT_ERROR;
			}
		}

		// Look for backup data
		DatabaseHandler db = new DatabaseHandler(context);
		String loadedBackup = db.readSetting("trial_string", "");
		db.close();

		// If the saved data and the backup differ
		if (!loadedString.equals(loadedBackup)) {
			// ... and both have been found
			if (!loadedString.isEmpty() && !loadedBackup.isEmpty()) {
				// ... then data has been tampered with
				lock();
				return RESULT_HACK;
			} else if (loadedString.isEmpty() && !loadedBackup.isEmpty()) {
				// ... if only the backup has been found, use that info
				loadedString = loadedBackup;
			}
		}

		int returnCode = RESULT_OK;
		if (loadedString.isEmpty()) {
			// ... or if no data found, store data for the first time
			returnCode = save();
		} else {
			// Validate loaded data with hash
			String[] parsedString = loadedString.split("\\" + DIVIDER);

			if (parsedString.length == 4) {

				isProVersion = parsedString[0].equals("1");

				// These parseInt calls sit outside the try block, so a non-numeric count throws
				// NumberFormatException to the caller instead of returning RESULT_ERROR.
				numOfEdits = Integer.parseInt(parsedString[1]);

				numOfEncodedMP3s = Integer.parseInt(parsedString[2]);

				try {
					// The hash is recomputed from the parsed fields, not the stored prefix, so a
					// prefix that reformats differently, such as "00|3|5|", fails the check.
					String computedHash = HelperUtils.computeHash(makeTrialString());

					if (!parsedString[3].equals(computedHash)) {
						lock();
						return RESULT_HACK;
					}
				} catch (Exception e) {
					return RESULT_ERROR;
				}
				// A validated string only refreshes the preferences; neither stored copy is
				// rewritten.
				storeInSharedPrefs();
				returnCode = RESULT_OK;
			} else {
				lock();
				returnCode = RESULT_HACK;
			}
		}

		return returnCode;
	}

	public void lock() {
		isProVersion = false;
		// With both counts at their maxima, isEditorLocked and isMP3Locked stay true until unlock
		// sets Pro.
		numOfEdits = MAX_NUM_OF_EDITS;
		numOfEncodedMP3s = MAX_ENCODED_MP3S;
		save();
	}

	public void unlock() {
		// Counts are kept as they are; with Pro set, both lock checks return false.
		isProVersion = true;
		save();
	}

	public int save() {
		String finalString = makeTrialString();

		try {
			// The hash goes straight after the trailing divider, giving the fourth field that init
			// splits off.
			finalString += HelperUtils.computeHash(finalString);
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			return RESULT_ERROR;
		}

		// Store backup in database
		DatabaseHandler db = new DatabaseHandler(context);
		// The database copy is written before the file, so a failed file write returns
		// RESULT_ERROR with the copies possibly differing and the preferences not refreshed; the
		// next init can then find two differing copies and lock.
		db.writeSetting("trial_string", finalString);
		db.close();

		// Write another backup to an external source
		File dir = new File(DIRECTORY);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(DIRECTORY + File.separator + FILENAME);

		try {
			OutputStream os = new FileOutputStream(file);
			os.write(finalString.getBytes("UTF-8"));
			os.close();
		} catch (Exception e) {
			return RESULT_ERROR;
		}

		storeInSharedPrefs();

		return RESULT_OK;
	}

	// ==========================================================
	// Getters and Setters
	// ==========================================================

	public boolean isProVersion() {
		return isProVersion;
	}

	public void incNumOfEdits() {
		// Increments the in-memory count, so init must have loaded the stored value first;
		// otherwise the count starts from the constructor's 0 and save overwrites the stored one.
		numOfEdits++;
		save();
	}

	public int getNumOfEdits() {
		// Defaults to the maximum when the preference is absent, so before any init or save the
		// edit limit reads as reached.
		return sharedPrefs.getInt(NUM_OF_EDITS, MAX_NUM_OF_EDITS);
	}

	public void incNumOfEncodedMP3s() {
		numOfEncodedMP3s++;
		save();
	}

	public int getNumOfEncodedMP3s() {
		return sharedPrefs.getInt(NUM_OF_ENCODED_MP3S, MAX_ENCODED_MP3S);
	}

	private void storeInSharedPrefs() {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(IS_PRO_VERSION, isProVersion);
		editor.putBoolean(IS_EDITOR_LOCKED, isEditorLocked());
		editor.putBoolean(IS_MP3_LOCKED, isMP3Locked());
		editor.putInt(NUM_OF_EDITS, numOfEdits);
		editor.putInt(NUM_OF_ENCODED_MP3S, numOfEncodedMP3s);
		// commit writes to disk synchronously on the calling thread, unlike the apply calls in
		// StartupActivity.
		editor.commit();
	}

	private boolean isMP3Locked() {
		return !isProVersion() && numOfEncodedMP3s >= MAX_ENCODED_MP3S;
	}

	private boolean isEditorLocked() {
		return !isProVersion() && numOfEdits >= MAX_NUM_OF_EDITS;
	}

	private String makeTrialString() {
		// Concatenate the trial variables, each followed by the divider
		String tempString = "";
		// A char '1' or '0' is appended, so Pro with 3 edits and 5 MP3s gives "1|3|5|".
		tempString += isProVersion() ? '1' : '0';
		tempString += DIVIDER;
		tempString += numOfEdits;
		tempString += DIVIDER;
		tempString += numOfEncodedMP3s;
		tempString += DIVIDER;
		return tempString;
	}
}
