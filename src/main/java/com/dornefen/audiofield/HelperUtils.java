package com.dornefen.audiofield;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Static helpers shared by the screens: readable dates, sizes and durations, names as typed
 * made fit for files and categories, and the trial data hash.
 */
public class HelperUtils {

	private static final String PUBLIC_KEY = "";

	private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB" };

	/**
	 * The time of day (it holds a colon) for a date of today, a short date otherwise.
	 */
	public static String getReadableFileDate(long date) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(date);

		if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
			return new SimpleDateFormat("HH:mm").format(new Date(date));
		}
		return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(date));
	}

	/**
	 * Bytes as a short text such as "1.4 MB".
	 */
	public static String getReadableFileSize(long size) {
		int unit = 0;
		double value = size;
		while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return new DecimalFormat("#,##0.#").format(value) + " " + SIZE_UNITS[unit];
	}

	/**
	 * Milliseconds as "mm:ss", with the hours in front ("h:mm:ss") when there are any.
	 */
	public static String formatDurationTime(int millis) {
		int totalSeconds = millis / 1000;
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds / 60) % 60;
		int seconds = totalSeconds % 60;

		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format("%02d:%02d", minutes, seconds);
	}

	/**
	 * A name as typed made fit for a file or category name: characters a file name can't hold
	 * dropped, inner runs of spaces made one, trimmed. May return "".
	 */
	public static String processInputString(String input) {
		return input.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "")
				.replaceAll("\\s+", " ")
				.trim();
	}

	/**
	 * A hex SHA-256 digest of the string's UTF-8 bytes.
	 */
	public static String computeHash(String input) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] hash = digest.digest(input.getBytes("UTF-8"));

		StringBuilder hex = new StringBuilder();
		for (byte b : hash) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/**
	 * The billing key. No key is made: this is an empty constant.
	 */
	public static String getPublicKey() {
		return PUBLIC_KEY;
	}
}
