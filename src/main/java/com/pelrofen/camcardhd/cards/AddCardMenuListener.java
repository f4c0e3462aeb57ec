/*
 * Handles clicks on a popup menu with a camera item and a gallery item. Each click logs an action
 * and asks the owning DetailViewEntity to start a request, whose code depends on the item and, for
 * the camera, on a preference and storage checks.
 */
package com.pelrofen.camcardhd.cards;

import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.log.ActionLogger;

class AddCardMenuListener implements PopupMenu.OnMenuItemClickListener{

    final DetailViewEntity owner;

    AddCardMenuListener(DetailViewEntity entity){
        owner = entity;
    }

    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.add_from_camera:
            ActionLogger.logAction(2038);
            // Request 101 is chosen only when all three checks pass: the
            // "setting_use_system_camera" preference is on (it defaults to false), storage is
            // mounted and at least 8 MB is free. If any check fails, 102 is used instead.
            boolean readyForSystem = PreferenceManager.getDefaultSharedPreferences(
                    owner.ownerActivity).getBoolean(
                    "setting_use_system_camera", false)
                    && CardUtils.isSdCardMounted()
                    && CardUtils.hasFreeSpaceMb(8);
            if (readyForSystem) {
                owner.startRequest(101);
            } else {
                owner.startRequest(102);
            }
            break;

        case R.id.add_from_gallary:
            ActionLogger.logAction(2039);
            owner.startRequest(104);
            break;

        default:
            break;
        }
        return true;
    }
}
