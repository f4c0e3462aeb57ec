/*
 * Runs the screen that creates or edits one business-card contact. Its list of ContactEntry rows
 * is filled from a source picked by the intent's edit_contact_from value: the app's contact-data
 * provider, OCR engine results, a QR code, or a bundle of fields. The rows are shown as editable
 * views and written back on save. When recognized text came with coordinates, refreshBounds maps
 * those boxes onto the card image, so EditImageFragment and the rectangle-recognition screen can
 * highlight them. Saving starts in startSaveTask; saveContact writes to the app's own provider and
 * insertRawContact to the system contacts provider. Both read each row back from its view with
 * updateDataFromView first. State such as contactItems, the head-image paths and the card-image
 * row ids is shared by loading, editing and saving.
 */
package com.pelrofen.camcardhd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.RawContacts;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.android.bcr.AddressContactItem;
import com.android.bcr.BCREngine;
import com.android.bcr.ContactItem;
import com.pelrofen.camcard.provider.CardsContract;
import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcard.provider.ProviderConfig;
import com.pelrofen.camcard.provider.RelationshipContract;
import com.pelrofen.camcardhd.fragment.ChooseAccountsDialogFragment;
import com.pelrofen.camcardhd.fragment.EditImageFragment;
import com.pelrofen.camcardhd.fragment.ExpandableItems;
import com.pelrofen.camcardhd.fragment.RectRecognizeFragment;
import com.pelrofen.camcardhd.model.AccountEntry;
import com.pelrofen.camcardhd.model.AccountGroups;
import com.pelrofen.camcardhd.model.AddressEntry;
import com.pelrofen.camcardhd.model.CardDataHelper;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.camcardhd.model.ContactEntry;
import com.pelrofen.camcardhd.model.DateEntry;
import com.pelrofen.camcardhd.model.EntryListener;
import com.pelrofen.camcardhd.model.NameEntry;
import com.pelrofen.camcardhd.model.OrgEntry;
import com.pelrofen.log.ActionLogger;
import com.pelrofen.qrcode.QRCode_Engine;
import com.pelrofen.sync.FileSyncAdapter;
import com.pelrofen.vcard.VCardEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EditContactActivity extends CheckLoginStateActivity
        implements
            View.OnClickListener,
            ExpandableItems {
    /**
     * Request code for the rectangle-recognition screen. onActivityResult also uses 0 for the
     * head-image pick and 2 for the crop, so this value must stay distinct from both.
     */
    private static final int RECOG_RC = 10;
    /**
     * Holds the list the account dialog passes back through updateItems; checkLoggedIn returns it
     * unchanged.
     */
    ArrayList accountList;
    private Button addItemButton;
    private PopupMenu newItemMenu;
    private PopupMenu imageMenu;
    /**
     * Options-menu item for choosing an account; onOptionsItemSelected checks its visibility to
     * decide whether saving opens the account dialog first.
     */
    MenuItem accountMenuItem;
    MenuItem nicknameAddMenuItem;
    MenuItem noteAddMenuItem;
    /**
     * Path of the head image stored with the contact. headPath starts as the same String object,
     * and saveContact and hasUnsavedChanges compare the two by identity to detect a changed or
     * removed head image.
     */
    String originalHeadPath;
    /**
     * Row ids in the app's contact-data provider for the front image (type 12), head image (15),
     * back image (13) and template (14) rows. A value of -1 means no such row was loaded;
     * saveContact uses headId to choose between update and insert and passes the others to the
     * image fragment.
     */
    private long frontId = -1;
    private long headId = -1;
    private long backId = -1;
    private long templateId = -1;
    /**
     * The single fixed name view; each LinearLayout below receives one inflated row per entry of
     * its type.
     */
    private View nameField;
    private LinearLayout phoneField;
    private LinearLayout emailField;
    private LinearLayout addressField;
    private LinearLayout orgField;
    private LinearLayout imField;
    private LinearLayout nicknameField;
    private LinearLayout noteField;
    private LinearLayout websiteField;
    private LinearLayout snsField;
    private LinearLayout eventField;
    ImageView headImage;
    /**
     * Bitmap of the current head image, set by the loader or the crop result. insertRawContact
     * prefers it over the card image as the system contact photo.
     */
    Bitmap headBitmap;
    String headPath;
    /**
     * File that the image picker writes to and the crop reads from. onSaveInstanceState keeps it,
     * so a recreated activity can still start the crop.
     */
    String tempHeadPath;
    /**
     * Front card image shown in the fragment. Loaders fall back to imagePath when no trimmed path
     * is given.
     */
    private String trimmedImagePath;
    private String imagePath;
    private String frontTemplate;
    private String frontTemplatePath;
    private String backTemplateName;
    private String backPath;
    long contactId;
    /**
     * Chooses the loader in loadData, the card_source value in saveContact and the cleanup in
     * deleteTempFiles. The default 5 matches the intent-extra default in onInitContent.
     */
    int editFrom = 5;
    String cardPath;
    private int backRotation = 0;
    private int frontRotation = 0;
    /**
     * Every entry in load order. Loops here skip entries flagged as deleted rather than expecting
     * them to be gone from the list.
     */
    ArrayList contactItems = new ArrayList();
    /**
     * Rebuilt by refreshBounds as a flat list of 8-int corner arrays, in item order. An address
     * adds up to two arrays and an organization up to three. startRectRecognize sends the list to
     * the recognition screen.
     */
    ArrayList contactBounds;
    private BCREngine bcrEngine;
    EditImageFragment cardImageFragment;
    /**
     * originImageSize, imageMatrix, bigCornerPos, imageCorners and imageSize are set only in
     * loadFromIntent, when the intent carries at least eight corner values. mapBounds reads them.
     */
    private int[] originImageSize;
    private Matrix imageMatrix;
    private int[] bigCornerPos;
    private int[] imageCorners;
    private int[] imageSize;
    /**
     * Gate for refreshBounds. It is true only after coordinates were parsed from the database or
     * the OCR mapping was set up.
     */
    private boolean hasBounds = false;
    private boolean bcrLoaded = false;
    private ChooseAccountsDialogFragment accountsDialog;
    /**
     * Listener handed to every inflated or attached row, so row events reach the activity.
     */
    EntryListener itemListener = new EditItemCallback(this);
    Runnable saveRunnable = new EditContactRefreshRunnable(this);
    View contactView;
    ViewGroup miscGroup;
    ViewGroup phoneGroup;
    ViewGroup emailGroup;
    ViewGroup addressGroup;
    ViewGroup orgGroup;
    ViewGroup imGroup;
    ViewGroup nicknameGroup;
    ViewGroup noteGroup;
    ViewGroup websiteGroup;
    ViewGroup snsGroup;
    ViewGroup eventGroup;
    /**
     * Group ids preselected in the account dialog. saveContact links the card to them when it
     * receives no AccountGroups.
     */
    long[] groupIds;

    @Override
    protected void onInitContent(Bundle savedInstanceState, boolean isLoggedIn) {
        // Locks the orientation before the layout is chosen. The layout then depends only on
        // whether the application runs in two-pane mode.
        CardUtils.lockOrientation(this);
        int resId = CamCardHDApplication.isShowTwoPane() ? R.layout.edit_card_land : R.layout.edit_card_port;
        setContentView(resId);
        Intent intent = getIntent();
        editFrom = intent.getIntExtra("edit_contact_from", 5);
        contactId = intent.getLongExtra("contact_id", -1);
        FragmentManager fm = getFragmentManager();
        // Reuses a fragment the FragmentManager restored after recreation, and adds a new one only
        // when none exists, so two image fragments never share the container.
        cardImageFragment = (EditImageFragment) fm
                .findFragmentById(R.id.card_img_fragment);
        if (cardImageFragment == null) {
            cardImageFragment = new EditImageFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.card_img_fragment, cardImageFragment);
            ft.commit();
        }
        // The load runs in a separate task. Until it finishes, contactItems is empty and the field
        // views may not exist yet.
        new EditContactLoadTask(this).execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancellation is ignored for every request code. Only the crop branch treats another
        // non-OK result as a failure and shows a message.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case RECOG_RC:
                    // The first element of the rect_type array is passed on as the id, so it must
                    // be one of the small type codes that addContactItemWithData accepts. For
                    // example, [2] adds a phone row holding rect_content, with the corners from
                    // rect_pos.
                    int[] rectPos = data.getIntArrayExtra("rect_type");
                    String rectContent = data.getStringExtra("rect_content");
                    int[] content = data.getIntArrayExtra("rect_pos");
                    addContactItemWithData(rectPos[0], content, rectContent);
                    break;
                case 0: {
                    if (resultCode == RESULT_OK) {
                        if (tempHeadPath != null) {
                            // Starts a square crop of the picked file, 120 by 120 pixels, with the
                            // bitmap returned in the data extra. The result arrives as request 2.
                            Intent intent = new Intent("com.android.camera.action.CROP");
                            intent.setDataAndType(Uri.fromFile(new File(tempHeadPath)),
                                    "image/*");
                            intent.putExtra("crop", "true");
                            intent.putExtra("aspectX", 1);
                            intent.putExtra("aspectY", 1);
                            intent.putExtra("outputX", 120);
                            intent.putExtra("outputY", 120);
                            intent.putExtra("return-data", true);
                            startActivityForResult(intent, 2);
                        }
                    } else {
                        // A non-OK pick clears the temp path, so a later crop result cannot pick
                        // up a stale file.
                        tempHeadPath = null;
                    }
                    break;
                }
                case 2: {
                    if (resultCode == RESULT_OK && data != null) {
                        headBitmap = data.getParcelableExtra("data");
                        if (headBitmap == null) {
                            Toast.makeText(this, R.string.file_read_error, Toast.LENGTH_LONG).show();
                        } else {
                            // Deletes the previous head file unless it is the stored original
                            // object, so repeated picks don't leave files behind, while the
                            // original survives until the save decides its fate.
                            if (headPath != originalHeadPath && headPath != null) {
                                File f = new File(headPath);
                                if (f != null && f.exists()) {
                                    f.delete();
                                }
                            }

                            headPath = tempHeadPath;
                            // Fallback file name built from the temp directory plus a timestamp,
                            // for when the temp path was lost.
                            if (headPath == null)
                                headPath = CardUtils.tmpDir + CardUtils.getTimestampString();
                            headImage.setImageBitmap(headBitmap);
                            // Once headPath is reassigned it no longer matches originalHeadPath,
                            // so hasUnsavedChanges and saveContact both treat the head image as
                            // changed.
                            CardUtils.saveBitmap(headPath, headBitmap);
                        }
                    } else {
                        Toast.makeText(this, R.string.a_msg_fail_add_head, Toast.LENGTH_LONG).show();
                        tempHeadPath = null;
                    }

                    break;
                }
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Does nothing until the fragment is attached. The bundle carries both image paths, the front
     * template and both rotations.
     */
    final void refreshCardImage() {
        if (cardImageFragment.isAdded()) {
            Bundle bundle = new Bundle();
            bundle.putString("bundle.front.path", trimmedImagePath);
            bundle.putString("bundle.back.path", backPath);
            bundle.putString("bundle.front.template", frontTemplate);
            bundle.putInt("bundle.rotate.front", frontRotation);
            bundle.putInt("bundle.rotate.back", backRotation);
            // Sends the plain image only when there is no front template and a trimmed image
            // exists. Otherwise a VCardEntry built from the current rows goes along; building it
            // also syncs every row from its view.
            if (TextUtils.isEmpty(frontTemplate) && !TextUtils.isEmpty(trimmedImagePath)) {
                cardImageFragment.loadFromBundle(bundle);
            } else {
                cardImageFragment.loadFromBundle(bundle, buildVCardEntry(contactItems));
            }
        }
    }

    /**
     * Built once, on first use. The note and nickname items are hidden if their section is already
     * visible at that moment, and later visibility changes do not update the menu.
     */
    private void createNewItemMenu() {
        newItemMenu = new PopupMenu(this, addItemButton);
        newItemMenu.getMenuInflater().inflate(R.menu.popup_edit_new_item, newItemMenu.getMenu());
        noteAddMenuItem = newItemMenu.getMenu().findItem(R.id.edit_note_add);
        nicknameAddMenuItem = newItemMenu.getMenu().findItem(R.id.edit_nickname_add);

        if (noteGroup.getVisibility() == View.VISIBLE) {
            noteAddMenuItem.setVisible(false);
        }

        if (nicknameGroup.getVisibility() == View.VISIBLE) {
            nicknameAddMenuItem.setVisible(false);
        }

        newItemMenu.setOnMenuItemClickListener(new EditContactMenuListener(this));
    }

    final void initViews() {
        // Inflated without a parent, so the caller must place contactView in the layout. Each
        // ViewGroup is a whole section, which stays hidden until its first row appears; the
        // LinearLayouts inside hold the rows.
        contactView = View.inflate(this, R.layout.edit_contact2, null);
        addItemButton = (Button) contactView.findViewById(R.id.add_new_item_button);
        nameField = contactView.findViewById(R.id.name_field);
        headImage = (ImageView) contactView.findViewById(R.id.image_head);
        phoneField = (LinearLayout) contactView.findViewById(R.id.edit_phone_field);
        emailField = (LinearLayout) contactView.findViewById(R.id.edit_email_field);
        addressField = (LinearLayout) contactView.findViewById(R.id.edit_address_field);
        orgField = (LinearLayout) contactView.findViewById(R.id.edit_org_field);
        imField = (LinearLayout) contactView.findViewById(R.id.edit_im_field);
        websiteField = (LinearLayout) contactView.findViewById(R.id.edit_website_field);
        snsField = (LinearLayout) contactView.findViewById(R.id.edit_sns_field);
        nicknameField = (LinearLayout) contactView.findViewById(R.id.edit_nickname_field);
        noteField = (LinearLayout) contactView.findViewById(R.id.edit_note_field);
        eventField = (LinearLayout) contactView.findViewById(R.id.edit_event_field);

        phoneGroup = (ViewGroup) contactView.findViewById(R.id.phone_field);
        emailGroup = (ViewGroup) contactView.findViewById(R.id.email_field);
        addressGroup = (ViewGroup) contactView.findViewById(R.id.address_field);
        orgGroup = (ViewGroup) contactView.findViewById(R.id.org_field);
        imGroup = (ViewGroup) contactView.findViewById(R.id.im_field);
        websiteGroup = (ViewGroup) contactView.findViewById(R.id.website_field);
        snsGroup = (ViewGroup) contactView.findViewById(R.id.sns_field);
        nicknameGroup = (ViewGroup) contactView.findViewById(R.id.nickname_field);
        noteGroup = (ViewGroup) contactView.findViewById(R.id.note_field);
        eventGroup = (ViewGroup) contactView.findViewById(R.id.event_field);

        // Eight inline add buttons. Note and nickname have no button here and are added from the
        // popup menu, since each keeps only one row.
        int[] ids = {R.id.edit_address_add, R.id.edit_email_add, R.id.edit_im_add,
                R.id.edit_org_add, R.id.edit_phone_add, R.id.edit_sns_add,
                R.id.edit_website_add, R.id.edit_event_add};
        for (int id : ids) {
            View v = contactView.findViewById(id);
            v.setOnClickListener(this);
        }

        headImage.setOnClickListener(this);
        addItemButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The default branch passes the clicked view's id straight to addContactItem. An id that
        // matches no case there adds nothing, because the datatype stays -1.
        int id = v.getId();
        switch (id) {
            case R.id.image_head:
                CardUtils.hideSoftInput(this);
                // If storage is unavailable the head-image menu never opens.
                boolean canAddImage = CardUtils
                        .checkStorageAvailable(EditContactActivity.this);
                if (!canAddImage) {
                    return;
                }
                if (imageMenu == null) {
                    createImageMenu();
                }
                // The delete item is offered only when a head image path exists.
                if (headPath != null) {
                    imageMenu.getMenu().findItem(R.id.delete_current).setVisible(true);
                } else {
                    imageMenu.getMenu().findItem(R.id.delete_current).setVisible(false);
                }

                imageMenu.show();
                break;
            case R.id.add_new_item_button:
                CardUtils.hideSoftInput(this);
                if (newItemMenu == null) {
                    createNewItemMenu();
                }
                newItemMenu.show();
                break;
            case R.id.go_recognize_dismiss:
                startRectRecognize();
                break;
            default:
                addContactItem(v.getId());
                break;
        }
    }

    /**
     * Requires contactBounds to be non-null, meaning refreshBounds ran with hasBounds set;
     * otherwise size() throws. The bounds go out as a count plus numbered extras: two boxes give
     * contact_items_count 2, contact_items_bound_0 and contact_items_bound_1. The answer returns
     * through RECOG_RC.
     */
    public void startRectRecognize() {
        ActionLogger.logAction(2050);
        Intent intent = new Intent(this, RectRecognizeFragment.EditRectRecogActivity.class);
        intent.putExtra("big_corner_image_pos", bigCornerPos);
        intent.putExtra("origin_image_size", originImageSize);
        intent.putExtra("contact_items_count", contactBounds.size());
        for (int i = 0; i < contactBounds.size(); i++) {
            intent.putExtra("contact_items_bound_" + i, (int[]) contactBounds.get(i));
        }
        intent.putExtra("image_path", imagePath);
        intent.putExtra("trimed_image_path", trimmedImagePath);
        intent.putExtra("card_rotation", cardImageFragment.getFrontRotation());
        startActivityForResult(intent, RECOG_RC);
    }

    private void showChooseAccountDialog(boolean saveAfterChoose) {
        // Do nothing while the dialog is already being shown
        if (accountsDialog != null
                && (accountsDialog.isVisible()
                || accountsDialog.isInLayout()
                || accountsDialog.isResumed())) {
            return;
        }
        // An existing dialog instance is reused with fresh arguments. Both show_setting and
        // is_before_save take saveAfterChoose, and the selected-ids key is written only when
        // groupIds is non-empty.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (accountsDialog == null) {
            accountsDialog = ChooseAccountsDialogFragment.newInstance(
                    1,
                    saveAfterChoose, saveAfterChoose,
                    groupIds);
        } else {
            Bundle args = new Bundle();
            args.putBoolean("show_setting",
                    saveAfterChoose);
            args.putBoolean("is_before_save",
                    saveAfterChoose);
            if (groupIds != null && groupIds.length > 0)
                args.putLongArray("seleted_ids", groupIds);
            accountsDialog.setArguments(args);
            accountsDialog.loadArguments();
        }
        // Makes the activity the account source, so the dialog's choice comes back through
        // updateItems and, when requested, starts the save.
        accountsDialog.setAccountSource(this);
        accountsDialog.show(ft, "ChooseAccountDialog");
    }

    private void createImageMenu() {
        imageMenu = new PopupMenu(this, headImage);
        imageMenu.getMenuInflater().inflate(R.menu.add_image_menu, imageMenu.getMenu());
        imageMenu.setOnMenuItemClickListener(new EditContactPhotoMenuListener(this));
    }

    void addContactItem(int id) {
        addContactItemWithData(id, null, null);
    }

    /**
     * id is either an inline add-button id (manual add, with null coordinate and content) or a
     * small type code from recognition: 1 name, 2 phone, 3 address, 4 organization, 5 email, 6 IM,
     * 7 website, 8 note, 9 nickname, 10 SNS, 11 event. Each case reveals its section and picks the
     * target field.
     */
    private void addContactItemWithData(int id, int[] coordinate, String rectContent) {
        LinearLayout targetField = null;

        int datatype = -1;
        switch (id) {
            case R.id.edit_phone_add:
            case 2:
                targetField = phoneField;
                datatype = 2;
                // Phone rows are capped at 30, and entries flagged deleted also count. With 29
                // phone entries a 30th is added; with 30 the call returns without adding.
                int phoneCount = 0;
                for (ContactEntry item : (ArrayList<ContactEntry>) contactItems) {
                    if (2 == item.type) {
                        phoneCount++;
                    }
                }

                if (phoneCount < 30) {
                    if (phoneGroup.getVisibility() != View.VISIBLE) {
                        phoneGroup.setVisibility(View.VISIBLE);
                    }
                } else {
                    return;
                }

                break;
            case R.id.edit_email_add:
            case 5:
                datatype = 5;

                targetField = emailField;
                if (emailGroup.getVisibility() != View.VISIBLE) {
                    emailGroup.setVisibility(View.VISIBLE);
                }

                break;
            case R.id.edit_org_add:
            case 4:
                datatype = 4;
                targetField = orgField;
                if (orgGroup.getVisibility() != View.VISIBLE) {
                    orgGroup.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.edit_sns_add:
            case 10:
                datatype = 10;
                targetField = snsField;
                if (snsGroup.getVisibility() != View.VISIBLE) {
                    snsGroup.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.edit_im_add:
            case 6:
                datatype = 6;
                targetField = imField;
                if (imGroup.getVisibility() != View.VISIBLE) {
                    imGroup.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.edit_website_add:
            case 7:
                datatype = 7;
                targetField = websiteField;
                if (websiteGroup.getVisibility() != View.VISIBLE) {
                    websiteGroup.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.edit_nickname_add:
            case 9:
                datatype = 9;
                // The first nickname add reveals the section and inflates a row. After that,
                // recognized text replaces the existing text, and the first nickname entry takes
                // the new bounds. The box is highlighted if the field already has focus; otherwise
                // focus moves to it. No new entry is created.
                if (nicknameGroup.getVisibility() != View.VISIBLE) {
                    targetField = nicknameField;
                    nicknameGroup.setVisibility(View.VISIBLE);
                } else {
                    EditText nicknameEdit = (EditText) nicknameGroup.findViewById(R.id.edit_contact_data);
                    nicknameEdit.setText(rectContent);
                    for (ContactEntry item : (ArrayList<ContactEntry>) contactItems) {
                        if (item.type == 9) {
                            item.updateDataFromView();
                            item.setBounds(coordinate);
                            if (coordinate != null) {
                                refreshBounds();
                            }
                            break;
                        }
                    }

                    if (nicknameEdit.isFocused()) {
                        if (cardImageFragment != null) {
                            cardImageFragment.setFrontPoints(coordinate);
                        }
                    } else {
                        nicknameEdit.requestFocus();
                    }

                    return;
                }

                break;
            case R.id.edit_note_add:
            case 8:
                datatype = 8;
                if (noteGroup.getVisibility() != View.VISIBLE) {
                    targetField = noteField;
                    noteGroup.setVisibility(View.VISIBLE);
                } else {
                    EditText noteView = (EditText) noteGroup.findViewById(R.id.edit_contact_data);

                    Editable note = noteView.getText();
                    // Append the recognized text to the existing note
                    CharSequence noteText = rectContent;
                    // Appends the recognized text to the existing note after a space: "Acme" plus
                    // "Ltd" gives "Acme Ltd". A null recognized text keeps the note as it is.
                    if (note != null && rectContent != null) {
                        noteText = note + " " + rectContent;
                    } else if (note != null) {
                        noteText = note;
                    }

                    noteView.setText(noteText);
                    // Only the first note entry is synced and given the new bounds, matching the
                    // single note row.
                    for (ContactEntry item : (ArrayList<ContactEntry>) contactItems) {
                        if (item.type == 8) {
                            item.updateDataFromView();
                            item.setBounds(coordinate);
                            if (coordinate != null) {
                                refreshBounds();
                            }
                            break;
                        }
                    }

                    if (noteView.isFocused()) {
                        if (cardImageFragment != null) {
                            cardImageFragment.setFrontPoints(coordinate);
                        }
                    } else {
                        noteView.requestFocus();
                    }

                    return;
                }

                break;
            case R.id.edit_address_add:
            case 3:
                datatype = 3;
                targetField = addressField;
                if (addressGroup.getVisibility() != View.VISIBLE) {
                    addressGroup.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.edit_event_add:
            case 11:
                datatype = 11;
                targetField = eventField;
                if (eventGroup.getVisibility() != View.VISIBLE) {
                    eventGroup.setVisibility(View.VISIBLE);
                }
                break;
            // Recognized name text becomes the last name of every name entry (the loop has no
            // break), and no row is added.
            case 1:
                for (ContactEntry item : (ArrayList<ContactEntry>) contactItems) {
                    if (item.type == 1) {
                        NameEntry nameItem = (NameEntry) item;
                        nameItem.lastName = rectContent;
                        nameItem.setBounds(coordinate);
                        if (coordinate != null) {
                            refreshBounds();
                        }
                    }
                }

                return;
        }

        // The label is looked up before the datatype check, so an unknown id also calls
        // getLabelName with -1.
        String label = CardUtils.getLabelName(
                getResources(), datatype, 1);

        if (datatype != -1) {
            ContactEntry entry;
            // Addresses and organizations store the coordinate as their first box or region (index
            // 0). Events get no bounds at all; every other type stores it with setBounds.
            if (datatype == 3) {
                entry = new AddressEntry(
                        1, label,
                        rectContent,
                        null, null, null, null, null,
                        (int[][]) null);
                if (coordinate != null) {
                    ((AddressEntry) entry).setBoxRect(coordinate, 0);
                }
            } else if (datatype == 4) {
                entry = new OrgEntry(
                        1, label,
                        rectContent, null, null, (int[][]) null);
                if (coordinate != null) {
                    ((OrgEntry) entry).setRegion(coordinate, 0);
                }
            } else if (datatype == 11) {
                entry = new DateEntry(1, label, rectContent);
            } else {
                entry = new ContactEntry(datatype,
                        1, label, rectContent, null);
                entry.setBounds(coordinate);
            }

            // Inflates the row, appends the entry and then refreshes the bounds, so the new box is
            // in contactBounds. Focus then moves to the new row and the address and organization
            // add buttons are realigned.
            View view = entry.inflateView(this, targetField, itemListener);
            contactItems.add(entry);
            if (coordinate != null) {
                refreshBounds();
            }

            view.requestFocus();
            adjustAddButtonMargins();
        }
    }

    /**
     * Gives the add button of the address section, and then of the organization section, a top
     * margin equal to the summed heights of every row except the last, so the button lines up with
     * the last row. With rows of height 100, 120 and 80 the margin is 220; with one row it is 0.
     * Views not yet laid out report a height of 0.
     */
    final void adjustAddButtonMargins() {
        int totalHeight = 0;
        int childCount = addressField.getChildCount();
        if (childCount > 0) {
            if (childCount > 1) {
                for (int i = 0; i < childCount - 1; i++) {
                    totalHeight += addressField.getChildAt(i).getHeight();
                }
            }

            View button = findViewById(R.id.edit_address_add);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
            params.setMargins(params.leftMargin, totalHeight, params.rightMargin, params.bottomMargin);
            button.setLayoutParams(params);
        }

        childCount = orgField.getChildCount();
        if (childCount > 0) {
            totalHeight = 0;
            if (childCount > 1) {
                for (int i = 0; i < childCount - 1; i++) {
                    totalHeight += orgField.getChildAt(i).getHeight();
                }
            }

            View button = findViewById(R.id.edit_org_add);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
            params.setMargins(params.leftMargin, totalHeight, params.rightMargin, params.bottomMargin);
            button.setLayoutParams(params);
        }
    }

    final void loadData() {
        // Picks the loader by source value. Case 1 reads the stored contact; cases 2 and 7 read
        // OCR results plus image extras; 3 reads a QR code; 4 reads OCR results only; 5 reads a
        // field bundle. Any other value leaves contactItems empty.
        switch (editFrom) {
            case 1:
                loadFromCursor(null);
                break;
            case 2:
            case 7:
                loadFromIntent(false);
                break;
            case 3:
                // The QR text is tried as a vCard first. Failing that, it is tried as parsed items
                // (loaded with the barcode flag), and last as signature text (loaded without the
                // flag).
                QRCode_Engine qrEngine = QRCode_Engine.getInstance();
                VCardEntry entry = qrEngine.parseQRCodeAsVCard();
                if (entry == null) {
                    ArrayList items = qrEngine.parseQRCodeResult();
                    if (items != null) {
                        loadFromBcrItems(items, true);
                    } else {
                        items = qrEngine.recogSignatureWithQRText();
                        loadFromBcrItems(items, false);
                    }
                } else {
                    CardUtils.logInfo("EditCardActivity", "loadDataFromVCardEntry");
                    loadFromVCard(entry);
                }
                break;
            case 4:
                loadBcrResults();
                break;
            case 5:
                loadFromContactData();
                break;
            default:
                break;
        }
    }

    /**
     * Keeps only keys listed in CardUtils.insertKeyTypes. Bundle key order is unspecified, so
     * items arrive in no set order. A known key with a null value makes the toString call throw.
     */
    private ArrayList parseContactBundle(Bundle args) {
        if (args == null) {
            return null;
        }

        ArrayList items = new ArrayList<ContactItem>();
        ContactItem item;
        for (String key : args.keySet()) {
            if (CardUtils.insertKeyTypes.containsKey(key)) {
                if ("address".equals(key)) {
                    item = new AddressContactItem();
                } else {
                    item = new ContactItem();
                }

                item.mContent = args.getCharSequence(key).toString();
                item.mDefaultId = ((Integer) CardUtils.insertKeyTypes.get(key)).byteValue();
                items.add(item);
            }
        }

        return items;
    }

    /**
     * The name entry attaches to the existing name view. Every other entry inflates a new row in
     * its section, in list order, and reveals the section if it is hidden.
     */
    final void refreshItemViews() {
        if (headBitmap != null) {
            headImage.setImageBitmap(headBitmap);
        }
        for (ContactEntry item : (ArrayList<ContactEntry>) contactItems) {
            switch (item.type) {
                case 1:
                    item.attachView(nameField, itemListener);
                    break;
                case 2:
                    if (phoneGroup.getVisibility() != View.VISIBLE) {
                        phoneGroup.setVisibility(View.VISIBLE);
                    }
                    item.inflateView(this, phoneField, itemListener);
                    break;
                case 5:
                    if (emailGroup.getVisibility() != View.VISIBLE) {
                        emailGroup.setVisibility(View.VISIBLE);
                    }
                    item.inflateView(this, emailField, itemListener);
                    break;
                case 3:
                    if (addressGroup.getVisibility() != View.VISIBLE) {
                        addressGroup.setVisibility(View.VISIBLE);
                    }
                    item.inflateView(this, addressField, itemListener);
                    break;
                case 8:
                    if (noteGroup.getVisibility() != View.VISIBLE) {
                        noteGroup.setVisibility(View.VISIBLE);
                    }
                    item.inflateView(this, noteField, itemListener);
                    break;
                case 9:
                    if (nicknameGroup.getVisibility() != View.VISIBLE) {
                        nicknameGroup.setVisibility(View.VISIBLE);
                    }
                    item.inflateView(this, nicknameField, itemListener);
                    break;
                case 6:
                    if (imGroup.getVisibility() != View.VISIBLE) {
                        imGroup.setVisibility(View.VISIBLE);
                    }
                    item.inflateView(this, imField, itemListener);
                    break;
                case 7:
                    if (websiteGroup.getVisibility() != View.VISIBLE) {
                        websiteGroup.setVisibility(View.VISIBLE);
                    }
                    item.inflateView(this, websiteField, itemListener);
                    break;
                case 4:
                    if (orgGroup.getVisibility() != View.VISIBLE) {
                        orgGroup.setVisibility(View.VISIBLE);
                    }

                    item.inflateView(this, orgField, itemListener);
                    break;
                case 10:
                    if (snsGroup.getVisibility() != View.VISIBLE) {
                        snsGroup.setVisibility(View.VISIBLE);
                    }
                    item.inflateView(this, snsField, itemListener);
                    break;
                case 11:
                    if (eventGroup.getVisibility() != View.VISIBLE) {
                        eventGroup.setVisibility(View.VISIBLE);
                    }

                    item.inflateView(this, eventField, itemListener);
                    break;
            }
        }
    }

    private void loadFromCursor(Cursor contactCursor) {
        // A null cursor means this method queries the contact's rows itself. The cursor is closed
        // at the end either way.
        if (contactCursor == null) {
            Uri personUri = ContentUris.withAppendedId(ContactsDataContract.personUri, contactId);
            contactCursor = getContentResolver().query(personUri, null, null, null, null);
        }
        ContactEntry entry = null;
        // Common columns: content_mimetype is the numeric type, data1 the value, data2 the label
        // type, data3 the label, data10 the coordinate string, is_primary the primary flag and _id
        // the row id. Type-specific columns are looked up inside each case.
        int contentTypeIndex = contactCursor
                .getColumnIndex("content_mimetype");
        int typeIndex = contactCursor
                .getColumnIndex("data2");
        int labelIndex = contactCursor
                .getColumnIndex("data3");
        int dataIndex = contactCursor
                .getColumnIndex("data1");
        int primaryIndex = contactCursor
                .getColumnIndex("is_primary");
        int recordIndex = contactCursor.getColumnIndex("_id");
        contactCursor.getColumnIndex("data11");
        boolean hasCompareItems = false;

        int coordinateIndex = contactCursor
                .getColumnIndex("data10");
        boolean hasEmail = false;
        boolean hasName = false;
        boolean hasPhone = false;
        // Each row becomes either one entry or image and head state on the activity. Rows whose
        // type matches no case are ignored.
        while (contactCursor.moveToNext()) {
            String coordinate = contactCursor.getString(coordinateIndex);
            CardUtils.logInfo("EditCardActivity", "coordinate from db:" + coordinate);
            int mimeType = contactCursor.getInt(contentTypeIndex);
            int type = contactCursor.getInt(typeIndex);
            String label = contactCursor.getString(labelIndex);
            String value = contactCursor.getString(dataIndex);
            long recordId = contactCursor.getLong(recordIndex);
            boolean primary = contactCursor.getInt(primaryIndex) > 0;
            switch (mimeType) {
                case 1: {
                    String firstName = contactCursor
                            .getString(contactCursor
                                    .getColumnIndex("data2"));
                    String lastName = contactCursor
                            .getString(contactCursor
                                    .getColumnIndex("data3"));
                    String middleName = contactCursor
                            .getString(contactCursor
                                    .getColumnIndex("data5"));
                    String suffix = contactCursor
                            .getString(contactCursor
                                    .getColumnIndex("data6"));
                    String prefix = contactCursor
                            .getString(contactCursor
                                    .getColumnIndex("data4"));
                    entry = new NameEntry(prefix, firstName, middleName,
                            lastName, suffix);
                    if (parseItemBounds(coordinate, entry)) {
                        hasCompareItems = true;
                    }
                    contactItems.add(entry);
                    hasName = true;

                }
                break;
                case 2: {
                    entry = new ContactEntry(mimeType, type, label, value);
                    if (parseItemBounds(coordinate, entry)) {
                        hasCompareItems = true;
                    }
                    contactItems.add(entry);
                    hasPhone = true;

                }
                break;
                case 5: {
                    entry = new ContactEntry(mimeType, type, label, value);
                    if (parseItemBounds(coordinate, entry)) {
                        hasCompareItems = true;
                    }
                    contactItems.add(entry);
                    hasEmail = true;
                }
                break;
                case 3: {
                    String streetInfo = contactCursor
                            .getString(contactCursor
                                    .getColumnIndex("data4"));
                    String extendedStreetInfo = contactCursor
                            .getString(contactCursor
                                    .getColumnIndex("data5"));
                    String localityInfo = contactCursor
                            .getString(contactCursor
                                    .getColumnIndex("data6"));
                    String regionInfo = contactCursor
                            .getString(contactCursor
                                    .getColumnIndex("data7"));
                    String countryInfo = contactCursor
                            .getString(contactCursor
                                    .getColumnIndex("data9"));
                    String postcodeInfo = contactCursor
                            .getString(contactCursor
                                    .getColumnIndex("data8"));
                    entry = new AddressEntry(type, label, streetInfo,
                            extendedStreetInfo, localityInfo, regionInfo,
                            countryInfo, postcodeInfo);
                    if (parseItemBounds(coordinate, entry)) {
                        hasCompareItems = true;
                    }
                    contactItems.add(entry);

                }
                break;
                case 4: {
                    String company = contactCursor
                            .getString(contactCursor
                                    .getColumnIndex("data6"));
                    String dept = contactCursor
                            .getString(contactCursor
                                    .getColumnIndex("data5"));
                    String title = contactCursor
                            .getString(contactCursor
                                    .getColumnIndex("data4"));
                    entry = new OrgEntry(type, label, company, dept, title);
                    if (parseItemBounds(coordinate, entry)) {
                        hasCompareItems = true;
                    }
                    // The organization's primary flag becomes its selection state; saveContact
                    // later relies on it to pick the company name.
                    entry.setSelected(primary);
                    contactItems.add(entry);

                }
                break;
                case 6: {
                    entry = new ContactEntry(mimeType, type, label, value);
                    if (parseItemBounds(coordinate, entry)) {
                        hasCompareItems = true;
                    }
                    contactItems.add(entry);

                }
                break;
                case 10: {
                    entry = new ContactEntry(mimeType, type, label, value);
                    if (parseItemBounds(coordinate, entry)) {
                        hasCompareItems = true;
                    }
                    contactItems.add(entry);

                }
                break;
                case 8: {
                    // Notes are merged into one entry, joined by newlines: rows "a" and "b" give
                    // "a\nb". A merged row keeps the first row's id and coordinates.
                    boolean found = false;
                    for (ContactEntry item : (ArrayList<ContactEntry>) contactItems) {
                        if (item.type == 8) {
                            item.data = item.data + "\n" + value;
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        entry = new ContactEntry(8, 0, null, value);
                        if (parseItemBounds(coordinate, entry)) {
                            hasCompareItems = true;
                        }
                        contactItems.add(entry);
                    }
                }
                break;
                case 9: {
                    entry = new ContactEntry(mimeType, type, label, value);
                    if (parseItemBounds(coordinate, entry)) {
                        hasCompareItems = true;
                    }
                    contactItems.add(entry);
                }
                break;
                case 11: {
                    // Events are the one entry type whose coordinates are never parsed, so they
                    // never set hasCompareItems.
                    entry = new DateEntry(type, label, value);
                    contactItems.add(entry);
                }
                break;
                case 7: {
                    entry = new ContactEntry(mimeType, type, label, value);
                    if (parseItemBounds(coordinate, entry)) {
                        hasCompareItems = true;
                    }
                    contactItems.add(entry);
                }
                break;

                // Rows of types 12 to 15 make no entry. They fill the image paths, rotations and
                // row ids that the fragment and saveContact use.
                case 12: {
                    trimmedImagePath = value;
                    imagePath = contactCursor
                            .getString(contactCursor
                                    .getColumnIndex("data2"));
                    frontTemplatePath = contactCursor
                            .getString(contactCursor
                                    .getColumnIndex("data5"));
                    frontRotation = contactCursor
                            .getInt(contactCursor
                                    .getColumnIndex("data4"));
                    frontId = recordId;
                }
                break;
                case 13: {
                    backPath = value;
                    backId = recordId;
                    backRotation = contactCursor
                            .getInt(contactCursor
                                    .getColumnIndex("data4"));
                    backTemplateName = contactCursor
                            .getString(contactCursor
                                    .getColumnIndex("data2"));
                }
                break;

                case 14: {
                    frontTemplate = value;
                    templateId = recordId;
                }
                break;
                case 15: {
                    originalHeadPath = value;
                    headPath = originalHeadPath;
                    headId = recordId;
                    // Decodes the stored head file right away; decodeFile returns null when the
                    // file is missing or unreadable.
                    headBitmap = BitmapFactory
                            .decodeFile(originalHeadPath);

                }
                break;
            }
            // Only an entry created from this row is marked as existing and given its row id.
            // Resetting the variable keeps image rows and merged notes from stamping the previous
            // entry again.
            if (entry != null) {
                entry.setNewState(false);
                entry.setRowId(recordId);
                entry = null;
            }
        }
        contactCursor.close();
        // Blank name, phone and email rows marked as new are added when the stored data lacks
        // them, so the form always offers these three.
        if (!hasName) {
            entry = new NameEntry(null, null, null, null, null);
            entry.setNewState(true);
            contactItems.add(entry);
        }

        if (!hasPhone) {
            entry = new ContactEntry(2,
                    1, null, null, null);
            entry.setNewState(true);
            contactItems.add(entry);
        }

        if (!hasEmail) {
            entry = new ContactEntry(5,
                    1, null, null, null);
            entry.setNewState(true);
            contactItems.add(entry);
        }
        CardUtils.logInfo("EditCardActivity", "hasCompareItems:" + hasCompareItems);
        // Bounds are enabled only if at least one entry parsed coordinates; only then does the
        // mapping run.
        this.hasBounds = hasCompareItems;
        if (hasCompareItems) {
            refreshBounds();
        }
    }

    /**
     * Each box is stored as "x,y,w,h" and becomes four corners: top-left, top-right, bottom-right,
     * bottom-left. For example "10,20,30,40" gives [10,20,40,20,40,60,10,60]. Addresses expect 8
     * numbers (two boxes), organizations 12 (three) and other types 4. A box whose x is 0 or less
     * is skipped. The result is false for a null string or a wrong count and true otherwise, even
     * if every box was skipped. A non-numeric field throws NumberFormatException.
     */
    private boolean parseItemBounds(String coordinate, ContactEntry entry) {
        if (coordinate != null) {
            String[] array = coordinate.split(",");
            if (entry instanceof AddressEntry) {
                if (array == null || array.length != 8) {
                    return false;
                }

                if (Integer.parseInt(array[0]) > 0) {
                    int[] boxes = new int[8];
                    int width = Integer.parseInt(array[2]);
                    int height = Integer.parseInt(array[3]);
                    boxes[0] = Integer.parseInt(array[0]);
                    boxes[1] = Integer.parseInt(array[1]);
                    boxes[2] = Integer.parseInt(array[0]) + width;
                    boxes[3] = Integer.parseInt(array[1]);
                    boxes[4] = width + Integer.parseInt(array[0]);
                    boxes[5] = Integer.parseInt(array[1]) + height;
                    boxes[6] = Integer.parseInt(array[0]);
                    boxes[7] = height + Integer.parseInt(array[1]);
                    ((AddressEntry) entry).setBoxRect(boxes, 0);
                }

                // The second group of four numbers fills address box index 1, the same slot that
                // loadFromBcrItems and addAddressItem use for postcode coordinates.
                if (Integer.parseInt(array[4]) > 0) {
                    int[] boxes = new int[8];
                    int width = Integer.parseInt(array[6]);
                    int height = Integer.parseInt(array[7]);
                    boxes[0] = Integer.parseInt(array[4]);
                    boxes[1] = Integer.parseInt(array[5]);
                    boxes[2] = Integer.parseInt(array[4]) + width;
                    boxes[3] = Integer.parseInt(array[5]);
                    boxes[4] = width + Integer.parseInt(array[4]);
                    boxes[5] = Integer.parseInt(array[5]) + height;
                    boxes[6] = Integer.parseInt(array[4]);
                    boxes[7] = Integer.parseInt(array[5]) + height;
                    ((AddressEntry) entry).setBoxRect(boxes, 1);
                } else {
                    return true;
                }
            } else if (entry instanceof OrgEntry) {
                if (array == null || array.length != 12) {
                    return false;
                }

                int width, height;
                if (Integer.parseInt(array[0]) > 0) {
                    int[] boxes = new int[8];
                    width = Integer.parseInt(array[2]);
                    height = Integer.parseInt(array[3]);
                    boxes[0] = Integer.parseInt(array[0]);
                    boxes[1] = Integer.parseInt(array[1]);
                    boxes[2] = Integer.parseInt(array[0]) + width;
                    boxes[3] = Integer.parseInt(array[1]);
                    boxes[4] = width + Integer.parseInt(array[0]);
                    boxes[5] = Integer.parseInt(array[1]) + height;
                    boxes[6] = Integer.parseInt(array[0]);
                    boxes[7] = height + Integer.parseInt(array[1]);
                    ((OrgEntry) entry).setRegion(boxes, 0);
                }

                if (Integer.parseInt(array[4]) > 0) {
                    int[] boxes = new int[8];
                    width = Integer.parseInt(array[6]);
                    height = Integer.parseInt(array[7]);
                    boxes[0] = Integer.parseInt(array[4]);
                    boxes[1] = Integer.parseInt(array[5]);
                    boxes[2] = Integer.parseInt(array[4]) + width;
                    boxes[3] = Integer.parseInt(array[5]);
                    boxes[4] = width + Integer.parseInt(array[4]);
                    boxes[5] = Integer.parseInt(array[5]) + height;
                    boxes[6] = Integer.parseInt(array[4]);
                    boxes[7] = height + Integer.parseInt(array[5]);
                    ((OrgEntry) entry).setRegion(boxes, 1);
                }

                // The third group fills organization region 2. Region order follows the
                // constructor order used elsewhere: company, department, title.
                if (Integer.parseInt(array[8]) > 0) {
                    int[] boxes = new int[8];
                    width = Integer.parseInt(array[10]);
                    height = Integer.parseInt(array[11]);
                    boxes[0] = Integer.parseInt(array[8]);
                    boxes[1] = Integer.parseInt(array[9]);
                    boxes[2] = Integer.parseInt(array[8]) + width;
                    boxes[3] = Integer.parseInt(array[9]);
                    boxes[4] = width + Integer.parseInt(array[8]);
                    boxes[5] = Integer.parseInt(array[9]) + height;
                    boxes[6] = Integer.parseInt(array[8]);
                    boxes[7] = Integer.parseInt(array[9]) + height;
                    ((OrgEntry) entry).setRegion(boxes, 2);
                } else {
                    return true;
                }
            } else {
                if (array == null || array.length != 4) {
                    return false;
                }


                if (Integer.parseInt(array[0]) > 0) {
                    int[] boxes = new int[8];
                    int width = Integer.parseInt(array[2]);
                    int height = Integer.parseInt(array[3]);
                    boxes[0] = Integer.parseInt(array[0]);
                    boxes[1] = Integer.parseInt(array[1]);
                    boxes[2] = Integer.parseInt(array[0]) + width;
                    boxes[3] = Integer.parseInt(array[1]);
                    boxes[4] = width + Integer.parseInt(array[0]);
                    boxes[5] = Integer.parseInt(array[1]) + height;
                    boxes[6] = Integer.parseInt(array[0]);
                    boxes[7] = Integer.parseInt(array[1]) + height;
                    entry.setBounds(boxes);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    private void loadBcrResults() {
        // Keeps the engine in a field; the results are loaded without the barcode flag.
        bcrEngine = BCREngine.getInstance();
        ArrayList bcrResults = bcrEngine.parseBcrResults();
        loadFromBcrItems(bcrResults, false);
    }

    void loadFromIntent(boolean isBarCode) {
        Intent intent = getIntent();
        trimmedImagePath = intent.getStringExtra("trimed_image_path");
        imagePath = intent.getStringExtra("image_path");
        // When only the full image path is given, it also serves as the trimmed image.
        if (imagePath != null && trimmedImagePath == null) {
            trimmedImagePath = imagePath;
        }
        BCREngine engine = BCREngine.getInstance();
        ArrayList bcrResults = engine.parseBcrResults();
        loadFromBcrItems(bcrResults, isBarCode);
        // The mapping is set up only when there are results, a non-empty trimmed path and at least
        // eight corner values. Otherwise hasBounds stays as it was and no boxes are mapped.
        if (bcrResults != null && !bcrResults.isEmpty()) {
            if (!TextUtils.isEmpty(trimmedImagePath)) {
                bigCornerPos = intent.getIntArrayExtra("big_corner_image_pos");
                if (bigCornerPos != null && bigCornerPos.length >= 8) {
                    originImageSize = intent.getIntArrayExtra("origin_image_size");
                    imageSize = CardUtils.getImageSize(trimmedImagePath);
                    // Corners of the whole trimmed image: an 800 by 500 image gives
                    // [0,0,800,0,800,500,0,500].
                    imageCorners = new int[8];
                    imageCorners[0] = 0;
                    imageCorners[1] = 0;
                    imageCorners[2] = imageSize[0];
                    imageCorners[3] = 0;
                    imageCorners[4] = imageSize[0];
                    imageCorners[5] = imageSize[1];
                    imageCorners[6] = 0;
                    imageCorners[7] = imageSize[1];

                    // Inverts the card rotation into the 0 to 359 range. An engine rotation of 90
                    // gives 270, and 0 gives 360 % 360 = 0.
                    int rotation = 360 - engine.getCardRotation();
                    rotation %= 360;
                    CardUtils.logInfo("EditCardActivity", rotation + "");
                    CardUtils.logInfo("EditCardActivity", "Origin image size:" + originImageSize[0] + " " + originImageSize[1]);
                    imageMatrix = CardUtils.getRotationMatrix(rotation, originImageSize);
                    hasBounds = true;
                    bcrLoaded = true;
                    refreshBounds();
                }
            }
        }
    }

    /**
     * Rebuilds contactBounds from scratch, keeping the same list object when it exists. Deleted
     * entries are skipped, so the list matches the boxes of the rows still visible. Nothing
     * happens while hasBounds is false or the list is empty.
     */
    final void refreshBounds() {
        if (hasBounds && !contactItems.isEmpty()) {
            if (contactBounds == null) {
                contactBounds = new ArrayList<int[]>();
            } else {
                contactBounds.clear();
            }

            for (int i = 0; i < contactItems.size(); i++) {
                ContactEntry item = (ContactEntry) contactItems.get(i);
                if (item.isDeleted()) {
                    continue;
                }

                // Bounds already stored are used as they are. Otherwise the raw initial bounds are
                // mapped and written back with setBounds, setBoxRect or setRegion, so each box is
                // mapped only once and later refreshes reuse the result.
                int[] bounds = item.getBounds();
                if (bounds != null) {
                    contactBounds.add(bounds);
                } else {
                    int type = item.type;
                    if (type == 3) {
                        AddressEntry addressEntry = (AddressEntry) item;
                        int[][] addressBounds = addressEntry.getBoxRects();
                        if (addressBounds != null) {
                            // An address adds up to two boxes (street and postcode slots) and an
                            // organization up to three regions; empty slots and failed mappings
                            // are skipped.
                            for (int j = 0; j < 2; j++) {
                                if (addressBounds[j] != null) {
                                    contactBounds.add(addressBounds[j]);
                                }
                            }
                        } else if ((addressEntry.initialBoxRects) != null) {
                            for (int j = 0; j < 2; j++) {
                                if (addressEntry.initialBoxRects[j] != null) {
                                    int[] mappedBounds = mapBounds(addressEntry.initialBoxRects[j]);
                                    if (mappedBounds != null) {
                                        contactBounds.add(mappedBounds);
                                        addressEntry.setBoxRect(mappedBounds, j);
                                    }
                                }
                            }
                        }
                    } else if (type == 4) {
                        OrgEntry orgEntry = (OrgEntry) item;
                        int[][] orgBounds = orgEntry.getRegions();
                        if (orgBounds != null) {
                            for (int j = 0; j < 3; j++) {
                                if (orgBounds[j] != null) {
                                    contactBounds.add(orgBounds[j]);
                                }
                            }
                        } else if ((orgEntry.regions) != null) {
                            for (int j = 0; j < 3; j++) {
                                if (orgEntry.regions[j] != null) {
                                    int[] mappedBounds = mapBounds(orgEntry.regions[j]);
                                    if (mappedBounds != null) {
                                        contactBounds.add(mappedBounds);
                                        orgEntry.setRegion(mappedBounds, j);
                                    }
                                }
                            }
                        }
                    } else {
                        int[] mappedBounds = mapBounds(item.initialBounds);
                        if (mappedBounds != null) {
                            contactBounds.add(mappedBounds);
                            item.setBounds(mappedBounds);
                        }
                    }
                }
            }
            // The view update is posted through runOnUiThread, which also runs at once when the
            // caller is already on the main thread.
            runOnUiThread(new EditContactUpdater(this));
        }
    }

    /**
     * Converts corners from the recognition image into the trimmed image, using the original size,
     * rotation matrix, crop corners and image corners that loadFromIntent set. Callers skip a null
     * result.
     */
    private int[] mapBounds(int[] targetCoordinate) {
        return CardUtils.transformCorners(
                targetCoordinate, originImageSize, imageMatrix, bigCornerPos, imageCorners);
    }

    /**
     * Always adds one name entry built from the given, middle and family names. Each list maps to
     * entries of its type, and a missing label is resolved from the type; IM uses the protocol
     * instead.
     */
    void loadFromVCard(VCardEntry vCardEntry) {
        CardUtils.logInfo("EditCardActivity", "given name=" + vCardEntry.getGivenName()
                + ",middle name=" + vCardEntry.getMiddleName() + ",family name="
                + vCardEntry.getFamilyName());
        NameEntry nameItem = new NameEntry(null, vCardEntry.getGivenName(), vCardEntry.getMiddleName(),
                vCardEntry.getFamilyName(), null);
        contactItems.add(nameItem);
        List<VCardEntry.PhoneData> phoneDataList = vCardEntry.getPhoneList();
        boolean hasPhone = false;
        if (phoneDataList != null && !phoneDataList.isEmpty()) {
            hasPhone = true;
            String label = null;
            for (VCardEntry.PhoneData item : phoneDataList) {
                label = TextUtils.isEmpty(item.label) ? CardUtils.getLabelName(
                        getResources(), 2, item.type) : item.label;
                ContactEntry entry = new ContactEntry(2, item.type, label, item.data);
                contactItems.add(entry);
            }
        }

        List<VCardEntry.EmailData> emailDataList = vCardEntry.getEmailList();
        boolean hasEmail = false;
        if (emailDataList != null && !emailDataList.isEmpty()) {
            hasEmail = true;
            String label = null;
            for (VCardEntry.EmailData item : emailDataList) {
                label = TextUtils.isEmpty(item.label) ? CardUtils.getLabelName(
                        getResources(), 5, item.type) : item.label;
                ContactEntry entry = new ContactEntry(5, item.type, label, item.data);
                contactItems.add(entry);
            }
        }

        List<VCardEntry.PostalData> postList = vCardEntry.getPostalList();
        if (postList != null && !postList.isEmpty()) {
            String label = null;
            for (VCardEntry.PostalData item : postList) {
                label = TextUtils.isEmpty(item.label) ? CardUtils.getLabelName(
                        getResources(), 3, item.type) : item.label;
                ContactEntry entry = new AddressEntry(
                        item.type, label, item.street, item.extendedAddress,
                        item.localty, item.region, item.country, item.postalCode);
                contactItems.add(entry);
            }
        }

        List<VCardEntry.OrganizationData> orgList = vCardEntry.getOrganizationList();
        if (orgList != null && !orgList.isEmpty()) {
            String label = null;
            for (VCardEntry.OrganizationData item : orgList) {
                label = TextUtils.isEmpty(item.label) ? CardUtils.getLabelName(
                        getResources(), 4, item.type)
                        : item.label;
                ContactEntry entry = new OrgEntry(
                        item.type, label, item.companyName,
                        item.departmentName, item.titleName);
                contactItems.add(entry);
            }
        }

        List<VCardEntry.ImData> imList = vCardEntry.getImList();
        if (imList != null && !imList.isEmpty()) {
            String label = null;
            for (VCardEntry.ImData item : imList) {
                label = TextUtils.isEmpty(item.customProtocol) ? CardUtils.getLabelName(
                        getResources(), 6, item.protocol) : item.customProtocol;
                ContactEntry entry = new ContactEntry(
                        6, item.protocol, label, item.data);
                contactItems.add(entry);
            }
        }

        List<VCardEntry.WebSiteData> webSiteList = vCardEntry.getWebsiteList();
        if (webSiteList != null && !webSiteList.isEmpty()) {
            String label = null;
            for (VCardEntry.WebSiteData item : webSiteList) {
                label = TextUtils.isEmpty(item.label) ? CardUtils.getLabelName(
                        getResources(), 7, item.type) : item.label;
                ContactEntry entry = new ContactEntry(
                        7, item.type, label, item.data);
                contactItems.add(entry);
            }
        }

        List<VCardEntry.SnsData> snsList = vCardEntry.getSnsList();
        if (snsList != null && !snsList.isEmpty()) {
            String label = null;
            for (VCardEntry.SnsData item : snsList) {
                label = TextUtils.isEmpty(item.label) ? CardUtils.getLabelName(
                        getResources(), 10, item.type) : item.label;
                ContactEntry entry = new ContactEntry(
                        10, item.type, label, item.data);
                contactItems.add(entry);
            }
        }

        List<String> nickNameList = vCardEntry.getNickNameList();
        if (nickNameList != null && !nickNameList.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (String item : nickNameList) {
                builder.append(item + " ");
            }
            // All nicknames become one entry joined by spaces: ["Bob","Bobby"] gives "Bob Bobby".
            // Notes below are joined by newlines instead, and both are trimmed.
            ContactEntry nickEntry = new ContactEntry(9, 0, null, builder.toString().trim());
            contactItems.add(nickEntry);
        }

        List<String> noteList = vCardEntry.getNotes();
        if (noteList != null && !noteList.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (String item : noteList) {
                builder.append(item + "\n");
            }

            ContactEntry noteEntry = new ContactEntry(8, 0, null, builder.toString().trim());
            contactItems.add(noteEntry);
        }

        List<VCardEntry.EventData> eventList = vCardEntry.getAnniversaryList();
        // The event list is checked only for null. An empty list adds nothing, through the loop.
        if (eventList != null) {
            String label = null;
            for (VCardEntry.EventData item : eventList) {
                label = TextUtils.isEmpty(item.label) ? CardUtils.getLabelName(
                        getResources(), 11, item.type) : item.label;
                DateEntry eventEntry = new DateEntry(item.type, label, item.data);
                contactItems.add(eventEntry);
            }
        }

        // Blank phone and email rows are added when the card had none, as the other loaders do.
        if (!hasPhone) {
            ContactEntry entry = new ContactEntry(
                    2, 1,
                    null, null, null);
            contactItems.add(entry);
        }

        if (!hasEmail) {
            ContactEntry entry = new ContactEntry(
                    5, 1,
                    null, null, null);
            contactItems.add(entry);
        }
    }

    /**
     * Maps OCR result ids to entries. Ids 0, 1 and 2 are name parts; 3 to 6 are phones with label
     * types 3, 1, 4 and 2; 7 is email; 8 is website; 11 is an address, 12 a postcode alone and 13
     * a note; 14 is IM, 15 SNS and 17 nickname. Ids 10, 16 and 9 fill company triples. A null list
     * adds nothing at all, not even the name or placeholder rows.
     */
    void loadFromBcrItems(ArrayList bcrResults, boolean isBarCode) {
        String[] companyInfo;
        int[][] companyCoordinate = null;
        String[] companyColumns = new String[9];
        NameEntry nameEntry = null;
        boolean hasPhone = false;
        boolean hasEmail = false;
        boolean notesAdded = false;
        String[] nameArray = new String[3];
        int[] nameCoordinate = null;
        if (bcrResults != null) {
            companyInfo = companyColumns;
            companyCoordinate = new int[9][];

            for (ContactItem item : (ArrayList<ContactItem>) bcrResults) {
                String content = item.getContent();
                int[] coordinate = item.getBounds();
                switch (item.getDefaultId()) {
                    case 0:
                        nameArray[0] = content;
                        nameCoordinate = coordinate;
                        break;
                    case 1:
                        nameArray[1] = content;
                        break;
                    case 2:
                        nameArray[2] = content;
                        break;
                    case 9:
                        // Company fields use three triples: slot i*3 for id 10, i*3+1 for id 16
                        // and i*3+2 for id 9. A repeated id goes to the next triple, and from the
                        // third occurrence on it keeps overwriting the last slot.
                        if (companyInfo[2] == null) {
                            companyInfo[2] = content;
                            companyCoordinate[2] = coordinate;
                        } else if (companyInfo[5] == null) {
                            companyInfo[5] = content;
                            companyCoordinate[5] = coordinate;
                        } else {
                            companyInfo[8] = content;
                            companyCoordinate[8] = coordinate;
                        }
                        break;
                    case 3:
                        ContactEntry entry = new ContactEntry(
                                2,
                                3,
                                CardUtils.getLabelName(getResources(),
                                        2,
                                        3),
                                content, coordinate);
                        contactItems.add(entry);
                        hasPhone = true;
                        break;
                    case 4:
                        entry = new ContactEntry(
                                2,
                                1,
                                CardUtils.getLabelName(getResources(),
                                        2,
                                        1),
                                content, coordinate);
                        contactItems.add(entry);
                        hasPhone = true;
                        break;
                    case 5:
                        entry = new ContactEntry(
                                2,
                                4,
                                CardUtils.getLabelName(getResources(),
                                        2,
                                        4),
                                content, coordinate);
                        contactItems.add(entry);
                        hasPhone = true;
                        break;
                    case 6:
                        entry = new ContactEntry(
                                2,
                                2,
                                CardUtils.getLabelName(getResources(),
                                        2,
                                        2),
                                content, coordinate);
                        contactItems.add(entry);
                        hasPhone = true;
                        break;
                    case 7:
                        entry = new ContactEntry(
                                5, 2,
                                CardUtils.getLabelName(getResources(), 5, 2),
                                content, coordinate);
                        contactItems.add(entry);
                        hasEmail = true;
                        break;
                    case 8:
                        entry = new ContactEntry(
                                7, 5,
                                CardUtils.getLabelName(getResources(), 7, 5),
                                content, coordinate);
                        contactItems.add(entry);
                        break;
                    case 11:
                        if (content != null) {
                            int[][] addressCoordinate = new int[2][];
                            addressCoordinate[0] = coordinate;
                            String postCode = null;
                            // The postcode is taken from the attached postcode item when there is
                            // one. Its box goes into address slot 1, the street box into slot 0.
                            if (item instanceof AddressContactItem) {
                                ContactItem postcodeItem = ((AddressContactItem) item).postCodeItem;
                                if (postcodeItem != null) {
                                    postCode = postcodeItem.getContent();
                                    addressCoordinate[1] = postcodeItem.getBounds();
                                }
                            }
                            CardUtils.logInfo("EditCardActivity", "postcode coordinate=" + addressCoordinate[1]);
                            addAddressItem(content, postCode, addressCoordinate, item.isQRAddr);
                        }
                        break;
                    case 12: {
                        int[][] addressCoordinate = new int[2][];
                        addressCoordinate[1] = coordinate;
                        CardUtils.logInfo("EditCardActivity", "postcode coordinate=" + addressCoordinate[1]);
                        // A postcode with no address text still creates an address entry, with an
                        // empty address and only box slot 1 set.
                        addAddressItem("", content, addressCoordinate, item.isQRAddr);
                        break;
                    }
                    case 13:
                        // Later note results are appended to the first note entry after a newline;
                        // only the first creates an entry, and it gets no coordinates.
                        if (notesAdded) {
                            for (ContactEntry noteItem : (ArrayList<ContactEntry>) contactItems) {
                                if (noteItem.type == 8) {
                                    noteItem.data = noteItem.data + "\n" + content;
                                    break;
                                }
                            }
                        } else {
                            CardUtils.logInfo("EditCardActivity", "note coodinate:" + coordinate + "," + content);
                            entry = new ContactEntry(8, 0, null, content, null);
                            contactItems.add(entry);
                        }
                        notesAdded = true;
                        break;
                    case 14:
                        int protocol = CardUtils.getImProtocol(content);
                        content = CardUtils.getImAccount(content);
                        entry = new ContactEntry(6, protocol, CardUtils.getLabelName(getResources(), 6, protocol), content, coordinate);
                        contactItems.add(entry);
                        break;
                    case 17:
                        entry = new ContactEntry(9, 1, null, content, coordinate);
                        contactItems.add(entry);
                        break;

                    case 16:
                        if (companyInfo[1] == null) {
                            companyInfo[1] = content;
                            companyCoordinate[1] = coordinate;
                        } else if (companyInfo[4] == null) {
                            companyInfo[4] = content;
                            companyCoordinate[4] = coordinate;
                        } else {
                            companyInfo[7] = content;
                            companyCoordinate[7] = coordinate;
                        }
                        break;
                    case 10:
                        if (companyInfo[0] == null) {
                            companyInfo[0] = content;
                            companyCoordinate[0] = coordinate;
                        } else if (companyInfo[3] == null) {
                            companyInfo[3] = content;
                            companyCoordinate[3] = coordinate;
                        } else {
                            companyInfo[6] = content;
                            companyCoordinate[6] = coordinate;
                        }
                        break;
                    case 15:
                        int type = CardUtils.getSnsType(content);
                        content = CardUtils.getSnsAccount(content);
                        entry = new ContactEntry(10, type, CardUtils.getLabelName(getResources(), 10, type), content);
                        contactItems.add(entry);
                        break;
                }
            }

            // The given name comes from id 1, or from id 0 when id 1 is missing, and the family
            // name from id 2. Only id 0 provides the coordinates. If only id 0 returns "Jane Doe",
            // the first name is "Jane Doe" and the last name is null.
            if (nameArray[1] == null) {
                nameArray[1] = nameArray[0];
            }
            nameEntry = new NameEntry(null, nameArray[1], null, nameArray[2], null, nameCoordinate);

            contactItems.add(nameEntry);

            // One organization entry per triple that has any field set. If two id-10 results and
            // one id-9 result arrive, the first entry holds a company and a title, and the second
            // a company only.
            for (int i = 0; i < 3; i++) {
                if ((companyInfo[i * 3] != null) || (companyInfo[i * 3 + 1] != null) || (companyInfo[i * 3 + 2] != null)) {
                    int[][] regions = new int[3][];
                    regions[0] = companyCoordinate[i * 3];
                    regions[1] = companyCoordinate[i * 3 + 1];
                    regions[2] = companyCoordinate[i * 3 + 2];
                    ContactEntry orgEntry = new OrgEntry(1,
                            null, companyInfo[i * 3], companyInfo[i * 3 + 1],
                            companyInfo[i * 3 + 2], regions);
                    contactItems.add(orgEntry);
                }
            }

            if (!hasPhone) {
                ContactEntry entry = new ContactEntry(
                        2, 1,
                        null, null, null);
                contactItems.add(entry);
            }

            if (!hasEmail) {
                ContactEntry entry = new ContactEntry(
                        5, 1,
                        null, null, null);
                contactItems.add(entry);
            }
        }
    }

    /**
     * A barcode address is split on "%#"; other text goes through the engine's address parser.
     * Only a five-part result is used, ordered country, state, city, postcode, street, and the
     * postcode from the parts applies only when none was passed in. Any other count leaves every
     * field null except the given postcode. The entry always gets label type 2.
     */
    void addAddressItem(String address, String postCode, int[][] coordinate, boolean isBarCode) {
        CardUtils.logInfo("EditCardActivity", address);
        String[] addressArray;
        if (isBarCode) {
            if (address != null) {
                addressArray = address.split("%#");
            } else {
                addressArray = null;
            }
        } else {
            if (address != null) {
                BCREngine bcrEngine = BCREngine.getInstance();
                addressArray = bcrEngine.ParseAddress(address);
            } else {
                addressArray = null;
            }
        }

        CardUtils.logInfo("EditCardActivity",
                "address array:" + (addressArray == null ? 0 : addressArray.length)
                        + "," + isBarCode
        );
        String street = null;
        String city = null;
        String state = null;
        String country = null;
        if (addressArray != null && addressArray.length == 5) {
            street = addressArray[4].trim();
            city = addressArray[2].trim();
            state = addressArray[1].trim();
            country = addressArray[0].trim();
            if (postCode == null) {
                postCode = addressArray[3].trim();
            }
        }

        ContactEntry entry = new AddressEntry(2, null, street, null, city, state, country, postCode, coordinate);
        contactItems.add(entry);
    }

    private void loadFromContactData() {
        Intent intent = getIntent();
        trimmedImagePath = intent.getStringExtra("trimed_image_path");
        imagePath = intent.getStringExtra("image_path");
        // Same image fallback as loadFromIntent, but no box mapping is set up here.
        if (imagePath != null && trimmedImagePath == null) {
            trimmedImagePath = imagePath;
        }
        Bundle args = getIntent().getBundleExtra("intent_contact_data");
        ArrayList contactData = parseContactBundle(args);
        // An empty or missing bundle gives a blank form with name, phone, email, address and
        // organization rows. Otherwise the bundle's items load as OCR results.
        if (contactData == null || contactData.isEmpty()) {
            NameEntry nameEntry = new NameEntry(null, null, null, null, null);
            contactItems.add(nameEntry);
            ContactEntry entry = new ContactEntry(
                    2,
                    1, null, null);
            contactItems.add(entry);
            entry = new ContactEntry(5,
                    1, null, null);
            contactItems.add(entry);
            entry = new AddressEntry(1, null, null, null,
                    null, null, null, null);
            contactItems.add(entry);
            entry = new OrgEntry(1, null, null, null, null);
            contactItems.add(entry);
        } else {
            loadFromBcrItems(contactData, false);
        }
    }

    /**
     * Skips deleted entries and syncs each remaining one from its view first. Notes (8) and events
     * (11) match no case, so they are left out of the vCard.
     */
    private VCardEntry buildVCardEntry(ArrayList items) {
        VCardEntry vCardEntry = new VCardEntry();
        for (ContactEntry item : (ArrayList<ContactEntry>) items) {
            if (item.isDeleted()) {
                continue;
            }
            item.updateDataFromView();
            int type = item.type;
            switch (type) {
                case 1:
                    NameEntry nameItem = (NameEntry) item;
                    vCardEntry.addNames(nameItem.lastName, nameItem.firstName,
                            nameItem.middleName, nameItem.suffix, nameItem.prefix);
                    break;
                case 2:
                    vCardEntry.addPhone(item.labelType, item.data, item.label, false);
                    break;

                case 5:
                    vCardEntry.addEmail(item.labelType, item.data, item.label, false);
                    break;

                case 3:
                    AddressEntry adrItem = (AddressEntry) item;
                    vCardEntry.addPostal(item.labelType, adrItem.street,
                            adrItem.extendStreet, adrItem.city, adrItem.province,
                            adrItem.country, adrItem.postcode, item.label, false);
                    break;
                case 4:
                    OrgEntry orgItem = (OrgEntry) item;
                    vCardEntry.addNewOrganization(orgItem.labelType, orgItem.label,
                            orgItem.company, orgItem.department, orgItem.post, null,
                            orgItem.isReadOnly());
                    break;
                case 7:
                    vCardEntry.addWebSite(item.labelType, item.label, item.data);
                    break;
                case 9:
                    vCardEntry.addNickName(item.data);
                    break;
                case 10:
                    vCardEntry.addSns(item.labelType, item.data, item.label, false);
                    break;
                case 6:
                    vCardEntry.addIm(item.labelType,
                            item.label,
                            0, item.data, false);
                    break;
            }
        }

        return vCardEntry;
    }

    /**
     * The content counts as empty only for a new contact with no back image, no front or head
     * image path and no valid entry. The loop also syncs each entry from its view, stopping at the
     * first valid one.
     */
    private boolean isContentEmpty() {
        if (contactId > 0) {
            return false;
        }

        if (cardImageFragment != null && !cardImageFragment.hasNoBackImage()) {
            return false;
        }

        if (trimmedImagePath != null || headPath != null) {
            return false;
        }

        for (ContactEntry item : (ArrayList<ContactEntry>) contactItems) {
            item.updateDataFromView();
            if (!item.isInvalid()) {
                return false;
            }
        }

        return true;
    }

    /**
     * An existing front-image row skips the emptiness check. Otherwise any content at all counts
     * as unsaved. Then a rotation change in the fragment, a changed head-image reference or any
     * modified entry also counts.
     */
    private boolean hasUnsavedChanges() {
        if (frontId > 0) {
        } else if (!isContentEmpty()) {
            return true;
        }

        if (cardImageFragment != null
                && cardImageFragment.isModified(frontRotation, backRotation)) {
            return true;
        }
        if (originalHeadPath != headPath) {
            return true;
        }

        for (ContactEntry item : (ArrayList<ContactEntry>) contactItems) {
            item.updateDataFromView();
            if (item.isModified()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds one batch for the system contacts provider. Operation 0 inserts the raw contact, and
     * every later row refers back to it by index. Returns the new raw contact id, or -1 when the
     * batch fails or returns no results.
     */
    long insertRawContact(AccountGroups groups) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder builder
                = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
        // The account type "local" is stored with a null account type and name.
        boolean isLocalAccount = groups.getAccountType().equals(
                "local");
        builder.withValue(RawContacts.ACCOUNT_TYPE,
                isLocalAccount ? null : groups.getAccountType());
        builder.withValue(RawContacts.ACCOUNT_NAME,
                isLocalAccount ? null : groups.getAccountName());
        ops.add(builder.build());

        if (groups.getGroups() != null && groups.getGroups().size() > 0) {
            List<AccountEntry> groupList = groups.getGroups();
            for (AccountEntry item : groupList) {
                long groupId = item.getGroupId();
                if (groupId > -1 && item.isChecked()) {
                    builder = ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI);
                    // Back reference 0 fills the raw-contact id from the result of the first
                    // operation in the batch.
                    builder.withValueBackReference(
                            ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, 0);
                    builder.withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
                    builder.withValue(
                            ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
                            groupId);
                    ops.add(builder.build());
                }
            }
        }

        // For Exchange accounts, values that cannot each get their own row are written as text
        // into one combined note.
        boolean isExchange = groups.isExchangeAccount();
        // Entries that cannot be stored as own rows are collected into the note
        StringBuilder noteBuilder = new StringBuilder();

        boolean isOrgHandled = false;
        boolean isWebsiteHandled = false;
        int addressCount = 0;
        boolean isIMHandled = false;
        for (ContactEntry item : (ArrayList<ContactEntry>) contactItems) {
            if (item.isDeleted()) {
                continue;
            }
            builder = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValueBackReference(
                    ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, 0);
            item.updateDataFromView();
            int type = item.type;
            switch (type) {
                case 1:
                    NameEntry nameItem = (NameEntry) item;
                    builder.withValue(ContactsContract.Data.MIMETYPE,
                            StructuredName.CONTENT_ITEM_TYPE);
                    if (nameItem.lastName != null
                            && nameItem.lastName.trim().length() > 0)
                        builder.withValue(StructuredName.FAMILY_NAME,
                                nameItem.lastName);
                    if (nameItem.middleName != null
                            && nameItem.middleName.trim().length() > 0)
                        builder.withValue(StructuredName.MIDDLE_NAME,
                                nameItem.middleName);

                    if (nameItem.firstName != null
                            && nameItem.firstName.trim().length() > 0)
                        builder.withValue(StructuredName.GIVEN_NAME,
                                nameItem.firstName);
                    if (nameItem.suffix != null
                            && nameItem.suffix.trim().length() > 0)
                        builder.withValue(StructuredName.SUFFIX, nameItem.suffix);
                    if (nameItem.prefix != null
                            && nameItem.prefix.trim().length() > 0)
                        builder.withValue(StructuredName.PREFIX, nameItem.prefix);
                    break;
                case 2:
                    if (!TextUtils.isEmpty(item.data)) {
                        // For Exchange, a phone whose type and label key was already used, or
                        // whose label is custom (type 0), goes to groups.addEntry and gets no row
                        // of its own. Outside Exchange, a custom label is stored as Phone.LABEL.
                        if (isExchange) {
                            if (groups.checkAndMarkKey(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, item.type, item.labelType)
                                    || item.labelType == 0) {
                                groups.addEntry(item);
                                continue;
                            }
                        } else if (item.labelType == 0) {
                            if (!TextUtils.isEmpty(item.label))
                                builder.withValue(Phone.LABEL, item.label);
                        }

                        builder.withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                        builder.withValue(Phone.NUMBER, item.data);
                        builder.withValue(Phone.TYPE, item.labelType);
                    } else {
                        builder = null;
                    }
                    break;
                case 5:
                    if (!TextUtils.isEmpty(item.data)) {
                        if (isExchange) {
                            if (groups.checkAndMarkKey(
                                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, item.type, item.labelType)
                                    || item.labelType == 0) {
                                groups.addEntry(item);
                                continue;
                            }
                        } else if (item.labelType == 0) {
                            if (!TextUtils.isEmpty(item.label))
                                builder.withValue(Email.LABEL, item.label);
                        }

                        builder.withValue(Phone.MIMETYPE,
                                Email.CONTENT_ITEM_TYPE);
                        builder.withValue(Email.DATA,
                                item.data);
                        builder.withValue(Email.TYPE, item.labelType);
                    } else {
                        builder = null;
                    }
                    break;
                case 3:
                    AddressEntry addressEntry = (AddressEntry) item;
                    builder.withValue(ContactsContract.Data.MIMETYPE,
                            StructuredPostal.CONTENT_ITEM_TYPE);
                    boolean hasStreet = addressEntry.street != null
                            && addressEntry.street.trim().length() > 0;
                    boolean hasExtendStreet = addressEntry.extendStreet != null
                            && addressEntry.extendStreet.trim().length() > 0;
                    if (hasStreet || hasExtendStreet) {
                        String streetValue = hasStreet ? addressEntry.street + " " : "";
                        streetValue += hasExtendStreet ? addressEntry.extendStreet
                                : "";
                        builder.withValue(StructuredPostal.STREET, streetValue);
                    }
                    // For Exchange, the third and later addresses are appended to the note as
                    // space-joined fields. Earlier ones follow the same key and custom-label rule
                    // as phones.
                    addressCount++;
                    if (isExchange) {
                        if (addressCount > 2) {
                            noteBuilder.append(CardUtils.emptyIfNull(addressEntry.street) + " "
                                    + CardUtils.emptyIfNull(addressEntry.city) + " " + CardUtils.emptyIfNull(addressEntry.province)
                                    + " " + CardUtils.emptyIfNull(addressEntry.country) + " " + CardUtils.emptyIfNull(addressEntry.postcode))
                                    .append("\n");
                            continue;
                        } else if (groups.checkAndMarkKey(
                                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, item.type, item.labelType)
                                || addressEntry.labelType == 0) {
                            groups.addEntry(item);
                            continue;
                        }
                    } else if (addressEntry.labelType == 0) {
                        if (!TextUtils.isEmpty(addressEntry.label)) {
                            builder.withValue(StructuredPostal.LABEL,
                                    addressEntry.label);
                        }
                    }
                    if (addressEntry.country != null
                            && addressEntry.country.trim().length() > 0)
                        builder.withValue(StructuredPostal.COUNTRY,
                                addressEntry.country);
                    if (addressEntry.postcode != null
                            && addressEntry.postcode.trim().length() > 0)
                        builder.withValue(StructuredPostal.POSTCODE,
                                addressEntry.postcode);
                    if (addressEntry.city != null
                            && addressEntry.city.trim().length() > 0)
                        builder.withValue(StructuredPostal.CITY,
                                addressEntry.city);
                    if (addressEntry.province != null
                            && addressEntry.province.trim().length() > 0)
                        builder.withValue(StructuredPostal.REGION,
                                addressEntry.province);

                    builder.withValue(StructuredPostal.TYPE, addressEntry.labelType);
                    break;
                case 4:
                    OrgEntry orgEntry = (OrgEntry) item;
                    // For Exchange, only the first organization becomes a row, and later ones are
                    // written into the note. The flag is set after any organization.
                    if (isOrgHandled && isExchange) {
                        String label = orgEntry.labelType == 0 ? orgEntry.label
                                : CardUtils.getLabelName(getResources(), item.type, item.labelType);
                        noteBuilder.append(getString(R.string.company) + " " + label + ": "
                                + orgEntry.company + " " + orgEntry.department + " "
                                + orgEntry.post).append("\n");
                        continue;
                    } else {
                        builder.withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                        if (orgEntry.company != null
                                && orgEntry.company.trim().length() > 0)
                            builder.withValue(
                                    ContactsContract.CommonDataKinds.Organization.COMPANY,
                                    orgEntry.company);
                        // With a department the title becomes department plus post, joined by a
                        // space, such as "Sales" and "Manager" giving "Sales Manager". Without
                        // one, the post alone is used.
                        if (orgEntry.department != null
                                && orgEntry.department.trim().length() > 0)
                            builder.withValue(
                                    ContactsContract.CommonDataKinds.Organization.TITLE,
                                    orgEntry.department
                                            + " " + orgEntry.post);
                        else if (orgEntry.post != null
                                && orgEntry.post.trim().length() > 0) {
                            builder.withValue(
                                    ContactsContract.CommonDataKinds.Organization.TITLE,
                                    orgEntry.post);
                        }

                        builder.withValue(
                                ContactsContract.CommonDataKinds.Organization.TYPE,
                                orgEntry.labelType);

                        if (orgEntry.labelType ==
                                0 && !TextUtils.isEmpty(orgEntry.label)) {
                            builder.withValue(
                                    ContactsContract.CommonDataKinds.Organization.LABEL,
                                    orgEntry.label);
                        }
                        // The primary flag comes from isReadOnly, the same test saveContact uses
                        // to pick the company.
                        builder.withValue(
                                ContactsContract.CommonDataKinds.Organization.IS_PRIMARY,
                                orgEntry.isReadOnly() ? 1 : 0);
                    }
                    isOrgHandled = true;
                    break;
                case 7:
                    if (!TextUtils.isEmpty(item.data)) {
                        // For Exchange, only the first website becomes a row; later ones are
                        // written into the note with their label.
                        if (isWebsiteHandled && isExchange) {
                            String label = item.labelType == 0 ? item.label
                                    : CardUtils.getLabelName(getResources(), item.type, item.labelType);

                            noteBuilder.append(getString(R.string.website) + " " + label + ": "
                                    + item.data).append("\n");
                            continue;
                        } else {
                            isWebsiteHandled = true;
                            builder.withValue(
                                    ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                            builder.withValue(
                                    ContactsContract.CommonDataKinds.Website.URL,
                                    item.data);
                            builder.withValue(
                                    ContactsContract.CommonDataKinds.Website.TYPE,
                                    item.labelType);
                            if (item.labelType == 0 && !TextUtils.isEmpty(item.label)) {
                                builder.withValue(ContactsContract.CommonDataKinds.Website.LABEL, item.label);
                                isWebsiteHandled = true;
                            }
                        }
                    } else {
                        builder = null;
                    }
                    break;
                case 8:
                    // Notes never get their own row here; their text is appended to the combined
                    // note.
                    noteBuilder.append(item.data).append("\n");
                    builder = null;
                    break;
                case 9:
                    if (!TextUtils.isEmpty(item.data)) {
                        builder.withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
                        builder.withValue(ContactsContract.CommonDataKinds.Nickname.NAME,
                                item.data);
                        builder.withValue(ContactsContract.CommonDataKinds.Nickname.TYPE,
                                ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT);
                    } else {
                        builder = null;
                    }
                    break;
                case 10:
                    // SNS entries are always written into the note, as label and account, for
                    // every account type.
                    noteBuilder.append(getString(R.string.sns) + " "
                            + (item.labelType == 0 ? item.label
                            : CardUtils.getLabelName(getResources(), item.type, item.labelType))
                            + " : " + item.data).append("\n");
                    builder = null;
                    break;
                case 6:
                    if (!TextUtils.isEmpty(item.data)) {
                        // The label type is converted to a zero-based protocol; a custom protocol
                        // also stores the label as the protocol name. For Exchange, only the first
                        // IM becomes a row.
                        int protocol = CardUtils.toZeroBasedIndex(item.labelType);
                        if (isIMHandled && isExchange) {
                            String label = item.labelType == 0 ? item.label
                                    : CardUtils.getLabelName(getResources(), item.type, item.labelType);
                            noteBuilder.append(getString(R.string.im) + " " + label + ": "
                                    + item.data).append("\n");
                            continue;
                        } else {
                            if (protocol == Im.PROTOCOL_CUSTOM) {
                                builder.withValue(Im.CUSTOM_PROTOCOL,
                                        item.label);
                            }
                            builder.withValue(Im.MIMETYPE,
                                    Im.CONTENT_ITEM_TYPE);
                            builder.withValue(Im.DATA, item.data);
                            builder.withValue(Im.PROTOCOL, protocol);
                            // by default, TYPE_OTHER
                            builder.withValue(Im.TYPE, 3);
                        }

                        isIMHandled = true;
                    } else {
                        builder = null;
                    }
                    break;
                case 11:
                    if (!TextUtils.isEmpty(item.data)) {
                        // For Exchange, events are written into the note; otherwise they become
                        // Event rows with the date as start date.
                        if (isExchange) {
                            String label = item.labelType == 0 ? item.label
                                    : CardUtils.getLabelName(getResources(), item.type, item.labelType);
                            noteBuilder.append(getString(R.string.label_event_day) + " " + label + ": " + item.data)
                                    .append("\n");
                            continue;
                        } else {
                            if (item.labelType == 0) {
                                builder.withValue(Event.LABEL, item.label);
                            }
                            builder.withValue(ContactsContract.Data.MIMETYPE,
                                    Event.CONTENT_ITEM_TYPE);
                            builder.withValue(Event.START_DATE, item.data);
                            builder.withValue(Event.TYPE, item.labelType);
                        }
                    } else {
                        builder = null;
                    }
                    break;
                default:
                    builder = null;
                    break;
            }
            if (builder != null) {
                ops.add(builder.build());
            }
        }
        // The note builder is passed to groups.buildOperations before it is read, so any text
        // added there ends up in the note row.
        ArrayList groupOps = groups.buildOperations(noteBuilder);
        if (groupOps != null) {
            for (Object op : groupOps) {
                ops.add(((ContentProviderOperation.Builder) op).build());
            }
        }
        String noteText = noteBuilder.toString();
        if (!TextUtils.isEmpty(noteText)) {
            builder = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValueBackReference(
                    ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, 0);
            builder.withValue(ContactsContract.Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
            builder.withValue(Note.NOTE, noteText);
            ops.add(builder.build());
        }

        // The photo is the head image if there is one, otherwise the card image from the fragment,
        // compressed as JPEG at quality 100.
        Bitmap bmp = headBitmap;
        if (bmp == null && cardImageFragment != null) {
            bmp = cardImageFragment.getCurrentBitmap();
        }
        if (bmp != null) {
            ByteArrayOutputStream bmStout = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100,
                    bmStout);
            builder = ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI);
            builder.withValueBackReference(
                    ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, 0);
            builder.withValue(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
            builder.withValue(Photo.PHOTO, bmStout.toByteArray());

            ops.add(builder.build());
        }

        try {
            // The first result belongs to the raw-contact insert, so its URI carries the new id.
            // Provider failures are printed and end in -1.
            ContentProviderResult[] results = getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            long rawContactId = -1;
            if (results != null && results.length > 0) {
                rawContactId = ContentUris.parseId(results[0].uri);
            }
            return rawContactId;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Writes the card to the app's own provider. The steps run in this order: drop old images,
     * create or locate the card row, save the fragment's image state, write the head image and
     * entries in one batch, fix the display name, set the sort keys, rewrite group links, then
     * mark the sync state. It returns false only when inserting a new card row fails.
     */
    boolean saveContact(AccountGroups groups, String sysContactId) {
        ContentResolver cr = getContentResolver();
        ContentValues values = new ContentValues();
        // Only an existing card reopened from sources 2 or 7 drops its old front-image files
        // (columns data1, data5 and data2) and those rows, because the new images replace them.
        if (contactId > 0 && (editFrom == 2
                || editFrom == 7)) {
            //Check if there are existing images associated with the contact,remove them
            Cursor c = CardDataHelper.queryContactDataByType(contactId,
                    12, getContentResolver());
            if (c != null) {
                String imagePath = null;
                FileSyncAdapter fsa = null;
                String accountDir = null;
                while (c.moveToNext()) {
                    imagePath = c.getString(c.getColumnIndex(
                            "data1"));
                    if (!TextUtils.isEmpty(imagePath)) {
                        //Delete trimmed image
                        File temp = new File(imagePath);
                        temp.delete();
                    }
                    imagePath = c.getString(c.getColumnIndex(
                            "data5"));
                    if (!TextUtils.isEmpty(imagePath)) {
                        File temp = new File(imagePath);
                        temp.delete();
                    }

                    imagePath = c.getString(c.getColumnIndex(
                            "data2"));
                    if (!TextUtils.isEmpty(imagePath)) {
                        File temp = new File(imagePath);
                        temp.delete();

                        if (fsa == null) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            String accountUId = prefs.getString(
                                    "Account_UID", "noaccount@default");
                            // The account directory comes from the stored Account_UID, with a
                            // default when none is set. The synced local copy of the data2 image
                            // is removed through the file sync adapter.
                            accountDir = CardUtils.baseDir + accountUId + "/";
                            fsa = FileSyncAdapter.getInstance(accountDir, CardUtils.backupDir);
                        }
                        fsa.removeLocalFile(accountDir, temp.getName());
                    }
                }
                c.close();
                //Remove the reference from the cards'data entry
                getContentResolver().delete(ContactsDataContract.CONTENT_URI,
                        "contact_id=" + contactId + " AND content_mimetype=12", null
                );

            }
        }
        Uri contactUri = null;
        Uri cardUri = null;
        // A new card gets a row carrying the stored account id and a card_source mapped from the
        // source: 2 to 3, 3 to 5, 4 to 4, 5 to 1, 7 to 2, anything else to 3. Its id becomes
        // contactId for every later write.
        if (contactId < 0) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            long accountId = prefs.getLong("Account_ID", -1);
            values.put("sync_account_id", accountId);
            int type;
            switch (editFrom) {
                case 2:
                    type = 3;
                    break;
                case 3:
                    type = 5;
                    break;
                case 4:
                    type = 4;
                    break;
                case 5:
                    type = 1;
                    break;
                case 7:
                    type = 2;
                    break;
                default:
                    type = 3;
                    break;
            }
            values.put("card_source", type);
            cardUri = cr.insert(CardsContract.CONTENT_URI, values);
            if (cardUri == null) {
                return false;
            }
            contactId = ContentUris.parseId(cardUri);
            contactUri = ContentUris.withAppendedId(ContactsDataContract.personUri, contactId);

            CardUtils.setPendingId(contactId);
        } else {
            contactUri = ContentUris.withAppendedId(ContactsDataContract.personUri, contactId);
            cardUri = ContentUris.withAppendedId(CardsContract.CONTENT_URI, contactId);
        }
        // Despite its name, the flag turns true when any entry is modified or new, not only the
        // name.
        boolean hasNameChanged = false;
        for (ContactEntry item : (ArrayList<ContactEntry>) contactItems) {
            item.updateDataFromView();
            if (item.isModified() || item.isNew()) {
                hasNameChanged = true;
            }
        }
        if (cardImageFragment != null) {
            cardImageFragment.saveCardState(editFrom, hasNameChanged, imagePath, backTemplateName,
                    frontTemplatePath, frontId, backId, frontRotation, contactId);
        }
        values.clear();
        // Marks the card as recognized and clears the batch data; the system contact id is stored
        // when one is given.
        values.put("recognize_state", 4);
        values.put("batch_gray_data", "");
        if (!TextUtils.isEmpty(sysContactId)) {
            values.put("sys_contact_id", sysContactId);
        }

        if (values.size() > 0) {
            cr.update(cardUri, values, null, null);
        }
        ContentProviderOperation.Builder builder;
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // The head image changed by reference. The old file is deleted, then the head row is
        // updated or inserted with the new path. If a row exists and the image was removed, the
        // head rows are deleted instead.
        if (originalHeadPath != headPath) {
            if (originalHeadPath != null) {
                File temp = new File(originalHeadPath);
                if (temp.exists()) {
                    temp.delete();
                }
            }

            if (headId < 0 || headPath != null) {
                if (headId >= 0) {
                    builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ContactsDataContract.CONTENT_URI, headId));
                } else {
                    builder = ContentProviderOperation.newInsert(ContactsDataContract.CONTENT_URI);
                }
                builder.withValue("contact_id", contactId);
                builder.withValue("content_mimetype", 15);
                builder.withValue("data1", headPath);
                operations.add(builder.build());
            } else {
                cr.delete(ContentUris.withAppendedId(ContactsDataContract.personUri, contactId),
                        "content_mimetype=15", null
                );
            }
        }

        // The fragment's image operations go into the same batch, ahead of the entry operations.
        if (cardImageFragment != null) {
            operations.addAll(cardImageFragment.buildContentOperations(templateId, contactId, frontId, backId));
        }

        String companyName = null;
        ContactEntry targetEntry = null;
        String name = null;
        String nickname = null;
        String contactData = null;
        boolean hasName = false;

        // The primary organization gives the company name, else the first valid one
        for (ContactEntry item : (ArrayList<ContactEntry>) contactItems) {
            item.updateDataFromView();
            if (item.type == 4 && !item.isInvalid()) {
                if (item.isReadOnly()) {
                    targetEntry = null;
                    companyName = ((OrgEntry) item).getCompanyName();
                    break;
                } else if (targetEntry == null) {
                    targetEntry = item;
                }
            }
        }

        if (targetEntry != null) {
            targetEntry.setSelected(true);
            companyName = ((OrgEntry) targetEntry).getCompanyName();
        }

        // Each entry builds its own operation against contactId, and the loop also collects the
        // name, the nickname and the first phone or email as a fallback display value.
        for (ContactEntry item : (ArrayList<ContactEntry>) contactItems) {
            item.updateDataFromView();
            CardUtils.logInfo("EditCardActivity", "entity=" + item);
            ContentProviderOperation op = item.buildOperation(contactId);
            if (op != null) {
                operations.add(op);
                CardUtils.logInfo("EditCardActivity", op.toString());
            }
            if (!item.isDeleted()) {
                switch (item.type) {
                    case 1:
                        name = item.getValueString();

                        if (!TextUtils.isEmpty(name)) {
                            hasName = true;
                        }

                        break;
                    case 9:

                        nickname = item.data;
                        break;
                    case 2:
                        if (contactData == null) {
                            contactData = item.data;
                        }
                        break;
                    case 5:
                        if (contactData == null) {
                            contactData = item.data;
                        }
                        break;
                }
            }
        }

        // Batch failures are only printed; the method carries on and still returns true.
        try {
            getContentResolver().applyBatch(ProviderConfig.authority, operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

        CardUtils.logInfo("EditCardActivity", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + contactData);
        // Without a name, the name row's data1 gets the nickname, or else the first phone or
        // email. It is updated when present and inserted when the update touched no row.
        if (!hasName) {
            // Without a name, show the nickname, phone or email instead
            if (TextUtils.isEmpty(nickname)) {
                nickname = contactData;
            }
            values.clear();
            values.put("data1", nickname);
            int result = cr.update(contactUri, values, "content_mimetype=1", null);
            if (result == 0) {
                values.put("content_mimetype", 1);
                cr.insert(contactUri, values);
            }
        } else {
            // With a name present, the nickname variable takes the fallback value; the sort name
            // below uses the name anyway.
            nickname = contactData;
        }

        values.clear();
        // The sort keys are the lowercased pinyin of the name (or its fallback) and of the
        // company.
        String sortName = !TextUtils.isEmpty(name) ? name : nickname;
        companyName = CardUtils.toPinyin(companyName).toLowerCase();
        sortName = CardUtils.getPinyinString(sortName, false).toLowerCase();
        CardUtils.logInfo("EditCardActivity", "***company name=" + companyName + ",namepinyin=" + sortName);
        values.put("sort_name_pinyin", sortName);
        values.put("sort_comapny_pinyin", companyName);
        getContentResolver().update(cardUri, values, null, null);

        // With an account choice, the card's group links are replaced by the checked groups whose
        // id is at least 0. Without one, links to groupIds are only added, and old links stay.
        if (groups != null) {
            cr.delete(RelationshipContract.CONTENT_URI,
                    "contact_id=" + contactId, null);

            List<AccountEntry> checkedGroups = groups.getGroups();
            if (checkedGroups != null) {
                for (AccountEntry entry : checkedGroups) {
                    if (entry.isChecked()) {
                        long targetId = entry.getGroupId();
                        if (targetId > -1) {
                            values.clear();
                            values.put("group_id", targetId);
                            values.put("contact_id", contactId);
                            cr.insert(RelationshipContract.CONTENT_URI, values);
                        }
                    }
                }
            }
        } else {
            if (groupIds != null && groupIds.length > 0) {
                for (long id : groupIds) {
                    values.clear();
                    values.put("group_id", id);
                    values.put("contact_id", contactId);
                    cr.insert(RelationshipContract.CONTENT_URI, values);
                }
            }
        }

        CardDataHelper.updateSyncState(this, contactId,
                3, true);

        return true;
    }

    final void startSaveTask() {
        new SaveContactTask(EditContactActivity.this).execute();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 110 asks whether to save before leaving; OK and Cancel get separate
            // listeners.
            case 110:
                dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle(R.string.save)
                        .setMessage(R.string.confirm_save_msg)
                        .setPositiveButton(android.R.string.ok, new EditContactDismissListener(this))
                        .setNegativeButton(android.R.string.cancel, new EditContactExitListener(this))
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id, args);
                break;
        }
        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        CardUtils.logInfo("EditCardActivity", "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the picker's temp path before the superclass restores the views, so a crop
        // result arriving after recreation still finds its file.
        tempHeadPath = savedInstanceState.getString("TMP_PATH");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("TMP_PATH", tempHeadPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_edit, menu);
        accountMenuItem = menu.findItem(R.id.edit_choose_account_group);
        // The account item shows unless the intent turns it off (the default is to show it); the
        // settings tip appears only when it shows.
        boolean needChooseAccount
                = getIntent().getBooleanExtra(
                "intent_show_choose_account", true);
        if (!needChooseAccount) {
            accountMenuItem.setVisible(false);
        } else {
            accountMenuItem.setVisible(true);
            CardUtils.showTipIfNeeded(this,
                    "setting_tips_edit");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu selection hides the tip and the keyboard first.
        CardUtils.hideTip(this, "setting_tips_edit");
        CardUtils.hideSoftInput(this);
        switch (item.getItemId()) {
            case R.id.edit_choose_account_group:
                showChooseAccountDialog(false);
                break;
            case R.id.edit_save:
                // An empty form is refused with a message. Otherwise the card image is synced with
                // the rows, and the save starts at once or after the account dialog, depending on
                // the preference and whether the account item is visible.
                if (isContentEmpty()) {
                    Toast.makeText(this,
                            R.string.content_empty,
                            Toast.LENGTH_SHORT)
                            .show();
                    break;
                }
                syncCardItems();
                if (PreferenceManager.getDefaultSharedPreferences(this)
                        .getBoolean("setting_always_show_choose_account", true)
                        && accountMenuItem != null && accountMenuItem.isVisible()) {
                    showChooseAccountDialog(true);
                } else {
                    startSaveTask();
                }
                break;
            case R.id.edit_cancel:
                // Cancel deletes the temporary files before closing, whatever the edit state.
                deleteTempFiles();
                finish();
                break;
        }
        // Returns false for every item, including the ones handled here.
        return false;
    }

    @Override
    public void onBackPressed() {
        // Leaves at once when nothing changed; otherwise shows the save-confirm dialog 110.
        if (!hasUnsavedChanges()) {
            super.onBackPressed();
        } else {
            showDialog(110);
        }
    }

    @Override
    public void updateItems(ArrayList items, boolean save) {
        this.accountList = items;
        if (save) {
            startSaveTask();
        }
    }

    @Override
    public ArrayList checkLoggedIn() {
        return accountList;
    }

    /**
     * For source 1, an existing card, only the fragment's temporary files and a new head file are
     * removed, so the stored images remain. For other sources every image path, the original head
     * included, is deleted along with the fragment's files.
     */
    final void deleteTempFiles() {
        if (1 == editFrom) {
            if (null != cardImageFragment) {
                cardImageFragment.deleteTempFiles(false);
            }

            if (headPath != originalHeadPath && headPath != null) {
                File f = new File(headPath);
                if (f != null && f.exists()) {
                    CardUtils.logDebug("EditCardActivity", "Delete the temporary jpeg file:" + headPath);
                    f.delete();
                }
            }
        } else {
            if (cardImageFragment != null) {
                cardImageFragment.deleteTempFiles(true);
            }

            String[] filePaths = new String[]{
                    trimmedImagePath, imagePath, backPath, backTemplateName,
                    originalHeadPath, headPath};
            for (String path : filePaths) {
                if (path != null) {
                    File f = new File(path);
                    if (f != null && f.exists()) {
                        CardUtils.logDebug("EditCardActivity", "Delete the temporary jpeg file:" + path);
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Pushes a VCardEntry of the current rows to the fragment, only while the fragment is visible.
     */
    final void syncCardItems() {
        if (cardImageFragment != null && cardImageFragment.isVisible()) {
            cardImageFragment.updateGalleryEntry(buildVCardEntry(contactItems));
        }
    }
}
