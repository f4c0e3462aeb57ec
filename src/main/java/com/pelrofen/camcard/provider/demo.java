/*
 * Declares an Activity whose onCreate only runs the superclass setup and shows no layout.
 */
package com.pelrofen.camcard.provider;

import android.app.Activity;
import android.os.Bundle;

public class demo extends Activity {

    private static final String TAG = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
