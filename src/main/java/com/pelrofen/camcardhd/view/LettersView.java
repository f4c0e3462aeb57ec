/*
 * Draws a single row of index letters, across the width in portrait and down the height otherwise,
 * and turns touches on it into letter picks. setLetters thins the list. onDraw splits the length
 * into equal cells and centers the row. Touches map to cells through letterAt, which highlights
 * the cell and reports it through onLetterSelecting, and a release reports the last pick through
 * onLetterChanged. cellSize is set only in onDraw, so touches use the size from the latest draw.
 */
package com.pelrofen.camcardhd.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelrofen.camcardhd.model.CardUtils;

public class LettersView extends View {
    private String letters = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private int cellSize, startOffset;
    private LetterListener listener;
    private Paint paint;

    private int viewWidth, viewHeight;
    private int selectedIndex = -1;
    private int letterCount;
    private final int maxLetters = 27;
    private int textSize = 20;
    private int halfCharWidth = 0;
    private int halfTextHeight = 0;
    private Context context;
    /**
     * Any value other than portrait uses the vertical axis. setOrientation does not redraw, so a
     * change shows on the next draw.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    private int normalColor = Color.parseColor("#754c24");
    private int selectedColor = Color.parseColor("#000000");


    public LettersView(Context c, AttributeSet attrs) {
        super(c, attrs);
        context = c;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(normalColor);
        setPadding(3, 3, 3, 3);

        // letterCount must follow every change to letters, because drawing and hit-testing loop up
        // to it.
        letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
        letterCount = letters.length();

        final float density = context.getResources().getDisplayMetrics().density;
        textSize = (int) (16 * density);
        paint.setTextSize(textSize);

        halfCharWidth = (int) paint.measureText("A") / 2;
        halfTextHeight = (int) (0 - paint.ascent() + paint.descent()) / 2;
    }

    public void setOrientation(int orient) {
        orientation = orient;
    }

    public void setListener(LetterListener l) {
        listener = l;
    }


    /**
     * Last letter picked by a down or move. It is never cleared, so a release with no new pick
     * reports the previous one, or null before any pick.
     */
    String currentLetter = null;


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }


    /**
     * Edits the caller's builder in place. null shows only #, an empty builder keeps the current
     * letters, and up to maxLetters are shown unchanged.
     */
    public void setLetters(StringBuilder sl) {
        if (sl == null) {
            letters = "#";
            letterCount = letters.length();
            invalidate();
        } else {
            int len = sl.toString().length();
            if (sl != null && len > 0) {
                // Thin out the letters so that about maxLetters of them remain.
                if (len > maxLetters) {
                    CardUtils.logInfo("LettersView", "letters length:" + len);
                    // 28 to 51 letters: delete one character per extra letter, at evenly spaced
                    // positions. For 30, rate = 25/4 = 6.25 and deletions at 7, 13 and 19 leave
                    // 27. Positions start at 1 and stop before the last index.
                    if (len - maxLetters < 25)
                    {
                        double rate = 25.0 / (len - maxLetters + 1);
                        for (int i = 1; i <= len - maxLetters; i++) {
                            int pos = (int) Math.floor(rate * i) + 1;
                            if (pos >= sl.length() - 1)
                                break;
                            sl.deleteCharAt(pos);
                        }
                    } else {
                        // 52 or more: each of up to 26 steps deletes indices i to floor(i + dd) -
                        // 1, keeping whatever lands at i. For 80, dd = 53/26 ≈ 2.04, so two
                        // characters go per step and 26 steps leave 28.
                        double dd = ((double) (len - maxLetters)) / (maxLetters - 1);
                        // At 52 letters dd is 25/26; raising it to 1 keeps each step deleting at
                        // least one character.
                        if (dd < 1) dd = 1d;
                        for (int i = 1; i <= maxLetters - 1; i++) {
                            if (i > sl.length() - 1)
                                break;
                            int pos = (int) Math.floor(i + dd);
                            if (pos > sl.length() - 1)
                                pos = sl.length() - 1;
                            sl.delete(i, pos);
                        }
                    }
                    // Trims the tail from maxLetters up to but not including the last index, so
                    // the final character stays.
                    if (sl.length() > maxLetters) {
                        sl.delete(maxLetters, sl.length() - 1);
                    }
                }
                letters = sl.toString();
                letterCount = letters.length();
                invalidate();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewWidth = this.getWidth();
        viewHeight = this.getHeight();
        int paddingT = this.getPaddingTop();
        int paddingL = this.getPaddingLeft();
        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            // With width 300, left padding 3 and 27 letters, cellSize = 297 / 27 = 11.
            cellSize = (viewWidth - paddingL) / letterCount;
        } else {
            cellSize = (viewHeight - paddingT) / letterCount;
        }
        startOffset = computeStartOffset();
        for (int i = 0; i < letterCount; i++) {
            String c = letters.substring(i, i + 1);
            if (i == this.selectedIndex)
                paint.setColor(this.selectedColor);
            else
                paint.setColor(this.normalColor);
            if (Configuration.ORIENTATION_PORTRAIT == orientation)
                canvas.drawText(c, startOffset + i * cellSize, textSize, paint);
            else
                canvas.drawText(c, textSize, startOffset + i * cellSize, paint);
        }
    }


    /**
     * Returns the center of the first cell, moved so that the row's span sits centered. Continuing
     * the example, halfCell = 5 and offset = (300 - 286 - 10) / 2 = 2, so letters sit at 7, 18 …
     * 293. A single letter, or a negative offset, gets just halfCell.
     */
    private int computeStartOffset() {

        int halfCell = cellSize / 2;

        if (letterCount > 1) {

            int offset = 0;
            if (Configuration.ORIENTATION_PORTRAIT == orientation)
                offset = (viewWidth - cellSize * (letterCount - 1) - halfCell * 2) / 2;
            else
                offset = (viewHeight - cellSize * (letterCount - 1) - halfCell * 2) / 2;

            if (offset > 0)
                halfCell += offset;
        }

        return halfCell;
    }

    /**
     * @see android.view.View#onScrollChanged(int, int, int, int)
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (Configuration.ORIENTATION_PORTRAIT == orientation)
                    currentLetter = letterAt((int) event.getX());
                else
                    currentLetter = letterAt((int) event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (Configuration.ORIENTATION_PORTRAIT == orientation)
                    currentLetter = letterAt((int) event.getX());
                else
                    currentLetter = letterAt((int) event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (listener != null)
                    listener.onLetterChanged(currentLetter);
                invalidate();
                break;
        }
        return true;
    }

    /**
     * The first equal entry is highlighted. A missing letter or null clears the highlight to -1,
     * and the listener is not called.
     */
    public void selectLetter(String letter) {
        selectedIndex = -1;
        for (int i = 0; i < letterCount; i++) {
            String c = letters.substring(i, i + 1);
            if (c.equals(letter)) {
                selectedIndex = i;
                break;
            }
        }

        invalidate();
    }


    /**
     * Divides by cellSize without subtracting startOffset, then clamps, so touches past either end
     * pick the first or last letter. With cellSize 11, x = 40 gives index 3.
     */
    private String letterAt(int x) {
        this.selectedIndex = x / cellSize;
        if (this.selectedIndex >= this.letterCount)
            this.selectedIndex = this.letterCount - 1;
        if (this.selectedIndex < 0)
            this.selectedIndex = 0;
        String c = letters.substring(this.selectedIndex, this.selectedIndex + 1);
        if (this.listener != null)
            this.listener.onLetterSelecting(this.selectedIndex, c);

        invalidate();

        return c;
    }
}
