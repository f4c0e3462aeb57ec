package com.pelrofen.camcardhd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.bcr.BCREngine;
import com.android.bcr.ContactItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** An e-mail signature on the clipboard becomes a card in the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MailRecognizeTest {

    @Test
    public void pastedSignatureOpensTheEditorWithItsFields() {
        host.Device.install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText(
                "JANE DOE\nSales Manager\nAcme Widgets Inc.\nTel: 555-123-4567\njane.doe@acme.com");
        MyCardHelper.startAddCardFlow(activity, 5, R.id.add_card_signature, null);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("mail fragment");
        ((AlertDialog) fragment.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditContactActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(5, edit.getLongExtra("group_id", -1));
        assertEquals("JANE DOE", ((ContactItem) BCREngine.getInstance().parseBcrResults().get(0))
                .getContent());
    }
}
