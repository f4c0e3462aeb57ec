/*
 * Tracks the user's own cards: the id of the group that holds them, which card is the default, and
 * its position in a cursor of those cards. initMyGroupId finds or creates that group, and
 * checkMyCardState reconciles the saved default against a query result. startAddCard and
 * handleActivityResult run the add flow for camera, gallery, manual entry or signature, sharing
 * pendingImagePath between the camera start and its result. A sync listener reloads the default
 * card id when a sync reports code 200.
 */
package com.pelrofen.camcardhd;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.pelrofen.camcard.provider.GroupsContract;
import com.pelrofen.camcardhd.fragment.MailRecognizeFragment;
import com.pelrofen.camcardhd.model.CardDataHelper;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.tsapp.sync.SyncConnector;
import com.pelrofen.tsapp.sync.SyncListener;

public class MyCardHelper {

    /**
     * Stays -1 until initMyGroupId runs; startAddCard and handleActivityResult both pass this
     * value as the target group.
     */
    private long myGroupId = -1;
    /**
     * Package-visible so MyCardSyncListener can reload it; -1 until checkMyCardState or
     * setMyCardId assigns it.
     */
    long myCardId = -1;
    /**
     * Row index of myCardId in the last cursor scanned, or 0 when that id was not found there.
     */
    private int myCardIndex = 0;
    private int cardCount;
    SyncListener syncListener = null;
    /**
     * Set when a camera add starts and cleared once result 108 opens the viewer. It survives any
     * gallery, manual or signature adds started in between.
     */
    private String pendingImagePath;

    public void initMyGroupId(Context context) {
        myGroupId = CardDataHelper.getMyCardId(context.getContentResolver());
        // A negative id from CardDataHelper means no group exists, so one is inserted; if that
        // insert fails too, the id stays -1.
        if (myGroupId < 0) {
            myGroupId = createMyCardGroup(context);
        }
    }

    /**
     * Scans the cursor, whose column 0 holds card ids, for both the caller's current card and the
     * saved default. Returns curMyCardID if present, else the first row's id, or -1 for a null or
     * empty cursor. For ids 5,7,9 with current 7 and saved 9, the loop stops at index 2 and
     * returns 7 with myCardIndex 2. With saved 4 it runs to the last row, still returns 7, and
     * myCardId becomes 5 at index 0.
     */
    public long checkMyCardState(Cursor cursor, Context context,
            long curMyCardID) {

        CardUtils.logInfo("", "checkMyCardState...");
        long id = -1;
        // cardCount resets and myCardId reloads from the saved default on every call; with a null
        // or empty cursor, myCardIndex keeps its previous value.
        cardCount = 0;
        myCardId = CardDataHelper.getDefaultMyCardId(context);

        if (cursor != null && cursor.moveToFirst()) {
            long firstId = cursor.getLong(0);
            cardCount = cursor.getCount();

            int i = 0;
            boolean isFound = false;
            boolean isCurFound = false;
            // stop as soon as both the current card and the saved my card are seen
            do {
                long _id = cursor.getLong(0);
                if (_id == curMyCardID) {
                    isCurFound = true;
                }
                if (_id == myCardId) {
                    myCardIndex = i;
                    isFound = true;
                }
                i++;
            } while ((!isCurFound || !isFound) && cursor.moveToNext());

            id = isCurFound ? curMyCardID : firstId;

            CardUtils.logInfo("",
                    "curMyCardID:" + curMyCardID + "," + isFound);
            if (!isFound) {
                myCardIndex = 0;
                myCardId = firstId;
                // Persisting the first row's id means the next call will find the default at index
                // 0 instead of repeating this fallback.
                CardDataHelper.setDefaultMyCard(context, myCardId);
            }

        }
        return id;
    }

    /**
     * Only the four add-card ids start a flow. A camera add first builds a fresh timestamped jpg
     * path under CardUtils.tmpDir, which result 108 later opens. Other ids pass the stored path
     * along, but startAddCardFlow ignores it for them.
     */
    public void startAddCard(Activity activity, int type) {

        switch (type) {
            case R.id.add_card_camera:
                pendingImagePath = CardUtils.tmpDir + CardUtils.getTimestampString() + ".jpg";
                // fall through
            case R.id.add_card_gallery:
            case R.id.add_card_mannual:
            case R.id.add_card_signature:
                startAddCardFlow(activity, myGroupId, type, pendingImagePath);
                break;

            default:
                break;
        }
    }

    /**
     * Launches one add flow into groupId: camera capture to the given path, a gallery pick with
     * request 112, the card editor with request 4, or a signature dialog flagged as my card. It
     * returns false in every case.
     */
    public static boolean startAddCardFlow(Activity activity, long groupId, int type,
            String pendingImagePath) {
        switch (type) {
            case R.id.add_card_camera: {
                MainActivity.startCamera(activity, groupId, pendingImagePath, false, true);
                break;
            }
            case R.id.add_card_gallery:
                MainActivity.pickImageFromGallery(activity, 112);
                break;
            case R.id.add_card_mannual:
                Intent cardEditIntent = CardUtils.createEditIntent(activity, false, groupId, 5);
                activity.startActivityForResult(cardEditIntent, 4);
                break;
            case R.id.add_card_signature:
                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                MailRecognizeFragment mailFragment = new MailRecognizeFragment();
                Bundle argument = new Bundle();
                argument.putBoolean("argument_is_mycard", true);
                argument.putLong("argument_group_id", groupId);
                mailFragment.setArguments(argument);
                mailFragment.show(ft, "mail fragment");
                break;
            default:
                break;
        }

        return false;

    }

    /**
     * Inserts a MyCards group row with is_visible -1, tagged with the Account_ID preference (-1 if
     * unset). Returns the new row id, or -1 when the insert or the id parsing throws.
     */
    public static long createMyCardGroup(Context context) {
        long groupID = -1;

        long curAccount = PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("Account_ID", -1);
        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("group_name", "MyCards");
        values.put("group_desc", "My Cards");
        values.put("sync_gid", "MyCards");
        values.put("sync_state", 1);
        values.put("sync_timestamp", System.currentTimeMillis());
        values.put("is_visible", -1);
        values.put("sync_account_id", curAccount);

        try {
            Uri uri = resolver.insert(GroupsContract.CONTENT_URI, values);
            groupID = ContentUris.parseId(uri);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return groupID;
    }

    /**
     * Any non-OK result is ignored. For request 108 with a pending path, the captured file opens
     * in the viewer and the path is cleared. Both 108 and 112 then hand the data to
     * handleCaptureResult, even when no path was pending.
     */
    public void handleActivityResult(Activity activity, int requestCode,
            int resultCode, Intent data) {

        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 108: {
                if (pendingImagePath != null) {
                    MainActivity.openImageViewer(activity, Uri.parse("file://" + pendingImagePath),
                        myGroupId, true);
                    pendingImagePath = null;
                }
                // fall through
            }
            case 112:
                MainActivity.handleCaptureResult(activity, data, myGroupId, true);                
                break;


            default:
                break;
        }
    }

    /**
     * The listener is created once and reused, while bindSync runs on every call; the activity
     * from the first call stays captured in the listener.
     */
    public void registerSyncListener(Activity activity) {

        if (syncListener == null) {
            syncListener = new MyCardSyncListener(this, activity);
        }
        SyncConnector.bindSync(activity, syncListener);
    }

    public long getMyGroupId() {
        return myGroupId;
    }

    public long getMyCardId() {
        return myCardId;
    }
    
    public void setMyCardId(long id) {
        this.myCardId = id;
    }

    public int getMyCardIndex() {
        return myCardIndex;
    }
}
