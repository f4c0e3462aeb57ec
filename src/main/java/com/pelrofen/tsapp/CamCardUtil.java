/*
 * Static helpers for a card-scanning app. They cover logging, storage and file checks, bitmap
 * decoding, rotation and saving, the default "my card" setting, and the sync state of card and
 * group rows in content providers. The log methods and loadBitmap go through getOuterUtil, which
 * throws until setOuterUtil has installed an OuterOperationUtil, so the host must call
 * setOuterUtil before any of them. The sync-state methods read a row's sync_state and
 * sync_extra_state and then write new values or delete the row. updateSyncState and saveBitmap are
 * static synchronized, so they share the class lock.
 */
package com.pelrofen.tsapp;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;

import com.pelrofen.camcard.provider.AccountsContract;
import com.pelrofen.camcard.provider.CardsContract;
import com.pelrofen.camcard.provider.GroupsContract;
import com.pelrofen.camcard.provider.UuidGenerator;
import com.pelrofen.tsapp.sync.SyncService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.util.Calendar;

public class CamCardUtil {
    /**
     * Each directory string is built once, when the class loads, from the one before it, and each
     * ends in "/". Assigning sdcardPath or appDir later does not change the fields derived from
     * them.
     */
    public static String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    public static String appDir = sdcardPath + "/CamCardHD/";
    public static String imgDir = appDir + "imgs/";
    public static String thumbnailDir = imgDir + "thumbnail/";
    public static String cardCateThumbDir = appDir + "Pelrofen_card_cate_thumb/";
    public static String imageFolderName = "CamCard_Image";
    private static boolean debugLogEnabled = true;
    private static boolean infoLogEnabled = true;
    private static boolean strictMode = false;
    private static boolean forceSync = false;
    private static boolean verboseLogging = false;
    /**
     * Null until setOuterUtil is called, and read through getOuterUtil.
     */
    private static OuterOperationUtil outerUtil;


    /**
     * Priority 1 is passed for debug, and a null tag is sent as an empty string.
     */
    public static void logDebug(String tag, String content) {
        if (debugLogEnabled)
            getOuterUtil().log(1, tag == null ? "" : tag, content, null);
    }

    /**
     * Info messages go out at priority 2 with no throwable.
     */
    public static void logInfo(String tag, String content) {
        if (infoLogEnabled)
            getOuterUtil().log(2, tag == null ? "" : tag, content, null);
    }

    public static void logInfo(String tag, String content, Throwable tr) {
        if (infoLogEnabled)
            getOuterUtil().log(2, tag == null ? "" : tag, content, tr);
    }

    /**
     * This is not gated by any flag and uses the same priority 2 as logInfo.
     */
    public static void logError(String tag, String content, Throwable tr) {
        getOuterUtil().log(2, tag == null ? "" : tag, content, tr);
    }

    /** A name written in Latin (narrow) letters; see isNarrowChar. */
    public static boolean isLatinName(String name) {
        return isNarrowChar(name);
    }

    /** A new, unique file name for a thumbnail in thumbnailDir. */
    public static String generateThumbName() {
        return UuidGenerator.generateId() + ".jpg";
    }

    /**
     * The account row is updated only when the "Account_ID" preference holds an id other than -1.
     * The preference pair is written either way, and commit writes it synchronously.
     */
    public static void setDefaultMyCard(Context context, long myCardId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long accountId = prefs.getLong("Account_ID", -1);
        if (accountId != -1) {
            Uri uri = ContentUris.withAppendedId(AccountsContract.CONTENT_URI, accountId);
            ContentValues values = new ContentValues();
            values.put("def_mycard", myCardId);
            values.put("def_mcard_time", System.currentTimeMillis());
            int n = context.getContentResolver().update(uri, values, null, null);
            logDebug("", "update def mycard " + n + "\t" + myCardId);
        }
        prefs.edit()
                .putLong("setting_my_card_default_id", myCardId)
                .putLong("setting_my_card_default_time", System.currentTimeMillis())
                .commit();
    }

    /**
     * Free space is availableBlocks times blockSize, computed in long so large volumes do not
     * overflow. For example, 4096-byte blocks need at least 512 free blocks to reach 2097152 bytes
     * (2 * 1024 * 1024). If StatFs rejects the path, the result stays false.
     */
    public static boolean hasEnoughStorage() {
        boolean hasEnough = false;
        File path = Environment.getDataDirectory();
        StatFs stat;
        try {
            stat = new StatFs(path.getPath());

            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // at least 2 MB must be free
            if ((availableBlocks * blockSize) >= 2097152L) {
                hasEnough = true;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return hasEnough;
    }

    public static boolean isExternalStorageMounted() {
        return android.os.Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * If the source cannot be opened, the exception is thrown before the try block. The
     * destination is created or overwritten from offset 0 with the source's current size.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        FileChannel inputStream = new FileInputStream(sourceFile).getChannel();
        FileChannel outputStream = null;
        try {
            outputStream = new FileOutputStream(destFile).getChannel();
            inputStream.transferTo(0, inputStream.size(), outputStream);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }

    }

    /**
     * A portrait bitmap is turned -90 degrees, and its width and height are swapped without a
     * temporary variable. For 600x800, width becomes 1400, then heigth becomes 600, then width
     * becomes 800. One uniform scale, the smaller of the two ratios, fits the result inside the
     * box given by the two dimension resources. The method returns null for a null source or when
     * createBitmap runs out of memory.
     */
    public static Bitmap rotateAndScaleBitmap(Context context, Bitmap srcb) {
        if (srcb != null) {
            int width = srcb.getWidth();
            int heigth = srcb.getHeight();
            int angle = 0;
            if (width < heigth) {
                angle = -90;
                width += heigth;
                heigth = width - heigth;
                width = width - heigth;
            }

            Resources resources = context.getResources();
            int widthPixels = resources.getDimensionPixelSize(ResourceIds.idSecondary);
            int heightPixels = resources.getDimensionPixelSize(ResourceIds.idPrimary);
            float scaleWidth = (float) ((float) widthPixels / (float) width);
            float scaleHeigth = (float) ((float) heightPixels / (float) heigth);
            float scale = Math.min(scaleWidth, scaleHeigth);
            Bitmap destBitmap = null;

            try {
                Matrix m = new Matrix();
                m.postRotate(angle);
                m.postScale(scale, scale);
                destBitmap = Bitmap.createBitmap(srcb, 0, 0, srcb.getWidth(), srcb.getHeight(), m, true);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            return destBitmap;
        } else {
            return null;
        }
    }

    /**
     * Returns the text after the last "/", or the whole path when there is no slash. A path ending
     * in "/" gives an empty string.
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        int index = path.lastIndexOf("/");
        if (index < 0)
            return path;
        else {
            return path.substring(index + 1);
        }
    }


    /**
     * Calendar months start at 0, hence the +1. No field is zero-padded, so these strings do not
     * sort in time order as plain text.
     */
    public static String getTimestampString() {
        Calendar c = Calendar.getInstance();

        StringBuilder sb = new StringBuilder();

        sb.append(c.get(Calendar.YEAR));
        sb.append("-");
        sb.append(c.get(Calendar.MONTH) + 1);
        sb.append("-");
        sb.append(c.get(Calendar.DAY_OF_MONTH));
        sb.append("-");
        sb.append(c.get(Calendar.HOUR_OF_DAY));
        sb.append("-");
        sb.append(c.get(Calendar.MINUTE));
        sb.append("-");
        sb.append(c.get(Calendar.SECOND));
        sb.append("-");
        sb.append(c.get(Calendar.MILLISECOND));

        return sb.toString();
    }

    /**
     * Uses the maximum JPEG quality of 100.
     */
    public synchronized static boolean saveBitmap(String file, Bitmap b) {
        return saveBitmap(file, b, 100);
    }

    /**
     * Any existing file is deleted and recreated first. When the bitmap is null or recycled, or
     * compress fails, the method returns false but leaves the new file behind, possibly empty.
     */
    public synchronized static boolean saveBitmap(String file, Bitmap b, int quality) {
        File newFile = new File(file);
        if (newFile.exists()) {
            newFile.delete();
        }

        try {
            newFile.createNewFile();

            FileOutputStream fOut = new FileOutputStream(newFile);

            if (b != null && !b.isRecycled() && b.compress
                    (Bitmap.CompressFormat.JPEG, quality, fOut)) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return true;
            } else {
                fOut.close();
                logInfo("Util", "b.compress failed");
                return false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Decoding takes two passes. The first reads only the bounds, and the second decodes with an
     * integer sample size taken from the tighter of the two ratios. For a 4000x3000 file and a
     * 1000x1000 request, sx is 0.25 and sy about 0.33, so the sample size is 4. The result may
     * still be larger than requested. The method returns null for a null path or unreadable
     * bounds.
     */
    public static Bitmap decodeSampledBitmap(String path, float reqWidth, float reqHeigth, int orientation) {
        Bitmap bitmap = null;
        if (path != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();

            try {
                options.inSampleSize = 1;
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                if (!options.mCancel && options.outWidth > 0 && options.outHeight > 0) {
                    float outHeight = options.outHeight;
                    float outWidth = options.outWidth;
                    CamCardUtil.logInfo("Util", "out " + outHeight + "\t" + outWidth);
                    float sx = reqWidth / outWidth;
                    float sy = reqHeigth / outHeight;

                    CamCardUtil.logInfo("Util", "sx " + sx + "\tsy" + sy);
                    if (sx > sy) {
                        sx = sy;
                    }
                    // When the image is smaller than the request, 1/sx is below 1 and truncates to
                    // 0. BitmapFactory treats any sample size of 1 or less as 1.
                    int ss = (int) (1 / sx);

                    CamCardUtil.logInfo("Util", "sx " + sx + "\tss" + ss);
                    options.inSampleSize = ss;
                    options.inJustDecodeBounds = false;
                    options.inDither = false;
                    // RGB_565 uses 2 bytes per pixel instead of 4, which halves the memory of the
                    // decoded bitmap.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    bitmap = BitmapFactory.decodeFile(path, options);

                    float scaleWidth = reqWidth / bitmap.getWidth();
                    float scaleHeigth = reqHeigth / bitmap.getHeight();

                    Matrix m = new Matrix();
                    // Rotates by the negative of the given orientation, so 90 turns the image -90
                    // degrees.
                    m.postRotate(0 - orientation);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                }
            } catch (OutOfMemoryError e) {
                CamCardUtil.logInfo("Util", "Got oom exception " + e);
            } catch (Exception e) {
                e.printStackTrace();
                CamCardUtil.logInfo("Util", "image read error" + e);
            }
        }
        return bitmap;
    }

    /**
     * Forwards path, degree, editState and isMycard to the installed OuterOperationUtil, where
     * isMycard lands in the parameter named isUsingJni. The isUsingJni argument here is not passed
     * on.
     */
    public static Bitmap loadBitmap(String path, int degree,
                                    String editState, boolean isMycard, boolean isUsingJni) {
        return getOuterUtil().loadBitmap(path, degree, editState, isMycard);
    }

    /**
     * Only the first character decides. Null, an empty string, a failed encoding, or any byte
     * length other than 4 all return true. With 4 bytes, for example "É" (0xC9), the character is
     * narrow because it is below 0x2000.
     */
    public static boolean isNarrowChar(String text) {
        if (text == null || text.length() < 1)
            return true;

        byte[] firstCharBytes = null;
        try {
            firstCharBytes = text.substring(0, 1).getBytes("unicode");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        if (firstCharBytes == null)
            return true;
        if (firstCharBytes.length == 1)
            return true;
        if (firstCharBytes.length == 4) {
            // The character's own code, whatever the byte order of "unicode": below 0x2000 counts
            // as narrow.
            return text.charAt(0) < 0x2000;
        }
        return true;
    }

    /**
     * Builds the same change updateSyncState would make, as one operation for a batch. Returns
     * null when the query gives no cursor or there is nothing to update, e.g. the row is missing or
     * newValue is -2.
     */
    public static ContentProviderOperation buildSyncOperation(Context context, long cardId, int newValue, boolean isAccountSync) {
        Uri uri = ContentUris.withAppendedId(CardsContract.CONTENT_URI, cardId);
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);

        ContentResolver resolver = context.getContentResolver();
        if (isAccountSync) {
            Cursor cursor = resolver.query(uri, new String[]{"sync_state",
                            "sync_extra_state"}, null, null,
                    null);
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToNext()) {
                int syncState = cursor.getInt(0);
                int extraState = cursor.getInt(1);
                if (extraState == 1) {
                    builder.withValue("sync_extra_state", 2);
                }
                if (syncState == 1 && newValue == 2 && extraState != 1) {
                    // Replacing the builder with a delete drops the sync_extra_state value that
                    // may have been set just above.
                    builder = ContentProviderOperation.newDelete(uri);
                } else {
                    builder.withValue("sync_timestamp", System.currentTimeMillis());
                    // For example, state 0 with newValue 2 writes sync_state 2 along with the
                    // timestamp. State 3 with newValue 1 writes only the timestamp. State -1
                    // accepts any newValue.
                    if ((syncState == 3 && newValue == 2)
                            || (syncState == 0 && (newValue == 2 || newValue == 3))
                            || syncState == -1
                            || (syncState == -1 && newValue == 1)
                            || (syncState == 0 && newValue == 1)
                            || (extraState == 1 && syncState == 1 && newValue == 2)) {
                        builder.withValue("sync_state", newValue);
                    }
                }
            }
            cursor.close();
        } else if (newValue == -1) {
            builder.withValue("sync_extra_state", 1);
        } else if (newValue != -2) {
            Cursor cursor = resolver.query(uri, new String[]{"sync_state",
                            "sync_extra_state"}, null, null,
                    null);
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToNext()) {
                cursor.getInt(0);
                // An extra state of 2 keeps the stored sync_state. sync_extra_state is reset to 0
                // in every case where the row exists.
                if (cursor.getInt(1) != 2) {
                    builder.withValue("sync_state", newValue);
                }
                builder.withValue("sync_extra_state", 0);
            }
            cursor.close();
        }

        if (builder == null)
            return null;
        try {
            return builder.build();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Applies the same transitions as buildSyncOperation, but writes them straight to the
     * provider. The class lock keeps two calls through this method from interleaving their read
     * and write on the same row.
     */
    public static synchronized void updateSyncState(Context context, long cardId, int newValue, boolean isAccountSync) {

        ContentResolver resolver = context.getContentResolver();

        Uri uri = ContentUris.withAppendedId(CardsContract.CONTENT_URI, cardId);
        ContentValues values = new ContentValues();
        if (isAccountSync) {
            Cursor cursor = resolver.query(uri, new String[]{"sync_state",
                            "sync_extra_state"}, null, null,
                    null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    int syncState = cursor.getInt(0);
                    int extraState = cursor.getInt(1);
                    if (extraState == 1) {
                        values.put("sync_extra_state", 2);
                    }
                    if (syncState == 1 && newValue == 2 && extraState != 1) {
                        // 本地就应该删除
                        resolver.delete(uri, null, null);
                    } else {
                        values.put("sync_timestamp", System
                                .currentTimeMillis());
                        // A row whose extra state was 1 also has that flag moved to 2 in the same
                        // update. A state-1 row without the flag is deleted instead.
                        if ((syncState == 3 && newValue == 2)
                                || (syncState == 0 && (newValue == 2 || newValue == 3))
                                || syncState == -1
                                || (syncState == -1 && newValue == 1)
                                || (syncState == 0 && newValue == 1)
                                || (extraState == 1 && syncState == 1 && newValue == 2)) {
                            values.put("sync_state", newValue);
                        }
                        resolver.update(uri, values, null, null);
                    }
                }
                cursor.close();
                // An auto-sync is requested whenever the query returned a cursor, even if no row
                // matched.
                startAutoSync(context);
            }
        } else {
            if (newValue == -1) {
                values.put("sync_extra_state", 1);
                resolver.update(uri, values, null, null);
            } else if (newValue != -2) {
                Cursor cursor = resolver.query(uri, new String[]{"sync_state",
                                "sync_extra_state"}, null, null,
                        null);
                if (cursor == null) {
                    return;
                }
                if (cursor.moveToNext()) {
                    cursor.getInt(0);
                    if (cursor.getInt(1) != 2) {
                        values.put("sync_state", newValue);
                    }
                    values.put("sync_extra_state", 0);
                    resolver.update(uri, values, null, null);
                }
                cursor.close();
            }
        }

    }

    //Group 的SyncState操作方法
    public static void updateSyncStateOfItem(Context context, long itemId, int newValue, boolean isAccountSync) {

        ContentResolver resolver = context.getContentResolver();

        Uri uri = ContentUris.withAppendedId(GroupsContract.CONTENT_URI, itemId);
        ContentValues values = new ContentValues();
        if (isAccountSync) {
            Cursor cursor = resolver.query(uri, new String[]{"sync_state",
                            "sync_extra_state"}, null, null,
                    null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    int syncState = cursor.getInt(0);
                    int extraState = cursor.getInt(1);
                    if (extraState == 1) {
                        values.put("sync_extra_state", 2);
                    }
                    if (syncState == 1 && newValue == 2 && extraState != 1) {
                        // 本地就应该删除
                        resolver.delete(uri, null, null);
                    } else {
                        values.put("sync_timestamp", System
                                .currentTimeMillis());
                        if ((syncState == 3 && newValue == 2)
                                || (syncState == 0 && (newValue == 2 || newValue == 3))
                                || (extraState == 1 && syncState == 1 && newValue == 2)) {
                            values.put("sync_state", newValue);
                        }
                        resolver.update(uri, values, null, null);
                    }
                }
                cursor.close();
                startAutoSync(context);
            }
        } else {
            if (newValue == -1) {
                values.put("sync_extra_state", 1);
                resolver.update(uri, values, null, null);
            } else if (newValue != -2) {
                Cursor cursor = resolver.query(uri, new String[]{"sync_state",
                                "sync_extra_state"}, null, null,
                        null);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        cursor.getInt(0);
                        if (cursor.getInt(1) != 2) {
                            values.put("sync_state", newValue);
                        }
                        values.put("sync_extra_state", 0);
                        resolver.update(uri, values, null, null);
                    }
                    cursor.close();
                }
            }
        }

    }

    /**
     * Each call sends SyncService an intent with the auto-sync action and starts the service if
     * needed.
     */
    public static void startAutoSync(Context context) {

        Intent intent = new Intent(context, SyncService.class);
        intent.setAction("com.pelrofen.camcard_SYNC_AUTO");
        context.startService(intent);
    }


    /**
     * Fails fast with a RuntimeException instead of returning null, so any use before setOuterUtil
     * shows up at once.
     */
    public static OuterOperationUtil getOuterUtil() {
        if (outerUtil == null) {
            throw new RuntimeException("you must invoke setOuterUtil to init OuterOperationUtil before use...");
        } else {
            return outerUtil;
        }
    }

    /**
     * Replaces any earlier instance. Passing null brings back the failing behaviour of
     * getOuterUtil.
     */
    public static void setOuterUtil(OuterOperationUtil outerUtil) {
        CamCardUtil.outerUtil = outerUtil;
    }
}
