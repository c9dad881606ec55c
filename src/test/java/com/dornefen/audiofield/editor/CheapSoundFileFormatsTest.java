/*
 * Checks how CheapSoundFile reads AMR, MP3 and AAC files. Each test builds a small file, and
 * cutAndExport then removes and exports frames and compares the results byte for byte with the
 * source frames. The rest of each test checks sample rate, frame size, part sizes and per-frame
 * gains. The AMR file is assembled by hand and the MP3 is encoded in process with LameEncoder. The
 * AAC file is made and decoded by ffmpeg run as a child process, which must be on the path. Plain
 * JUnit, without Robolectric.
 */
package com.dornefen.audiofield.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dornefen.audiofield.AudioCodecs;

import de.sciss.jump3r.lowlevel.LameEncoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Random;

import javax.sound.sampled.AudioFormat;

public class CheapSoundFileFormatsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Cuts frames [2, 5) and exports [1, 4): both read back with the frames chosen, byte for byte,
     * and getPartSize counts them.
     */
    private CheapSoundFile cutAndExport(File file, int codec) throws IOException {
        CheapSoundFile sound = CheapSoundFile.create(file.getPath(), null);
        assertEquals(codec, sound.getCodec());
        int frames = sound.getNumFrames();
        // The outputs keep the input's extension, such as ".3gp".
        String extension = file.getName().substring(file.getName().lastIndexOf('.'));

        File cutFile = new File(folder.getRoot(), "cut" + extension);
        sound.delete(cutFile, 2, 5);
        CheapSoundFile cut = CheapSoundFile.create(cutFile.getPath(), null);
        // Removing frames 2, 3 and 4 leaves three fewer.
        assertEquals(frames - 3, cut.getNumFrames());
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        kept.write(frameBytes(sound, 0, 2));
        kept.write(frameBytes(sound, 5, frames));
        assertArrayEquals(kept.toByteArray(), frameBytes(cut, 0, frames - 3));
        // getPartSize over the whole cut file counts exactly the kept frame bytes.
        assertEquals(kept.size(), cut.getPartSize(0, frames));

        File partFile = new File(folder.getRoot(), "part" + extension);
        sound.export(partFile, 1, 4);
        CheapSoundFile part = CheapSoundFile.create(partFile.getPath(), null);
        assertEquals(3, part.getNumFrames());
        assertArrayEquals(frameBytes(sound, 1, 4), frameBytes(part, 0, 3));
        assertEquals(sound.getPartSize(1, 4), part.getPartSize(0, 3));
        return sound;
    }

    private static byte[] frameBytes(CheapSoundFile sound, int start, int end) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads each frame through the offsets and lengths the parser recorded, so only frame data
        // is compared and the file header is left out.
        RandomAccessFile file = new RandomAccessFile(sound.mInputFile, "r");
        for (int i = start; i < end; i++) {
            byte[] frame = new byte[sound.mFrameLens[i]];
            file.seek(sound.mFrameOffsets[i]);
            file.readFully(frame);
            bytes.write(frame);
        }
        file.close();
        return bytes.toByteArray();
    }

    /**
     * 16-bit mono noise, quiet in the first half and loud in the second.
     */
    private static byte[] noise(int samples) {
        // The fixed seed makes every run produce the same samples.
        Random random = new Random(1);
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            // Below samples / 2 the values lie within ±100; from there on, within ±20000.
            int value = (int) ((i < samples / 2 ? 100 : 20000) * (random.nextDouble() * 2 - 1));
            pcm[2 * i] = (byte) value;
            // Little-endian, low byte first; the arithmetic shift keeps the sign in the high byte.
            pcm[2 * i + 1] = (byte) (value >> 8);
        }
        return pcm;
    }

    /**
     * Loud frames minus quiet ones: 46 dB louder is about 30 steps of 1.5 dB in the global gain.
     */
    private static void assertGainStep(CheapSoundFile sound) {
        int frames = sound.getNumFrames();
        double step = 0;
        // Pairs quiet frame i with loud frame frames / 2 + i, skipping the first three frames. The
        // bounds of 15 and 45 accept half to one and a half times the expected step of about 30.
        for (int i = 3; i < frames / 4; i++) {
            step += sound.getFrameGains()[frames / 2 + i] - sound.getFrameGains()[i];
        }
        // Divides by the number of pairs summed.
        step /= frames / 4 - 3;
        assertTrue("gain step " + step, step > 15 && step < 45);
    }

    /**
     * A 12.2 kbit/s frame whose four subframes code the given fixed codebook gain index.
     */
    private static byte[] amrFrame(int gainIndex) {
        byte[] frame = new byte[32];
        frame[0] = 0x3C;
        int[] gainBits = {59, 63, 67, 92, 104};
        for (int subframe = 0; subframe < 4; subframe++) {
            for (int b = 0; b < 5; b++) {
                // Bit b of the five-bit index, most significant first, goes to position
                // gainBits[b] + subframe, counted from the top bit of byte 1. For index 13
                // (01101), subframe 0 sets positions 63, 67 and 104.
                int position = gainBits[b] + subframe;
                if ((gainIndex >> (4 - b) & 1) != 0) {
                    frame[1 + position / 8] |= 0x80 >> (position % 8);
                }
            }
        }
        return frame;
    }

    @Test
    public void amrFramesCutExportAndGains() throws IOException {
        File file = folder.newFile("voice.3gp");
        OutputStream out = new FileOutputStream(file);
        // A six-byte header that getPartSize leaves out, hence file.length() - 6 below.
        out.write("#!AMR\n".getBytes("US-ASCII"));
        for (int i = 0; i < 16; i++) {
            // Eight 32-byte frames with index 13, then eight with index 22.
            out.write(amrFrame(i < 8 ? 13 : 22));
        }
        out.write(new byte[13]);         // 4.75 kbit/s
        out.write(new byte[] {0x7C});    // no data
        out.close();

        CheapSoundFile sound = cutAndExport(file, AudioCodecs.AMR);
        // The 16 coded frames plus the two short ones.
        assertEquals(18, sound.getNumFrames());
        assertEquals(8000, sound.getSampleRate());
        assertEquals(160, sound.getSamplesPerFrame());
        assertEquals(file.length() - 6, sound.getPartSize(0, 18));
        // The header plus three exported frames, since frames 1 to 3 are all 32 bytes.
        assertEquals(6 + 32 * 3, new File(folder.getRoot(), "part.3gp").length());
        // Steady index plus its prediction from the four subframes before: index * (1 + 1.79)
        assertEquals(36, sound.getFrameGains()[7]);
        // 22 × 2.79 ≈ 61 here, as 13 × 2.79 ≈ 36 above; frames 7 and 15 each end a run, so every
        // earlier subframe the prediction uses carries the same index.
        assertEquals(61, sound.getFrameGains()[15]);
        assertEquals(40, sound.getFrameGains()[16]);
        assertEquals(0, sound.getFrameGains()[17]);
    }

    @Test
    public void mp3FramesCutExportAndGains() throws IOException {
        // The two rates cover both frame sizes asserted below: 1152 samples above 32000 Hz and 576
        // at 16000 Hz.
        for (int rate : new int[] {44100, 16000}) {
            LameEncoder lame = new LameEncoder(new AudioFormat(rate, 16, 1, true, false), 64,
                    LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
            // Two seconds of mono samples.
            byte[] pcm = noise(rate * 2);
            byte[] mp3 = new byte[lame.getMP3BufferSize()];
            File file = new File(folder.getRoot(), "voice.mp3");
            OutputStream out = new FileOutputStream(file);
            for (int off = 0; off < pcm.length; off += lame.getPCMBufferSize()) {
                // The last chunk is cut to what remains of pcm; each call returns how many MP3
                // bytes it placed in the buffer.
                out.write(mp3, 0, lame.encodeBuffer(pcm, off, Math.min(lame.getPCMBufferSize(), pcm.length - off), mp3));
            }
            // Flushes the samples the encoder still holds.
            out.write(mp3, 0, lame.encodeFinish(mp3));
            out.close();

            CheapSoundFile sound = cutAndExport(file, AudioCodecs.MP3);
            int frames = sound.getNumFrames();
            assertEquals(rate, sound.getSampleRate());
            assertEquals(rate > 32000 ? 1152 : 576, sound.getSamplesPerFrame());
            // The whole MP3 file is frame data, so its length equals the size of all its frames.
            assertEquals(file.length(), sound.getPartSize(0, frames));
            assertEquals(sound.getPartSize(1, 4), new File(folder.getRoot(), "part.mp3").length());
            assertGainStep(sound);
        }
    }

    @Test
    public void aacSamplesCutExportAndGains() throws Exception {
        File file = new File(folder.getRoot(), "voice.m4a");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "s16le", "-ar", "16000", "-ac", "1",
                "-i", "-", "-c:a", "aac", "-b:a", "64k", file.getPath()).start();
        // 32000 samples at 16000 Hz is two seconds; closing stdin ends ffmpeg's input.
        ffmpeg.getOutputStream().write(noise(32000));
        ffmpeg.getOutputStream().close();
        // A non-zero exit status fails here, before any parsing.
        assertEquals(0, ffmpeg.waitFor());

        CheapSoundFile sound = cutAndExport(file, AudioCodecs.AAC);
        assertEquals(16000, sound.getSampleRate());
        assertEquals(1024, sound.getSamplesPerFrame());
        assertEquals(-1, sound.getSeekableFrameOffset(1));
        assertGainStep(sound);

        // The exported file plays: its 3 samples decode to 3 * 1024 PCM samples
        Process decode = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-i",
                new File(folder.getRoot(), "part.m4a").getPath(), "-f", "s16le", "-").start();
        // s16le mono uses 2 bytes per sample, so 3 × 1024 samples make 6144 bytes. The output is
        // read before waitFor so the child does not block on a full pipe.
        assertEquals(3 * 1024 * 2, decode.getInputStream().readAllBytes().length);
        assertEquals(0, decode.waitFor());
    }
}
