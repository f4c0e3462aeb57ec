package com.pelrofen.camcardhd.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

/**
 * The progress (0..100) of a vertical bar, without a drawable of its own. The padding and size
 * limits are fields for the seek bar built on it.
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
    private final int max = 100;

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
        setVisualProgress((float) progress / max, fromUser);
        invalidate();
    }

    // hook for subclasses: the progress as a fraction of max
    void setVisualProgress(float scale, boolean fromUser) {
    }

    /** This bar sets no drawable. */
    public Drawable getProgressDrawable() {
        return null;
    }

    Drawable getCurrentDrawable() {
        return null;
    }
}
