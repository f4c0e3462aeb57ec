/*
 * Acts on the contact photo popup menu: picks a gallery image, takes a camera photo into a temp
 * file, or clears the current photo. Picks come back to the activity's onActivityResult under
 * request codes 2 and 0, while removal works on the activity's head-photo fields directly.
 */
package com.pelrofen.camcardhd;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.pelrofen.camcardhd.model.CardUtils;

import java.io.File;

class EditContactPhotoMenuListener implements PopupMenu.OnMenuItemClickListener {

    EditContactPhotoMenuListener(final EditContactActivity activity) {
        this.activity = activity;
    }

    final EditContactActivity activity;

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.add_from_gallary:
            // The gallery pick asks the picker for a square 120 by 120 crop returned as data in
            // the result.
            Intent intent = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            intent.setType("image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 120);
            intent.putExtra("outputY", 120);
            intent.putExtra("return-data", true);
            activity.startActivityForResult(intent, 2);
            break;
        case R.id.add_from_camera:
            // 直接使用系统相机进行拍照,不调用自己拍照程序
            intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes to a timestamped path in tmpDir, kept in tempHeadPath for the
            // request 0 result.
            activity.tempHeadPath = CardUtils.tmpDir + CardUtils.getTimestampString();
            intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(activity.tempHeadPath)));
            intent.putExtra(android.provider.MediaStore.EXTRA_VIDEO_QUALITY, 1);
            activity.startActivityForResult(intent, 0);
            break;
        case R.id.delete_current: {
            // The file is deleted only when headPath is set and is not the same String object as
            // originalHeadPath, so the starting photo file stays.
            if (activity.headPath != activity.originalHeadPath
                    && activity.headPath != null) {
                File f = new File(activity.headPath);
                if (f.exists())
                    f.delete();
            }
            activity.headPath = null;
            activity.headBitmap = null;
            activity.headImage.setImageResource(R.drawable.portait_none_gray);

        }
            break;
        default:
            break;
        }
        return true;
    }

}
