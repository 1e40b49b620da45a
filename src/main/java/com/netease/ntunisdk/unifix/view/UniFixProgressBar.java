/*
 * Draws a rounded track with a filled part whose width is the share progress/max, and writes the
 * whole-number percentage into an optional TextView. setProgress clamps the value, updates the
 * text and repaints. setMax clamps the current value again through setProgress. addProgress also
 * goes through setProgress and then tells the listener the clamped value.
 */
package com.netease.ntunisdk.unifix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.netease.ntunisdk.unifix.listener.UFProgressBarListener;

/**
 * Flat progress bar of the update screen. The attached text view shows the percentage. The
 * listener hears about steps added with addProgress (the simulated and hashing progress), not
 * about values set outright.
 */
public class UniFixProgressBar extends View {
    private int max = 100;
    private int progress = 0;
    private TextView textView;
    private UFProgressBarListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public UniFixProgressBar(Context context) {
        this(context, null);
    }

    public UniFixProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Values are kept within 0..max.
     */
    public void setProgress(int progress) {
        // With max 100, a value of 130 becomes 100 and a value of -5 becomes 0.
        this.progress = Math.max(0, Math.min(progress, max));
        if (textView != null) {
            // Multiplying before dividing keeps the percentage: 37 of 200 gives 3700 / 200 = 18,
            // where 37 / 200 * 100 would give 0.
            textView.setText(this.progress * 100 / max + "%");
        }
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        // Applying the current value again fits it to the new max: progress 80 with setMax(50)
        // becomes 50 and shows 100%.
        setProgress(progress);
    }

    public int getProgress() {
        return progress;
    }

    public int getMax() {
        return max;
    }

    public void addProgress(int step) {
        setProgress(progress + step);
        if (listener != null) {
            // The listener gets the clamped value, so a step past max reports max.
            listener.onProgressChange(progress, max);
        }
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setOnProgressBarListener(UFProgressBarListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A radius of half the height makes both ends semicircles.
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        paint.setColor(Color.argb(0x66, 0xff, 0xff, 0xff));
        canvas.drawRoundRect(rect, radius, radius, paint);
        // Reuses rect with only its right edge moved: at width 300, progress 25 and max 100, the
        // fill ends at 75.
        rect.right = getWidth() * (float) progress / max;
        paint.setColor(Color.rgb(0x2e, 0x9b, 0xf0));
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
