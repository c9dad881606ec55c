package com.dornefen.audiofield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs on the device's locale (Robolectric's en-US), as the app does. */
@RunWith(RobolectricTestRunner.class)
public class HelperUtilsTest {

	@Test
	public void dateSizeAndDurationTexts() {
		// Today shows the time of day (the editor looks for the colon), other days a short date
		String today = HelperUtils.getReadableFileDate(System.currentTimeMillis());
		String older = HelperUtils.getReadableFileDate(System.currentTimeMillis() - 3 * 86400000L);
		assertTrue(today, today.matches("\\d\\d:\\d\\d"));
		assertFalse(older, older.contains(":"));
		assertTrue(older, older.matches(".*\\d.*"));

		assertEquals("512 B", HelperUtils.getReadableFileSize(512));
		assertEquals("1.4 MB", HelperUtils.getReadableFileSize(1468006));

		assertEquals("00:00", HelperUtils.formatDurationTime(999));
		assertEquals("01:05", HelperUtils.formatDurationTime(65000));
		assertEquals("1:02:03", HelperUtils.formatDurationTime(3723000));
	}

	@Test
	public void namesAreTrimmedJoinedAndCleaned() {
		assertEquals("My talk", HelperUtils.processInputString("  My   talk \t"));
		assertEquals("ab c", HelperUtils.processInputString("a/b : c?*\"<>|\\"));
		assertEquals("", HelperUtils.processInputString("   "));
	}
}
