package com.pelrofen.camcardhd.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * A pile of picked cards. A card added with a list position slides in from that row on the left;
 * the others appear on the pile. Cards are added from a worker thread, so the list is guarded and
 * redraws are posted.
 */
public class CardAnimationView extends View {
    private static final long SLIDE_MS = 300;
    private static final int ROW_HEIGHT = 90;

    private static class Card {
        long id;
        Bitmap bitmap;
        int row;
        long start;
    }

    private final ArrayList<Card> cards = new ArrayList<Card>();
    private final Matrix matrix = new Matrix();

    public CardAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The card slides in from list row {@code row}; a row below 0 puts it straight on the pile.
     */
    public void addCardBitmap(Bitmap bitmap, long id, int row) {
        synchronized (cards) {
            removeCard(id);
            Card card = new Card();
            card.id = id;
            card.bitmap = bitmap;
            card.row = row;
            card.start = row < 0 ? 0 : SystemClock.uptimeMillis();
            cards.add(card);
        }
        postInvalidate();
    }

    public void addCardBitmap(Bitmap bitmap, long id) {
        addCardBitmap(bitmap, id, -1);
    }

    /**
     * Adds the cards not yet on the pile, each sliding in from its row in rows.
     */
    public void addBitmaps(Map<Long, Bitmap> images, Map<Long, Integer> rows) {
        for (Map.Entry<Long, Bitmap> entry : images.entrySet()) {
            Integer row = rows == null ? null : rows.get(entry.getKey());
            if (!getCardIds().contains(entry.getKey())) {
                addCardBitmap(entry.getValue(), entry.getKey(), row == null ? -1 : row);
            }
        }
    }

    public void resetAnimation() {
        synchronized (cards) {
            cards.clear();
        }
        postInvalidate();
    }

    /**
     * Takes this card off the pile first; the caller then refills the pile.
     */
    public void setFirstCard(Long id) {
        synchronized (cards) {
            removeCard(id);
        }
        postInvalidate();
    }

    public int getCardCount() {
        synchronized (cards) {
            return cards.size();
        }
    }

    public ArrayList<Long> getCardIds() {
        ArrayList<Long> ids = new ArrayList<Long>();
        synchronized (cards) {
            for (Card card : cards) {
                ids.add(card.id);
            }
        }
        return ids;
    }

    /**
     * These cards changed state together (select all or none): they leave the pile, and the caller
     * puts back those still selected.
     */
    public void queueCardIds(ArrayList<Long> ids) {
        if (ids == null) {
            return;
        }
        synchronized (cards) {
            for (Long id : ids) {
                removeCard(id);
            }
        }
        postInvalidate();
    }

    private void removeCard(long id) {
        for (Iterator<Card> it = cards.iterator(); it.hasNext();) {
            if (it.next().id == id) {
                it.remove();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean animating = false;
        long now = SystemClock.uptimeMillis();
        synchronized (cards) {
            int count = cards.size();
            for (int i = 0; i < count; i++) {
                Card card = cards.get(i);
                if (card.bitmap == null) {
                    continue;
                }
                float scale = getWidth() * 0.6f / card.bitmap.getWidth();
                float endX = (getWidth() - card.bitmap.getWidth() * scale) / 2;
                float endY = (getHeight() - card.bitmap.getHeight() * scale) / 2;
                float x = endX;
                float y = endY;
                float t = card.start == 0 ? 1f : (now - card.start) / (float) SLIDE_MS;
                if (t < 1f) {
                    // from the left edge at the card's list row to the pile
                    x = endX * t;
                    y = card.row * ROW_HEIGHT + (endY - card.row * ROW_HEIGHT) * t;
                    animating = true;
                }
                matrix.reset();
                matrix.postScale(scale, scale);
                // fan the pile a little: -6 to +6 degrees
                matrix.postRotate((i - count / 2) * 12f / Math.max(count, 1),
                        card.bitmap.getWidth() * scale / 2, card.bitmap.getHeight() * scale / 2);
                matrix.postTranslate(x, y);
                canvas.drawBitmap(card.bitmap, matrix, null);
            }
        }
        if (animating) {
            postInvalidateOnAnimation();
        }
    }
}
