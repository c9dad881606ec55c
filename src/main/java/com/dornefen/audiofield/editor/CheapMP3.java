package com.dornefen.audiofield.editor;

import com.dornefen.audiofield.AudioCodecs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * MPEG-1, 2 and 2.5 Layer III frames, after an ID3v2 tag if the file has one. The gain of a frame
 * is the global gain of its first granule's first channel.
 */
public class CheapMP3 extends CheapSoundFile {

    // Layer III bitrates in kbit/s by bitrate index, for MPEG-1 and for MPEG-2 and 2.5
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    // MPEG-1 sample rates by index; MPEG-2 halves them and MPEG-2.5 quarters them
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    @Override
    protected void readFile(File inputFile) throws IOException {
        FileInputStream stream = new FileInputStream(inputFile);
        ByteBuffer data = stream.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, mFileSize);
        stream.close();

        int offset = 0;
        if (mFileSize >= 10 && data.get(0) == 'I' && data.get(1) == 'D' && data.get(2) == '3') {
            // The tag's size is 4 bytes of 7 bits each, not counting its 10-byte header and footer
            int size = 0;
            for (int i = 6; i < 10; i++) {
                size = (size << 7) | (data.get(i) & 0x7F);
            }
            offset = 10 + size + ((data.get(5) & 0x10) != 0 ? 10 : 0);
        }

        while (offset + 4 <= mFileSize) {
            int header = data.getInt(offset);
            // 11 sync bits, a known version, Layer III, a valid bitrate and sample rate
            int version = (header >> 19) & 3;
            int bitrateIndex = (header >> 12) & 0x0F;
            int rateIndex = (header >> 10) & 3;
            if ((header >>> 21) != 0x7FF || version == 1 || ((header >> 17) & 3) != 1
                    || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                offset++;
                continue;
            }
            boolean mpeg1 = version == 3;
            int sampleRate = SAMPLE_RATES[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
            int bitrate = (mpeg1 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex] * 1000;
            int padding = (header >> 9) & 1;
            int length = (mpeg1 ? 144 : 72) * bitrate / sampleRate + padding;
            if (offset + length > mFileSize) {
                break;
            }
            mSampleRate = sampleRate;
            mSamplesPerFrame = mpeg1 ? 1152 : 576;

            // Side info follows the header and the 2-byte CRC when the protection bit is 0; the
            // bits before the first global_gain depend on the version and on mono or stereo
            boolean mono = ((header >> 6) & 3) == 3;
            int sideInfo = offset + ((header & 0x10000) == 0 ? 6 : 4);
            int gainBit = mpeg1 ? (mono ? 39 : 41) : (mono ? 30 : 31);
            int bits = ((data.get(sideInfo + gainBit / 8) & 0xFF) << 8) | (data.get(sideInfo + gainBit / 8 + 1) & 0xFF);
            int gain = (bits >> (8 - gainBit % 8)) & 0xFF;

            addFrame(offset, length, gain);
            offset += length;
            if (!keepGoing(offset)) {
                break;
            }
        }
    }

    @Override
    protected void writeParts(File outputFile, int... bounds) throws IOException {
        writeFrames(outputFile, new byte[0], bounds);
    }

    @Override
    public int getCodec() {
        return AudioCodecs.MP3;
    }
}
