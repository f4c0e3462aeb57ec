/*
 * Handles a dialog click by opening the card editor through the camera host. It uses edit mode
 * when the caller's intent names an existing card and create mode otherwise.
 */
package com.pelrofen.camcardhd;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.camera.CameraHost;

class BcrCaptureAddCardListener implements DialogInterface.OnClickListener {
    final BcrCaptureActivity activity;
    final CameraHost cameraHolder;

    BcrCaptureAddCardListener(BcrCaptureActivity activity, CameraHost cameraHolder) {
        this.activity = activity;
        this.cameraHolder = cameraHolder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The caller intent comes from the camera host's context, not from the stored activity
        // field; the cast fails if that context is not an Activity.
        Activity activity = (Activity) cameraHolder.getContext();
        Intent callerIntent = activity.getIntent();
        boolean addMyCard = callerIntent.getBooleanExtra("add_my_card", false);
        long cardId = callerIntent.getLongExtra("card_id", -1);
        Intent createIntent;
        // Only positive ids count as an existing card, so the default -1 and also 0 take the
        // create path into the caller's group_id (default -1). Both paths pass the add_my_card
        // flag inverted.
        if (cardId > 0) {
            createIntent = CardUtils.createEditContactIntent(activity, !addMyCard, cardId);
            createIntent.putExtra("edit_contact_from", 3);
        } else {
            long groupId = callerIntent.getLongExtra("group_id", -1);
            createIntent = CardUtils.createEditIntent(activity, !addMyCard, groupId, 3);
        }
        cameraHolder.startIntent(createIntent, true);
    }
}
