/*
 * Stand-in for com.marcinmoskala.arcseekbar.ArcSeekBar (the ArcSeekBar library), which no registry
 * serves here: only the members the app calls. A View drawing a grey 270-degree arc, the progress
 * part of it in the progress colour, and a small circle marking the middle position.
 */
package com.marcinmoskala.arcseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * This stub overrides no touch handling, so dragging on the arc leaves the progress unchanged,
 * unlike the library's seek bar, which moves its progress as the user drags along the arc.
 */
public class ArcSeekBar extends View {

    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    private int progress;
    private int middle;
    private int progressColor = Color.BLUE;

    public ArcSeekBar(Context context) {
        this(context, null);
    }

    public ArcSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        backgroundPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(progressColor);
        markerPaint.setStyle(Paint.Style.FILL);
        markerPaint.setColor(Color.DKGRAY);
    }

    /** Sets the progress, clamped to 0..100. */
    public void setProgress(int progress) {
        this.progress = clamp(progress);
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /** Sets the marker position, clamped to 0..100. */
    public void setMiddle(int middle) {
        this.middle = clamp(middle);
        invalidate();
    }

    public int getMiddle() {
        return middle;
    }

    public void setProgressColor(int color) {
        progressColor = color;
        progressPaint.setColor(color);
        invalidate();
    }

    public int getProgressColor() {
        return progressColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        if (size <= 0) {
            return;
        }
        float stroke = size / 12f;
        float radius = (size - stroke) / 2f;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        backgroundPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);

        canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE, false, backgroundPaint);
        if (progress > 0) {
            canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE * progress / 100f, false, progressPaint);
        }
        double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * middle / 100f);
        float mx = cx + (float) (radius * Math.cos(angle));
        float my = cy + (float) (radius * Math.sin(angle));
        canvas.drawCircle(mx, my, stroke * 0.75f, markerPaint);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(100, value));
    }
}
