/*
 * Custom Android view that draws audio in one of two modes: a bar envelope that scrolls as volume
 * samples arrive one at a time, or a waveform line drawn from a copied sample array. onSizeChanged
 * derives the midline, the usable width and how many bars fit. setNewVolume and setSoundData
 * update state and invalidate, and onDraw picks the mode from visualizationNumber, which init sets
 * to 2.
 */
package com.dornefen.audiofield;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;

public class VisualizationView extends View {

    private static final short MAX_AMPLITUDE = Short.MAX_VALUE;

    /**
     * This variable stores all volume changes, divided by the maximum amplitude
     */
    private LinkedList<Float> envelope = new LinkedList<>();

    /**
     * This variable tells how many bars which must be visible.
     */
    private int size = 0;

    /**
     * Horizontal distance between bars in pixels
     */
    private int speed = 6;

    /**
     * Paint which is used to draw data
     */
    private Paint paint;

    /**
     * Array of colors which is used to draw data
     */
    private int[] colors;

    /**
     * Middle coordinate of the field (y)
     */
    private float mid;

    /**
     * Width of our view
     */
    private int width;


    /**
     * One of visualizations
     */
    private int visualizationNumber;

    /**
     * Sound data
     */
    private short[] soundData;


    public VisualizationView(Context context) {
        super(context);
        init();
    }

    public VisualizationView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private final void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        // The five colors run from white to black and serve as the stops of each bar's radial
        // gradient in visualization1.
        colors = new int[5];
        colors[0] = Color.WHITE;
        colors[1] = Color.WHITE;
        colors[2] = Color.LTGRAY;
        colors[3] = Color.GRAY;
        colors[4] = Color.BLACK;

        visualizationNumber = 2;
    }

    /**
     * Set visualization type
     */
    public void setVisualizationNumber(final int num) {
        visualizationNumber = num;
    }

    public int getVisualizationNumber() {
        return visualizationNumber;
    }

    @Override
    protected void onSizeChanged(final int w, final int h,
                                 final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The division is integer, so with h 101 and no padding mid is 50.
        mid = (h - getPaddingBottom() - getPaddingTop()) / 2;
        width = w - getPaddingLeft() - getPaddingRight();
        // The bar count is the width divided by the bar spacing, so a width of 600 with speed 6
        // gives 100 bars. Before the first layout size stays 0.
        this.size = width / speed;
    }

    public void setNewVolume(short volume) {
        // A zero sample repeats the last ratio, so silence keeps the previous bar height. If the
        // envelope is empty, nothing is added.
        if (volume != 0) {
            final float ratio = (float) volume / MAX_AMPLITUDE;
            envelope.add(ratio);
        }
        else {
            if (!envelope.isEmpty()) {
                envelope.add(envelope.getLast());
            }
        }

        // Removes the oldest bars until fewer than size remain. With size 0, every entry is
        // dropped.
        while ((envelope.size() >= size) && !envelope.isEmpty()) {
            envelope.remove();
        }

        invalidate();
    }

    /**
     * Set sound data for the visualization
     */
    public void setSoundData(final short[] inputSound) {

        if (inputSound != null) {
            // Copies the samples, so the caller can reuse its array. A null input keeps the
            // previous data.
            soundData = new short[inputSound.length];
            for (int i = 0; i < inputSound.length; i++) {
                soundData[i] = inputSound[i];
            }

            invalidate();
        }
    }

    public void clear() {
        envelope.clear();
        invalidate();
    }

    private void visualization1(Canvas canvas) {
        // Offsets the start so the newest bar lands near the right edge. With size 100, 40 entries
        // and speed 6, x starts at 358 and the last bar is at 592.
        int x = speed * (size - envelope.size()) - 2;

        for (final float ratio : envelope) {
            paint.setShader(new RadialGradient(x, mid, mid * ratio, colors, null, Shader.TileMode.CLAMP));
            paint.setStrokeWidth(speed / 3);

            // Each bar is symmetric about mid. With ratio 0.5 and mid 50, it spans 25 to 75.
            canvas.drawLine(x, (1 - ratio) * mid, x, (1 + ratio) * mid, paint);

            // Bars quieter than a tenth of full scale also get a thin gray stub along the midline.
            if (ratio < 0.1F) {
                paint.setShader(null);
                paint.setStrokeWidth(1);
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(x + 1, mid, x + speed, mid, paint);
            }
            x += speed;
        }
    }


    private void visualization2(Canvas canvas) {

        if (soundData != null) {
            paint.setColor(Color.WHITE);
            canvas.drawLine(0, mid, width, mid, paint);

            paint.setColor(Color.parseColor("#33b5e5"));
            float y1;
            float y2;

            y1 = mid;
            for (int i = 0; i < soundData.length; i++) {
                final float ratio = (float) soundData[i] / MAX_AMPLITUDE;
                // With mid 50 and ratio 0.25, y2 is 75.
                y2 = mid + 2 * mid * ratio;

                // Each sample takes one pixel of width and joins the previous point; the first
                // segment starts at mid.
                canvas.drawLine(i, y1, i + 1, y2, paint);

                y1 = y2;
            }
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Any other number draws nothing.
        if (visualizationNumber == 1) {
            visualization1(canvas);
        } else if (visualizationNumber == 2) {
            visualization2(canvas);
        }
    }
}
