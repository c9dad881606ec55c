/*
 * Drives MainActivity's record page while ShadowAudioRecord serves as the microphone and every
 * sample is computed from its index. The feeding source counts bytes handed out in fed and blocks
 * the next read once fed reaches limit, setting held. This lets a test start a recording, wait
 * until it stalls, act on the page, then raise limit to let it end. Preferences pick codec "3" at
 * 8000 Hz, which the tests check as a WAV file, and saved files are compared sample by sample with
 * sample(k). waitUntil pumps the main looper between polls, since page updates run there.
 */
package com.dornefen.audiofield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The record page, recording WAV at 8000 Hz from samples fed as the microphone. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityRecordTest {

	/** Bytes fed before the microphone holds its next read until the test raises the limit. */
	private final AtomicInteger fed = new AtomicInteger();
	/**
	 * 40000 bytes are 20000 16-bit samples, 2.5 s at 8000 Hz.
	 */
	private volatile int limit = 40000;
	/**
	 * True while a read is spinning at the limit; tests wait on it to know recording has stalled.
	 */
	private volatile boolean held;
	/**
	 * Size of the latest read, used to check that a pause lets only the pending read finish.
	 */
	private volatile int readSize;
	private MainActivity activity;

	private static short sample(int k) {
		// The product is truncated to a short, giving a varied but repeatable value for every
		// sample index.
		return (short) (k * 7919);
	}

	@Before
	public void setUp() {
		new File(MainActivity.mainFolder, ".sqlite").mkdirs();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("audio_codec", "3").putString("sample_rate", "8000").apply();
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				// Polls every 5 ms instead of blocking on a lock; an interrupt makes the read
				// return 0 bytes.
				while (fed.get() >= limit) {
					held = true;
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						return 0;
					}
				}
				held = false;
				readSize = size;
				for (int i = 0; i < size; i += 2) {
					// getAndAdd(2) / 2 gives the running sample index, so samples carry on without
					// a gap from one read to the next.
					short s = sample(fed.getAndAdd(2) / 2);
					data[offset + i] = (byte) s;
					data[offset + i + 1] = (byte) (s >> 8);
				}
				return size;
			}
		});
	}

	@After
	public void tearDown() {
		TestFiles.delete(MainActivity.mainFolder);
	}

	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls for up to 10 s, pumping the main looper each time, then asserts the condition so a
		// timeout fails the test.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static void clickIn(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void startAndWaitForHold() throws InterruptedException {
		click(R.id.record_button);
		waitUntil(() -> held);
	}

	/** Lets the held read through and waits until the page is ready for the next recording. */
	private void finish() throws InterruptedException {
		// Removes the limit so the held read returns and the page can finish its current
		// recording.
		limit = Integer.MAX_VALUE;
		waitUntil(() -> text(R.id.record_text).equals("Tap to start"));
	}

	@Test
	public void recordSavesWavUnderNameAndCategoryAndDiscardLeavesNoFile() throws Exception {
		DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		db.addCategory("Interviews");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		startAndWaitForHold();
		// Advances the main looper's clock by 100 ms so the on-screen timer updates.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The 40000 bytes fed so far are 2.5 s at 8000 Hz, shown as 02 seconds.
		assertEquals("02", text(R.id.time_seconds));
		assertEquals("Tap to pause", text(R.id.record_text));

		click(R.id.save_button);
		Dialog save = dialog();
		EditText name = save.findViewById(R.id.rename_file_input);
		assertEquals("My recording 1", name.getText().toString());
		name.setText("Take one");
		((Spinner) save.findViewById(R.id.category_spinner)).setSelection(1);
		clickIn(save, R.id.rename_dialog_confirm);
		// Releases the held read only after the save dialog is confirmed, so the recording can end
		// and be written.
		limit = Integer.MAX_VALUE;
		waitUntil(() -> text(R.id.status_message).equals("File saved"));

		File file = new File(MainActivity.mainFolder, "Take one.wav");
		// The expected data length is the fed byte count rounded down to a multiple of 8192; for
		// instance, 45000 fed bytes give 5 × 8192 = 40960.
		int dataSize = fed.get() / 8192 * 8192;
		// A 44-byte WAV header comes before the data.
		assertEquals(44 + dataSize, file.length());
		ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
		// The RIFF chunk size counts everything after its first 8 bytes: 36 header bytes plus the
		// data.
		assertEquals(36 + dataSize, wav.getInt(4));
		assertEquals("WAVEfmt ", new String(wav.array(), 8, 8, "US-ASCII"));
		// The fixed header places sample rate at offset 24, bits per sample at 34 and data length
		// at 40.
		assertEquals(8000, wav.getInt(24));
		assertEquals(16, wav.getShort(34));
		assertEquals(dataSize, wav.getInt(40));
		for (int k = 0; k < dataSize / 2; k++) {
			// Every saved sample must equal the one fed at the same index, so no read was dropped,
			// repeated or reordered.
			assertEquals(sample(k), wav.getShort(44 + 2 * k));
		}
		Map<String, Object> row = db.getRecording("Take one.wav");
		assertEquals(db.getCategoryIdByName("Interviews"), row.get(DatabaseHandler.KEY_CATEGORY));
		assertEquals(3, row.get(DatabaseHandler.KEY_AUDIO_CODEC));
		assertEquals(8000, row.get(DatabaseHandler.KEY_SAMPLE_RATE));
		// The list holds a date divider and the new recording.
		assertEquals(2, ((ListView) activity.findViewById(R.id.record_list_view)).getAdapter().getCount());
		assertEquals("Tap to start", text(R.id.record_text));

		// Discard through the dialog, ticking "don't show again"; the next discard skips it
		limit = fed.get() + 20000;
		startAndWaitForHold();
		click(R.id.discard_button);
		Dialog discard = dialog();
		((CheckBox) discard.findViewById(R.id.discard_dialog_checkbox)).setChecked(true);
		clickIn(discard, R.id.discard_dialog_confirm);
		finish();
		limit = fed.get() + 20000;
		startAndWaitForHold();
		click(R.id.discard_button);
		// No new dialog appeared: the latest one is still the earlier discard dialog, which the
		// ticked checkbox suppresses.
		assertEquals(discard, dialog());
		finish();
		// Neither discarded recording left a file or a database row.
		String[] names = MainActivity.mainFolder.list();
		Arrays.sort(names);
		assertArrayEquals(new String[] {".sqlite", "Take one.wav"}, names);
		assertEquals(1, db.getNumOfRecords());
	}

	@Test
	public void pauseStopsReadingAndSaveRefusesEmptyOrExistingName() throws Exception {
		// A 10-byte file that the save dialog must refuse to overwrite.
		Files.write(new File(MainActivity.mainFolder, "Taken.wav").toPath(), new byte[10]);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		startAndWaitForHold();

		click(R.id.record_button);
		assertEquals("Tap to start", text(R.id.record_text));
		// Recording was paused while a read sat at the limit; raising the limit releases only that
		// read.
		int heldAt = fed.get();
		limit = heldAt + 20000;
		Thread.sleep(300);
		// Over 300 ms exactly one read's worth arrives, which shows that a paused recording makes
		// no further reads.
		assertEquals(heldAt + readSize, fed.get());
		click(R.id.record_button);
		assertEquals("Tap to pause", text(R.id.record_text));
		// After resuming, reading continues until the new limit is reached.
		waitUntil(() -> held);

		click(R.id.save_button);
		Dialog save = dialog();
		EditText name = save.findViewById(R.id.rename_file_input);
		name.setText(" ");
		clickIn(save, R.id.rename_dialog_confirm);
		assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
		name.setText("Taken");
		clickIn(save, R.id.rename_dialog_confirm);
		assertEquals("A file with this name already exists", ShadowToast.getTextOfLatestToast());
		assertTrue(save.isShowing());
		// The refused name must leave the existing file's 10 bytes untouched.
		assertEquals(10, new File(MainActivity.mainFolder, "Taken.wav").length());

		// Cancels the save and discards, so the recording is cleaned up before tearDown.
		clickIn(save, R.id.rename_dialog_cancel);
		click(R.id.discard_button);
		clickIn(dialog(), R.id.discard_dialog_confirm);
		finish();
	}

	@Test
	public void aBusyMicrophoneEndsTheRecordingWithAWarning() throws Exception {
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				// Every read returns 0 bytes, which the page must report as a busy microphone.
				return 0;
			}
		});
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(R.id.record_button);
		waitUntil(() -> dialog() instanceof ErrorDialog);
		assertEquals("Warning", ((TextView) dialog().findViewById(R.id.error_dialog_title)).getText().toString());
		assertEquals(activity.getString(R.string.mic_busy_message),
				((TextView) dialog().findViewById(R.id.error_dialog_text)).getText().toString());
		// The error dialog's report button is hidden for this warning.
		assertFalse(dialog().findViewById(R.id.error_dialog_report).isShown());
		assertEquals("Tap to start", text(R.id.record_text));
	}
}
