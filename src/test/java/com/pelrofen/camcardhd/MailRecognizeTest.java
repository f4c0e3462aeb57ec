/*
 * Checks that choosing the signature menu item with text on the clipboard shows a dialog fragment.
 * Confirming that dialog must start the contact editor for the user's own group. The recognition
 * engine's first parsed item must then hold the first clipboard line. The my-cards screen is
 * reached through CardDetailTest.
 */
package com.pelrofen.camcardhd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/** An e-mail signature on the clipboard becomes a card in the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xlarge-land")
public class MailRecognizeTest {

    @Test
    public void pastedSignatureOpensTheEditorWithItsFields() {
        host.Device.install();
        // myCards is expected to return an HDMyCardActivity; the cast fails otherwise.
        HDMyCardActivity activity = (HDMyCardActivity) CardDetailTest.myCards();
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setText(
                "JANE DOE\nSales Manager\nAcme Widgets Inc.\nTel: 555-123-4567\njane.doe@acme.com");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.add_card_signature));
        shadowOf(Looper.getMainLooper()).idle();
        // Found by the tag "mail fragment" only after idling, since showing a DialogFragment
        // commits a transaction.
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("mail fragment");
        ((AlertDialog) fragment.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditContactActivity.class.getName(), edit.getComponent().getClassName());
        // The editor must receive the selector's own group id under group_id; -1 is only the
        // default returned when the extra is absent.
        assertEquals(activity.cardSelector.getMyGroupId(), edit.getLongExtra("group_id", -1));
        // Reads the engine singleton's parsed results after the confirm; item 0 must be the name
        // line of the pasted text.
        assertEquals("JANE DOE", ((ContactItem) BCREngine.getInstance().parseBcrResults().get(0))
                .getContent());
    }
}
