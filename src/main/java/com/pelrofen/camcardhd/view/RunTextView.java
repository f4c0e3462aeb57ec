/*
 * A TextView that always claims focus, which keeps a marquee-ellipsized text scrolling, since
 * TextView runs its marquee only for focused or selected views.
 */
package com.pelrofen.camcardhd.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class RunTextView extends TextView {
    public RunTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RunTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
