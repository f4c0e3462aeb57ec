/*
 * Draws a ruled line under each text line of an edit field, and also fills the rest of the box
 * with lines while the text is shorter than the box. onSizeChanged records how many lines fit, and
 * onDraw reads that count.
 */
package com.pelrofen.camcardhd.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

public class LinedEditText extends EditText {

    private int visibleLines = 0;
    private Rect textBounds = new Rect();
    private Paint linePaint = new Paint();

    public LinedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        linePaint.setColor(Color.BLACK);
    }

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.BLACK);
    }

    public LinedEditText(Context context) {
        super(context);
        linePaint.setColor(Color.BLACK);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Counts whole lines that fit: a 200 px tall view with 40 px lines gives 5.
        visibleLines = h / getLineHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int numLines = this.getLineCount();
        // Short text: lines start at the first baseline and repeat every line height across the
        // whole box. Otherwise each text line gets a rule one pixel below its own baseline.
        if (numLines < visibleLines) {
            int baseline = getLineBounds(0, textBounds);
            int height = getLineHeight();
            for (int i = 0; i < visibleLines; i++) {
                canvas.drawLine(textBounds.left, baseline + i * height, textBounds.right, baseline + i * height,
                        linePaint);
            }
        } else {
            int baseline;
            for (int i = 0; i < numLines; i++) {
                // baseline:la dong duong co chan chu
                baseline = getLineBounds(i, textBounds);
                canvas.drawLine(textBounds.left, baseline + 1, textBounds.right, baseline + 1, linePaint);
            }
        }
    }
}
