/*
 * Zoomable image view that highlights a quadrilateral given as four x,y corners in image
 * coordinates. setDisplayPoints zooms and pans so the corners' bounding box fills the view and is
 * centered. onDraw fills the quad through the current image matrix, and onLayout fits the region
 * again after a size change. Touches go to gesture and scale detectors and a touch listener built
 * on this view. The paints and stroke width are static, so all instances share them and each
 * constructor resets them.
 */
package com.pelrofen.camcardhd.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ScrollableImageViewTouch extends ImageViewTouchBase {

    GestureDetector gestureDetector;
    ScaleGestureDetector scaleDetector;

    public ScrollableImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // initDrawingState sets stroke widths on the paints, so it has to follow initPaints.
        initPaints();
        initDrawingState();
        initDetectors(context);
    }

    public ScrollableImageViewTouch(Context context) {
        super(context);
        initPaints();
        initDrawingState();
        initDetectors(context);
    }

    private void initPaints() {
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setAlpha(100);
        shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        shadowPaint.setStrokeCap(Paint.Cap.ROUND);
        shadowPaint.setStrokeJoin(Paint.Join.ROUND);
        shadowPaint.setAntiAlias(true);

        pathPaint = new Paint();
        pathPaint.setColor(Color.parseColor("#550067ee"));
        pathPaint.setStyle(Paint.Style.FILL);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setAntiAlias(true);
    }

    private void initDetectors(Context ctx) {
        gestureDetector = new GestureDetector(ctx, new GestureHandler2(this));
        scaleDetector = new ScaleGestureDetector(ctx, new ScaleHandler(this));
        TouchHandler gestureHandler = new TouchHandler(this);
        this.setOnTouchListener(new TouchListener(this, gestureHandler));
    }

    private float[] displayPoints;

    /**
     * Dropping the points stops onDraw from painting the quad, and the zoom returns to 1.
     */
    public void clearDisplayPath() {
        if (debug)
            Log.d("ImageViewTouchBase", "clear display path");
        displayPoints = null;
        zoomTo(1f);

    }

    /**
     * Needs at least eight values. The array is kept by reference, and null is ignored, which
     * leaves any earlier region in place.
     */
    public void setDisplayPoints(float[] displayPoints) {
        if (displayPoints != null) {
            this.displayPoints = displayPoints;
            float left = 10000000000f;
            float top = 10000000000f;
            float right = -10000000000f;
            float bottom = -10000000000f;

            for (int i = 0; i < 8; i += 2) {
                left = Math.min(displayPoints[i], left);
                top = Math.min(displayPoints[i + 1], top);
                right = Math.max(displayPoints[i], right);
                bottom = Math.max(displayPoints[i + 1], bottom);
            }
            displayRegion(left, top, right, bottom);
        }
    }

    /**
     * Uses the image matrix in two passes. The region is first mapped to view space to pick a
     * zoom, then mapped again after zooming to find the pan, since the zoom moves the region.
     */
    private void displayRegion(float edge_left, float edge_top, float edge_right, float edge_bottom) {
        // Scale the given image region to fit the view, then center it.
        RectF rect = new RectF(edge_left, edge_top, edge_right, edge_bottom);
        getImageViewMatrix().mapRect(rect);

        float scale1 = (float) this.getHeight() / (float) rect.height();
        float scale2 = (float) this.getWidth() / (float) rect.width();
        // Multiplying by the current scale turns the fit ratio into an absolute zoom. For a 1000 x
        // 800 view and a region mapped to 250 x 100, scale1 = 8 and scale2 = 4, so the zoom is 4
        // times the current scale and the region fills the width.
        float scale = Math.min(scale1, scale2) * getScale();
        this.zoomTo(scale);

        Log.d("ImageViewTouchBase", "doDisplayPart,minx:miny:maxx:maxy:scale1:scale2=" + edge_left + ":" + edge_top
                + ":" + edge_right + ":" + edge_bottom + ":" + scale1 + ":" + scale2);

        RectF rect2 = new RectF(edge_left, edge_top, edge_right, edge_bottom);
        getImageViewMatrix().mapRect(rect2);
        // This shift puts the region's center at the view's center. A region at left 300 and 1000
        // wide, in a 1000 wide view, gives delta_x = 300, which the negated translate removes.
        float delta_x = rect2.left - (float) (getWidth() - rect2.width()) / 2;
        float delta_y = rect2.top - (float) (getHeight() - rect2.height()) / 2;
        if (debug)
            Log.d("ImageViewTouchBase", "translate to display part:" + delta_x + "," + delta_y);

        postTranslate(-delta_x, -delta_y);
        this.setImageMatrix(getImageViewMatrix());
    }

    private static Paint pathPaint; // stroke paint of the display path
    private static Paint shadowPaint; // shadow paint
    private static int strokeWidth = 3;

    private RectF viewRect; // view rectangle
    private RectF imageRect;

    private Animation fadeAnimation;
    private Transformation transformation;

    private void initDrawingState() {
        viewRect = new RectF();
        fadeAnimation = new AlphaAnimation(200, 100);
        fadeAnimation.setDuration(800);
        transformation = new Transformation();

        float density = getResources().getDisplayMetrics().density;
        strokeWidth = (int) (3 * density);
        shadowPaint.setStrokeWidth(strokeWidth);
        pathPaint.setStrokeWidth(strokeWidth);
    }

    // Hook called after the image has been moved; does nothing.
    final void onTransformChanged() {
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // While the fade animation runs, its alpha, moving from 200 to 100 over 800 ms, is copied
        // to the shadow paint and another frame is requested.
        fadeAnimation.getTransformation(System.currentTimeMillis(), transformation);
        if (fadeAnimation.hasStarted() && !fadeAnimation.hasEnded()) {
            shadowPaint.setAlpha((int) transformation.getAlpha());
            invalidate();
        }

        if (displayPoints != null) {
            // The stored points are copied first, because mapPoints writes in place. This keeps
            // the image-space corners for later draws and relayouts.
            float[] points = new float[displayPoints.length];
            for (int i = 0; i < displayPoints.length; ++i) {
                points[i] = displayPoints[i];
            }

            Matrix m = getImageMatrix();
            m.mapPoints(points);

            Path path = new Path();
            path.moveTo(points[0], points[1]);
            path.lineTo(points[2], points[3]);
            path.lineTo(points[4], points[5]);
            path.lineTo(points[6], points[7]);
            path.close();

            // Stroke width scales with the quad's on-screen height. With strokeWidth 6, a 1000 px
            // tall view and a larger vertical gap of 500, the width is 6 * 500 / 1000 = 3. It is
            // capped at strokeWidth and never drops below 1.
            float d1 = Math.abs(points[1] - points[3]);
            float d2 = Math.abs(points[5] - points[7]);

            float max = Math.max(d1, d2);
            float width = Math.min(strokeWidth, (max * strokeWidth / getHeight()));
            width = Math.max(1, width);
            pathPaint.setStrokeWidth(width);

            canvas.drawPath(path, pathPaint);
        }
    }

    /**
     * Moves the image, calls the base class's center with both flags, then calls the
     * onTransformChanged hook.
     */
    public void translateBy(float dx, float dy) {
        super.postTranslate(dx, dy);

        super.center(true, true);
        onTransformChanged();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageSource(new BitmapImageSource(bitmap), true);
    }

    private boolean needsRelayout = false;

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        if (debug)
            Log.d("ImageViewTouchBase", "onSizeChanged");
        super.onSizeChanged(w, h, ow, oh);
        needsRelayout = true;
        // On the first size change imageRect is null, so both fields are set to one shared RectF
        // of the view's size. Later size changes leave them alone.
        if (viewRect == null || imageRect == null) {
            viewRect = imageRect = new RectF(0, 0, getWidth(), getHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (debug)
            Log.d("ImageViewTouchBase", "onLayout");
        super.onLayout(changed, left, top, right, bottom);
        // Refits the stored region once per size change, after super.onLayout, so the zoom uses
        // the new width and height. The flag is cleared first.
        if (needsRelayout) {
            needsRelayout = false;
            if (displayPoints != null) {
                this.setDisplayPoints(displayPoints);
            }

        }
    }
}
