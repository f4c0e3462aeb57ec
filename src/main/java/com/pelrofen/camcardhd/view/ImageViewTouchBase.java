package com.pelrofen.camcardhd.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that fits its bitmap in the view (baseMatrix) and zooms and pans it on top of that
 * (suppMatrix). Scale 1 is the fitted image.
 */
public class ImageViewTouchBase extends ImageView {

    protected static boolean debug = false;

    public final Matrix baseMatrix = new Matrix();
    protected final Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] matrixValues = new float[9];

    protected BitmapImageSource imageSource;
    protected float maxZoom = 1f;

    // A source set before the first layout is shown once the view has its size.
    private BitmapImageSource pendingSource;
    private boolean pendingReset;

    public ImageViewTouchBase(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (pendingSource != null) {
            BitmapImageSource source = pendingSource;
            pendingSource = null;
            setImageSource(source, pendingReset);
        } else if (changed && imageSource != null) {
            fitBase(imageSource.getBitmap());
            setImageMatrix(getImageViewMatrix());
        }
    }

    /** Shows the bitmap fitted in the view; resetZoom drops the zoom and pan. */
    public void setImageSource(BitmapImageSource source, boolean resetZoom) {
        imageSource = source;
        Bitmap bitmap = source == null ? null : source.getBitmap();
        setImageDrawable(bitmap == null ? null : new BitmapDrawable(getResources(), bitmap));
        if (getWidth() <= 0) {
            pendingSource = source;
            pendingReset = resetZoom;
            return;
        }
        fitBase(bitmap);
        if (resetZoom) {
            suppMatrix.reset();
        }
        setImageMatrix(getImageViewMatrix());
        maxZoom = maxZoom();
    }

    private void fitBase(Bitmap bitmap) {
        baseMatrix.reset();
        if (bitmap == null || getWidth() <= 0) {
            return;
        }
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        float scale = Math.min(getWidth() / w, getHeight() / h);
        baseMatrix.postScale(scale, scale);
        baseMatrix.postTranslate((getWidth() - w * scale) / 2f, (getHeight() - h * scale) / 2f);
    }

    /** Four times the larger of the bitmap's sides over the view's, and at least 3. */
    private float maxZoom() {
        Bitmap bitmap = imageSource == null ? null : imageSource.getBitmap();
        if (bitmap == null || getWidth() <= 0) {
            return 1f;
        }
        float fw = (float) bitmap.getWidth() / getWidth();
        float fh = (float) bitmap.getHeight() / getHeight();
        return Math.max(3f, Math.max(fw, fh) * 4);
    }

    /** The fit followed by the zoom and pan. */
    public Matrix getImageViewMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    public Matrix getDisplayMatrix() {
        return getImageViewMatrix();
    }

    public float getScale() {
        suppMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    protected void postTranslate(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
    }

    public void panBy(float dx, float dy) {
        postTranslate(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }

    /** Pans and keeps the image on the view. */
    public void scrollBy(float dx, float dy) {
        panBy(dx, dy);
        center(true, true);
    }

    /** A drag on a zoomed image; the zoom views each move it their own way. */
    public void translateBy(float dx, float dy) {
        scrollBy(dx, dy);
    }

    /**
     * Centres an image smaller than the view on that axis, and moves a larger one so it leaves no
     * gap at the view's edge.
     */
    protected void center(boolean horizontal, boolean vertical) {
        if (imageSource == null || imageSource.getBitmap() == null) {
            return;
        }
        Bitmap bitmap = imageSource.getBitmap();
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        getImageViewMatrix().mapRect(rect);
        float deltaX = 0;
        float deltaY = 0;
        if (vertical) {
            int viewHeight = getHeight();
            if (rect.height() < viewHeight) {
                deltaY = (viewHeight - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < viewHeight) {
                deltaY = viewHeight - rect.bottom;
            }
        }
        if (horizontal) {
            int viewWidth = getWidth();
            if (rect.width() < viewWidth) {
                deltaX = (viewWidth - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < viewWidth) {
                deltaX = viewWidth - rect.right;
            }
        }
        postTranslate(deltaX, deltaY);
        setImageMatrix(getImageViewMatrix());
    }

    public void zoomTo(float scale) {
        zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
    }

    /** Zooms to scale, at most the maximum zoom, keeping (centerX, centerY) in place. */
    public void zoomTo(float scale, float centerX, float centerY) {
        if (scale > maxZoom) {
            scale = maxZoom;
        }
        float deltaScale = scale / getScale();
        suppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
        setImageMatrix(getImageViewMatrix());
        center(true, true);
    }
}
