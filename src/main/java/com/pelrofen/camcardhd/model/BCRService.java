/*
 * Runs business-card and QR-code recognition off the main thread and writes the results into the
 * app's contact data provider. onCreate starts a background HandlerThread. onStartCommand either
 * shuts that thread down on a kill extra or posts the start id and extras as message 11 to
 * RecognizeHandler, which is bound to the thread's looper. The instance methods wrap the engines:
 * recognizeBusinessCard and decodeQRCodeFile run them on an image file, detectCardBounds crops and
 * enhances the image in place, and recognizePatchMode stores the results for a contact id. Several
 * methods read results held by the BCREngine and QRCode_Engine singletons rather than taking them
 * as arguments. Card results become one batch of ContentProviderOperations, while QR results
 * become a VCardEntry saved through ContactSyncHelper plus a rendered template image.
 */
package com.pelrofen.camcardhd.model;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.bcr.AddressContactItem;
import com.android.bcr.BCREngine;
import com.android.bcr.ContactItem;
import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcard.provider.ProviderConfig;
import com.pelrofen.cardrender.CardRenderer;
import com.pelrofen.template.Template;
import com.pelrofen.qrcode.QRCode_Engine;
import com.pelrofen.scanner.ScannerEngine;
import com.pelrofen.tsapp.sync.ContactSyncHelper;
import com.pelrofen.vcard.VCardEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BCRService extends Service {

    /**
     * Looper of the background HandlerThread made in onCreate; a kill request in onStartCommand
     * and onDestroy both quit it, which ends the thread.
     */
    volatile Looper looper;
    /**
     * Receives the recognition messages; it is bound to the background looper, so its work runs
     * off the main thread.
     */
    volatile RecognizeHandler handler;

    /**
     * Static, so it can be read without an instance: set true at the end of onCreate and false in
     * onDestroy.
     */
    public static boolean running = false;
    /**
     * Set only by a kill request in onStartCommand, before the looper is quit; volatile, so a read
     * on another thread sees the write.
     */
    volatile boolean killed = false;

    @Override
    public void onCreate() {
        CardUtils.logError("BCRService", "onCreate");
        super.onCreate();

        // The thread must be started before getLooper is called, because the looper exists only
        // once the thread runs; background priority keeps recognition from competing with the UI
        // thread.
        HandlerThread thread = new HandlerThread("BCRService",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        this.looper = thread.getLooper();
        this.handler = new RecognizeHandler(this, looper);
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CardUtils.logError("BCRService", "onStartCommand startId=" + startId);
        // A null intent, which the system passes when it restarts a START_STICKY service, throws
        // at getBooleanExtra and lands in the NullPointerException handler, which stops the
        // service.
        try {
            if (intent.getBooleanExtra("BCRService.killService", false)) {
                killed = true;
                CardUtils.logError("BCRService", "kill service");
                // Looper.quit drops messages still queued, so recognition requests posted earlier
                // and not yet handled are never processed.
                looper.quit();
                stopSelf();
            } else {
                // The start id travels in arg1 and the extras bundle in obj; code 11 is the
                // message RecognizeHandler receives for every job posted here.
                Message msg = handler.obtainMessage();
                msg.what = 11;
                msg.arg1 = startId;
                msg.obj = intent.getExtras();
                handler.sendMessage(msg);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            stopSelf();
        } catch (RuntimeException e) {
            e.printStackTrace();
            stopSelf();
        }

        // START_STICKY asks the system to recreate the service after its process is killed, which
        // can deliver the null intent handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CardUtils.logError("BCRService", "onDestroy");
        // Quits the background looper here as well, so the thread ends even when the service stops
        // without a kill request; a second quit after a kill request has no further effect.
        looper.quit();
        running = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    boolean initialized = false;

    /**
     * Returns -1 when path is null, the file is missing or no engine instance exists; otherwise it
     * returns whatever recognizeBusinessCardFromFile gives, unchecked here.
     */
    final int recognizeBusinessCard(String path) {
        int ret = -1;
        if (path != null) {
            if (!new File(path).exists()) {
                CardUtils.logError("BCRService", "The jpg file to be recognized dosn't exist!");
            } else {
                BCREngine engine = BCREngine.getInstance();
                if (engine != null) ret = engine.recognizeBusinessCardFromFile(path);
            }
        }

        return ret;
    }

    /**
     * Finds the card edges with ScannerEngine and checks them against the field bounds BCREngine
     * holds. On success it crops, enhances and re-encodes the image over the same path at quality
     * 80. Returns null on any failure, else {borders, borders2}: the raw detected quad, and the
     * same quad mapped back into the frame of size charReal, with oscale as the scale between the
     * two frames.
     */
    final int[][] detectCardBounds(String path, float oscale, int[] charReal) {
        int result[][] = null;
        // Four corner points as x,y pairs, filled in by detectImageS.
        int borders[] = new int[8];
        int hIm = ScannerEngine.decodeImageS(path);
        // A non-positive handle means decoding failed; nothing was allocated, so no release is
        // needed on this path.
        if (hIm <= 0) {
            CardUtils.logError("BCRService", "decodeImageS failed:" + hIm);
        } else {
            int count = ScannerEngine.detectImageS(hIm, borders);
            // Every later exit releases the image handle, so any new return path must call
            // releaseImageS too.
            if (count < 1) {
                CardUtils.logError("BCRService", "detectBoundLines tmp==null");
                ScannerEngine.releaseImageS(hIm);
            } else {
                // Fit card bounds data
                int[] fineBounds = BCREngine.getInstance().getCardBound();
                // fineBounds holds groups of eight ints, one quad per recognized field, and a
                // negative first x ends the list early. The engine rotation is inverted: 90 gives
                // 270, and 0 gives 0 because 360 % 360 is 0.
                int degrees = (360 - BCREngine.getInstance().getCardRotation()) % 360;

                CardUtils.logInfo("BCRService", "scale " + oscale);
                int[] borders2 = new int[8];
                // Builds the transform from the original frame into the scanned image: scale by
                // oscale, rotate, then shift so the rotated rect starts at 0,0. Example: charReal
                // 2000 by 1200, oscale 0.5, 90 degrees; the scaled 1000 by 600 rect rotates to x
                // -600..0, y 0..1000, so the translate adds 600 to x.
                Matrix srcmatrix = new Matrix();
                srcmatrix.postScale(oscale, oscale);
                srcmatrix.postRotate(degrees);
                RectF targetRect = new RectF(0, 0, charReal[0], charReal[1]);

                CardUtils.logInfo("BCRService", degrees + " postTranslate " + -targetRect.right + ","
                        + -targetRect.bottom);
                // mapRect must come before postTranslate, because the translate uses the bounds of
                // the already scaled and rotated rectangle.
                srcmatrix.mapRect(targetRect);
                srcmatrix.postTranslate(-targetRect.left, -targetRect.top);
                CardUtils.logInfo("BCRService", degrees + " postTranslate " + -targetRect.left + ","
                        + -targetRect.top);
                Matrix dstmatrix = new Matrix();
                // The inverse maps scanner corners back into the original frame so they can be
                // compared with fineBounds. With the example above, border point (300,500)
                // untranslates to (-300,500), unrotates to (500,300) and unscales to (1000,600).
                srcmatrix.invert(dstmatrix);

                float[] src = new float[8];
                for (int i = 0; i < 8; i++) {
                    src[i] = borders[i];
                    CardUtils.logInfo("BCRService", "borders[" + i + "]" + borders[i]);
                }

                dstmatrix.mapPoints(src);
                CardUtils.logInfo("BCRService", "after map:");

                for (int i = 0; i < 8; i++) {
                    borders2[i] = Math.round(src[i]);
                    CardUtils.logInfo("BCRService", "borders2[" + i + "]" + borders2[i]);
                }

                // Starts true, so an empty fineBounds, or one whose first x is negative, passes
                // the check.
                boolean isCardSmaller = true;
                CardUtils.logInfo("BCRService", "original_height:" + charReal[1]);
                // each recognized bound needs at least 3 corners inside the detected card
                for (int i = 0; i < fineBounds.length / 8; i++) {
                    int num = 0;
                    if (fineBounds[i * 8 + 0] < 0) break;

                    // Each y is passed with the original height through CardUtils.getDifference
                    // before the test, while x values are used as they stand; the integer division
                    // ignores trailing ints short of a full group of eight.
                    int reverse_y0 = (int) CardUtils.getDifference(fineBounds[i * 8 + 1], charReal[1]);
                    int reverse_y1 = (int) CardUtils.getDifference(fineBounds[i * 8 + 3], charReal[1]);
                    int reverse_y2 = (int) CardUtils.getDifference(fineBounds[i * 8 + 5], charReal[1]);
                    int reverse_y3 = (int) CardUtils.getDifference(fineBounds[i * 8 + 7], charReal[1]);
                    if (CardUtils.isPointInQuad(borders2, fineBounds[i * 8 + 0], reverse_y0))
                        num++;
                    if (CardUtils.isPointInQuad(borders2, fineBounds[i * 8 + 2], reverse_y1))
                        num++;
                    if (CardUtils.isPointInQuad(borders2, fineBounds[i * 8 + 4], reverse_y2))
                        num++;
                    if (CardUtils.isPointInQuad(borders2, fineBounds[i * 8 + 6], reverse_y3))
                        num++;

                    // One field with two or fewer corners inside the detected quad rejects the
                    // whole detection, because the loop breaks with the flag false.
                    if (num >= 3) {
                        isCardSmaller = true;
                    } else {
                        isCardSmaller = false;
                        break;
                    }
                }

                if (!isCardSmaller) {
                    CardUtils.logError("BCRService", "bcr rect not inside scanner");
                    ScannerEngine.releaseImageS(hIm);
                    return result;
                }

                CardUtils.logInfo("BCRService", "finish detectbound " + System.currentTimeMillis());
                // Trimming to borders, enhancing and encoding over path replace the input file, so
                // anything reading path afterwards gets the cropped image.
                ScannerEngine.trimImageS(hIm, borders);
                CardUtils.logInfo("BCRService", "finish trimimage " + System.currentTimeMillis());
                ScannerEngine.enhanceImageS(hIm, 1);
                ScannerEngine.encodeImageS(hIm, path, 80);
                ScannerEngine.releaseImageS(hIm);
                result = new int[][] {
                        borders, borders2
                };
            }
        }

        return result;
    }

    /**
     * Templates loaded from the card.zip asset on first use by saveTemplateImage; an empty list if
     * the asset cannot be read.
     */
    private List cardModels;

    private void loadCardModels() {
        try {
            CardRenderer.load(null, getAssets().open("card.zip"));
            cardModels = CardRenderer.getTemplates();
        } catch (IOException e) {
            e.printStackTrace();
            cardModels = new ArrayList();
        }
    }

    /**
     * Writes the entry's fields for contactId through ContactSyncHelper, then renders and stores a
     * template card image for the same id. It returns null in every case, and recognizeQRCode
     * passes that on.
     */
    private String[] saveVCardEntry(VCardEntry entry, long contactId) {
        ContactSyncHelper.saveEntry(entry, contactId,
                getContentResolver(), getApplicationContext());
        saveTemplateImage(entry, contactId);
        return null;
    }

    String[] stateColumns = new String[] {
            "recognize_state"
    };

    /**
     * Renders the entry with the chosen template and stores it as the contact's mimetype 12 row,
     * with the full image path in data1 and the thumbnail path in data5. It then inserts a
     * mimetype 14 row holding the template id. groupId is the same contact id the other methods
     * use.
     */
    private void saveTemplateImage(VCardEntry entry, long groupId) {
        CardUtils.logError("BCRService", "saveVCardTemplateImage");
        // The template preference is consulted only in the call that first loads cardModels; in
        // later calls this index stays 0.
        int selected_template_idx = 0;
        if (cardModels == null) {
            loadCardModels();

            String selected_template_id = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("setting_card_model_id", null);
            if (selected_template_id != null) {
                // Picks the index of the first template whose id equals the preference; with no
                // match the index stays 0.
                Iterator it = cardModels.iterator();
                for (int i = 0; it.hasNext(); i++) {
                    Template t = (Template) it.next();
                    if (t.getId().equals(selected_template_id)) {
                        selected_template_idx = i;
                        break;
                    }
                }

                if (selected_template_idx >= cardModels.size()) selected_template_idx = 0;
            }
        }

        Template template = (Template) cardModels.get(selected_template_idx);
        Bitmap cardBmp = CardRenderer.render(entry, template);

        String thumb = null;
        String trimed = null;
        boolean hasFrontImage = false;
        // An existing mimetype 12 row means its file paths are reused, so the new rendering
        // overwrites the old files and the row is updated rather than inserted.
        Cursor c = getContentResolver().query(
                ContentUris.withAppendedId(
                        ContactsDataContract.personUri,
                        groupId),
                new String[] {
                        "data5", "data1"
                },
                "content_mimetype = 12", null,
                null);
        if (c != null) {
            if (c.moveToFirst()) {
                thumb = c.getString(0);
                trimed = c.getString(1);
                hasFrontImage = true;
            }

            c.close();
        }

        if (thumb == null) {
            CardUtils.logError("BCRService", "thumb=" + thumb);
            // New names come from a timestamp: the thumbnail goes in the cache directory without
            // an extension, the full image in the temp directory with .jpg.
            thumb = CardUtils.cacheDir + CardUtils.getTimestampString();
        }

        if (trimed == null) {
            trimed = CardUtils.tmpDir + CardUtils.getTimestampString() + ".jpg";
        }

        CardUtils.logError("BCRService",
                "storeBitmap " + CardUtils.saveBitmap(trimed, cardBmp));

        // The thumbnail is made from cardBmp before cardBmp is recycled; swapping these steps
        // would hand a recycled bitmap to createCardThumbnail.
        Bitmap thumbBmp = CardUtils.createCardThumbnail(this, cardBmp);
        if (cardBmp != null) cardBmp.recycle();
        if (thumbBmp != null) {
            CardUtils.saveBitmap(thumb, thumbBmp);
            thumbBmp.recycle();
        }

        ContentValues values = new ContentValues();
        values.put("contact_id", groupId);
        values.put("content_mimetype", 12);

        values.put("data1", trimed);
        values.put("data5", thumb);

        // The update matches on contact_id and mimetype 12, the same row the query above found.
        if (hasFrontImage) {
            getContentResolver()
                    .update(ContactsDataContract.CONTENT_URI,
                            values,
                            "contact_id = " + groupId + " AND content_mimetype = 12", null);
        } else {
            getContentResolver().insert(ContactsDataContract.CONTENT_URI, values);
        }

        CardUtils.logError("BCRService", "saveVCardTemplateImage trimed=" + trimed
                + " thumb=" + thumb + " hasFrontImage=" + hasFrontImage);
        // values is reused for the template row. Clearing it drops the image columns, and this row
        // goes to the per-person URI without a contact_id column. Each call inserts a new template
        // row, and nothing here removes an earlier one.
        values.clear();
        values.put("content_mimetype", 14);
        values.put("data1", template.getId());
        getContentResolver().insert(
                ContentUris.withAppendedId(ContactsDataContract.personUri, groupId),
                values);
    }

    /**
     * Turns a list of ContactItem into a VCardEntry for the QR path, keyed by each item's default
     * id; returns null when items is null. Ids with no case of their own, such as 0, 12 and 15,
     * become notes.
     */
    private VCardEntry buildVCardEntry(ArrayList items) {
        VCardEntry entry = null;
        if (items != null) {
            entry = new VCardEntry();
            String org = "";
            String department = "";
            String title = "";
            String firstName = "";
            String lastName = "";
            String address = "";
            Iterator it = items.iterator();
            while (it.hasNext()) {
                ContactItem item = (ContactItem) it.next();
                String content = item.getContent();
                // default ids of the recognized items
                switch (item.getDefaultId()) {
                    case 1:
                        firstName = content;
                        break;
                    case 2:
                        lastName = content;
                        break;
                    case 3:
                        // Ids 3 to 6 all become phones, differing only in the type code passed; 7
                        // becomes an email and 8 a website.
                        entry.addPhone(3, content, "", false);
                        break;
                    case 4:
                        entry.addPhone(1, content, "", false);
                        break;
                    case 5:
                        entry.addPhone(4, content, "", false);
                        break;
                    case 6:
                        entry.addPhone(2, content, "", false);
                        break;
                    case 7:
                        entry.addEmail(2, content, "", false);
                        break;
                    case 8:
                        entry.addWebSite(5, "", content);
                        break;
                    case 9:
                        title = content;
                        break;
                    case 10:
                        org = content;
                        break;
                    case 11:
                        address = content;
                        break;
                    case 13:
                        entry.addNote(content);
                        break;
                    case 14:
                        entry.addIm(CardUtils.getImProtocol(content),
                                "", 2,
                                CardUtils.getImAccount(content), false);
                        break;
                    case 16:
                        department = content;
                        break;
                    case 17:
                        entry.addNickName(content);
                        break;
                    default:
                        entry.addNote(content);
                        break;
                }
            }
            // Organization, name and postal entries are added once even when no item supplied
            // them, with empty strings for the missing parts.
            entry.addNewOrganization(1, ""
                    , org, department, title, "", false);
            entry.addNames(lastName, firstName, "", "", "");
            String postbox = "";
            String street = "";
            String city = "";
            String state = "";
            String postcode = "";
            int index = 0;
            // The address text is split on "%" in the order postcode, city, street, state,
            // postbox, and extra segments are ignored. Example: "12345%Springfield%Main St" gives
            // postcode 12345, city Springfield, street Main St, and an empty state and postbox.
            String[] addressSegments = address.split("%");
            for (String s : addressSegments) {
                if (index == 0) postcode = s;
                if (index == 1) city = s;
                if (index == 2) street = s;
                if (index == 3) state = s;
                if (index == 4) postbox = s;
                index++;
            }
            entry.addPostal(2, postbox, "", street, city,
                    postcode, state, "", false);
        }

        return entry;
    }

    /**
     * Prefers the QR engine's ready-made vCard; only when that is null does it build one from the
     * engine's item list. The entry is then saved for id.
     */
    private String[] recognizeQRCode(long id) {
        QRCode_Engine engine = QRCode_Engine.getInstance();
        VCardEntry entry = engine.parseQRCodeAsVCard();
        if (entry == null) {
            ArrayList result = engine.parseQRCodeResult();
            entry = buildVCardEntry(result);
        }
        String[] info = saveVCardEntry(entry, id);

        return info;
    }

    /**
     * Dispatches on isQR; corners, oriSize and imgPath are used only on the card path, where a
     * null in any of them means no field coordinates are stored.
     */
    final String[] recognizePatchMode(long id, boolean isQR, int[] corners, int[] oriSize, String imgPath) {
        String result[];
        CardUtils.logInfo("BCRService", "savePatchModeRecognizeResullt,id=" + id +
                ",isQR=" + isQR);
        if (isQR) {
            result = recognizeQRCode(id);
        } else {
            result = recognizeBcrCard(id, getContentResolver(), corners, oriSize, imgPath);
        }
        return result;
    }

    /**
     * Maps a field's rect through transformCorners into the stored image's frame and returns
     * "x,y,w,h" taken from the first and third corners. Returns null when bcrRect is null or the
     * transform gives null. Example: corners 10,20,110,20,110,60,10,60 give "10,20,100,40".
     */
    public static String getCoordinateString(int[] bcrRect,
            int srcImgSize[], Matrix rotateMatrix,
            int[] mDetectPoint, int[] srcImgBounds) {
        String coordinate_string = null;
        if (bcrRect == null) return coordinate_string;
        int[] coordinate = CardUtils.transformCorners(bcrRect,
                srcImgSize, rotateMatrix, mDetectPoint,
                srcImgBounds);
        if (coordinate != null) {
            int w = coordinate[4] - coordinate[0];
            int h = coordinate[5] - coordinate[1];
            coordinate_string = coordinate[0] + ","
                    + coordinate[1] + "," + w + ","
                    + h;
            CardUtils.logInfo("BCRService", "getCoordinateStr:" + coordinate_string);
        }

        return coordinate_string;
    }

    /**
     * Reads the parsed fields from BCREngine and writes them for contact id in one provider batch.
     * Most fields become one row each, while names, organization parts and addresses are gathered
     * first and written as combined rows. Returns null if the engine has no results, otherwise
     * {display name, first non-empty company}, either of which may be null.
     */
    public static String[] recognizeBcrCard(long id,
            ContentResolver resolver, int[] corners, int[] oriSize, String imgPath) {
        String[] name_and_snippet = null;

        int[] bcrCornersRotPoints = null;
        int[] originalImgBounds = null;
        boolean isRotate = false;
        Matrix rotateMatrix = null;

        BCREngine engine = BCREngine.getInstance();
        // Coordinates are computed only when all three are given; otherwise every cardCoordinate
        // stays null and no data10 values are written.
        if (corners != null && oriSize != null && imgPath != null) {
            isRotate = true;
            // Uses the same inversion of the engine rotation as detectCardBounds; the rotated
            // corners, the image's full quad and the rotation matrix are what getCoordinateString
            // needs.
            int degrees = (360 - engine.getCardRotation()) % 360;
            bcrCornersRotPoints = CardUtils.rotatePoints(corners,
                    oriSize, degrees);
            int[] imgSize = CardUtils.getImageSize(imgPath);
            // corner points of the whole source image
            originalImgBounds = new int[] {
                    0, 0, imgSize[0], 0, imgSize[0], imgSize[1], 0, imgSize[1]
            };
            rotateMatrix = CardUtils.getRotationMatrix(degrees, oriSize);
        }
        ArrayList items = engine.parseBcrResults();
        if (items == null) {
            CardUtils.logError("BCRService", "items == null");
        } else {
            name_and_snippet = new String[2];
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

            // company, department and title for up to three organizations
            String[] organization = new String[9];
            String[] overseas_name = new String[3];
            String display_name = null;
            String preferred_name = null;
            String name_coordinate = null;
            String[] organization_coordinate = new String[9];
            // Cases that end with continue only collect values for the combined rows below; cases
            // that break reach operations.add and get a row of their own.
            for (Iterator it = items.iterator(); it.hasNext();) {
                ContactItem item = (ContactItem) it.next();

                ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(ContactsDataContract.CONTENT_URI);
                b.withValue("contact_id", id);

                String cardCoordinate = null;
                int[] rect = item.getBounds();
                byte cid = item.getDefaultId();
                if (isRotate) {
                    cardCoordinate = getCoordinateString(rect, oriSize,
                            rotateMatrix, bcrCornersRotPoints, originalImgBounds);
                }

                String content = item.getContent();
                switch (cid) {
                    // Ids 0, 1 and 2 fill the three name slots, and a repeated id overwrites its
                    // slot; the name coordinate is the first non-null coordinate among them.
                    case 0:
                        overseas_name[0] = content;
                        if (name_coordinate == null && cardCoordinate != null) {
                            name_coordinate = cardCoordinate;
                        }
                        continue;
                    case 1:
                        overseas_name[1] = content;
                        if (name_coordinate == null && cardCoordinate != null) {
                            name_coordinate = cardCoordinate;
                        }
                        continue;
                    case 2:
                        overseas_name[2] = content;
                        if (name_coordinate == null && cardCoordinate != null) {
                            name_coordinate = cardCoordinate;
                        }
                        continue;
                    case 3:
                        b.withValue("content_mimetype", 2);
                        b.withValue("data2", 3);
                        b.withValue("data1", content);
                        if (cardCoordinate != null) {
                            b.withValue("data10", cardCoordinate);
                        }
                        // The first content seen among ids 3 to 7 is kept as a fallback display
                        // name, used only when both the joined name and the id 17 value are empty.
                        if (display_name == null) {
                            display_name = content;
                        }
                        break;
                    case 4:
                        b.withValue("content_mimetype", 2);
                        b.withValue("data2", 1);
                        b.withValue("data1", content);
                        if (cardCoordinate != null) {
                            b.withValue("data10", cardCoordinate);
                        }
                        if (display_name == null) {
                            display_name = content;
                        }
                        break;
                    case 5:
                        b.withValue("content_mimetype", 2);
                        b.withValue("data2", 4);
                        b.withValue("data1", content);
                        if (cardCoordinate != null) {
                            b.withValue("data10", cardCoordinate);
                        }
                        if (display_name == null) {
                            display_name = content;
                        }
                        break;
                    case 6:
                        b.withValue("content_mimetype", 2);
                        b.withValue("data2", 2);
                        b.withValue("data1", content);
                        if (cardCoordinate != null) {
                            b.withValue("data10", cardCoordinate);
                        }
                        if (display_name == null) {
                            display_name = content;
                        }
                        break;
                    case 7:
                        b.withValue("content_mimetype", 5);
                        b.withValue("data2", 3);
                        b.withValue("data1", content);
                        if (cardCoordinate != null) {
                            b.withValue("data10", cardCoordinate);
                        }
                        if (display_name == null) {
                            display_name = content;
                        }
                        break;
                    case 8:
                        b.withValue("content_mimetype", 7);
                        b.withValue("data2", 1);
                        b.withValue("data1", content);
                        if (cardCoordinate != null) {
                            b.withValue("data10", cardCoordinate);
                        }
                        break;
                    // Group i keeps company in slot 3i, department in 3i+1 and title in 3i+2.
                    // Third and later values of one kind all land in the last group, each
                    // replacing the one before. Kinds fill independently, so two titles and one
                    // company give group 0 the company and first title, and group 1 only the
                    // second title.
                    case 9: {
                        if (organization[2] == null) {
                            organization[2] = content;
                            organization_coordinate[2] = cardCoordinate;
                        } else if (organization[5] == null) {
                            organization[5] = content;
                            organization_coordinate[5] = cardCoordinate;
                        } else {
                            organization[8] = content;
                            organization_coordinate[8] = cardCoordinate;
                        }
                        continue;
                    }
                    case 10: {
                        if (organization[0] == null) {
                            organization[0] = content;
                            organization_coordinate[0] = cardCoordinate;
                        } else if (organization[3] == null) {
                            organization[3] = content;
                            organization_coordinate[3] = cardCoordinate;
                        } else {
                            organization[6] = content;
                            organization_coordinate[6] = cardCoordinate;
                        }
                        continue;
                    }
                    case 11: {
                        String addrNotype = null;
                        String postNumber = null;
                        int addrIndex = item.mIndex;
                        int postCodeIndex = -1;
                        // Id 11 items are cast to AddressContactItem; an attached postcode item
                        // supplies the postcode text and its own coordinate.
                        ContactItem postCodeItem = ((AddressContactItem) item).postCodeItem;
                        if (postCodeItem != null) {
                            postNumber = postCodeItem.getContent();
                            postCodeIndex = postCodeItem.mIndex;
                        }
                        String postNumberCoordinate = null;
                        if (isRotate && postCodeItem != null) {
                            postNumberCoordinate = getCoordinateString(postCodeItem.getBounds(),
                                    oriSize, rotateMatrix, bcrCornersRotPoints, originalImgBounds);
                        }
                        // The address coordinate is two quads, address then postcode, with
                        // "-1,-1,-1,-1" standing in for a missing one; it is written when at least
                        // one of the two exists.
                        if (cardCoordinate != null || postNumberCoordinate != null) {
                            addrNotype = cardCoordinate == null ? "-1,-1,-1,-1" : cardCoordinate;
                            addrNotype += "," + (postNumberCoordinate == null
                                    ? "-1,-1,-1,-1" : postNumberCoordinate);
                        }
                        addAddressOperation(content, postNumber, addrIndex, postCodeIndex,
                                operations, id, addrNotype);
                        continue;
                    }
                    case 12: {
                        String cardPostNumberCoordinate = null;
                        if (cardCoordinate != null) {
                            // A lone postcode uses the same two-part layout, with the address part
                            // marked "-1,-1,-1,-1".
                            cardPostNumberCoordinate = "-1,-1,-1,-1,"
                                    + cardCoordinate;
                        }
                        addAddressOperation(null, content, -1, item.mIndex, operations,
                                id, cardPostNumberCoordinate);
                        continue;
                    }
                    case 14: {
                        int protocol = CardUtils.getImProtocol(content);
                        b.withValue("content_mimetype", 6);
                        b.withValue("data2", protocol);
                        // Protocol 0 gets the literal label "IM" in data3.
                        if (protocol == 0) {
                            b.withValue("data3", "IM");
                        }
                        b.withValue("data1", CardUtils.getImAccount(content));
                        if (cardCoordinate != null) {
                            b.withValue("data10", cardCoordinate);
                        }
                        break;
                    }
                    case 15: {
                        b.withValue("content_mimetype", 10);
                        b.withValue("data2", CardUtils.getSnsType(content));
                        b.withValue("data1", CardUtils.getSnsAccount(content));
                        if (cardCoordinate != null) {
                            b.withValue("data10", cardCoordinate);
                        }
                        break;
                    }
                    case 16: {
                        if (organization[1] == null) {
                            organization[1] = content;
                            organization_coordinate[1] = cardCoordinate;
                        } else if (organization[4] == null) {
                            organization[4] = content;
                            organization_coordinate[4] = cardCoordinate;
                        } else {
                            organization[7] = content;
                            organization_coordinate[7] = cardCoordinate;
                        }
                        continue;
                    }
                    case 17: {
                        b.withValue("content_mimetype", 9);
                        b.withValue("data1", content);
                        if (cardCoordinate != null) {
                            b.withValue("data10", cardCoordinate);
                        }
                        // The last id 17 value wins; it outranks the fallback display name but is
                        // replaced below by a non-empty joined name.
                        preferred_name = content;
                        break;
                    }
                    // Ids with no case still reach operations.add, giving a row that holds only
                    // contact_id.
                    default:
                        break;
                }

                operations.add(b.build());
            }

            // When slot 1 is empty, slot 0 stands in, so a card whose only name has id 0 still
            // fills data2.
            if (overseas_name[1] == null) {
                overseas_name[1] = overseas_name[0];
            }
            ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(ContactsDataContract.CONTENT_URI);
            b.withValue("contact_id", id);
            b.withValue("content_mimetype", 1);
            b.withValue("data3", overseas_name[2]);
            b.withValue("data2", overseas_name[1]);
            b.withValue("data8", CardUtils.getPinyinString(overseas_name[2], true));
            b.withValue("data7", CardUtils.getPinyinString(overseas_name[1], false));

            if (name_coordinate != null) {
                b.withValue("data10", name_coordinate);
            }

            // Display name priority: the name joined from slots 1 and 2, else the id 17 value,
            // else the first id 3 to 7 value, else null. Example: a single item "555-0100" under
            // id 4 gives display name "555-0100".
            String joined_name = CardUtils.buildDisplayName(null, overseas_name[1], null, overseas_name[2],
                    null);
            if (!TextUtils.isEmpty(joined_name)) {
                preferred_name = joined_name;
            }
            if (!TextUtils.isEmpty(preferred_name)) {
                display_name = preferred_name;
            }

            b.withValue("data1", display_name);

            operations.add(b.build());

            name_and_snippet[0] = display_name;

            // Writes one organization row per group that has any part; the first group with a
            // non-empty company supplies the snippet and is the only row marked is_primary.
            for (int i = 0; i < 3; i++) {
                if (organization[i * 3] != null || organization[i * 3 + 1] != null
                        || organization[i * 3 + 2] != null) {
                    b = ContentProviderOperation.newInsert(ContactsDataContract.CONTENT_URI);
                    b.withValue("contact_id", id);
                    b.withValue("content_mimetype", 4);
                    b.withValue("data2", 1);
                    b.withValue("data6", organization[i * 3]);
                    b.withValue("data5", organization[i * 3 + 1]);
                    b.withValue("data4", organization[i * 3 + 2]);
                    b.withValue("data7", CardUtils.getPinyinString(organization[i * 3], false));
                    if (name_and_snippet[1] == null && !TextUtils.isEmpty(organization[i * 3])) {
                        name_and_snippet[1] = organization[i * 3];
                        b.withValue("is_primary", true);
                    }
                    String concat = "";
                    // data1 joins the present parts, each followed by a space; a company and a
                    // title give "Company Manager ".
                    for (int c = 0; c < 3; c++) {
                        if (organization[i * 3 + c] != null) {
                            concat += organization[i * 3 + c] + " ";
                        }
                    }
                    b.withValue("data1", concat);
                    // When any part has a coordinate, all three are written in company,
                    // department, title order with "-1,-1,-1,-1" for the gaps, twelve numbers in
                    // all.
                    if (organization_coordinate[i * 3] != null || organization_coordinate[i * 3 + 1] != null
                            || organization_coordinate[i * 3 + 2] != null) {
                        organization_coordinate[i * 3] = organization_coordinate[i * 3] == null ? "-1,-1,-1,-1"
                                : organization_coordinate[i * 3];
                        organization_coordinate[i * 3 + 1] = organization_coordinate[i * 3 + 1] == null ? "-1,-1,-1,-1"
                                : organization_coordinate[i * 3 + 1];
                        organization_coordinate[i * 3 + 2] = organization_coordinate[i * 3 + 2] == null ? "-1,-1,-1,-1"
                                : organization_coordinate[i * 3 + 2];
                        String coor = organization_coordinate[i * 3] + ","
                                + organization_coordinate[i * 3 + 1] + ","
                                + organization_coordinate[i * 3 + 2];
                        b.withValue("data10", coor);
                    }
                    operations.add(b.build());
                }
            }

            // All rows go in one batch; on failure the error is only printed and name_and_snippet
            // is still returned.
            try {
                resolver.applyBatch(ProviderConfig.authority,
                        operations);

            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }

        return name_and_snippet;
    }

    /**
     * Builds one address row. The street is parsed by BCREngine.ParseAddress into parts stored in
     * data4, data6, data7 and data9, and a postcode parsed from the street is used only when none
     * was passed. data1 joins street and postcode with a space, so a null street with "12345"
     * gives " 12345".
     */
    private static void addAddressOperation(String street, String post_number, int street_index,
            int post_number_index, ArrayList operations, long id,
            String addressCoordinate) {

        ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(ContactsDataContract.CONTENT_URI);
        b.withValue("contact_id", id);
        b.withValue("content_mimetype", 3);
        b.withValue("data2", 2);

        String[] address = BCREngine.ParseAddress(street);
        if (address != null) {
            b.withValue("data4", address[4]);
            b.withValue("data6", address[2]);
            b.withValue("data7", address[1]);
            b.withValue("data9", address[0]);
            if (post_number == null) {
                post_number = address[3];
            }
        }

        b.withValue("data1",
                (street != null ? street : "") + " " + (post_number != null ? post_number : ""));
        b.withValue("data8", post_number);

        if (addressCoordinate != null) {
            b.withValue("data10", addressCoordinate);
        }

        operations.add(b.build());
    }

    /**
     * Returns the QR engine's decode result unchanged; path is not checked here.
     */
    final int decodeQRCodeFile(String path) {
        int ret = QRCode_Engine.getInstance().decodeQRCodeFromFile(path);
        return ret;
    }

}
