package com.dornefen.audiofield.editor;

/**
 * Filters PCM samples given as floats in -1..1, block after block; the filter keeps its state
 * between blocks.
 */
public class AudioFilter {

    public enum PassType {
        Normalize, Highpass, Lowpass
    }

    private static final double HIGHPASS_CUTOFF_HZ = 100;
    private static final double LOWPASS_CUTOFF_HZ = 3000;

    private final PassType mPassType;
    private final float mCoefficient;
    private boolean mStarted;
    private float mLastIn;
    private float mLastOut;

    /**
     * peak is the largest sample magnitude of the whole input (0..1), used by Normalize only.
     */
    public AudioFilter(PassType passType, int sampleRate, float peak) {
        mPassType = passType;
        double rc;
        double dt = 1.0 / sampleRate;
        switch (passType) {
            case Highpass:
                rc = 1 / (2 * Math.PI * HIGHPASS_CUTOFF_HZ);
                mCoefficient = (float) (rc / (rc + dt));
                break;
            case Lowpass:
                rc = 1 / (2 * Math.PI * LOWPASS_CUTOFF_HZ);
                mCoefficient = (float) (dt / (rc + dt));
                break;
            default:
                mCoefficient = peak > 0 ? 1 / peak : 1;
                break;
        }
    }

    public void process(float[] samples, int count) {
        for (int i = 0; i < count; i++) {
            float in = samples[i];
            if (!mStarted) {
                // The signal is taken as having held its first value before the start, so a
                // constant offset gives no step at the beginning.
                mLastIn = in;
                mLastOut = mPassType == PassType.Highpass ? 0 : in;
                mStarted = true;
            }
            switch (mPassType) {
                case Normalize:
                    mLastOut = in * mCoefficient;
                    break;
                case Highpass:
                    // One-pole high-pass: passes changes, lets a constant level decay to zero
                    mLastOut = mCoefficient * (mLastOut + in - mLastIn);
                    break;
                case Lowpass:
                    // One-pole low-pass: the output moves a fraction of the way toward the input
                    mLastOut += mCoefficient * (in - mLastOut);
                    break;
            }
            mLastIn = in;
            samples[i] = mLastOut;
        }
    }
}
