/*
 * Records a synthesized tone through AudioRecorder and checks the saved file and its database row.
 * Robolectric's ShadowAudioRecord stands in for the microphone, so each read the recorder makes is
 * filled with samples computed in the test. The record helper installs that source, starts
 * recording and pumps the main looper until the recorder reaches FINISH. It then checks the stored
 * codec and duration and returns the file's first eight bytes for the format checks. Each test's
 * file name is kept so tearDown can delete the file and its row.
 */
package com.dornefen.audiofield;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

	// 4736 = 0x1280: the tone's peak has a negative low byte
	private static final int PEAK = 4736;

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set by record and read back by the tests for amplitude and sample data; the feeding source
	 * also calls save on it.
	 */
	private AudioRecorder recorder;
	/**
	 * File name with extension that tearDown deletes. It must be set before tearDown runs, since
	 * new File(parent, null) throws NullPointerException.
	 */
	private String savedName;

	@Before
	public void setUp() {
		// The .sqlite folder under mainFolder is created first; missingFolderEndsInTheErrorState
		// deletes the tree and calls this again to restore it.
		new File(MainActivity.mainFolder, ".sqlite").mkdirs();
	}

	@After
	public void tearDown() {
		new File(MainActivity.mainFolder, savedName).delete();
		new DatabaseHandler(context).deleteRecording(savedName);
	}

	/** Records 2.5 s of a 441 Hz tone at 44100 Hz, fed as the microphone, and saves it. */
	private byte[] record(String name, int codec, int bitRate, String ext) throws Exception {
		savedName = name + "." + ext;
		// A one-element array so the anonymous source can advance the sample counter across reads.
		int[] fed = {0};
		ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				for (int i = 0; i < size; i += 2) {
					int k = fed[0]++;
					// With a period of 100 samples at 44100 Hz the tone is 441 Hz; k = 25 gives
					// +4736 and k = 75 gives -4736.
					short s = (short) Math.round(PEAK * Math.sin(2 * Math.PI * k / 100));
					// Little-endian 16-bit PCM: low byte first, then the sign-extended high byte.
					data[offset + i] = (byte) s;
					data[offset + i + 1] = (byte) (s >> 8);
				}
				// 44100 * 5 / 2 = 110250 samples, 2.5 s. From that count on, every read also calls
				// save, so recording ends from inside the read.
				if (fed[0] >= 44100 * 5 / 2) recorder.save();
				return size;
			}
		});
		recorder = new AudioRecorder(context, name, codec, bitRate, 44100, 16, 0, false);
		recorder.startRecording();
		// The 30 s deadline bounds the wait; if FINISH is never reached, the assertion below fails
		// instead of hanging.
		long end = System.currentTimeMillis() + 30000;
		while (recorder.getState() != AudioRecorder.State.FINISH && System.currentTimeMillis() < end) {
			// Runs whatever work has been posted to the main looper, which the recorder needs in
			// order to move on to FINISH.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(AudioRecorder.State.FINISH, recorder.getState());

		Map<String, Object> row = new DatabaseHandler(context).getRecording(savedName);
		assertEquals(codec, row.get(DatabaseHandler.KEY_AUDIO_CODEC));
		// The stored duration text must equal what formatDurationTime gives for 2000 ms.
		assertEquals(HelperUtils.formatDurationTime(2000), row.get(DatabaseHandler.KEY_DURATION));
		return head(new File(MainActivity.mainFolder, savedName));
	}

	private static byte[] head(File file) throws IOException {
		try (FileInputStream in = new FileInputStream(file)) {
			byte[] b = new byte[8];
			// A single read must fill all eight bytes; a shorter file fails here.
			assertEquals(8, in.read(b));
			return b;
		}
	}

	@Test
	public void mp3RecordingStartsWithAFrameAndKeepsTheTonePeak() throws Exception {
		byte[] b = record("tone_mp3", AudioCodecs.MP3, 128, "mp3");
		// An MPEG audio frame starts with 11 set sync bits: 0xFF and then the top three bits of
		// the next byte.
		assertEquals((byte) 0xFF, b[0]);
		assertEquals(0xE0, b[1] & 0xE0);
		// Both peaks have 0x80 as their low byte, so this check and the minimum below fail if that
		// byte is read back as negative during reassembly.
		assertEquals(PEAK, recorder.getMaxAmplitude());
		short min = 0;
		for (short s : recorder.getSoundData()) min = (short) Math.min(min, s);
		assertEquals(-PEAK, min);
	}

	@Test
	public void missingFolderEndsInTheErrorState() {
		// Set first so tearDown has a name to delete even though no file is written.
		savedName = "none";
		// With mainFolder gone, startRecording must end in ERROR straight away, with no looper
		// pumping.
		TestFiles.delete(MainActivity.mainFolder);
		recorder = new AudioRecorder(context, "none", AudioCodecs.PCM, 0, 44100, 16, 0, false);
		recorder.startRecording();
		assertEquals(AudioRecorder.State.ERROR, recorder.getState());
		// Recreates the folder so the following tests and tearDown find it.
		setUp();
	}

	@Test
	public void aacRecordingIsAnM4aWithFtyp() throws Exception {
		byte[] b = record("tone_aac", AudioCodecs.AAC, 64, "m4a");
		// In an MP4/M4A file, bytes 4 to 7 hold the type of the first box, "ftyp".
		assertEquals("ftyp", new String(b, 4, 4, "US-ASCII"));
	}
}
