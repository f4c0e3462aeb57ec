/*
 * Builds a platform SearchView whose context is wrapped in the Holo theme, so its inflated parts
 * take Holo styling whatever theme the caller carries.
 */
package com.pelrofen.camcardhd.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.widget.SearchView;

public class MySearchView extends SearchView {

    public MySearchView(Context context, AttributeSet attrs) {
        super(new ContextThemeWrapper(context, android.R.style.Theme_Holo), attrs);
    }

    public MySearchView(Context context) {
        super(new ContextThemeWrapper(context, android.R.style.Theme_Holo));
    }

}
