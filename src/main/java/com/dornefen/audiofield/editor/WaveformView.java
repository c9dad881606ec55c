/*
 * Draws the normalized frame gains of a CheapSoundFile as vertical lines, one column per pixel,
 * with the selected range in its own colour and a playback line. It also converts between pixels,
 * milliseconds, seconds and frames at the current zoom. The caller supplies start, end, offset and
 * playback through setParameters and setPlayback, and a zoom change with rescale moves them to the
 * same times. Touches go to a scale detector that steps the zoom and a gesture detector that
 * reports fling and long press, and one-finger down, move and up go to the listener. setSoundFile
 * and then recomputeHeights must run before anything is drawn.
 */
package com.dornefen.audiofield.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Draws the frame gains of a sound file, one vertical line a pixel, at one of several zoom levels.
 * Positions (start, end, offset, playback) are in pixels at the current zoom level.
 */
public class WaveformView extends View {

    public interface WaveformListener {
        void waveformTouchStart(float x);

        void waveformTouchMove(float x);

        void waveformTouchEnd();

        void waveformFling(float x);

        void waveformLongTouch(float x);

        void waveformZoomIn();

        void waveformZoomOut();

        void waveformDraw();
    }

    /**
     * Density-independent pixels per frame at each zoom level.
     */
    private static final float[] ZOOM_FACTORS = {1 / 16f, 1 / 8f, 1 / 4f, 1 / 2f, 1, 2, 4};
    /**
     * Level 4 draws one density-independent pixel per frame.
     */
    private static final int DEFAULT_ZOOM_LEVEL = 4;
    /**
     * Space kept free under the waveform, where the end marker's layout expects it.
     */
    private static final int BOTTOM_PADDING_DP = 22;
    /**
     * The pinch scale gathered since the last step must pass 1.5, or drop below about 0.667, to
     * change one level.
     */
    private static final float PINCH_STEP = 1.5f;

    private final Paint mSelectedPaint = new Paint();
    private final Paint mUnselectedPaint = new Paint();
    private final Paint mPlaybackPaint = new Paint();
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private WaveformListener mListener;
    private CheapSoundFile mSoundFile;
    private float[] mHeights;
    private float mDensity = 1;
    private int mZoomLevel = DEFAULT_ZOOM_LEVEL;
    private int mStart;
    private int mEnd;
    private int mOffset;
    /**
     * -1 means no playback position.
     */
    private int mPlayback = -1;
    private boolean mIsSelection;
    /**
     * Set by a fling during the current event, so ACTION_UP skips waveformTouchEnd.
     */
    private boolean mFlung;
    private float mPinchScale;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSelectedPaint.setColor(Color.rgb(128, 222, 234));
        mUnselectedPaint.setColor(Color.rgb(158, 158, 158));
        mPlaybackPaint.setColor(Color.WHITE);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                mFlung = true;
                // The detectors are fed only once a listener is set, so mListener is not null
                // here.
                mListener.waveformFling(velocityX);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mListener.waveformLongTouch(e.getX());
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mPinchScale = 1;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // E.g. factors 1.2 and then 1.3 multiply to 1.56, which zooms in one level and
                // resets to 1, so the next level needs another 1.5 times.
                mPinchScale *= detector.getScaleFactor();
                if (mPinchScale > PINCH_STEP && mZoomLevel < ZOOM_FACTORS.length - 1) {
                    setZoomLevel(mZoomLevel + 1, true);
                    mListener.waveformZoomIn();
                    mPinchScale = 1;
                } else if (mPinchScale < 1 / PINCH_STEP && mZoomLevel > 0) {
                    setZoomLevel(mZoomLevel - 1, true);
                    mListener.waveformZoomOut();
                    mPinchScale = 1;
                }
                return true;
            }
        });
    }

    public void setListener(WaveformListener listener) {
        mListener = listener;
    }

    public void setDensity(float density) {
        mDensity = density;
    }

    public boolean hasSoundFile() {
        return mSoundFile != null;
    }

    public void setSoundFile(CheapSoundFile soundFile) {
        mSoundFile = soundFile;
        // Nothing is drawn until recomputeHeights has filled the heights again.
        mHeights = null;
    }

    /**
     * Scales the gains to 0..1 of the loudest frame and picks the zoom level: the closest one at
     * which the whole file fits the view's width, else the widest.
     */
    public void recomputeHeights(float density) {
        mDensity = density;
        int numFrames = mSoundFile.getNumFrames();
        int[] gains = mSoundFile.getFrameGains();
        int maxGain = 0;
        for (int i = 0; i < numFrames; i++) {
            maxGain = Math.max(maxGain, gains[i]);
        }
        mHeights = new float[numFrames];
        for (int i = 0; i < numFrames; i++) {
            // If every gain is 0, all heights are 0 rather than a division by zero.
            mHeights[i] = maxGain > 0 ? (float) gains[i] / maxGain : 0;
        }

        int width = getMeasuredWidth();
        mZoomLevel = DEFAULT_ZOOM_LEVEL;
        // Before layout the width is 0 and the default level is kept.
        if (width > 0) {
            mZoomLevel = 0;
            // E.g. 1000 frames at density 2 in 1080 pixels: levels 1, 2 and 3 need 250, 500 and
            // 1000 pixels and fit, level 4 needs 2000, so the level stays 3; if none fits, it
            // stays 0.
            while (mZoomLevel < ZOOM_FACTORS.length - 1 &&
                    numFrames * ZOOM_FACTORS[mZoomLevel + 1] * mDensity <= width) {
                mZoomLevel++;
            }
        }
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    /**
     * With rescale, start, end, playback and offset are moved to the same times at the new level,
     * the offset keeping the view's centre in place.
     */
    public void setZoomLevel(int zoomLevel, boolean rescale) {
        // The ratio is taken before mZoomLevel changes, e.g. from level 4 to 5 it is 2 / 1 = 2.
        double ratio = (double) ZOOM_FACTORS[zoomLevel] / ZOOM_FACTORS[mZoomLevel];
        mZoomLevel = zoomLevel;
        if (rescale) {
            mStart = rescale(mStart, ratio);
            mEnd = rescale(mEnd, ratio);
            mPlayback = rescale(mPlayback, ratio);
            int halfWidth = getMeasuredWidth() / 2;
            // E.g. offset 100, half width 200 and ratio 2 give 300 * 2 - 200 = 400, keeping the
            // same time at the centre.
            int offset = (int) ((mOffset + halfWidth) * ratio) - halfWidth;
            // When the waveform is narrower than the view, the upper bound is negative and the
            // offset becomes 0.
            mOffset = Math.max(0, Math.min(maxPos() - getMeasuredWidth(), offset));
        }
    }

    private static int rescale(int position, double ratio) {
        // Negative positions mean "none" and stay as they are
        return position < 0 ? position : (int) (position * ratio + 0.5);
    }

    private float pixelsPerFrame() {
        return ZOOM_FACTORS[mZoomLevel] * mDensity;
    }

    private double pixelsPerSecond() {
        // Frames per second times pixels per frame, e.g. 44100 / 1024 ≈ 43.07 frames a second at 1
        // dp and density 2 gives ≈ 86.13.
        return pixelsPerFrame() * mSoundFile.getSampleRate() / (double) mSoundFile.getSamplesPerFrame();
    }

    /**
     * The waveform's width in pixels at the current zoom level.
     */
    public int maxPos() {
        // Truncated to whole pixels.
        return (int) (mSoundFile.getNumFrames() * pixelsPerFrame());
    }

    public int millisecsToPixels(int msecs) {
        return (int) (msecs * pixelsPerSecond() / 1000 + 0.5);
    }

    public int pixelsToMillisecs(int pixels) {
        return (int) (pixels * 1000 / pixelsPerSecond() + 0.5);
    }

    public double pixelsToSeconds(int pixels) {
        return pixels / pixelsPerSecond();
    }

    public int secondsToFrames(double seconds) {
        // Rounds to the nearest frame for non-negative times.
        return (int) (seconds * mSoundFile.getSampleRate() / mSoundFile.getSamplesPerFrame() + 0.5);
    }

    public void setPlayback(int pos) {
        mPlayback = pos;
    }

    public void setParameters(int start, int end, int offset, boolean isSelection) {
        mStart = start;
        mEnd = end;
        mOffset = offset;
        mIsSelection = isSelection;
    }

    public int getStart() {
        return mStart;
    }

    public int getEnd() {
        return mEnd;
    }

    public int getOffset() {
        return mOffset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mHeights == null) {
            return;
        }
        int width = getMeasuredWidth();
        // The centre line of the area above the bottom padding; each line reaches halfHeight above
        // and below it.
        float halfHeight = (getMeasuredHeight() - BOTTOM_PADDING_DP * mDensity) / 2;
        float pixelsPerFrame = pixelsPerFrame();
        int maxPos = maxPos();
        for (int x = 0; x < width && mOffset + x < maxPos; x++) {
            int pos = mOffset + x;
            // The loudest of the frames this pixel covers
            int first = (int) (pos / pixelsPerFrame);
            // last is at least first + 1, so when a frame spans several pixels each pixel still
            // shows one frame. E.g. at 0.25 pixels per frame, pos 10 covers frames 40..43; at 4,
            // pos 10 covers frame 2.
            int last = Math.min(Math.max((int) ((pos + 1) / pixelsPerFrame), first + 1), mHeights.length);
            float height = 0;
            for (int i = first; i < last; i++) {
                height = Math.max(height, mHeights[i]);
            }
            // At least one pixel each way, so silent frames still show.
            height = Math.max(height * halfHeight, 1);
            // The selection runs from mStart inclusive to mEnd exclusive.
            Paint paint = mIsSelection && pos >= mStart && pos < mEnd ? mSelectedPaint : mUnselectedPaint;
            canvas.drawLine(x, halfHeight - height, x, halfHeight + height, paint);
        }
        // Drawn only inside the visible range; -1 is not drawn while the offset is 0 or more.
        if (mPlayback >= mOffset && mPlayback < mOffset + width) {
            canvas.drawLine(mPlayback - mOffset, 0, mPlayback - mOffset, 2 * halfHeight, mPlaybackPaint);
        }
        if (mListener != null) {
            // The listener hears of each draw that had heights to draw.
            mListener.waveformDraw();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mListener == null) {
            return super.onTouchEvent(event);
        }
        // Cleared before the detectors run, so it reflects only this event.
        mFlung = false;
        // Both detectors see every event, multi-touch included.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // A pinch zooms only; a second finger also cancels the long touch in the gesture detector
        if (mScaleDetector.isInProgress() || event.getPointerCount() > 1) {
            return true;
        }
        // The masked action ignores the pointer index, so these cases match the one-finger events.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mListener.waveformTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                mListener.waveformTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                // A fling ends the touch itself
                if (!mFlung) {
                    mListener.waveformTouchEnd();
                }
                break;
        }
        return true;
    }
}
