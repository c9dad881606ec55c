/*
 * Reads a RIFF WAVE file by walking its chunks up to "data", taking channels, sample rate and bit
 * depth from "fmt ". It then cuts the sample data into blocks of 1024 samples per channel, and
 * each block becomes a frame whose gain is its peak magnitude. writeParts puts a new 44-byte
 * header sized to the chosen blocks in front of their bytes. filter reads each block back at its
 * recorded offset, turns it into floats scaled to full scale, runs it through an AudioFilter and
 * writes it out with fresh header. Both writers build the header from the fields readFile set, so
 * readFile must have run first.
 */
package com.dornefen.audiofield.editor;

import com.dornefen.audiofield.AudioCodecs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A PCM WAV file (8-bit unsigned or 16-bit signed little-endian), read as blocks of samples. A
 * block's gain is its largest sample magnitude (0..128 for 8-bit, 0..32768 for 16-bit).
 */
public class CheapWAV extends CheapSoundFile {

    /**
     * The last block may be shorter than this.
     */
    private static final int SAMPLES_PER_FRAME = 1024;

    /**
     * Set from the fmt chunk; header and filter rebuild the output format from them.
     */
    private int mChannels;
    private int mBitDepth;

    @Override
    protected void readFile(File inputFile) throws IOException {
        mSamplesPerFrame = SAMPLES_PER_FRAME;
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(inputFile)));
        try {
            byte[] chunkHeader = new byte[8];
            in.readFully(chunkHeader); // "RIFF" and its size
            in.readFully(chunkHeader, 0, 4); // "WAVE"
            // position counts the bytes consumed so far, so frame offsets are offsets in the file;
            // 12 is the RIFF header plus "WAVE".
            long position = 12;
            long dataLen;
            while (true) {
                in.readFully(chunkHeader);
                String id = new String(chunkHeader, 0, 4, "US-ASCII");
                // The chunk size is an unsigned little-endian 32-bit value.
                long size = ByteBuffer.wrap(chunkHeader, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
                position += 8;
                if (id.equals("data")) {
                    // The stream now sits on the first sample byte, and position is its file
                    // offset.
                    dataLen = size;
                    break;
                }
                // Chunks are padded to an even size
                long padded = size + (size & 1);
                if (id.equals("fmt ")) {
                    // In the WAVE format chunk, channels are at byte 2, the sample rate at 4 and
                    // bits per sample at 14.
                    byte[] fmt = new byte[(int) padded];
                    in.readFully(fmt);
                    ByteBuffer buffer = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                    mChannels = buffer.getShort(2);
                    mSampleRate = buffer.getInt(4);
                    mBitDepth = buffer.getShort(14);
                } else {
                    in.skipBytes((int) padded);
                }
                position += padded;
            }

            int bytesPerSample = mBitDepth / 8;
            // E.g. stereo 16-bit gives 1024 * 2 * 2 = 4096 bytes per block.
            byte[] block = new byte[SAMPLES_PER_FRAME * mChannels * bytesPerSample];
            long end = position + dataLen;
            while (position < end) {
                // False from the listener returns early and keeps the blocks added so far.
                if (!keepGoing(position)) {
                    return;
                }
                // E.g. 10000 data bytes with 4096-byte blocks give 4096, 4096 and 1808.
                int len = (int) Math.min(block.length, end - position);
                in.readFully(block, 0, len);
                int peak = 0;
                for (int i = 0; i + bytesPerSample <= len; i += bytesPerSample) {
                    // 8-bit samples 0..255 become -128..127; for 16-bit the signed high byte
                    // carries the sign, e.g. 0x00 0x80 gives -32768, magnitude 32768. Every
                    // channel's sample counts toward the peak.
                    int sample = bytesPerSample == 1 ? (block[i] & 0xff) - 128 : (block[i] & 0xff) | (block[i + 1] << 8);
                    peak = Math.max(peak, Math.abs(sample));
                }
                addFrame(position, len, peak);
                position += len;
            }
        } finally {
            in.close();
        }
    }

    @Override
    protected void writeParts(File outputFile, int... bounds) throws IOException {
        long dataLen = 0;
        for (int i = 0; i < bounds.length; i += 2) {
            // getPartSize clamps each range to the frames that exist.
            dataLen += getPartSize(bounds[i], bounds[i + 1]);
        }
        writeFrames(outputFile, header(dataLen), bounds);
    }

    /**
     * Writes the whole file with its samples passed through an AudioFilter of the given type.
     */
    @Override
    public void filter(File outputFile, AudioFilter.PassType passType) throws IOException {
        // The peak of the whole file as a fraction of full scale, e.g. 16384 in a 16-bit file
        // gives 0.5, is passed to the filter.
        int bytesPerSample = mBitDepth / 8;
        float fullScale = bytesPerSample == 1 ? 128f : 32768f;
        int peak = 0;
        for (int i = 0; i < mNumFrames; i++) {
            peak = Math.max(peak, mFrameGains[i]);
        }
        AudioFilter audioFilter = new AudioFilter(passType, mSampleRate, peak / fullScale);

        OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));
        RandomAccessFile in = new RandomAccessFile(mInputFile, "r");
        try {
            out.write(header(getPartSize(0, mNumFrames)));
            byte[] block = new byte[SAMPLES_PER_FRAME * mChannels * bytesPerSample];
            float[] samples = new float[SAMPLES_PER_FRAME * mChannels];
            for (int frame = 0; frame < mNumFrames; frame++) {
                int len = mFrameLens[frame];
                // Each block is read again at its recorded offset, past the input's header.
                in.seek(mFrameOffsets[frame]);
                in.readFully(block, 0, len);
                // count covers all channels' samples, interleaved as in the file.
                int count = len / bytesPerSample;
                for (int i = 0; i < count; i++) {
                    int b = i * bytesPerSample;
                    int sample = bytesPerSample == 1 ? (block[b] & 0xff) - 128 : (block[b] & 0xff) | (block[b + 1] << 8);
                    samples[i] = sample / fullScale;
                }
                audioFilter.process(samples, count);
                for (int i = 0; i < count; i++) {
                    int b = i * bytesPerSample;
                    int sample = Math.round(samples[i] * fullScale);
                    // Clamps to -32768..32767 for 16-bit or -128..127 for 8-bit, so the bytes
                    // written below hold the rounded value.
                    sample = Math.max((int) -fullScale, Math.min((int) fullScale - 1, sample));
                    if (bytesPerSample == 1) {
                        block[b] = (byte) (sample + 128);
                    } else {
                        // Little-endian: the low byte first, then the high byte.
                        block[b] = (byte) sample;
                        block[b + 1] = (byte) (sample >> 8);
                    }
                }
                // The block is rewritten in place, so it keeps its input length.
                out.write(block, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    @Override
    public int getCodec() {
        return AudioCodecs.PCM;
    }

    /**
     * The 44-byte header of a PCM WAV holding dataLen bytes of samples in this file's format.
     */
    private byte[] header(long dataLen) {
        // Bytes per sample frame, e.g. 4 for stereo 16-bit; the byte rate is the sample rate times
        // this.
        int blockAlign = mChannels * mBitDepth / 8;
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its first 8 bytes: 36 header bytes plus the data.
        h.put(new byte[]{'R', 'I', 'F', 'F'}).putInt((int) (dataLen + 36));
        h.put(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '}).putInt(16);
        // Format tag 1 marks PCM; the fmt chunk written here is 16 bytes.
        h.putShort((short) 1).putShort((short) mChannels).putInt(mSampleRate).putInt(mSampleRate * blockAlign);
        h.putShort((short) blockAlign).putShort((short) mBitDepth);
        h.put(new byte[]{'d', 'a', 't', 'a'}).putInt((int) dataLen);
        return h.array();
    }
}
