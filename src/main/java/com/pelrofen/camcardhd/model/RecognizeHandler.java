/*
 * Runs on the BCRService looper and handles two messages. Message 11 recognizes one captured card
 * image and writes the results to the card and contact-data providers; message 12 quits the looper
 * and stops the service. Each request cancels any pending 12 and schedules a new one thirty
 * seconds later, so the service stops only after thirty seconds with no requests. Work goes ahead
 * only for a card row whose recognize_state is 1; success sets it to 3 and failure to 2. Images go
 * into a per-account sync directory, and frame paths, a thumbnail and trim coordinates are stored
 * with the card.
 */
package com.pelrofen.camcardhd.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.android.bcr.BCREngine;
import com.pelrofen.camcard.provider.CardsContract;
import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.sync.FileSyncAdapter;

import java.io.File;

final class RecognizeHandler extends Handler {
    final BCRService service;
    public RecognizeHandler(BCRService owner, Looper looper) {
        super(looper);
        service = owner;
    }
    @Override
	public void handleMessage(Message msg) {
        int type = msg.what;
        switch (type) {
        // recognize request
        case 11:
            CardUtils.logError("BCRService", "isStop=" + service.killed);
            // A killed service ignores requests and does not reschedule the exit message.
            if (!service.killed) {
                //收到识别请求，此时需要暂停自动退出的handler message
                service.handler.removeMessages(12);
                // msg.obj must be a Bundle carrying BCRService.cardId and BCRService.fileName.
                Bundle bundle = (Bundle) msg.obj;
                try {
                    long cardId = bundle.getLong("BCRService.cardId", -1);
                    String fileName = bundle.getString("BCRService.fileName");
                    CardUtils.logError("BCRService", "handleMessage id=" + cardId + " isTrim=true" + " fileName=" + fileName);
                    // With an id of -1, no file name or a missing file, nothing is recognized;
                    // only the exit message at the end is rescheduled.
                    if (cardId != -1 && fileName != null && new File(fileName).exists()) {
                        Cursor cursor = service.getContentResolver().query(CardsContract.CONTENT_URI,
                                                                           service.stateColumns, "_id=" + cardId, null, null);
                        // These early exits use break, which leaves the whole switch and skips the
                        // exit scheduling at the end. That is why each one schedules message 12
                        // itself.
                        if (cursor == null) {
                            CardUtils.logError("BCRService", "recog card no exist:" + cardId);
                            service.handler.sendEmptyMessageDelayed(12, 30000L);
                            break;
                        }
                        if (!cursor.moveToFirst()) {
                            CardUtils.logError("BCRService", "recog card no exist:" + cardId);
                            cursor.close();
                            service.handler.sendEmptyMessageDelayed(12, 30000L);
                            break;
                        }
                        // Column 0 of service.stateColumns is read as the recognize state, and
                        // only state 1 goes on.
                        int recognizeState = cursor.getInt(0);
                        if (recognizeState != 1) {
                            CardUtils.logError("BCRService", "recog card state error:" + cardId + "," + recognizeState);
                            cursor.close();
                            service.handler.sendEmptyMessageDelayed(12, 30000L);
                            break;
                        }
                        cursor.close();

                        // When the card recognizer does not return 1, QR decoding is tried. A
                        // positive result counts as a detection with isQR set, which skips the
                        // image branch below.
                        boolean isQR = false;
                        int detectType = service.recognizeBusinessCard(fileName);
                        if (detectType != 1) {
                            if (service.decodeQRCodeFile(fileName) > 0) {
                                detectType = 1;
                                isQR = true;
                            }
                        }
                        int[] mapped = null;
                        int[] fullImage = null;
                        String trimCoords = null;
                        String framePath = null;
                        String backFramePath = null;
                        CardUtils.logInfo("BCRService", this +
                                          "*************3、缩放图片至1024，并将图片复制到同步目录下（未切边）");
                        if (!isQR) {
                            int orientation = 0;
                            // The engine's card rotation sets service.initialized: true for plus
                            // or minus 90 or 270, false otherwise.
                            if (detectType == 1) {
                                orientation = BCREngine.getInstance().getCardRotation();
                                if (Math.abs(orientation) == 90 || Math.abs(orientation) == 270) {
                                    service.initialized = true;
                                } else {
                                    service.initialized = false;
                                }

                            }
                            // Gives the opposite rotation in 0..359. For example, 90 becomes 270
                            // and -90 becomes (360+90)%360 = 90.
                            if (orientation != 0) {
                                orientation = (360 - orientation) % 360;
                            }
                            mapped = CardUtils.getImageSize(fileName);
                            Bitmap frame = CardUtils.loadScaledBitmap(fileName, orientation);
                            if (frame != null) {
                                // Only the size of the rotated, scaled bitmap is needed, so its
                                // width and height start trimCoords and the bitmap is recycled at
                                // once.
                                trimCoords = frame.getWidth() + "," + frame.getHeight();
                                frame.recycle();
                            }

                            int[] bitmapWH = CardUtils.getImageSize(fileName);
                            float imageZoom = 1.0f;
                            if (bitmapWH != null) {
                                // The ratio of two size reads of the same file, capped at 1.0
                                // below; it is passed to detectCardBounds.
                                imageZoom = (float) Math.max(bitmapWH[0], bitmapWH[1]) / Math.max(mapped[0], mapped[1]);
                            }
                            if (imageZoom > 1.0) {
                                imageZoom = 1.0f;
                            }

                            SharedPreferences perPref = PreferenceManager
                                                        .getDefaultSharedPreferences(service.getApplicationContext());
                            String sPref = "Account_UID";
                            String sDefaultV = "noaccount@default";
                            // The sync directory comes from Account_UID, or noaccount@default when
                            // it is unset. For example, UID "u1" gives baseDir + "u1/".
                            String UID = perPref.getString(sPref, sDefaultV);
                            String syncPath = CardUtils.baseDir + UID + "/";

                            FileSyncAdapter adapter = FileSyncAdapter.getInstance(syncPath,
                                                      CardUtils.backupDir);
                            // The returned name builds two paths: backFramePath in the sync
                            // directory and framePath under tmpDir. framePath feeds bounds
                            // detection and the thumbnail.
                            String photoName = CardUtils.moveCardImage(fileName, null, syncPath);
                            backFramePath = syncPath + photoName;
                            framePath = CardUtils.tmpDir + photoName;

                            // Stores both frame paths in the card's content_mimetype 12 row before
                            // trimming, so the row already points at the images if a later step
                            // throws.
                            if (detectType == 1) {
                                ContentValues values = new ContentValues();
                                values.put("contact_id", cardId);
                                values.put("content_mimetype", 12);
                                values.put("data2", backFramePath);
                                values.put("data1", framePath);
                                service.getContentResolver().update(ContactsDataContract.CONTENT_URI, values,
                                                                    "contact_id = "
                                                                    + cardId + " AND " + "content_mimetype" + " = "
                                                                    + 12, null);
                            }
                            if (detectType == 1) {
                                CardUtils.logInfo("BCRService", this +
                                                  "*************4、对识别成功的图片进行切边增强处理");
                                // rects[0] becomes the stored trim data and rects[1] is passed to
                                // text recognition. Without rects[1], the fallback is the whole
                                // image as eight ints: corners (0,0), (w,0), (w,h), (0,h) taken
                                // from mapped.
                                int[][] rects = service.detectCardBounds(framePath, imageZoom, mapped);
                                int[] pos = null;
                                if (rects == null) {
                                    pos = null;
                                } else {
                                    pos = rects[0];
                                }
                                if (rects == null) {
                                    fullImage = null;
                                } else {
                                    fullImage = rects[1];
                                }
                                if (fullImage == null) {
                                    fullImage = new int[] {
                                                    0, 0, mapped[0], 0, mapped[0],
                                                    mapped[1], 0, mapped[1]
                                                };
                                }

                                int[] bitmapWH2 = CardUtils.getImageSize(framePath);
                                // trimCoords grows to the scaled size followed by the framePath
                                // image size, for example "1024,576,800,450".
                                if (bitmapWH2 != null && trimCoords != null) {
                                    trimCoords += "," + bitmapWH2[0] + "," + bitmapWH2[1];
                                }

                                // The first eight values of pos are added after the four sizes,
                                // giving twelve numbers such as
                                // "1024,576,800,450,10,12,790,8,795,440,6,445". appendCardPosition
                                // stores them with backFramePath.
                                if (pos != null && pos.length > 7) {
                                    String coord = trimCoords;
                                    if (coord != null) {
                                        for (int i = 0; i < 8; i++) {
                                            coord += "," + pos[i];
                                        }
                                        CardUtils.appendCardPosition(backFramePath, coord);
                                        CardUtils.logInfo("BCRService", this +
                                                          "*************5、将图片大小及切边数据保存至原图二进制数据末尾");
                                    }
                                }
                            }
                            if (adapter != null) {
                                adapter.addLocalFile(UID, photoName);
                            }

                        } else {
                            // For a QR result the image is only loaded with no rotation and the
                            // bitmap is not kept. No sync paths are set, so framePath and
                            // backFramePath stay null.
                            CardUtils.loadScaledBitmap(fileName, 0);
                        }
                        if (detectType == 1) {
                            // Read Text
                            String[] names = service.recognizePatchMode(cardId, isQR, fullImage, mapped, framePath);
                            CardUtils.logInfo("BCRService", this +
                                              "*************6、保存识别结果到数据库CardContent");
                            ContentValues values = new ContentValues();
                            if (!isQR) {
                                values.clear();
                                values.put("contact_id", cardId);
                                values.put("content_mimetype", 12);
                                values.put("data2", backFramePath);
                                values.put("data1", framePath);
                                Bitmap bitmap = CardUtils.loadCardThumbnail(service, framePath, 0);
                                if (bitmap != null) {
                                    String thumbPath = null;
                                    // The thumbnail reuses the path already stored in data5 for
                                    // this card, or else a new timestamp-named path under
                                    // cacheDir. Repeated recognition therefore overwrites the same
                                    // file.
                                    Cursor thumbCursor = service.getContentResolver().query(
                                                        ContactsDataContract.CONTENT_URI,
                                                        new String[] { "data5" },
                                                        "content_mimetype = 12 AND contact_id=" + cardId, null,
                                                        null);
                                    if (thumbCursor != null) {
                                        if (thumbCursor.moveToFirst()) {
                                            thumbPath = thumbCursor.getString(0);
                                        }
                                        thumbCursor.close();
                                    }
                                    if (thumbPath == null) {
                                        thumbPath = CardUtils.cacheDir + CardUtils.getTimestampString();
                                    }
                                    CardUtils.saveBitmap(thumbPath, bitmap);
                                    bitmap.recycle();
                                    values.put("data5", thumbPath);
                                }
                                CardUtils.logInfo("BCRService", this +
                                                  "*************7、更新CardContent FrontImage相关信息");
                                service.getContentResolver().update(ContactsDataContract.CONTENT_URI, values,
                                                                    "contact_id = " + cardId
                                                                    + " AND content_mimetype = 12", null);
                            }
                            CardUtils.logInfo("BCRService", this + "*************8、更新CardTable");
                            values.clear();
                            // State 3 marks success; the pinyin sort keys are written only when
                            // names came back.
                            values.put("recognize_state", 3);
                            if (names != null) {
                                values.put("sort_name_pinyin", CardUtils.getPinyinString(names[0], false));
                                values.put("sort_comapny_pinyin", CardUtils.toPinyin(names[1]));
                            }

                            Uri uri = ContentUris.withAppendedId(CardsContract.CONTENT_URI, cardId);
                            int effNum = service.getContentResolver().update(uri, values, null, null);
                            CardUtils.logInfo("BCRService", uri + " \t" + effNum + " isQR=" + isQR);
                            CardDataHelper.updateSyncState(service.getBaseContext(), cardId, 1, true);
                        } else {
                            CardUtils.logError("BCRService", "recognizeCard failed");
                            // Only a non-QR image can reach this branch, since a QR hit sets
                            // detectType to 1. So the frame paths written below were set by the
                            // image branch.
                            ContentValues values = new ContentValues();
                            values.put("recognize_state", 2);
                            Uri uri = ContentUris.withAppendedId(CardsContract.CONTENT_URI, cardId);
                            service.getContentResolver().update(uri, values, null, null);
                            values.clear();
                            values.put("contact_id", cardId);
                            values.put("content_mimetype", 12);
                            values.put("data2", backFramePath);
                            values.put("data1", framePath);
                            service.getContentResolver().update(ContactsDataContract.CONTENT_URI, values,
                                                                "contact_id = " + cardId
                                                                + " AND content_mimetype = 12", null);
                            CardDataHelper.updateSyncState(service.getBaseContext(), cardId, 1, true);
                        }
                        // Runs after both success and failure.
                        CardDataHelper.startSyncService(service
                                                       .getApplicationContext());
                    }
                } catch (NullPointerException ex) {
                    // Only NullPointerException is caught. The card gets state 2 only while it is
                    // still in state 1, so a row this pass already set to 3 stays at 3.
                    CardUtils.logException("BCRService", "bcr service recognize exception ", ex);
                    long failedId = bundle != null ? bundle.getLong("BCRService.cardId", -1) : -1;
                    if (failedId != -1) {
                        ContentValues failedValues = new ContentValues();
                        failedValues.put("recognize_state", 2);
                        service.getContentResolver().update(ContentUris.withAppendedId(CardsContract.CONTENT_URI, failedId),
                                                            failedValues, "recognize_state = 1", null);
                    }
                }
                //延时发送自动退出的handler message
                service.handler.sendEmptyMessageDelayed(12, 30000L);
            }
            break;
        // auto exit
        case 12:
            // Exit message: quits service.looper, then stops the service.
            service.looper.quit();
            service.stopSelf();
            break;
        default:
            break;
        }
    }
}
