package com.pelrofen.camcardhd.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

/**
 * A progress bar that fills from the bottom: the progress drawable's level follows
 * progress / max. The padding and size limits are fields for the seek bar built on it.
 */
public class VerticalProgressBar extends View {

    int paddingLeft;
    int paddingTop;
    int paddingRight;
    int paddingBottom;
    int minWidth = 24;
    int maxWidth = 48;
    int minHeight = 24;
    int maxHeight = 48;
    ViewParent viewParent;

    private int progress;
    private int max = 100;
    private Drawable progressDrawable;

    public VerticalProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readPadding();
    }

    private void readPadding() {
        paddingLeft = getPaddingLeft();
        paddingTop = getPaddingTop();
        paddingRight = getPaddingRight();
        paddingBottom = getPaddingBottom();
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        readPadding();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        viewParent = getParent();
    }

    public synchronized int getProgress() {
        return progress;
    }

    public synchronized int getMax() {
        return max;
    }

    public synchronized void setMax(int max) {
        this.max = Math.max(0, max);
        if (progress > this.max) {
            progress = this.max;
        }
        refreshProgress(false);
    }

    public synchronized void setProgress(int progress) {
        changeProgress(progress, false);
    }

    /** Sets the progress, kept within 0..max, and redraws. */
    synchronized void changeProgress(int progress, boolean fromUser) {
        progress = Math.max(0, Math.min(max, progress));
        if (progress != this.progress) {
            this.progress = progress;
            refreshProgress(fromUser);
        }
    }

    private void refreshProgress(boolean fromUser) {
        float scale = max > 0 ? (float) progress / max : 0f;
        if (progressDrawable != null) {
            progressDrawable.setLevel((int) (scale * 10000));
        }
        setVisualProgress(scale, fromUser);
        invalidate();
    }

    // hook for subclasses: the progress as a fraction of max
    void setVisualProgress(float scale, boolean fromUser) {
    }

    public Drawable getProgressDrawable() {
        return progressDrawable;
    }

    public void setProgressDrawable(Drawable d) {
        if (d != null) {
            d.setCallback(this);
        }
        progressDrawable = d;
        refreshProgress(false);
        requestLayout();
    }

    Drawable getCurrentDrawable() {
        return progressDrawable;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == progressDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (progressDrawable != null) {
            progressDrawable.setBounds(0, 0, w - paddingRight - paddingLeft,
                    h - paddingBottom - paddingTop);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progressDrawable != null) {
            canvas.save();
            canvas.translate(paddingLeft, paddingTop);
            progressDrawable.draw(canvas);
            canvas.restore();
        }
    }
}
