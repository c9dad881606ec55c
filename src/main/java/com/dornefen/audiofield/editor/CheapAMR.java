package com.dornefen.audiofield.editor;

import com.dornefen.audiofield.AudioCodecs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Raw AMR-NB as AudioRecorder writes it: the "#!AMR\n" header, then 20 ms frames of 160 samples at
 * 8000 Hz, each starting with a byte whose frame type gives the frame's size.
 */
public class CheapAMR extends CheapSoundFile {

    private static final byte[] HEADER = {'#', '!', 'A', 'M', 'R', '\n'};

    // Bytes of a frame, its header byte included, by frame type: modes 4.75 to 12.2 kbit/s, then
    // the comfort noise frame (8); the types above it carry no speech
    private static final int[] FRAME_SIZES = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};

    private static final int MODE_122 = 7;

    // In a 12.2 kbit/s frame the bits of subframe s's 5-bit fixed codebook gain index, most
    // significant first, lie at these bit positions after the header byte, plus s
    private static final int[] GAIN_INDEX_BITS = {59, 63, 67, 92, 104};

    // The coded gain corrects a prediction from the four subframes before it, by these weights
    private static final double[] GAIN_PREDICTION = {0.68, 0.58, 0.34, 0.19};

    // For the other speech modes, whose gains are coded jointly
    private static final int NEUTRAL_GAIN = 40;

    @Override
    protected void readFile(File inputFile) throws IOException {
        mSampleRate = 8000;
        mSamplesPerFrame = 160;
        FileInputStream stream = new FileInputStream(inputFile);
        ByteBuffer data = stream.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, mFileSize);
        stream.close();

        double[] pastIndices = new double[GAIN_PREDICTION.length];
        int offset = HEADER.length;
        while (offset < mFileSize) {
            int frameType = (data.get(offset) >> 3) & 0x0F;
            int length = FRAME_SIZES[frameType];
            if (offset + length > mFileSize) {
                break;
            }
            int gain = 0;
            if (frameType == MODE_122) {
                gain = getGain(data, offset + 1, pastIndices);
            } else if (frameType < MODE_122) {
                gain = NEUTRAL_GAIN;
            }
            addFrame(offset, length, gain);
            offset += length;
            if (!keepGoing(offset)) {
                break;
            }
        }
    }

    /**
     * The mean over the four subframes of the coded gain index plus its prediction, which grows
     * with the log of the frame's energy.
     */
    private static int getGain(ByteBuffer data, int speechStart, double[] pastIndices) {
        double sum = 0;
        for (int subframe = 0; subframe < 4; subframe++) {
            int index = 0;
            for (int bit : GAIN_INDEX_BITS) {
                int position = bit + subframe;
                index = (index << 1) | ((data.get(speechStart + position / 8) >> (7 - position % 8)) & 1);
            }
            double gain = index;
            for (int i = 0; i < GAIN_PREDICTION.length; i++) {
                gain += GAIN_PREDICTION[i] * pastIndices[i];
            }
            System.arraycopy(pastIndices, 0, pastIndices, 1, pastIndices.length - 1);
            pastIndices[0] = index;
            sum += gain;
        }
        return (int) (sum / 4);
    }

    @Override
    protected void writeParts(File outputFile, int... bounds) throws IOException {
        writeFrames(outputFile, HEADER, bounds);
    }

    @Override
    public int getCodec() {
        return AudioCodecs.AMR;
    }
}
