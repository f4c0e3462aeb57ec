/*
 * Camera screen for capturing cards. A still photo is first checked for a QR code; with none
 * found, it goes to recognition. A saved photo becomes a new card row, a thumbnail and a data row
 * of image paths, after which BCRService is started with the card id. Preview frames are also
 * scanned for QR codes, and a find opens a yes/no dialog whose buttons hand control to listener
 * classes, while the dialog field keeps a second dialog from being stacked.
 */
package com.pelrofen.camcardhd;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;

import com.pelrofen.camcard.provider.CardsContract;
import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcard.provider.RelationshipContract;
import com.pelrofen.camcardhd.model.BCRService;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.camera.CameraHost;
import com.pelrofen.camera.CaptureActivity;
import com.pelrofen.log.ActionLogger;
import com.pelrofen.qrcode.QRCode_Engine;
import com.pelrofen.scanner.ScannerEngine;

public class BcrCaptureActivity extends CaptureActivity {
    
    private AlertDialog dialog;
    boolean isNewContact = false;
    /**
     * Holds the last state passed to onCaptureStateChanged, or -1 once back has been pressed.
     */
    int captureState = 0;
    
    /**
     * Cleared by the first saved photo, so the limit preference is written once per activity
     * instance.
     */
    boolean firstCapture = true;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // For a NEW_CONTACT request, the incoming intent is swapped for a capture intent that
        // names pref_camera_flashmode_key as its first indicator and hides zoom, the switcher and
        // second-level controls. The swap happens before super.onCreate, so the base class reads
        // the new intent through getIntent.
        String action = getIntent().getAction();
        if ("com.pelrofen.bcr.NEW_CONTACT".equals(action)) {
            isNewContact = true;
            Intent intent = new Intent("com.pelrofen.camera.CAPTURE_WITH_PREVIEWCALLBACK");
            intent.putExtra("EXTRA_FIRST_INDICATORS", new String[] {"pref_camera_flashmode_key"});
            intent.putExtra("EXTRA_SHOW_ZOOM", false);
            intent.putExtra("EXTRA_SHOW_SWITCHER", false);
            intent
                    .putExtra("EXTRA_SHOW_SECOND_LEVEL_CONTROL",
                            false);
            intent.putExtra("EXTRA_ALLOW_NO_SDCARD",
                    true);
            setIntent(intent);
        }
        
        super.onCreate(savedInstanceState);
        // another app's request opens no screen of this app before the camera
        if (isNewContact && !CardUtils.isAccountDirReady(this)) {
            CardUtils.showDirErrorDialog(this);
        }
        updateCameraOrientation();
        CardUtils.stopBcrService(this);
    }
    
    private void updateCameraOrientation() {
    }
    

    /**
     * Returning false means the decoded QR text is not consumed here, so both callers go on to
     * show the QR dialog.
     */
    protected boolean onQrText(String ocrText, boolean b) {
        return false;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        captureState = -1;
    }
    @Override
    public String getCurrentMode() {
        return CardUtils.tmpDir;
    }

    @Override
    public void onCaptureStateChanged(int state, CameraHost host) {
        captureState = state;
        if (state == 0) {
            ActionLogger.logAction(1061);
        } else {
            ActionLogger.logAction(1062);
        }
    }

    @Override
    public void handleMessage(String jpeg, CameraHost host) {
        jpeg = jpeg.replaceFirst("file://", "");
        CardUtils.logInfo("BcrCaptureActivity", "onCapture:" + jpeg);
        
        if (firstCapture) {
        	firstCapture = false;
        	CardUtils.putBoolean(this, "settings.camcard.limit", true);
        }
        
        // recognize state and card source
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put("recognize_state", 1);
        values.put("card_source", 8);
        values.put("sync_state", -1);
        // The card row is inserted first because its id, parsed from the returned URI, names the
        // thumbnail file and links the group and data rows.
        Uri uri = resolver.insert(CardsContract.CONTENT_URI, values);
        long cardId = ContentUris.parseId(uri);
        
        long groupId = getIntent().getLongExtra("group_id", -1);
        // group_id defaults to -1, so only a positive id in the starting intent adds the card to a
        // group.
        if (groupId > 0) {
            values.clear();
            values.put("contact_id", cardId);
            values.put("group_id", groupId);
            resolver.insert(RelationshipContract.CONTENT_URI, values);
        }
        String jpegCard = null;
        try {
            jpegCard = CardUtils.tmpDir + CardUtils.getTimestampString() + cardId;
            
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(jpeg, opts);
            int w = opts.outWidth;
            int h = opts.outHeight;
            
            Resources r = host.getContext().getResources();
            int width = r.getDimensionPixelSize(R.dimen.card_thumb_width);
            int height = r.getDimensionPixelSize(R.dimen.card_thumb_height);
            // Chooses a subsample so the decoded bitmap is near thumbnail size; for example, a
            // 3264x2448 photo with a 320-pixel longest thumbnail side gives 10. A photo smaller
            // than the thumbnail gives 0, which BitmapFactory treats as 1.
            opts.inSampleSize = Math.max(w, h) / Math.max(width, height);
            opts.inJustDecodeBounds = false;
            
            Bitmap bmp = BitmapFactory.decodeFile(jpeg, opts);
            // This scale maps the decoded bitmap's longest side exactly onto the thumbnail's
            // longest side.
            float scale = Math.max(width, height) / (float)Math.max(bmp.getWidth(), bmp.getHeight());
            
            Matrix m = new Matrix();
            // A portrait photo (w < h) is turned 90 degrees, so the thumbnail comes out landscape.
            if (w < h) {
                m.postRotate(90);
            }
            m.postScale(scale, scale);
            Bitmap thumb = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, false);
            
            CardUtils.saveBitmap(jpegCard, thumb, 100);
            
            bmp.recycle();
            thumb.recycle();
        } catch (Exception e) {
            // Any failure while making the thumbnail leaves jpegCard null; the data row then
            // stores no thumbnail path, but the row and the service start still go ahead.
            jpegCard = null;
            e.printStackTrace();
        }
        
        ScannerEngine.scaleImage(jpeg, jpegCard, 0.3f, 0, 80);
        
        values.clear();
        values.put("data1", jpeg);
        values.put("data2", jpeg);
        values.put("data5", jpegCard);
        values.put("contact_id", cardId);
        // The kind 12 data row keeps the full photo path in data1 and data2 and the thumbnail path
        // in data5.
        values.put("content_mimetype", 12);
        resolver.insert(ContactsDataContract.CONTENT_URI, values);
        
        Intent serviceIntent = new Intent(host.getContext(), BCRService.class);
        serviceIntent.putExtra("BCRService.cardId", cardId);
        serviceIntent.putExtra("BCRService.fileName", jpeg);
        host.getContext().startService(serviceIntent);
    }

    @Override
    public void handleFrame(byte[] frame, int w, int h, CameraHost host) {
        host.onPreviewCallbackStopped();
        QRCode_Engine qr = QRCode_Engine.getInstance();
        int ret = qr.decodeQRCodeFromRawData(frame, false, w, h);
        if (ret > 0) {
            if (!onQrText(qr.getDecodeQRText(), true)) {
                // A QR find opens a dialog only when none is showing, so repeated frames do not
                // stack dialogs; the yes button goes to BcrEditContactListener.
                if (dialog == null || !dialog.isShowing()) {
                    dialog = new AlertDialog.Builder(host.getContext())
                            .setTitle(R.string.recognize_qrcode_title)
                            .setMessage(R.string.recognize_qrcode_content)
                            .setPositiveButton(R.string.alert_dialog_yes,
                                    new BcrEditContactListener(this, host))
                            .setNegativeButton(R.string.alert_dialog_no, null)
                            .create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }
        }else {
            host.postFocusDelay(500);
        }
        
    }

    @Override
    public boolean handleJpegData(byte[] jpeg, CameraHost host, boolean recognize) {
        boolean ret = false;
        ActionLogger.logAction(1064);
        if (recognize == false) {
            QRCode_Engine qr = QRCode_Engine.getInstance();
            ret = qr.decodeQRCodeFromRawData(jpeg, true, 0, 0) > 0;
            if(ret) {
                // If onQrText consumes the text, the method returns at once and the limit
                // preference below is not written.
                if (onQrText(qr.getDecodeQRText(), false)) {
                    return true;
                }
                if (dialog != null && dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                dialog = new AlertDialog.Builder(host.getContext())
                        .setTitle(R.string.recognize_qrcode_title)
                        .setMessage(R.string.recognize_qrcode_content)
                        .setPositiveButton(R.string.alert_dialog_yes,
                                new BcrCaptureAddCardListener(this, host))
                        .setNegativeButton(R.string.alert_dialog_no,
                                new CaptureConfirmListener(this, host, jpeg))
                        .create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnKeyListener(new KeyCaptureListener(this, host, jpeg));
                dialog.show();
            }else {
                new CaptureRecognizeTask(this, host, isNewContact).execute(jpeg);
            }
            
            ret = true;
            CardUtils.putBoolean(this, "settings.camcard.limit", true);
        } 
        
        return ret;
    }
}
