/*
 * Drives a contact card detail screen inside a root view owned by an Activity or a Fragment: it
 * binds the tab buttons, a card image view, a portrait and a detail list, and routes clicks
 * through handleClick into requests launched with startActivityForResult. Results come back
 * through onActivityResult, which saves captured or picked images or chains further requests such
 * as cropping or DealImage processing. State is shared through viewMode, recognizeState, contactId
 * and the six-slot imagePaths array. refreshAll reloads that state from the content providers,
 * then redraws through refreshButtons, updateToolBar, refreshDetailView and showDetailContent in
 * that order.
 */
package com.pelrofen.camcardhd.cards;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.camcard.provider.CardsContract;
import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcardhd.CaptureBackSideImage;
import com.pelrofen.camcardhd.DealImage;
import com.pelrofen.camcardhd.MainActivity;
import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.fragment.ChooseAccountsDialogFragment;
import com.pelrofen.camcardhd.fragment.ExpandableItems;
import com.pelrofen.camcardhd.model.CaptureLauncher;
import com.pelrofen.camcardhd.model.CardDataHelper;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.camcardhd.view.AnimationImageView;
import com.pelrofen.log.ActionLogger;
import com.pelrofen.qrcode.QRCodeFactory;
import com.pelrofen.sync.FileSyncAdapter;
import com.pelrofen.vcard.VCardEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Listens for clicks on its own views. Through ExpandableItems it also serves as the account
 * source for ChooseAccountsDialogFragment, and its updateItems feeds the chosen names into
 * saveContacts.
 */
public class DetailViewEntity implements View.OnClickListener, ExpandableItems
{
    /**
     * View modes held in viewMode. loadCardBitmap decodes the front image for MODE_FRONT and the
     * back image for MODE_BACK, builds a QR code for MODE_QRCODE, and returns null for MODE_NOTE.
     */
    protected static final int MODE_FRONT = 1;

    protected static final int MODE_BACK = 2;

    private static final int MODE_QRCODE = 3;

    private static final int MODE_NOTE = 4;

    /**
     * Request codes shared by startRequest and onActivityResult. A code goes out with
     * startActivityForResult and picks the result branch when it returns, so each value must stay
     * distinct from the others and from GET_ACTIVITY_RESULT. Some results re-launch under another
     * code: the camera shot becomes a crop under SELECT_PORTRAIT_RESOURCE, and DealImage answers
     * under CAPTURE_BACK.
     */
    protected static final int CAMERA_RESOURCE = 100;

    protected static final int CAMERA_BACK_RESOURCE = 101;

    protected static final int CAPTURE_BACK = 102;

    protected static final int SELECT_PORTRAIT_RESOURCE = 103;

    protected static final int SELECT_RESOURCE = 104;

    protected static final int SAVE_RESOURCE = 105;

    protected static final int CAMERA_SHOT_RESOURCE = 106;

    /**
     * Code for the edit screen opened from handleClick; a RESULT_OK carrying this code makes
     * onActivityResult call refreshAll.
     */
    private static final int GET_ACTIVITY_RESULT = 109;

    /**
     * Slots of imagePaths: 0 to 2 hold the file paths of the front, back and portrait images, 3
     * holds the joined note text, 4 the display name and 5 the first nickname. The array has six
     * entries, so index 5 is the last.
     */
    protected static final int INDEX_FRONT = 0;

    protected static final int INDEX_BACK = 1;

    protected static final int INDEX_PORTRAIT = 2;

    protected static final int INDEX_NOTE = 3;

    protected static final int INDEX_NICK_NAME = 5;

    protected static final int INDEX_DISPLAY_NAME = 4;

    /**
     * Values of the recognize_state column read by loadRecognizeState. Any value other than
     * STATE_FAILED and STATE_UNSURE takes the default branch in updateToolBar. handleClick and
     * refreshButtons also test the raw value 1 next to these.
     */
    private static final int STATE_FAILED = 2;

    private static final int STATE_UNSURE = 3;

    private static final int STATE_NORMAL = 4;

    /**
     * Compared with the content_mimetype column in loadCardImages; saveCardPhoto inserts rows with
     * MIMETYPE_BACK.
     */
    private static final int MIMETYPE_FRONT = 12;

    private static final int MIMETYPE_BACK = 13;

    private static final int MIMETYPE_PORTRAIT = 15;

    /**
     * Field types passed to addDetailItem, CardUtils.getLabelName and handleContactAction.
     */
    private static final int CONTACT_PHONE = 2;

    private static final int CONTACT_ADDRESS = 3;

    private static final int CONTACT_COMPANY = 4;

    private static final int CONTACT_EMAIL = 5;

    private static final int CONTACT_IM = 6;

    private static final int CONTACT_URL = 7;

    private static final int CONTACT_NOTE = 8;

    private static final int CONTACT_SOCIAL_PROFILE = 10;

    private static final int CONTACT_ANNIVERSARY = 11;

    private static final String TAG = "DetailViewEntity";

    /**
     * Rotation read from column data4 of the image rows. loadCardBitmap passes its negation to
     * decodeDetailImage, so a stored 90 is decoded with -90.
     */
    protected int frontRotation;

    protected int backRotation;

    /**
     * Starts at MODE_FRONT, and bindViews sets it again. Tab switches and several onActivityResult
     * branches overwrite it before the card image is redrawn, because every redraw reads it.
     */
    protected int viewMode = MODE_FRONT;

    protected ViewGroup rootView;

    protected ViewGroup detailParent;

    /**
     * Row id in CardsContract. At -1, loadCardImages and createDetailLayout skip their queries;
     * editing needs a value of 1 or more, and QR sharing needs a value above 0.
     */
    public long contactId;

    protected Activity ownerActivity;

    protected Fragment ownerFragment;

    protected PopupMenu portraitMenu, imageMenu, shareMenu;

    /**
     * Set by onActivityResult and cleared by the next loadCardImages; within this class it is only
     * set and cleared.
     */
    protected boolean resultReceived = false;

    protected String[] imagePaths = new String[6];

    protected int recognizeState = STATE_NORMAL;

    /**
     * Temp file given to the camera as EXTRA_OUTPUT. It has to last until onActivityResult reads
     * it, which then nulls it for every result code so a later result can't pick up an old path.
     */
    private String cameraImagePath;

    /**
     * Set only by the three-argument constructor. It selects the framed card backgrounds, adds the
     * note row to the detail list, makes the edit screen writable, and is passed on to
     * handleCapturedImage.
     */
    private boolean useFrame = false;

    protected TextView failHintView;

    protected TextView detailNoteView;

    protected TextView addBackHintView;

    protected AnimationImageView cardImageView;

    protected ImageView backCardView;

    protected ImageView frontCardView;

    protected ImageView shareButton;

    protected ImageView portraitView;

    protected ImageView noteView;

    protected ViewGroup contentView;

    protected ViewGroup toolView;

    protected ViewGroup verifyTool;

    protected ViewGroup failTool;

    protected TextView nameView;

    protected TextView nickNameView;

    /**
     * Plain-text copy of the contact with one "label：value" line per field, rebuilt by
     * createDetailLayout. It stays null until a contact with an id other than -1 has been laid
     * out.
     */
    StringBuilder detailText;

    /**
     * One listener instance serves every detail row. addDetailItem tags each row container with
     * its CONTACT_ type before attaching these listeners.
     */
    private View.OnClickListener itemClickListener = new DetailItemClickListener(
            this);

    private View.OnLongClickListener itemLongClickListener = new DetailItemLongClickListener(
            this);

    /**
     * Notified at the end of every startRequest, whether or not an intent was launched.
     */
    private DetailActionCallback callback;

    /**
     * Plain setters with no redraw; callers follow them with refreshAll or one of the show methods
     * to update the screen.
     */
    public void setContactId(long id)
    {
        contactId = id;
    }

    public void setViewMode(int mode)
    {
        viewMode = mode;
    }

    public void setRecognizeState(int state)
    {
        recognizeState = state;
    }

    public int getRecognizeState()
    {
        return recognizeState;
    }

    /**
     * Delegates with a null view, so the views are looked up in the activity content view.
     * needFrame is stored only after the delegated constructor has built the first detail layout,
     * so it takes effect from the next refreshDetailView.
     */
    public DetailViewEntity(Object owner, long id, boolean needFrame)
    {
        this(owner, null, id);
        useFrame = needFrame;
    }

    /**
     * owner must be an Activity or a Fragment. A Fragment must already be attached, because
     * ownerActivity comes from getActivity and the null-view path calls findViewById on it.
     */
    public DetailViewEntity(Object owner, View v, long id)
    {
        setOwner(owner);
        if (v == null)
        {
            // no view given: use the activity's content view
            rootView = (ViewGroup) ownerActivity
                    .findViewById(android.R.id.content);
        }
        else
        {
            rootView = (ViewGroup) v;
        }
        // detail_parent may be missing from the layout; showDetailContent and updateToolBar check
        // for null, and initDetailView looks it up again.
        detailParent = (ViewGroup) rootView.findViewById(R.id.detail_parent);
        contactId = id;
        // bindViews runs first because it sets viewMode and finds cardImageView and the tab views
        // that later refresh calls use.
        bindViews();
        initDetailView();
    }

    /**
     * For a Fragment both fields are set, so later startActivityForResult calls go through the
     * fragment and results return to its onActivityResult. For an Activity, ownerFragment stays
     * null.
     */
    private void setOwner(Object owner)
    {
        if (owner instanceof Activity)
        {
            ownerActivity = (Activity) owner;
        }
        else if (owner instanceof Fragment)
        {
            Fragment fragment = (Fragment) owner;
            ownerActivity = fragment.getActivity();
            ownerFragment = fragment;
        }
        else
        {
            throw new IllegalArgumentException(
                    "wrong argument,owner must be Activity or Fragment");
        }
    }

    /**
     * Builds the intent for one request code and launches it through the fragment when there is
     * one, so the result comes back to the same owner. Codes gated by isDbFull leave intent null
     * when storage is short, and unknown codes launch nothing but still notify the callback.
     */
    void startRequest(int requestCode)
    {
        Intent intent = null;
        switch (requestCode)
        {
            case CAMERA_RESOURCE:
            {
                if (!isDbFull())
                {
                    intent = new Intent(
                            android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    // A timestamped name under tmpDir gives each shot its own file. The path is
                    // kept because onActivityResult reads the image from it and not from the
                    // returned intent.
                    cameraImagePath = CardUtils.tmpDir
                            + CardUtils.getTimestampString() + ".jpg";
                    File file = new File(cameraImagePath);
                    Uri uri = Uri.fromFile(file);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                }
            }
                break;
            case CAMERA_BACK_RESOURCE:
            {
                if (!isDbFull())
                {
                    intent = new Intent(
                            android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraImagePath = CardUtils.tmpDir
                            + CardUtils.getTimestampString() + ".jpg";
                    CardUtils.logDebug(TAG, "camera:" + cameraImagePath);
                    File file = new File(cameraImagePath);
                    Uri uri = Uri.fromFile(file);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                }
            }
                break;
            case CAPTURE_BACK:
            {
                if (!isDbFull())
                {
                    intent = new Intent(ownerActivity,
                            CaptureBackSideImage.class);
                }
            }
                break;
            case SELECT_RESOURCE:
            {
                // When the result arrives, the picked image is copied with
                // CardUtils.saveGalleryImage and sent on to DealImage.
                intent = new Intent(
                        Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                intent.setType("image/*");
            }
                break;
            case SELECT_PORTRAIT_RESOURCE:
            {
                intent = new Intent(
                        Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                intent.setType("image/*");
                intent.putExtra("crop", "true");
                // aspectX aspectY 是宽高的比例
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                // outputX outputY 是裁剪图片宽高
                intent.putExtra("outputX", 120);
                intent.putExtra("outputY", 120);
                // return-data true makes the picker return the cropped bitmap as the "data" extra,
                // which the SELECT_PORTRAIT_RESOURCE result branch reads; no file path is
                // involved.
                intent.putExtra("return-data", true);
            }
                break;
            case SAVE_RESOURCE:
            {
                if (!isDbFull())
                {
                    Intent intentTmp = new Intent();
                    // The capture screen receives the contact id and a false capture_batch flag in
                    // the extras.
                    intentTmp.putExtra("contact_id", contactId);
                    intentTmp.putExtra("capture_batch", false);
                    // This request is launched by CaptureLauncher itself; intent stays null, so the
                    // shared launch below is skipped.
                    CaptureLauncher.startCaptureWithPreview(
                            ownerActivity, requestCode, intentTmp);
                }
            }
                break;
            case CAMERA_SHOT_RESOURCE:
            {
                if (!isDbFull())
                {
                    intent = new Intent(
                            android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraImagePath = CardUtils.tmpDir
                            + CardUtils.getTimestampString() + ".jpg";
                    File file = new File(cameraImagePath);
                    Uri uri = Uri.fromFile(file);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                }
            }
                break;
            default:
                break;
        }
        // intent is null for SAVE_RESOURCE, for the storage-gated codes when storage is short, and
        // for unknown codes.
        if (intent != null)
        {
            if (ownerFragment != null)
            {
                ownerFragment.startActivityForResult(intent, requestCode);
            }
            else
            {
                ownerActivity.startActivityForResult(intent, requestCode);
            }
        }
        // The callback runs even when nothing was launched, so onAction does not show that an
        // activity started.
        if (callback != null)
        {
            callback.onAction(this, requestCode);
        }
    }

    /**
     * Returns true and shows a toast when CardUtils.hasEnoughStorage reports no room; capture requests are
     * then dropped. Gallery picks are not gated by this.
     */
    private boolean isDbFull()
    {
        boolean isFull = true;
        if (!CardUtils.hasEnoughStorage())
        {
            Toast.makeText(ownerActivity,
                    R.string.db_full_capture, Toast.LENGTH_LONG).show();
        }
        else
        {
            isFull = false;
        }
        return isFull;
    }

    public void setCallback(DetailActionCallback cb)
    {
        callback = cb;
    }

    /**
     * The owner must forward every result here. It sets resultReceived, handles RESULT_OK by
     * request code, and nulls cameraImagePath on every path, so each camera file is used at most
     * once.
     */
    public void onActivityResult(int requestCode, int rc, Intent data)
    {
        resultReceived = true;

        if (rc == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case CAPTURE_BACK:
                {
                    // Back image coming from DealImage or CaptureBackSideImage. The view switches
                    // to the back side, and the trimmed and original images are then stored
                    // through saveCardPhoto.
                    viewMode = MODE_BACK;
                    // read parameters
                    if (data != null)
                    {
                        String trimedImagePath = data
                                .getStringExtra("trimed_image_path");
                        String origenalImagePath = data
                                .getStringExtra("image_path");

                        saveCardPhoto(trimedImagePath, contactId, origenalImagePath);
                    }
                }
                    break;
                case CAMERA_RESOURCE:
                {
                    if (cameraImagePath != null)
                    {
                        // The new photo is registered with the media scanner. Then the system crop
                        // action runs on it under SELECT_PORTRAIT_RESOURCE, so the cropped bitmap
                        // arrives in that branch and becomes the portrait.
                        MediaScannerConnection.scanFile(ownerActivity,
                                new String[] {
                                    cameraImagePath
                                }, new String[] {
                                    null
                                }, null);
                        Intent intent = new Intent(
                                "com.android.camera.action.CROP");
                        intent.setDataAndType(Uri.fromFile(new File(
                                cameraImagePath)), "image/*");
                        intent.putExtra("crop", "true");
                        // aspectX aspectY 是宽高的比例
                        intent.putExtra("aspectX", 1);
                        intent.putExtra("aspectY", 1);
                        // outputX outputY 是裁剪图片宽高
                        intent.putExtra("outputX", 120);
                        intent.putExtra("outputY", 120);
                        intent.putExtra("return-data", true);

                        if (ownerFragment != null)
                        {
                            ownerFragment.startActivityForResult(intent,
                                    SELECT_PORTRAIT_RESOURCE);
                        }
                        else
                        {
                            ownerActivity.startActivityForResult(intent,
                                    SELECT_PORTRAIT_RESOURCE);
                        }
                    }
                }
                    break;
                case CAMERA_BACK_RESOURCE:
                {
                    // The back shot first goes through DealImage; its result returns as
                    // CAPTURE_BACK and is saved in that branch.
                    viewMode = MODE_BACK;
                    if (cameraImagePath != null)
                    {
                        startDealImage(cameraImagePath);
                    }
                }
                    break;
                case CAMERA_SHOT_RESOURCE:
                {
                    if (cameraImagePath != null)
                    {
                        // The shot becomes the front image path and is passed as a file URI to
                        // MainActivity.handleCapturedImage, together with -1L, useFrame and
                        // contactId.
                        imagePaths[INDEX_FRONT] = cameraImagePath;
                        MainActivity.handleCapturedImage(ownerActivity,
                                Uri.parse("file://" + imagePaths[INDEX_FRONT]),
                                -1L, useFrame, contactId);
                    }
                }
                    break;
                case SELECT_PORTRAIT_RESOURCE:
                {
                    if (data != null)
                    {
                        Bitmap originalBitMap = data.getParcelableExtra("data");
                        if (originalBitMap != null)
                        {
                            // The returned bitmap is saved to a new timestamped file under tmpDir
                            // and shown in portraitView. Its path is then stored for the contact
                            // through CardDataHelper.updateContactName.
                            imagePaths[INDEX_PORTRAIT] = CardUtils.tmpDir
                                    + CardUtils.getTimestampString() + ".jpg";
                            CardUtils.saveBitmap(
                                    imagePaths[INDEX_PORTRAIT], originalBitMap);
                            portraitView.setImageBitmap(originalBitMap);
                            CardDataHelper.updateContactName(contactId, imagePaths[INDEX_PORTRAIT],
                                    ownerActivity);
                        }
                        else
                        {
                            // A result without a bitmap shows the file read error toast; a null
                            // intent shows nothing.
                            Toast.makeText(ownerActivity, R.string.file_read_error,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                    break;
                case SELECT_RESOURCE:
                {
                    viewMode = MODE_BACK;
                    // saveGalleryImage returns the path of the copied image. A null or empty path
                    // means nothing is processed, even though viewMode is already MODE_BACK.
                    String imagePath = CardUtils.saveGalleryImage(data, ownerActivity);
                    if (!TextUtils.isEmpty(imagePath))
                    {
                        startDealImage(imagePath);
                    }
                }
                    break;
                case GET_ACTIVITY_RESULT:
                {
                    // Coming back from the edit screen reloads the state, buttons, toolbar and
                    // details.
                    refreshAll();
                }
                    break;
            }
            cameraImagePath = null;
        }
        else
        {
            cameraImagePath = null;
        }
    }

    /**
     * Sends the image as a file URI with get_image set to true. The result is routed to
     * CAPTURE_BACK, so the processed image is saved as the back side.
     */
    private void startDealImage(String imagePath)
    {
        final Intent intent = new Intent(ownerActivity,
                DealImage.class);
        intent.setData(Uri.parse("file://" + imagePath));
        intent.putExtra("get_image", true);
        if (ownerFragment != null)
        {
            ownerFragment.startActivityForResult(intent,
                    CAPTURE_BACK);
        }
        else
        {
            ownerActivity
                    .startActivityForResult(intent, CAPTURE_BACK);
        }
    }

    /**
     * Every registered view id funnels into handleClick.
     */
    @Override
    public void onClick(View v)
    {
        handleClick(v.getId());
    }

    /**
     * One switch serves both the detail and the my-card layouts, whose paired ids share a case;
     * clicks on ids not listed here are ignored.
     */
    private void handleClick(int id)
    {
        switch (id)
        {
            case R.id.image_switcher:
            case R.id.add_back_hint:
            {
                // The card image offers the add-image menu only on the back tab when there is no
                // back image; on the QR tab it opens the share dialog, and otherwise a tap does
                // nothing. The menu is built once and reused.
                if (MODE_BACK == viewMode && imagePaths[INDEX_BACK] == null)
                {
                    if (imageMenu == null)
                    {
                        imageMenu = new PopupMenu(ownerActivity,
                                cardImageView);
                        imageMenu.getMenuInflater().inflate(
                                R.menu.add_image_menu, imageMenu.getMenu());
                        imageMenu.setOnMenuItemClickListener(new AddCardMenuListener(
                                this));
                    }
                    imageMenu.show();
                }
                else if (MODE_QRCODE == viewMode)
                {
                    showQrShareDialog(ownerActivity, true, contactId);
                }
            }
                break;
            case R.id.mycard_view_frontcard:
            case R.id.detail_view_frontcard:
            {
                // A tab ignores taps while it is already active, so choosing it again neither
                // reloads the image nor logs again.
                if (MODE_FRONT != viewMode)
                {
                    ActionLogger.logAction(2024);
                    showFrontCard();
                }
            }
                break;
            case R.id.mycard_view_backcard:
            case R.id.detail_view_backcard:
            {
                if (MODE_BACK != viewMode)
                {
                    ActionLogger.logAction(2025);
                    showBackCard();
                }
            }
                break;
            case R.id.detail_view_note:
            {
                if (MODE_NOTE != viewMode)
                {
                    ActionLogger.logAction(2026);
                    showNote();
                    // showNote only changes visibility, so refreshTabs has to follow to highlight
                    // the note tab.
                    refreshTabs();
                }
            }
                break;
            case R.id.mycard_view_qr:
            {
                if (MODE_QRCODE != viewMode)
                {
                    // showQrCode calls refreshTabs itself; refreshTabs has no activated icon for
                    // MODE_QRCODE, so every tab shows its plain selector.
                    showQrCode();
                }
            }
                break;
            case R.id.detail_portrait:
            {
                // The portrait menu opens only when recognition has not failed and the contact has
                // no portrait yet; tapping an existing portrait does nothing.
                if(recognizeState != STATE_FAILED
                        && imagePaths[INDEX_PORTRAIT] == null)
                {
                    if (portraitMenu == null)
                    {
                        portraitMenu = new PopupMenu(ownerActivity,
                                portraitView);
                        portraitMenu.getMenuInflater().inflate(
                                R.menu.add_image_menu, portraitMenu.getMenu());
                        portraitMenu
                                .setOnMenuItemClickListener(new AddPhotoMenuListener(
                                        this));
                    }
                    portraitMenu.show();
                }
            }
                break;
            case R.id.card_normal_delete:
            case R.id.card_delete:
            {
                // Deletion runs only from the OK button through ConfirmDialogListener; Cancel just
                // closes the dialog.
                AlertDialog.Builder builder = CardUtils.newAlertDialogBuilder(ownerActivity);
                builder.setTitle(R.string.dlg_title);
                builder.setMessage(R.string.ensure_delete);
                builder.setPositiveButton(android.R.string.ok,
                        new ConfirmDialogListener(this));
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.create().show();
            }
                break;
            case R.id.share:
            {
                if (shareMenu == null)
                {
                    shareMenu = new PopupMenu(ownerActivity,
                            shareButton);
                    shareMenu.getMenuInflater().inflate(
                            R.menu.pop_share_card, shareMenu.getMenu());
                    shareMenu.setOnMenuItemClickListener(new ShareMenuListener(
                            this));
                }
                shareMenu.show();
            }
                break;
            case R.id.edit_card:
            case R.id.card_edit_mannual:
            case R.id.sure_card_edit:
            {
                // Ids below 1, including -1 for no contact, make the edit buttons do nothing.
                if (contactId >= 1)
                {
                    ActionLogger.logAction(2029);
                    // Without useFrame, the edit screen opens read-only in the unsure state, the
                    // failed state or raw state 1; with useFrame it is always writable. For
                    // example, useFrame false and recognizeState 3 give read-only, while
                    // recognizeState 4 gives writable.
                    boolean isReadOnly = !useFrame
                            && (recognizeState == STATE_UNSURE
                                    || recognizeState == STATE_FAILED || recognizeState == 1);
                    // Its result comes back as GET_ACTIVITY_RESULT, which refreshes everything.
                    Intent intent = CardUtils.createEditContactIntent(ownerActivity,
                            isReadOnly, contactId);
                    if (ownerFragment != null)
                    {
                        ownerFragment.startActivityForResult(intent,
                                GET_ACTIVITY_RESULT);
                    }
                    else
                    {
                        ownerActivity.startActivityForResult(intent,
                                GET_ACTIVITY_RESULT);
                    }
                }
            }
                break;
            case R.id.card_recapture:
            {
                ActionLogger.logAction(2031);
                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(ownerActivity);
                boolean useCamera = preferences.getBoolean(
                        "setting_use_system_camera", false);
                // The system camera is used only when the setting is on, the SD card it writes to
                // is mounted and the SDK is 8 or later; otherwise the in-app capture runs.
                if (useCamera && CardUtils.isSdCardMounted()
                        && android.os.Build.VERSION.SDK_INT >= 8)
                {
                    startRequest(CAMERA_SHOT_RESOURCE);
                }
                else
                {
                    startRequest(SAVE_RESOURCE);
                }
            }
                break;
            case R.id.sure_card:
            {
                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(ownerActivity);
                // The setting defaults to true, so the account chooser appears unless it is
                // switched off; otherwise saveContacts gets null account names.
                boolean isExpand = preferences.getBoolean(
                        "setting_always_show_choose_account", true);
                if (isExpand)
                {
                    // The contact's current group ids are handed to the chooser. This object is
                    // set as its account source, and updateItems passes the chosen names to
                    // saveContacts.
                    long[] accountIds = CardUtils.getGroupIds(ownerActivity, contactId);
                    FragmentTransaction ft = ownerActivity
                            .getFragmentManager()
                            .beginTransaction();
                    ChooseAccountsDialogFragment dialog = ChooseAccountsDialogFragment
                            .newInstance(1, true, true, accountIds);
                    dialog.setAccountSource(this);
                    dialog.show(ft, "ChooseAccountDialog");
                }
                else
                {
                    saveContacts(null);
                }
            }
                break;
        }
    }

    /**
     * Sets MODE_NOTE and swaps the card image for the note text; the tab icons are left to the
     * caller.
     */
    private void showNote()
    {
        setViewMode(MODE_NOTE);
        if (detailNoteView != null)
        {
            detailNoteView.setVisibility(View.VISIBLE);
        }
        if (cardImageView != null)
        {
            cardImageView.setVisibility(View.GONE);
        }
        if (addBackHintView != null)
        {
            addBackHintView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the QR code from the contact's vCard on every call; if that fails, a square
     * background and the QR failure text replace the image. With contactId -1 only the mode and
     * tabs change, and the previous image stays.
     */
    private void showQrCode()
    {
        setViewMode(MODE_QRCODE);
        refreshTabs();
        if (contactId != -1)
        {
            Bitmap bitmap = QRCodeFactory.createQRImageFromVCard(
                    contactId, ownerActivity);
            if (bitmap != null)
            {
                // The card background is cleared so the QR bitmap is drawn without the card art
                // behind it.
                cardImageView.setBackgroundDrawable(null);
                cardImageView.setImageBitmap(bitmap);
                if (addBackHintView != null)
                {
                    addBackHintView.setVisibility(View.GONE);
                }
            }
            else
            {
                cardImageView.setBackgroundResource(R.drawable.square);
                cardImageView.setImageBitmap(null);
                if (addBackHintView != null)
                {
                    addBackHintView.setVisibility(View.VISIBLE);
                    addBackHintView.setText(R.string.a_global_msg_content_long_qr_fail);
                }
            }
        }
    }

    /**
     * Public switch to the back side. The mode is set before refreshCardImage because that method
     * decodes by viewMode.
     */
    public void showBackCard()
    {
        setViewMode(MODE_BACK);
        refreshTabs();
        refreshCardImage();
        if (detailNoteView != null)
        {
            detailNoteView.setVisibility(View.GONE);
        }
        if (cardImageView != null)
        {
            cardImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same steps as showBackCard, for the front side.
     */
    private void showFrontCard()
    {
        setViewMode(MODE_FRONT);
        refreshTabs();
        refreshCardImage();
        if (detailNoteView != null)
        {
            detailNoteView.setVisibility(View.GONE);
        }
        if (cardImageView != null)
        {
            cardImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets every tab icon to its selector and then marks the active one. For the front, back and
     * note modes it also shows either the card image or the note text; in QR mode visibility is
     * left as it was. backCardView and frontCardView are used without null checks, unlike
     * noteView.
     */
    protected void refreshTabs()
    {
        backCardView.setImageResource(R.drawable.view_back_selector);
        frontCardView.setImageResource(R.drawable.view_front_selector);
        if (noteView != null)
        {
            noteView.setImageResource(R.drawable.view_note_selector);
        }

        if (viewMode == MODE_FRONT)
        {
            frontCardView
                    .setImageResource(R.drawable.pad_profile_detail_view_front_activate);
        }
        else if (viewMode == MODE_BACK)
        {

            backCardView.setImageResource(R.drawable.pad_profile_detail_view_back_activate);
        }
        else if (viewMode == MODE_NOTE)
        {
            if (noteView != null)
            {
                noteView.setImageResource(R.drawable.pad_profile_detail_view_note_activate);
            }
        }

        if (viewMode == MODE_FRONT || viewMode == MODE_BACK)
        {
            if (detailNoteView != null)
            {
                detailNoteView.setVisibility(View.GONE);
            }
            if (cardImageView != null)
            {
                cardImageView.setVisibility(View.VISIBLE);
            }
        }
        else if (viewMode == MODE_NOTE)
        {
            if (detailNoteView != null)
            {
                detailNoteView.setVisibility(View.VISIBLE);
            }
            if (cardImageView != null)
            {
                cardImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Finds the shared views and registers this object as click listener on each id in viewIds
     * that the layout contains; ids missing from a layout are skipped, so one list serves both
     * layouts. The portrait and the stub toolbar buttons get their listeners elsewhere.
     */
    public void bindViews()
    {
        setViewMode(MODE_FRONT);
        int[] viewIds = new int[] {
                R.id.detail_view_backcard, R.id.detail_view_frontcard,
                R.id.detail_view_note, R.id.image_switcher, R.id.share,
                R.id.edit_card, R.id.mycard_view_frontcard,
                R.id.mycard_view_backcard, R.id.mycard_view_qr,
                R.id.add_back_hint, R.id.card_normal_delete,
        };
        backCardView = (ImageView) rootView.findViewById(R.id.detail_view_backcard);
        frontCardView = (ImageView) rootView.findViewById(R.id.detail_view_frontcard);
        noteView = (ImageView) rootView.findViewById(R.id.detail_view_note);
        cardImageView = (AnimationImageView) rootView.findViewById(R.id.image_switcher);
        addBackHintView = (TextView) rootView.findViewById(R.id.add_back_hint);
        detailNoteView = (TextView) rootView.findViewById(R.id.detail_note);
        if (detailNoteView != null)
        {
            // The scrolling movement method lets a long note scroll inside its text view.
            detailNoteView.setMovementMethod(ScrollingMovementMethod.getInstance());
        }
        for (int id : viewIds)
        {
            View view = rootView.findViewById(id);
            if(view != null)
            {
                view.setOnClickListener(this);
            }
        }
    }

    /**
     * Always reloads the image paths first. Only when isBcr is true does it also read
     * recognize_state, falling back to STATE_NORMAL when the cursor is null or empty; with isBcr
     * false the previous state is kept.
     */
    public void loadRecognizeState(boolean isBcr)
    {
        loadCardImages();
        if (isBcr)
        {
            Uri uri = ContentUris.withAppendedId(CardsContract.CONTENT_URI, contactId);

            String[] columns = {
                "recognize_state"
            };
            ContentResolver resolver = ownerActivity.getContentResolver();
            Cursor batchCursor = resolver.query(uri, columns, null, null, null);
            // no record
            recognizeState = STATE_NORMAL;
            if (batchCursor != null)
            {
                if (batchCursor.moveToFirst())
                {
                    recognizeState = batchCursor.getInt(0);
                }
                batchCursor.close();
            }
        }
    }

    /**
     * Before querying, clears all six slots (note and names included) and both rotations, so
     * nothing from a previous contact survives. With id -1 everything stays cleared, and when
     * several rows share a mimetype the last one read wins.
     */
    public void loadCardImages()
    {
        long id = contactId;
        if (resultReceived)
        {
            resultReceived = false;
        }

        // reset image paths
        for (int i = 0; i < imagePaths.length; i++)
        {
            imagePaths[i] = null;
        }
        frontRotation = 0;
        backRotation = 0;
        if (id != -1)
        {
            Cursor cursor = CardDataHelper.queryContactMainData(id,
                    ownerActivity.getContentResolver());
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    int mimeType = cursor.getInt(cursor
                            .getColumnIndex("content_mimetype"));

                    // Rows of other mimetypes are skipped; data1 holds the image path and data4
                    // the rotation.
                    switch (mimeType)
                    {
                        case MIMETYPE_FRONT:
                        {
                            imagePaths[INDEX_FRONT] = cursor.getString(cursor
                                    .getColumnIndex("data1"));

                            frontRotation = cursor.getInt(cursor
                                    .getColumnIndex("data4"));
                        }
                            break;
                        case MIMETYPE_BACK:
                        {
                            imagePaths[INDEX_BACK] = cursor.getString(cursor
                                    .getColumnIndex("data1"));
                            backRotation = cursor.getInt(cursor
                                    .getColumnIndex("data4"));
                        }
                            break;
                        case MIMETYPE_PORTRAIT:
                        {
                            imagePaths[INDEX_PORTRAIT] = cursor
                                    .getString(cursor
                                            .getColumnIndex("data1"));
                        }
                            break;
                    }
                }
                cursor.close();
            }
        }
    }

    /**
     * Finds the header and toolbar views and builds the detail layout but does not attach it;
     * showDetailContent does that. portraitView must exist, since its listener is set here without
     * a null check.
     */
    public void initDetailView()
    {
        detailParent = (ViewGroup) rootView.findViewById(R.id.detail_parent);
        toolView = (ViewGroup) rootView.findViewById(R.id.card_tool);
        shareButton = (ImageView)rootView.findViewById(R.id.share);
        CardUtils.logDebug(TAG,
                "inflateDetailView,parent=" + detailParent);
        portraitView = (ImageView) rootView.findViewById(R.id.detail_portrait);
        nameView = (TextView) rootView.findViewById(R.id.detail_name);
        nickNameView = (TextView) rootView.findViewById(R.id.detail_nick_name);
        portraitView.setOnClickListener(this);

        failHintView = (TextView) rootView.findViewById(R.id.card_fail_rec_hint);
        refreshDetailView();
    }

    /**
     * Rebuilds the whole detail layout from the database and keeps it in contentView; callers
     * attach it with showDetailContent.
     */
    public View refreshDetailView()
    {
        contentView = createDetailLayout();
        return contentView;
    }

    /**
     * Replaces whatever detail_parent holds with the current contentView, so refreshDetailView has
     * to run first or the old layout is attached again. An empty note disables the note tab and,
     * if that tab was active, falls back to the front card.
     */
    public void showDetailContent()
    {
        updateHeader();
        if (detailParent != null)
        {
            detailParent.removeAllViews();
            detailParent.addView(contentView);
        }
        if (detailNoteView != null)
        {
            detailNoteView.setText(imagePaths[INDEX_NOTE]);
        }
        if (noteView != null)
        {
            if (TextUtils.isEmpty(imagePaths[INDEX_NOTE]))
            {
                noteView.setEnabled(false);
                if (viewMode == MODE_NOTE)
                {
                    showFrontCard();
                }
            }
            else
            {
                noteView.setEnabled(true);
            }
        }
    }

    /**
     * Picks the normal, verify or failure toolbar from recognizeState. The stub-backed toolbars
     * are inflated on first use and afterwards only shown or hidden; a ViewStub can be inflated
     * only once, which is why failTool and verifyTool keep the inflated views. In the failed state
     * it returns false after hiding detail_parent.
     */
    public boolean updateToolBar()
    {
        if (detailParent != null)
        {
            detailParent.setVisibility(View.VISIBLE);
        }
        switch (recognizeState)
        {
            case STATE_FAILED:
            {
                // The failed state fills the header and note text here, because refreshAll skips
                // showDetailContent for failed cards.
                updateHeader();
                if (detailNoteView != null)
                {
                    detailNoteView.setText(imagePaths[INDEX_NOTE]);
                }
                toolView.setVisibility(View.GONE);
                if (failHintView != null)
                {
                    failHintView.setVisibility(View.VISIBLE);
                }
                if (failTool == null)
                {
                    ViewStub stub = (ViewStub) rootView
                            .findViewById(R.id.stub_tool_fail);
                    failTool = (ViewGroup) stub.inflate();
                    failTool.findViewById(R.id.card_edit_mannual)
                            .setOnClickListener(this);
                failTool.findViewById(R.id.card_recapture).setOnClickListener(this);
                failTool.findViewById(R.id.card_delete).setOnClickListener(this);
            }
                if (failTool != null)
                {
                    failTool.setVisibility(View.VISIBLE);
                    if (detailParent != null)
                    {
                        detailParent.setVisibility(View.GONE);
                    }
                    if (verifyTool != null)
                    {
                        verifyTool.setVisibility(View.GONE);
                    }
                    return false;
                }
            }
                break;
            case STATE_UNSURE:
            {
                // An unsure result replaces the normal toolbar with the confirm and edit buttons
                // and hides the failure hint and toolbar.
                toolView.setVisibility(View.GONE);
                if (verifyTool == null)
                {
                    ViewStub stub = (ViewStub) rootView
                            .findViewById(R.id.stub_tool_verify);
                    verifyTool = (ViewGroup) stub.inflate();
                    verifyTool.findViewById(R.id.sure_card_edit).setOnClickListener(this);
                    verifyTool.findViewById(R.id.sure_card).setOnClickListener(this);
                }
                if (verifyTool != null)
                {
                    verifyTool.setVisibility(View.VISIBLE);
                }
                if (failTool != null)
                {
                    failTool.setVisibility(View.GONE);
                }
                if (failHintView != null)
                {
                    failHintView.setVisibility(View.GONE);
                }
            }
                break;
            default:
            {
                // Any other state, STATE_NORMAL included, shows the normal toolbar and hides both
                // stub toolbars and the failure hint.
                toolView.setVisibility(View.VISIBLE);
                if (verifyTool != null)
                {
                    verifyTool.setVisibility(View.GONE);
                }
                if (failTool != null)
                {
                    failTool.setVisibility(View.GONE);
                }
                if (failHintView != null)
                {
                    failHintView.setVisibility(View.GONE);
                }
            }
        }
        return true;
    }

    /**
     * Stored in slot 4 of imagePaths and shown by the next updateHeader; createDetailLayout
     * overwrites it from the vCard.
     */
    public void setDisplayName(String name)
    {
        imagePaths[INDEX_DISPLAY_NAME] = name;
    }

    /**
     * Hides the nickname row when slot 5 is empty, and shows the gray placeholder when no portrait
     * path is known. Otherwise the portrait file is decoded with BitmapFactory on every call.
     */
    public void updateHeader()
    {
        nameView.setText(imagePaths[INDEX_DISPLAY_NAME]);
        if (nickNameView != null)
        {
            if (!TextUtils.isEmpty(imagePaths[INDEX_NICK_NAME]))
            {
                nickNameView.setVisibility(View.VISIBLE);
                nickNameView.setText(imagePaths[INDEX_NICK_NAME]);
            }
            else
            {
                nickNameView.setVisibility(View.GONE);
            }
        }
        if (imagePaths[INDEX_PORTRAIT] == null)
        {
            portraitView.setImageResource(R.drawable.portait_none_gray);
        }
        else
        {
            portraitView.setImageBitmap(BitmapFactory.decodeFile(imagePaths[INDEX_PORTRAIT]));
        }
    }

    /**
     * Inflates a fresh layout and, for a real contact, adds one titled group per non-empty vCard
     * list in this order: phones, emails, addresses, organizations, IM, websites, social profiles,
     * notes and anniversaries. Alongside it builds detailText and fills the display name, nickname
     * and note slots. For id -1 it returns the empty layout and leaves detailText and those slots
     * unchanged.
     */
    private LinearLayout createDetailLayout()
    {
        final long id = contactId;

        final LinearLayout targetLayout = (LinearLayout) View.inflate(ownerActivity,
                R.layout.card_detail_content, null);
        if (id != -1)
        {
            StringBuilder copy = new StringBuilder();
            VCardEntry entry = null;
            VCardEntry.PhoneData phoneData = null;
            String lable = null;

            ArrayList<String> temp = new ArrayList<String>();
            entry = CardDataHelper.buildVCardEntry(id,
                    ownerActivity.getContentResolver());

            // display name
            imagePaths[INDEX_DISPLAY_NAME] = entry.getDisplayName();
            // Lines in detailText use a full-width colon between label and value.
            copy.append(ownerActivity.getString(R.string.name));
            copy.append("：");
            copy.append(imagePaths[INDEX_DISPLAY_NAME]);

            // nick name
            List<String> nickNames = entry.getNickNameList();
            if (nickNames != null && nickNames.size() > 0)
            {
                // Only the first nickname is shown and copied; an empty list clears the slot, so
                // updateHeader hides the nickname row.
                imagePaths[INDEX_NICK_NAME] = nickNames.get(0);
                copy.append("\n");
                copy.append(ownerActivity.getString(R.string.nickname));
                copy.append("：");
                copy.append(imagePaths[INDEX_NICK_NAME] == null ? "" : imagePaths[INDEX_NICK_NAME]);
            }
            else
            {
                imagePaths[INDEX_NICK_NAME] = null;
            }

            // phone list
            List<VCardEntry.PhoneData> phoneList = entry.getPhoneList();
            if (phoneList != null && phoneList.size() > 0)
            {
                lable = ownerActivity.getString(R.string.phone);
                // Each group inflates card_detail_item, sets its title, and adds its rows to the
                // inner linear layout; the group joins targetLayout only after all its rows are
                // added.
                View parent = View.inflate(ownerActivity,
                        R.layout.card_detail_item, null);
                LinearLayout groupView = (LinearLayout) parent
                        .findViewById(R.id.card_detail_item_to_add_linear);
                TextView groupLable = (TextView) parent.findViewById(R.id.card_detail_item_text_title);
                groupLable.setText(lable);

                for (int index = 0; index < phoneList.size(); index++)
                {
                    phoneData = phoneList.get(index);
                    // A non-blank custom label wins; otherwise CardUtils.getLabelName maps the
                    // type to a label. Every field below follows this rule except IM, which uses
                    // the custom protocol, and notes, which have no label.
                    String phoneLable = !TextUtils.isEmpty(phoneData.label)
                            && !TextUtils.isEmpty(phoneData.label.trim()) ? phoneData.label :
                            CardUtils.getLabelName(ownerActivity.getResources(),
                                    CONTACT_PHONE, phoneData.type);

                    addDetailItem(phoneData.data, phoneLable, CONTACT_PHONE, index, phoneList.size(),
                            groupView);
                    // phone types: 1 home, 2 mobile, 3 work, 4 and 5 fax
                    switch (phoneData.type)
                    {
                        case 1:
                        {
                            lable = ownerActivity.getString(R.string.hometel);
                        }
                            break;
                        case 2:
                        {
                            lable = ownerActivity.getString(R.string.mobile);
                        }
                            break;
                        case 3:
                        {
                            lable = ownerActivity.getString(R.string.worktel);
                        }
                            break;
                        case 4:
                        case 5:
                        {
                            lable = ownerActivity.getString(R.string.fax);
                        }
                            break;
                        default:
                            break;
                    }
                    // The copied line uses the type name picked by the switch, not the on-screen
                    // label; for a type outside the switch, lable keeps its current value.
                    copy.append("\n");
                    copy.append(lable);
                    copy.append("：");
                    copy.append(phoneData.data);
                }
                targetLayout.addView(parent);
            }

            // email list
            List<VCardEntry.EmailData> emailList = entry.getEmailList();
            if (emailList != null && emailList.size() > 0)
            {
                lable = ownerActivity.getString(R.string.email);
                View parent = View.inflate(ownerActivity,
                        R.layout.card_detail_item, null);
                LinearLayout groupView = (LinearLayout) parent
                        .findViewById(R.id.card_detail_item_to_add_linear);
                TextView groupLable = (TextView) parent.findViewById(R.id.card_detail_item_text_title);
                groupLable.setText(lable);

                for (int index = 0; index < emailList.size(); index++)
                {
                    VCardEntry.EmailData emailData = emailList.get(index);
                    String emailLable = !TextUtils.isEmpty(emailData.label)
                            && !TextUtils.isEmpty(emailData.label.trim()) ? emailData.label :
                            CardUtils.getLabelName(ownerActivity.getResources(),
                                    CONTACT_EMAIL, emailData.type);

                    addDetailItem(emailData.data, emailLable,
                            CONTACT_EMAIL, index, emailList.size(), groupView);
                    // Email lines in detailText use the group title, not the per-item label.
                    copy.append("\n");
                    copy.append(lable);
                    copy.append("：");
                    copy.append(emailData.data);
                }
                targetLayout.addView(parent);
            }

            // postal address list
            List<VCardEntry.PostalData> postalList = entry.getPostalList();
            if (postalList != null && postalList.size() > 0)
            {
                lable = ownerActivity.getString(R.string.address);
                View parent = View.inflate(ownerActivity,
                        R.layout.card_detail_item, null);
                LinearLayout groupView = (LinearLayout) parent
                        .findViewById(R.id.card_detail_item_to_add_linear);
                TextView groupLable = (TextView) parent.findViewById(R.id.card_detail_item_text_title);
                groupLable.setText(lable);

                for (int index = 0; index < postalList.size(); index++)
                {
                    StringBuilder target = null;
                    VCardEntry.PostalData postalEntry = postalList.get(index);
                    // temp is reused across items and fields, so it is cleared before each address
                    // collects its non-blank parts in the order street, extended address,
                    // locality, region, country, postal code.
                    temp.clear();
                    boolean isFirst = true;

                    if (CardUtils.isNotBlank(postalEntry.street))
                    {
                        temp.add(postalEntry.street.trim());
                    }

                    if (CardUtils.isNotBlank(postalEntry.extendedAddress))
                    {
                        temp.add(postalEntry.extendedAddress.trim());
                    }

                    if (CardUtils.isNotBlank(postalEntry.localty))
                    {
                        temp.add(postalEntry.localty.trim());
                    }

                    if (CardUtils.isNotBlank(postalEntry.region))
                    {
                        temp.add(postalEntry.region.trim());
                    }

                    if (CardUtils.isNotBlank(postalEntry.country))
                    {
                        temp.add(postalEntry.country.trim());
                    }

                    if (CardUtils.isNotBlank(postalEntry.postalCode))
                    {
                        temp.add(postalEntry.postalCode.trim());
                    }

                    // The parts are joined with tabs: street "1 Main St" and locality
                    // "Springfield" give "1 Main St\tSpringfield". An address with no non-blank
                    // part still gets a row with empty text but adds no line to detailText.
                    if (!temp.isEmpty())
                    {
                        target = new StringBuilder();
                        isFirst = true;
                        for (String str : temp)
                        {
                            if (isFirst)
                            {
                                isFirst = false;
                            }
                            else
                            {
                                target.append("\t");
                            }

                            target.append(str);
                        }
                    }

                    String addressLable = !TextUtils.isEmpty(postalEntry.label)
                            && !TextUtils.isEmpty(postalEntry.label.trim()) ? postalEntry.label :
                            CardUtils.getLabelName(ownerActivity.getResources(),
                                    CONTACT_ADDRESS, postalEntry.type);
                    addDetailItem(target == null ? "" : target.toString(), addressLable,
                            CONTACT_ADDRESS,
                            index, postalList.size(), groupView);
                    if (target != null && target.toString().trim().length() > 0)
                    {
                        copy.append("\n");
                        copy.append(lable);
                        copy.append("：");
                        copy.append(target.toString());
                    }
                }
                targetLayout.addView(parent);
            }

            // organization list
            List<VCardEntry.OrganizationData> orgList = entry.getOrganizationList();
            if (orgList != null && orgList.size() > 0)
            {
                lable = ownerActivity.getString(R.string.company);

                View parent = View.inflate(ownerActivity,
                        R.layout.card_detail_item, null);
                LinearLayout groupView = (LinearLayout) parent
                        .findViewById(R.id.card_detail_item_to_add_linear);
                TextView groupLable = (TextView) parent.findViewById(R.id.card_detail_item_text_title);
                groupLable.setText(lable);

                for (int index = 0; index < orgList.size(); index++)
                {
                    VCardEntry.OrganizationData orgEntry = orgList.get(index);
                    temp.clear();
                    // On screen, company, department and title are stacked on separate lines; the
                    // copy below uses the reverse order with labels.
                    if (CardUtils.isNotBlank(orgEntry.companyName))
                    {
                        temp.add(orgEntry.companyName.trim());
                    }

                    if (CardUtils.isNotBlank(orgEntry.departmentName))
                    {
                        temp.add(orgEntry.departmentName.trim());
                    }

                    if (CardUtils.isNotBlank(orgEntry.titleName))
                    {
                        temp.add(orgEntry.titleName.trim());
                    }

                    boolean isFirst = true;
                    StringBuilder builder = new StringBuilder();
                    if (!temp.isEmpty())
                    {
                        for (String str : temp)
                        {
                            if (isFirst)
                            {
                                isFirst = false;
                            }
                            else
                            {
                                builder.append("\n");
                            }
                            builder.append(str);
                        }
                    }

                    String strLable = !TextUtils.isEmpty(orgEntry.label)
                            && !TextUtils.isEmpty(orgEntry.label.trim()) ? orgEntry.label :
                            CardUtils.getLabelName(ownerActivity.getResources(),
                                    CONTACT_COMPANY, orgEntry.type);
                    addDetailItem(builder == null ? "" : builder.toString(), strLable,
                            CONTACT_COMPANY, index, orgList.size(), groupView);

                    // copy company
                    temp.clear();
                    builder.delete(0, builder.length());
                    if (CardUtils.isNotBlank(orgEntry.titleName))
                    {
                        temp.add(ownerActivity.getString(R.string.jobtitle) + "：" + orgEntry.titleName.trim());
                    }

                    if (CardUtils.isNotBlank(orgEntry.departmentName))
                    {
                        temp.add(ownerActivity.getString(R.string.department) + "：" + orgEntry.departmentName.trim());
                    }

                    if (CardUtils.isNotBlank(orgEntry.companyName))
                    {
                        temp.add(ownerActivity.getString(R.string.company) + "：" + orgEntry.companyName.trim());
                    }
                    if (!temp.isEmpty())
                    {
                        isFirst = true;
                        for (String str : temp)
                        {
                            if (isFirst)
                            {
                                isFirst = false;
                            }
                            else
                            {
                                builder.append("\n");
                            }
                            builder.append(str);
                        }
                    }

                    // append company info here
                    if (builder.toString().trim().length() > 0)
                    {
                        copy.append("\n");
                        copy.append(builder.toString());
                    }
                }
                targetLayout.addView(parent);
            }

            // im list
            List<VCardEntry.ImData> imList = entry.getImList();
            if (imList != null && imList.size() > 0)
            {
                lable = ownerActivity.getString(R.string.im);

                View parent = View.inflate(ownerActivity,
                        R.layout.card_detail_item, null);
                LinearLayout groupView = (LinearLayout) parent
                        .findViewById(R.id.card_detail_item_to_add_linear);
                TextView groupLable = (TextView) parent.findViewById(R.id.card_detail_item_text_title);
                groupLable.setText(lable);

                for (int index = 0; index < imList.size(); index++)
                {
                    VCardEntry.ImData imEntry = imList.get(index);
                    String daoName;
                    // An IM row is labeled by its non-blank custom protocol, otherwise by the
                    // type's label name, and the copied line uses the same name.
                    if (!TextUtils.isEmpty(imEntry.customProtocol)
                            && !TextUtils.isEmpty(imEntry.customProtocol.trim()))
                    {
                        daoName = imEntry.customProtocol;
                    }
                    else
                    {
                        daoName = CardUtils.getLabelName(ownerActivity.getResources(),
                                CONTACT_IM, imEntry.type);
                    }
                    addDetailItem(imEntry.data, daoName, CONTACT_IM, index,
                            imList.size(), groupView);
                    copy.append("\n");
                    copy.append(daoName);
                    copy.append("：");
                    copy.append(imEntry.data);
                }
                targetLayout.addView(parent);
            }

            // Websites, social profiles and anniversaries follow the phone pattern: a group title,
            // one row per entry, and one copied line per entry.
            List<VCardEntry.WebSiteData> webList = entry.getWebsiteList();
            if (webList != null && webList.size() > 0)
            {
                lable = ownerActivity.getString(R.string.website);
                View parent = View.inflate(ownerActivity,
                        R.layout.card_detail_item, null);
                LinearLayout groupView = (LinearLayout) parent
                        .findViewById(R.id.card_detail_item_to_add_linear);
                TextView groupLable = (TextView) parent.findViewById(R.id.card_detail_item_text_title);
                groupLable.setText(lable);

                for (int index = 0; index < webList.size(); index++)
                {
                    VCardEntry.WebSiteData webEntry = webList.get(index);
                    String urlLable = !TextUtils.isEmpty(webEntry.label)
                            && !TextUtils.isEmpty(webEntry.label.trim()) ? webEntry.label :
                            CardUtils.getLabelName(ownerActivity.getResources(),
                                    CONTACT_URL, webEntry.type);

                    addDetailItem(webEntry.data, urlLable, CONTACT_URL, index,
                            webList.size(), groupView);
                    copy.append("\n");
                    copy.append(lable);
                    copy.append("：");
                    copy.append(webEntry.data);
                }
                targetLayout.addView(parent);
            }

            List<VCardEntry.SnsData> snsList = entry.getSnsList();
            if (snsList != null && snsList.size() > 0)
            {
                lable = ownerActivity.getString(R.string.sns);
                View parent = View.inflate(ownerActivity,
                        R.layout.card_detail_item, null);
                LinearLayout groupView = (LinearLayout) parent
                        .findViewById(R.id.card_detail_item_to_add_linear);
                TextView groupLable = (TextView) parent.findViewById(R.id.card_detail_item_text_title);
                groupLable.setText(lable);

                for (int index = 0; index < snsList.size(); index++)
                {
                    VCardEntry.SnsData snsEntry = snsList.get(index);
                    String snsName;
                    if (!TextUtils.isEmpty(snsEntry.label)
                            && !TextUtils.isEmpty(snsEntry.label.trim()))
                    {
                        snsName = snsEntry.label;
                    }
                    else
                    {
                        snsName = CardUtils.getLabelName(ownerActivity.getResources(),
                                CONTACT_SOCIAL_PROFILE, snsEntry.type);
                    }

                    addDetailItem(snsEntry.data, snsName,
                            CONTACT_SOCIAL_PROFILE, index, snsList.size(),
                            groupView);
                    copy.append("\n");
                    copy.append(snsName);
                    copy.append("：");
                    copy.append(snsEntry.data);
                }
                targetLayout.addView(parent);
            }

            // The note slot starts empty for every contact and collects all notes joined with no
            // separator, so notes "a" and "b" give "ab". The note group joins the list only with
            // useFrame; otherwise the note shows only in the note tab through showDetailContent.
            // Notes are not added to detailText.
            imagePaths[INDEX_NOTE] = "";
            List<String> notes = entry.getNotes();
            if (notes != null && notes.size() > 0)
            {
                lable = ownerActivity.getString(R.string.note);
                View parent = View.inflate(ownerActivity,
                        R.layout.card_detail_item, null);
                LinearLayout groupView = (LinearLayout) parent
                        .findViewById(R.id.card_detail_item_to_add_linear);
                TextView groupLable = (TextView) parent.findViewById(R.id.card_detail_item_text_title);
                groupLable.setText(lable);

                for (int i = 0; i < notes.size(); i++)
                {
                    imagePaths[INDEX_NOTE] += notes.get(i);
                }
                if (useFrame)
                {
                    // Passing notes.size() - 1 as the index makes this single row the last one, so
                    // its divider is hidden.
                    addDetailItem(imagePaths[INDEX_NOTE], "",
                            CONTACT_NOTE, notes.size() - 1, notes.size(),
                            groupView);
                    targetLayout.addView(parent);
                }
            }

            List<VCardEntry.EventData> eventList = entry.getAnniversaryList();
            if (eventList != null && eventList.size() > 0)
            {
                lable = ownerActivity.getString(R.string.label_event_day);
                View parent = View.inflate(ownerActivity,
                        R.layout.card_detail_item, null);
                LinearLayout groupView = (LinearLayout) parent
                        .findViewById(R.id.card_detail_item_to_add_linear);
                TextView groupLable = (TextView) parent.findViewById(R.id.card_detail_item_text_title);
                groupLable.setText(lable);

                for (int index = 0; index < eventList.size(); index++)
                {
                    VCardEntry.EventData eventEntry = eventList.get(index);
                    String eventName;
                    if (!TextUtils.isEmpty(eventEntry.label)
                            && !TextUtils.isEmpty(eventEntry.label.trim()))
                    {
                        eventName = eventEntry.label;
                    }
                    else
                    {
                        eventName = CardUtils.getLabelName(ownerActivity.getResources(),
                                CONTACT_ANNIVERSARY, eventEntry.type);
                    }
                    addDetailItem(eventEntry.data, eventName,
                            CONTACT_ANNIVERSARY, index, eventList.size(),
                            groupView);
                    copy.append("\n");
                    copy.append(eventName);
                    copy.append("：");
                    copy.append(eventEntry.data);
                }
                targetLayout.addView(parent);
            }
            // detailText is replaced only here, so it keeps the text of the last contact that was
            // laid out.
            detailText = copy;
        }
        return targetLayout;
    }

    /**
     * Inflates one row into groupView; the row whose index equals size - 1 hides its divider, so
     * with size 3 only index 2 loses it. Every row gets the long-click listener and its type as
     * the container tag. Only address, email and URL rows are clickable and show an icon; others
     * set the icon invisible, which still reserves its space.
     */
    private void addDetailItem(String value, String lable,
            int type, int index, int size, LinearLayout groupView)
    {
        LinearLayout linearLayout_tmp = (LinearLayout) View.inflate(ownerActivity,
                R.layout.card_detail_item_to_add, null);
        if (index == size - 1)
        {
            linearLayout_tmp.findViewById(R.id.detail_divider).setVisibility(View.GONE);
        }
        TextView textContent = (TextView) linearLayout_tmp
                .findViewById(R.id.card_detail_item_text_content);
        ImageView imgType = (ImageView) linearLayout_tmp
                .findViewById(R.id.card_detail_item_img);
        TextView textLable = (TextView) linearLayout_tmp
                .findViewById(R.id.card_detail_item_text_label);
        View container = linearLayout_tmp.findViewById(R.id.item_container);

        container.setTag(type);
        container.setOnLongClickListener(itemLongClickListener);
        textLable.setText(lable);

        switch (type)
        {
            case CONTACT_ADDRESS:
            {
                container.setOnClickListener(itemClickListener);
                imgType.setImageResource(R.drawable.pad_detail_gps);
                bindText(textContent, value, type);
                break;
            }
            case CONTACT_EMAIL:
            {
                container.setOnClickListener(itemClickListener);
                imgType.setImageResource(R.drawable.pad_detail_email);
                bindText(textContent, value, type);
                break;
            }
            case CONTACT_URL:
            {
                container.setOnClickListener(itemClickListener);
                imgType.setImageResource(R.drawable.pad_detail_web);
                bindText(textContent, value, type);
                break;
            }
            default:
            {
                textContent.setText(value);
                imgType.setVisibility(View.INVISIBLE);
            }
        }
        groupView.addView(linearLayout_tmp);
    }

    /**
     * Shared by the address, email and URL rows to set their text.
     */
    private void bindText(TextView target, String value, int type)
    {
        target.setText(value);
    }

    /**
     * For the failed state or raw state 1, disables the back and note tabs and forces front mode
     * so a disabled tab can't stay active. It then redraws the tabs and the card image for the
     * resulting mode.
     */
    public void refreshButtons()
    {
        if (recognizeState != STATE_FAILED
                && recognizeState != 1)
        {
            if (backCardView != null)
            {
                backCardView.setEnabled(true);
            }
            if (noteView != null)
            {
                noteView.setEnabled(true);
            }
        }
        else
        {
            if (backCardView != null)
            {
                backCardView.setEnabled(false);
            }
            if (noteView != null)
            {
                noteView.setEnabled(false);
            }

            setViewMode(MODE_FRONT);
        }

        refreshTabs();
        refreshCardImage();
    }

    /**
     * Decodes the image for viewMode. When there is none, the back tab without a back image shows
     * the add-back hint over a square or empty background, and every other case shows the default
     * card art with the hint hidden; the image bitmap is cleared in both cases.
     */
    private void refreshCardImage()
    {
        boolean addBackHintVisible = false;
        Bitmap b = null;
        b = getCardBitmap();
        if (b != null)
        {
            setCardBitmap(b);
            if (addBackHintView != null)
            {
                addBackHintView.setVisibility(View.GONE);
            }
        }
        else
        {
            if (viewMode == MODE_BACK && imagePaths[INDEX_BACK] == null)
            {
                addBackHintVisible = true;
            }
            if (addBackHintVisible)
            {
                if (useFrame)
                {
                    cardImageView.setBackgroundResource(R.drawable.square);
                }
                else
                {
                    cardImageView.setBackgroundDrawable(null);
                }

                if (addBackHintView != null)
                {
                    addBackHintView.setVisibility(View.VISIBLE);
                    addBackHintView.setText(R.string.add_backside_card_hint);
                }
            }
            else
            {
                if (useFrame)
                {
                    cardImageView.setBackgroundResource(R.drawable.card_default_frame);
                }
                else
                {
                    cardImageView.setBackgroundResource(R.drawable.card_default);
                }

                if (addBackHintView != null)
                {
                    addBackHintView.setVisibility(View.GONE);
                }
            }
            cardImageView.setImageBitmap(null);
        }
    }

    /**
     * getCardBitmap and setCardBitmap are protected, so a subclass can change how the bitmap is
     * obtained and bound while refreshCardImage keeps its fallback logic.
     */
    protected Bitmap getCardBitmap()
    {
        return loadCardBitmap();
    }

    protected void setCardBitmap(Bitmap b)
    {
        cardImageView.setBackgroundDrawable(null);
        CardUtils.logDebug(TAG, "trim bind bitmap:" + b);
        cardImageView.setImageBitmap(b);
    }

    /**
     * Returns null in MODE_NOTE; in QR mode it builds a new QR code on each call.
     */
    protected Bitmap loadCardBitmap()
    {
        Bitmap result = null;
        if (viewMode == MODE_FRONT)
        {
            result = CardUtils.decodeDetailImage(ownerActivity,
                    imagePaths[INDEX_FRONT], -frontRotation);
        }
        else if (viewMode == MODE_BACK)
        {
            result = CardUtils.decodeDetailImage(ownerActivity,
                    imagePaths[INDEX_BACK], -backRotation);
        }
        else if (viewMode == MODE_QRCODE)
        {
            result = QRCodeFactory.createQRImageFromVCard(contactId,
                    ownerActivity);
        }
        return result;
    }

    /**
     * Switches to another contact and reloads everything for it.
     */
    public void setContactIdAndRefresh(long id)
    {
        contactId = id;
        refreshAll();
    }

    /**
     * The order matters: the state and image paths load first, refreshButtons may force front
     * mode, and updateToolBar picks the toolbar. Only a non-failed card rebuilds and attaches the
     * detail layout, since the failed state hides detail_parent.
     */
    public void refreshAll()
    {
        loadRecognizeState(true);
        refreshButtons();
        updateToolBar();
        if (recognizeState != STATE_FAILED)
        {
            refreshDetailView();
            showDetailContent();
        }
    }

    /**
     * Deletes the file named in batch_gray_data if it exists. It then sets recognize_state to
     * STATE_NORMAL, blanks batch_gray_data, stores sysContactId when one is given, and marks the
     * contact for sync. The view is not refreshed here.
     */
    void resetRecognizeState(long contactId, String sysContactId)
    {
        ActionLogger.logAction(2030);
        Uri recognizeUri = ContentUris.withAppendedId(CardsContract.CONTENT_URI, contactId);
        String[] recognizeColumns = new String[] {
                "batch_gray_data"
        };
        ContentResolver recognizeResolver = ownerActivity.getContentResolver();
        Cursor batchCursor = recognizeResolver.query(recognizeUri, recognizeColumns, null,
                null, null);

        if (batchCursor != null)
        {
            if (batchCursor.moveToFirst())
            {
                String batchGrayPath = batchCursor.getString(0);
                if (batchGrayPath != null)
                {
                    File grayimgfile = new File(batchGrayPath);
                    if (grayimgfile.exists())
                    {
                        grayimgfile.delete();
                    }
                }
            }
            batchCursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("recognize_state", STATE_NORMAL);
        values.put("batch_gray_data", "");
        if (!TextUtils.isEmpty(sysContactId))
        {
            values.put("sys_contact_id", sysContactId);
        }
        recognizeResolver.update(recognizeUri, values, null, null);
        CardDataHelper.updateSyncState(ownerActivity, contactId, 3, true);
    }

    /**
     * Saves the bitmap under baseDir with a name made of the first four characters of a random
     * UUID, such as "ab12.jpg", then opens a share chooser with the file URI. Returns whether the
     * save worked; a failed save shows only a toast.
     */
    static boolean saveAndShareQr(Context context, Bitmap qr)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(CardUtils.baseDir);
        builder.append(UUID.randomUUID().toString().substring(0, 4));
        builder.append(".jpg");
        String fileName = builder.toString();

        boolean saved = CardUtils.saveBitmap(fileName, qr);
        if (!saved)
        {
            Toast.makeText(context, R.string.a_global_msg_save_qrimg_fail, Toast.LENGTH_LONG)
                    .show();
        }
        else
        {
            // add log
            ActionLogger.logAction(2049);

            Uri uri = Uri.fromFile(new File(fileName));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            context.startActivity(Intent.createChooser(
                    intent, context.getResources().getString(R.string.share)));
        }
        return saved;
    }

    /**
     * Being static, it needs only a context. An id of 0 or less, or a failed QR build, ends with
     * the failure toast. With needDialog false it shares at once; with true it previews the QR in
     * a dialog sized by detail_qr_img_width, whose share button saves and shares through
     * SaveBitmapListener.
     */
    public static void showQrShareDialog(Context context, boolean needDialog, long shareContactId)
    {
        Bitmap qr = null;
        if (shareContactId > 0)
        {
            qr = QRCodeFactory.createQRImageFromVCard(shareContactId, context);
        }
        if (qr == null)
        {
            Toast.makeText(context,
                    R.string.a_global_msg_content_long_qr_fail, Toast.LENGTH_LONG).show();
            return;
        }
        if (!needDialog)
        {
            saveAndShareQr(context, qr);
        }
        else
        {
            AlertDialog.Builder builder = CardUtils.newAlertDialogBuilder(context);
            builder.setTitle(R.string.a_detail_menu_pop_share_qr);
            ImageView image = new ImageView(context);
            int width = context.getResources().getDimensionPixelSize(
                    R.dimen.detail_qr_img_width);
            image.setLayoutParams(new ViewGroup.LayoutParams(width, width));
            image.setImageBitmap(qr);
            builder.setView(image);
            builder.setPositiveButton(R.string.share, new SaveBitmapListener(
                    context, qr));
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.create().show();
        }
    }

    /**
     * Moves the image into a per-account folder under baseDir, named from the Account_UID
     * preference or a fixed default, and registers the file with FileSyncAdapter. It then inserts
     * a back-side data row and marks the contact for sync. data2 gets the account-folder path and
     * data1 a path with the same name under tmpDir; loadCardImages later reads data1 as the back
     * image.
     */
    private void saveCardPhoto(String path, long contactId, String origenalImagePath)
    {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(ownerActivity.getApplicationContext());
        String userId = settings.getString("Account_UID", "noaccount@default");

        String imageRsourcePath = CardUtils.baseDir + userId
                + "/";
        String imageDestPath = CardUtils.tmpDir;

        // When getInstance returns null the file is not registered for sync, but the row is still
        // inserted.
        FileSyncAdapter photosdapter = FileSyncAdapter.getInstance(
                imageRsourcePath, CardUtils.backupDir);

        String imageName = CardUtils.moveCardImage(origenalImagePath, path, imageRsourcePath);
        String dataValue = imageRsourcePath + imageName;
        imageDestPath += imageName;
        if (photosdapter != null)
        {
            photosdapter.addLocalFile(userId, imageName);
        }

        // save to database
        ContentValues values = new ContentValues();
        values.put("data2", dataValue);
        values.put("data1", imageDestPath);
        values.put("content_mimetype", MIMETYPE_BACK);
        values.put("contact_id", contactId);
        ownerActivity.getContentResolver().insert(
                ContactsDataContract.CONTENT_URI, values);
        CardDataHelper.updateSyncState(ownerActivity, contactId, 3, true);
    }

    /**
     * Static handler for a tapped detail row. Phone opens a tel: URI, email opens a mail chooser
     * with the address filled in, address opens a maps search for the URL-encoded text, and URL
     * opens the link; other types do nothing.
     */
    public static void handleContactAction(Context context, int type, String data)
    {
        switch (type)
        {
            case CONTACT_PHONE:
            {
                Uri uri = Uri.parse("tel:" + data);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
                break;
            }

            case CONTACT_EMAIL:
            {
                Intent it = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that handle mail.
                it.setType("message/rfc822");
                it.putExtra(Intent.EXTRA_EMAIL, new String[] {
                    data
                });
                it.putExtra(Intent.EXTRA_SUBJECT, "");
                it.putExtra(Intent.EXTRA_TEXT, "");
                context.startActivity(Intent.createChooser(it,
                        context.getText(R.string.email_selector)));
                break;

            }
            case CONTACT_ADDRESS:
            {
                // Encoding turns the spaces and tabs of a joined address into valid query text.
                Uri uri = Uri.parse("http://maps.google.com/maps?q=" + Uri.encode(data));
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(it);
                break;
            }
            case CONTACT_URL:
            {
                // A URL that has no scheme yet gets http://.
                Uri uri = Uri.parse(data.contains("://") ? data : "http://" + data);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
                break;
            }
            default:
            {
                break;
            }
        }
    }

    @Override
    public void updateItems(ArrayList accountNames, boolean needFilter)
    {
        // The names chosen in the account dialog go straight to saveContacts.
        saveContacts(accountNames);
    }

    @Override
    public ArrayList checkLoggedIn()
    {
        return null;
    }

    /**
     * Runs SaveGroupTask for the current contactId with the given account names; null, which comes
     * from the sure_card path when the chooser is off, is passed through as is.
     */
    public void saveContacts(ArrayList names)
    {
        SaveGroupTask saveTask = new SaveGroupTask(this, ownerActivity, contactId);
        saveTask.setAccounts(names);
        saveTask.execute();
    }
}
