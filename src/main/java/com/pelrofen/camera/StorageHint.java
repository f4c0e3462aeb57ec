/*
 * Wraps one long-duration Toast, so the message can be changed, shown again or hidden.
 */
package com.pelrofen.camera;

import android.content.Context;
import android.widget.Toast;

/** The storage message over the preview. */
public class StorageHint {

    private final Toast toast;

    /**
     * Instances come only from makeText.
     */
    private StorageHint(Toast toast) {
        this.toast = toast;
    }

    public static StorageHint makeText(Context context, String text) {
        return new StorageHint(Toast.makeText(context, text, Toast.LENGTH_LONG));
    }

    public void setText(String text) {
        toast.setText(text);
    }

    public void show() {
        toast.show();
    }

    public void cancel() {
        toast.cancel();
    }
}
