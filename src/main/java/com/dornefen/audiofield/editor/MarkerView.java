/*
 * Passes touches on a marker image to a listener once one is set: down gives start with the screen
 * x, move gives move, and up or cancel gives end. Every event is then consumed. Without a
 * listener, the ImageView's own handling applies.
 */
package com.dornefen.audiofield.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A selection marker over the waveform that reports drags to its listener with the raw x.
 */
public class MarkerView extends ImageView {

    public interface MarkerListener {
        void markerTouchStart(MarkerView marker, float rawX);

        void markerTouchMove(MarkerView marker, float rawX);

        void markerTouchEnd(MarkerView marker);
    }

    private MarkerListener mListener;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(MarkerListener listener) {
        mListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mListener == null) {
            return super.onTouchEvent(event);
        }
        // Raw x is in screen coordinates, so the positions in a drag stay comparable even while
        // the marker itself is moved.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The marker takes focus on each touch down.
                requestFocus();
                mListener.markerTouchStart(this, event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                mListener.markerTouchMove(this, event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mListener.markerTouchEnd(this);
                break;
        }
        // Consuming the down event keeps the rest of the gesture coming to this view.
        return true;
    }
}
