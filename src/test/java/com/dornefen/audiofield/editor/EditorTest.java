/*
 * Robolectric tests of the audio editor and of CheapSoundFile on WAV files. The write and read
 * helpers build and parse mono 44100 Hz files in 8 or 16 bits, whose frames are 1024 samples.
 * filter runs one AudioFilter pass through a file, and open loads a tone into EditorActivity and
 * pumps the main looper until the activity finishes. The tests cover the waveform scale, marker
 * size and scrolling after a long tap, selection before the player is prepared, release of the old
 * MediaPlayer after a normalize, cutting and exporting frames, and the three filters. Voice.wav
 * and Out.wav sit in MainActivity.mainFolder and are deleted after each test.
 */
package com.dornefen.audiofield.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import com.dornefen.audiofield.MainActivity;
import com.dornefen.audiofield.R;
import com.dornefen.audiofield.RecordItem;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private static final int RATE = 44100;
    /**
     * Samples per frame, as the counts below assume: 10 × 1024 samples read back as 10 frames.
     */
    private static final int FRAME = 1024;
    private final File wav = new File(MainActivity.mainFolder, "Voice.wav");
    private final File out = new File(MainActivity.mainFolder, "Out.wav");

    @Before
    public void setUp() {
        new File(MainActivity.mainFolder, ".sqlite").mkdirs();
    }

    @After
    public void tearDown() {
        wav.delete();
        out.delete();
    }

    /** A mono WAV as AudioRecorder writes it: the 44-byte header, then the samples. */
    private static void write(File file, int bits, int[] samples) throws Exception {
        // For example, 16 bits and 10 × 1024 samples give 20480 data bytes and a 20524-byte file.
        int dataLen = samples.length * bits / 8;
        ByteBuffer b = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after the first 8 bytes. Then come a 16-byte fmt chunk,
        // PCM format 1, one channel, a byte rate of RATE × bits / 8 and a block align of bits / 8.
        b.put("RIFF".getBytes()).putInt(36 + dataLen).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * bits / 8)
                .putShort((short) (bits / 8)).putShort((short) bits).put("data".getBytes()).putInt(dataLen);
        for (int s : samples) {
            if (bits == 8) {
                // 8-bit WAV samples are unsigned, so 0 is stored as 128.
                b.put((byte) (s + 128));
            } else {
                b.putShort((short) s);
            }
        }
        Files.write(file.toPath(), b.array());
    }

    private static int[] read(File file, int bits) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The output's RIFF and data size fields must agree with its length, so any pass that
        // rewrites the data must also rewrite the header.
        assertEquals(file.length() - 8, b.getInt(4));
        assertEquals(file.length() - 44, b.getInt(40));
        int[] samples = new int[(int) (file.length() - 44) * 8 / bits];
        for (int i = 0; i < samples.length; i++) {
            // Reverses write: 8-bit bytes are read unsigned and shifted back by 128, and 16-bit
            // values are read as signed shorts.
            samples[i] = bits == 8 ? (b.get(44 + i) & 0xff) - 128 : b.getShort(44 + 2 * i);
        }
        return samples;
    }

    /** Writes the samples, filters them and reads back the result. */
    private int[] filter(int bits, int[] samples, AudioFilter.PassType passType) throws Exception {
        write(wav, bits, samples);
        CheapSoundFile.create(wav.getPath(), null).filter(out, passType);
        return read(out, bits);
    }

    /**
     * The largest jump between neighbouring samples; 0 when there are fewer than two samples.
     */
    private static int maxStep(int[] samples) {
        int max = 0;
        for (int i = 1; i < samples.length; i++) {
            max = Math.max(max, Math.abs(samples[i] - samples[i - 1]));
        }
        return max;
    }

    /** Opens a 10-frame tone in the editor and waits until the trial check closes it. */
    private EditorActivity open() throws Exception {
        int[] samples = new int[10 * FRAME];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (int) (8000 * Math.sin(i * 0.06));
        }
        write(wav, 16, samples);
        RecordItem item = new RecordItem(RecordItem.TYPE_FILE, wav.getPath(), "Voice", "wav",
                System.currentTimeMillis(), "00:00", wav.length(), 0, false, false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                .putExtra("RECORD_ITEM", item);
        // setup() runs create, start and resume before the loop below.
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();

        // The file is read on threads whose results are posted to the main looper
        long deadline = System.currentTimeMillis() + 10000;
        while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void editorLoadsWavIntoWaveformBeforeTrialCheckClosesIt() throws Exception {
        // 232 ms matches the file, 10 × 1024 / 44100 ≈ 0.232 s; the second argument means no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(232, 0));
        EditorActivity activity = open();
        WaveformView waveform = activity.findViewById(R.id.waveform_view);
        // The editor showed this toast before finishing, yet the waveform is still loaded.
        assertEquals(activity.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
        assertTrue(waveform.hasSoundFile() && waveform.maxPos() > 0);
        // The waveform spans the 10 frames' duration
        assertEquals(10.0 * FRAME / RATE, waveform.pixelsToSeconds(waveform.maxPos()), 0.01);
        // Converting back gives the file's 10 frames.
        assertEquals(10, waveform.secondsToFrames(waveform.pixelsToSeconds(waveform.maxPos())));

        // A long tap selects; both markers are then laid out at their 100 x 36 dp size
        activity.waveformLongTouch(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        float density = activity.getResources().getDisplayMetrics().density;
        for (int id : new int[]{R.id.start_marker, R.id.end_marker}) {
            MarkerView marker = activity.findViewById(id);
            assertEquals(View.VISIBLE, marker.getVisibility());
            // Sizes in pixels are dp × density, rounded.
            assertEquals(Math.round(100 * density), marker.getWidth());
            assertEquals(Math.round(36 * density), marker.getHeight());
        }

        // Each move near the right edge keeps one scroll loop going, which takes one step at once
        MarkerView end = activity.findViewById(R.id.end_marker);
        activity.markerTouchStart(end, 0);
        // Five moves, at 20, 40, 60, 80 and 100 px.
        for (int x = 20; x <= 100; x += 20) {
            activity.markerTouchMove(end, x);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // One step of 10 dp, in pixels.
        assertEquals((int) (10 * density), waveform.getOffset());
        activity.markerTouchEnd(end);
    }

    @Test
    public void longTapBeforeThePlayerIsPreparedStillSelects() throws Exception {
        // The provider waits on this latch for up to 10 seconds before reporting media info, so
        // the player is not yet prepared when the long tap comes.
        CountDownLatch prepared = new CountDownLatch(1);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            try {
                prepared.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return new ShadowMediaPlayer.MediaInfo(232, 0);
        });
        EditorActivity activity = open();
        activity.waveformLongTouch(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.end_marker).getVisibility());
        // Releases any thread still waiting in the provider.
        prepared.countDown();
    }

    @Test
    public void filterReloadReleasesThePreviousPlayer() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(232, 0));
        EditorActivity activity = open();
        // mMediaPlayer is private, so it is read by reflection.
        Field player = EditorActivity.class.getDeclaredField("mMediaPlayer");
        player.setAccessible(true);
        MediaPlayer first = (MediaPlayer) player.get(activity);
        activity.findViewById(R.id.expand_more_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.item_more_normalize).performClick();
        long deadline = System.currentTimeMillis() + 10000;
        // Polls until the editor holds a new player, advancing the looper 100 ms per pass, for up
        // to 10 seconds.
        while (player.get(activity) == first && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(player.get(activity) != first);
        // END is the state a ShadowMediaPlayer enters after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void cutLeavesOtherFramesAndExportKeepsChosenOnes() throws Exception {
        // Frame i holds the constant i * 1000, so a frame's gain names it
        int[] samples = new int[10 * FRAME];
        for (int i = 0; i < samples.length; i++) {
            // Integer division gives the frame index: sample 2500 is in frame 2 and holds 2000.
            samples[i] = i / FRAME * 1000;
        }
        write(wav, 16, samples);
        CheapSoundFile soundFile = CheapSoundFile.create(wav.getPath(), null);
        assertEquals(10, soundFile.getNumFrames());

        // Removes frames 2, 3 and 4.
        soundFile.delete(out, 2, 5);
        CheapSoundFile cut = CheapSoundFile.create(out.getPath(), null);
        assertArrayEquals(new int[]{0, 1000, 5000, 6000, 7000, 8000, 9000},
                Arrays.copyOf(cut.getFrameGains(), cut.getNumFrames()));
        // Seven frames remain.
        assertEquals(7 * FRAME, read(out, 16).length);

        // Exports frames 3, 4 and 5 of the original file, overwriting the cut file.
        soundFile.export(out, 3, 6);
        CheapSoundFile part = CheapSoundFile.create(out.getPath(), null);
        assertArrayEquals(new int[]{3000, 4000, 5000}, Arrays.copyOf(part.getFrameGains(), part.getNumFrames()));
        assertEquals(soundFile.getPartSize(3, 6), out.length() - 44);
        // 3 frames × 1024 samples × 2 bytes.
        assertEquals(3 * FRAME * 2, soundFile.getPartSize(3, 6));
    }

    @Test
    public void filtersNormalizeRemoveOffsetAndSmooth() throws Exception {
        int[] sine = new int[4 * FRAME];
        int[] offsetSine = new int[4 * FRAME];
        int[] square = new int[4 * FRAME];
        for (int i = 0; i < sine.length; i++) {
            // A step of π/64 per sample gives a period of 128 samples; an amplitude of 40 is far
            // below 8-bit full scale, so normalizing must raise it.
            sine[i] = (int) Math.round(40 * Math.sin(i * Math.PI / 64));
            offsetSine[i] = 5000 + (int) (4000 * Math.sin(i * Math.PI / 64));
            // Flips between +8000 and -8000 every 20 samples, so each edge is a step of 16000.
            square[i] = i / 20 % 2 == 0 ? 8000 : -8000;
        }

        // Normalize (8-bit): the peak reaches full scale
        int[] normalized = filter(8, sine, AudioFilter.PassType.Normalize);
        // Allows 1 either side of 127.
        assertEquals(127, Arrays.stream(normalized).map(Math::abs).max().getAsInt(), 1);

        // High-pass: the offset is gone, the tone stays
        int[] highpassed = filter(16, offsetSine, AudioFilter.PassType.Highpass);
        // The first 2048 samples are left out of the checks.
        int[] tail = Arrays.copyOfRange(highpassed, 2 * FRAME, 4 * FRAME);
        // The 5000 offset must fall to a mean within 100 of zero, while peaks keep above 3500 of
        // the original 4000.
        assertEquals(0, Arrays.stream(tail).average().getAsDouble(), 100);
        assertTrue(Arrays.stream(tail).max().getAsInt() > 3500);

        // Low-pass: the square wave's edges are spread over several samples
        int[] lowpassed = filter(16, square, AudioFilter.PassType.Lowpass);
        // The largest step must fall below half the original, that is under 8000, while peaks
        // above 7000 show the level is kept.
        assertTrue(maxStep(lowpassed) < maxStep(square) / 2);
        assertTrue(Arrays.stream(lowpassed).max().getAsInt() > 7000);
    }
}
