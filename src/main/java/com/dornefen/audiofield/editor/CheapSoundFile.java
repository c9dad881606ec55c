package com.dornefen.audiofield.editor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A sound file read as a list of frames, each with its byte range in the file and one gain for the
 * waveform. create() picks the reader by the file's extension; each format writes its own output.
 */
public abstract class CheapSoundFile {

    public interface ProgressListener {
        /**
         * Called while the file is read; returning false stops the reading.
         */
        boolean reportProgress(double fractionComplete);
    }

    protected ProgressListener mProgressListener;
    protected File mInputFile;
    protected int mFileSize;
    protected int mSampleRate;
    protected int mSamplesPerFrame;
    protected int mNumFrames;
    protected long[] mFrameOffsets = new long[64];
    protected int[] mFrameLens = new int[64];
    protected int[] mFrameGains = new int[64];

    /**
     * Returns null for an extension that none of the readers handles.
     */
    public static CheapSoundFile create(String fileName, ProgressListener progressListener) throws IOException {
        File file = new File(fileName);
        String name = file.getName().toLowerCase();
        String extension = name.substring(name.lastIndexOf('.') + 1);
        CheapSoundFile soundFile;
        switch (extension) {
            case "3gp":
                soundFile = new CheapAMR();
                break;
            case "mp3":
                soundFile = new CheapMP3();
                break;
            case "m4a":
            case "mp4":
                soundFile = new CheapAAC();
                break;
            case "wav":
                soundFile = new CheapWAV();
                break;
            default:
                return null;
        }
        soundFile.mProgressListener = progressListener;
        soundFile.mInputFile = file;
        soundFile.mFileSize = (int) file.length();
        soundFile.readFile(file);
        return soundFile;
    }

    /**
     * Reads the frames of the file, calling addFrame for each one in order.
     */
    protected abstract void readFile(File inputFile) throws IOException;

    /**
     * Writes a playable file of this format from the frames in the given ranges. Bounds come in pairs:
     * frames [bounds[0], bounds[1]), then [bounds[2], bounds[3]) and so on.
     */
    protected abstract void writeParts(File outputFile, int... bounds) throws IOException;

    /**
     * One of the AudioCodecs values.
     */
    public abstract int getCodec();

    protected void addFrame(long offset, int length, int gain) {
        if (mNumFrames == mFrameLens.length) {
            int size = mNumFrames * 2;
            mFrameOffsets = Arrays.copyOf(mFrameOffsets, size);
            mFrameLens = Arrays.copyOf(mFrameLens, size);
            mFrameGains = Arrays.copyOf(mFrameGains, size);
        }
        mFrameOffsets[mNumFrames] = offset;
        mFrameLens[mNumFrames] = length;
        mFrameGains[mNumFrames] = gain;
        mNumFrames++;
    }

    /**
     * Writes header, then the bytes of the frames in the given ranges, as writeParts takes them.
     */
    protected void writeFrames(File outputFile, byte[] header, int... bounds) throws IOException {
        FileInputStream in = new FileInputStream(mInputFile);
        FileOutputStream out = new FileOutputStream(outputFile);
        out.write(header);
        for (int i = 0; i < bounds.length; i += 2) {
            for (int frame = bounds[i]; frame < bounds[i + 1]; frame++) {
                in.getChannel().transferTo(mFrameOffsets[frame], mFrameLens[frame], out.getChannel());
            }
        }
        out.close();
        in.close();
    }

    /**
     * Reports how far the reading has got; false means the listener asked to stop.
     */
    protected boolean keepGoing(long position) {
        return mProgressListener == null || mProgressListener.reportProgress((double) position / mFileSize);
    }

    public int getNumFrames() {
        return mNumFrames;
    }

    public int[] getFrameGains() {
        return mFrameGains;
    }

    public int getSamplesPerFrame() {
        return mSamplesPerFrame;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getFileSizeBytes() {
        return mFileSize;
    }

    /**
     * The byte offset of a frame in the file, or -1 where it can't be reached by bytes.
     */
    public long getSeekableFrameOffset(int frame) {
        if (frame < 0 || frame >= mNumFrames) {
            return -1;
        }
        return mFrameOffsets[frame];
    }

    /**
     * The bytes of audio data in frames [startFrame, endFrame).
     */
    public long getPartSize(int startFrame, int endFrame) {
        long size = 0;
        for (int i = Math.max(startFrame, 0); i < Math.min(endFrame, mNumFrames); i++) {
            size += mFrameLens[i];
        }
        return size;
    }

    public void export(File outputFile, int startFrame, int endFrame) throws IOException {
        writeParts(outputFile, startFrame, endFrame);
    }

    public void delete(File outputFile, int startFrame, int endFrame) throws IOException {
        writeParts(outputFile, 0, startFrame, endFrame, mNumFrames);
    }

    public void filter(File outputFile, AudioFilter.PassType passType) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void copyFile(File inputFile, File outputFile) throws IOException {
        InputStream in = new FileInputStream(inputFile);
        OutputStream out = new FileOutputStream(outputFile);
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        out.close();
        in.close();
    }
}
