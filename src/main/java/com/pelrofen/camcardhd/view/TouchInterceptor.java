package com.pelrofen.camcardhd.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * ListView whose rows can be dragged up or down. The dragged row follows the finger; on release
 * the listener is told the row's old and new positions (footer rows are not targets).
 */
public class TouchInterceptor extends ListView {
    private boolean draggable;
    private OnItemMoveListener moveListener;
    private int dragFrom = INVALID_POSITION;
    private View dragView;
    private float downY;
    private boolean dragging;
    private final int touchSlop;

    public TouchInterceptor(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setOnItemMoveListener(OnItemMoveListener listener) {
        moveListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (draggable && ev.getAction() == MotionEvent.ACTION_DOWN) {
            int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
            // only data rows can be dragged
            dragFrom = pos < getCount() - getFooterViewsCount() ? pos : INVALID_POSITION;
            dragView = dragFrom == INVALID_POSITION ? null
                    : getChildAt(dragFrom - getFirstVisiblePosition());
            downY = ev.getY();
            dragging = false;
        } else if (dragFrom != INVALID_POSITION && ev.getAction() == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getY() - downY) > touchSlop) {
            startDrag(ev);
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!draggable || dragFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            if (!dragging && Math.abs(ev.getY() - downY) > touchSlop) {
                startDrag(ev);
            }
            if (dragging) {
                if (dragView != null) {
                    dragView.setTranslationY(ev.getY() - downY);
                }
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (dragging) {
                if (dragView != null) {
                    dragView.setTranslationY(0);
                }
                int to = targetPosition((int) ev.getY());
                int from = dragFrom;
                dragFrom = INVALID_POSITION;
                dragging = false;
                if (ev.getAction() == MotionEvent.ACTION_UP && moveListener != null) {
                    moveListener.onItemMove(from, to);
                }
                return true;
            }
            dragFrom = INVALID_POSITION;
            break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * The list drops its pending tap and long press: the touch is a drag now.
     */
    private void startDrag(MotionEvent ev) {
        dragging = true;
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    /**
     * The data row under y; above the list it is the first row, below it the last data row.
     */
    private int targetPosition(int y) {
        int last = getCount() - getFooterViewsCount() - 1;
        int pos = pointToPosition(getWidth() / 2, y);
        if (pos == INVALID_POSITION) {
            pos = y < 0 ? getFirstVisiblePosition() : last;
        }
        return Math.max(0, Math.min(pos, last));
    }
}
