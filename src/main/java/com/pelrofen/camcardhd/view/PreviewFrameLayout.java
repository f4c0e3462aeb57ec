/*
 * Sizes and centers its child with id frame so that the area inside the frame's padding keeps a
 * set width-to-height ratio. onFinishInflate finds that child. onMeasure reserves a strip on the
 * left, fits the ratio into the rest and measures the frame with exact specs. onLayout centers the
 * frame, then calls the LayoutCallback if one is set. A previewView, when non-null, is measured
 * first and placed to the frame's left.
 */
package com.pelrofen.camcardhd.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelrofen.camcardhd.R;

public class PreviewFrameLayout extends ViewGroup {
    private LayoutCallback layoutCallback;

    private double aspectRatio = 4.0 / 3;
    private int spacing = 2;

    private ImageView previewView;
    private RelativeLayout frameLayout;
    private DisplayMetrics displayMetrics = new DisplayMetrics();

    public PreviewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be an Activity, or the cast fails. The display metrics supply the
        // density for the reserved strip.
        WindowManager wm = ((Activity) context).getWindowManager();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
    }

    @Override
    protected void onFinishInflate() {
        // Only the frame is required. Inflating without it fails here at once rather than at the
        // first measure.
        previewView = null;
        frameLayout = (RelativeLayout) findViewById(R.id.frame);

        if (frameLayout == null)
            throw new IllegalStateException("must provide child with id as \"frame\"");
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        int previewWidth = 0;

        if (previewView != null) {
            measureChild(previewView, widthSpec, heightSpec);
            previewWidth = previewView.getMeasuredWidth();
            previewView.getMeasuredHeight();
        }

        // Reserves at least 10 density-independent pixels on the left, even with no preview.
        int widthUsed = Math.max(previewWidth, (int) (10 * displayMetrics.density));

        int frameWidth = getMeasuredWidth() - widthUsed;
        int frameHeight = getMeasuredHeight();

        // Get the padding of the border background.
        int hPadding = frameLayout.getPaddingLeft() + frameLayout.getPaddingRight();
        int vPadding = frameLayout.getPaddingBottom() + frameLayout.getPaddingTop();

        Log.d("PreviewFrameLayout", "surfaceview horizontal padding:" + hPadding);

        // Resize the preview frame with correct aspect ratio.
        int previewWidth2 = frameWidth - hPadding;
        int previewHeight2 = frameHeight - vPadding;

        // Shrinks whichever side is too long for the ratio, rounding to nearest. Measuring 1000 x
        // 600 at density 2, with 10 px of padding each way, leaves 970 x 590. Since 590 * 4/3 ≈
        // 786.7 is narrower, the width becomes 787, and with padding the frame is 797 x 600.
        if (previewWidth2 > previewHeight2 * aspectRatio) {
            previewWidth2 = (int) (previewHeight2 * aspectRatio + 0.5);
        } else {
            previewHeight2 = (int) (previewWidth2 / aspectRatio + 0.5);
        }

        // Add the padding of the border.
        previewWidth2 += hPadding;
        previewHeight2 += vPadding;

        // Ask children to follow the new preview dimension.
        measureChild(frameLayout, MeasureSpec.makeMeasureSpec(previewWidth2, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(previewHeight2, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = frameLayout.getMeasuredWidth();
        int height = frameLayout.getMeasuredHeight();
        // These offsets center the frame: for 1000 wide and a 797 frame, hoff is 101.
        int hoff = (right - left - width) / 2;
        int voff = (bottom - top - height) / 2;

        // previewView always lays to the left side of the border background.
        int previewWidth = 0;
        if (previewView != null) {
            previewWidth = previewView.getMeasuredWidth();
            int previewHeight = previewView.getMeasuredHeight();
            int w = Math.max(left, hoff - previewWidth + left);
            int h = top + (bottom - top - previewHeight) / 2;
            layoutView(previewView, w, h, previewWidth, previewHeight);
        }

        // Center the frameLayout.
        left = Math.max(hoff + left, previewWidth + left);
        top += voff;
        layoutView(frameLayout, left, top, width, height);

        if (layoutCallback != null) {
            layoutCallback.onLayoutFinished();
        }
    }

    private static void layoutView(View v, int left, int top, int width, int height) {
        v.layout(left, top, left + width, top + height);
    }

    /** Called after each layout of the frame. */
    public interface LayoutCallback {
        void onLayoutFinished();
    }

    /** Width over height of the frame, e.g. 4/3; a new ratio lays the frame out again. */
    public void setAspectRatio(double ratio) {
        // The ratio is a divisor in onMeasure, so zero and negative values are rejected. An equal
        // value skips the relayout.
        if (ratio <= 0.0) {
            throw new IllegalArgumentException();
        }
        if (aspectRatio != ratio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }
}
