/*
 * Shows a card photo in a zoomable view and sends it on for recognition. onCreate takes the file
 * from the image_path extra or from the intent's data URI, copying files not shot by the system
 * camera into tmpDir, then loads a downsampled bitmap. The recognize button tries QR decoding
 * first and asks the user to confirm a found code; otherwise BCRService is started and
 * RecognizeTask runs on the file. goToNextStep forwards the file with the incoming extras, while
 * Back deletes filePath and can reopen capture.
 */
package com.pelrofen.camcardhd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Toast;

import com.android.bcr.BCREngine;
import com.pelrofen.camcardhd.model.BCRService;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.camcardhd.model.CaptureLauncher;
import com.pelrofen.camcardhd.view.BitmapImageSource;
import com.pelrofen.camcardhd.view.ImageGestureHelper;
import com.pelrofen.camcardhd.view.ImageViewTouch;
import com.pelrofen.log.Log4aConfigurator;
import com.pelrofen.log.Logger;
import com.pelrofen.qrcode.QRCode_Engine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ViewImageActivity extends Activity implements View.OnClickListener {
    private Logger logger = Log4aConfigurator.getLogger("ViewImageActivity");
    private static final String TAG = "ViewImageActivity";

    /**
     * Ids passed to showDialog and built in onCreateDialog.
     */
    private static final int DIALOG_PROGRESS = 1;
    private static final int DIALOG_NO_FILE = 2;

    /**
     * Built by onCreateDialog for DIALOG_PROGRESS.
     */
    ProgressDialog progressDialog;

    ImageViewTouch imageView;
    GestureDetector gestureDetector;
    ImageGestureHelper scaleHelper;

    /**
     * Image being shown; deleted by cleanUpTempFile and passed on by goToNextStep.
     */
    String filePath;
    /**
     * From the from_capture_activity extra; makes Back reopen capture and is forwarded to
     * DealImage.
     */
    boolean fromCaptureActivity;
    private boolean enableTrim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CardUtils.lockOrientation(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.viewimage);
        initViews();

        Intent intent = getIntent();
        filePath = intent.getStringExtra("image_path");
        Uri uri = intent.getData();
        logger.info(filePath + ";" + uri);
        // A data URI is used only when no image_path extra was given and it resolves to a local
        // path through getPathFromUri.
        if (null == filePath && null != uri) {
            String filepath = getPathFromUri(uri);
            if (null != filepath) {
                final boolean capturedBySysCamera = intent.getBooleanExtra(
                        "capture_by_sys_camera", false);
                // A system camera shot is used where it is; other files are copied to a
                // timestamped .jpg in tmpDir, so the deletion in cleanUpTempFile removes the copy
                // and not the source.
                if (capturedBySysCamera) {
                    filePath = filepath;
                } else {
                    filePath = CardUtils.tmpDir + CardUtils.getTimestampString() + ".jpg";
                    File srcFile = new File(filepath);
                    File dstFile = new File(filePath);
                    try {
                        CardUtils.copyFile(srcFile, dstFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(this, R.string.file_read_error,
                                Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        finish();
                        return;
                    }
                }
            }
        }
        // With no usable path the activity closes at once.
        if (null == filePath) {
            finish();
            return;
        }

        fromCaptureActivity = intent.getBooleanExtra("from_capture_activity", false);
        intent.getAction();

        PreferenceManager.getDefaultSharedPreferences(this);
        enableTrim = true;

        if (filePath == null) {
            Log.e("ViewImageActivity", "No file has specified error!");
            Toast.makeText(this, R.string.alert_dialog_title_no_file,
                    Toast.LENGTH_SHORT).show();
            finish();
        } else if (!new File(filePath).exists()) {
            showDialog(DIALOG_NO_FILE);
        } else {
            CamCardHDApplication app = (CamCardHDApplication) getApplication();
            app.refreshAds(ViewImageActivity.this);
            loadImage(filePath);
            CardUtils.stopBcrService(this);
        }
    }

    void initViews() {
        imageView = (ImageViewTouch) findViewById(R.id.view_image);
        findViewById(R.id.recogCardBtn).setOnClickListener(this);
        initGestures();
    }

    private void loadImage(String path) {
        imageView.baseMatrix.reset();
        imageView.setImageMatrix(imageView.getDisplayMatrix());
        try {
            // Resize the image to prevent memory out.
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The first decode reads only the dimensions, no pixels.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opt);
            // inSampleSize is the longer side divided by 800, at least 1: 3200x2400 gives 4,
            // decoding to 800x600, while a 640-pixel side gives 0, raised to 1; BitmapFactory
            // rounds other values down to a power of two, so 2400 gives 3, used as 2.
            int scale = Math.max(opt.outHeight, opt.outWidth) / 800;
            if (scale < 1) {
                scale = 1;
            }
            opt.inSampleSize = scale;
            // RGB_565 stores two bytes per pixel, half of ARGB_8888.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            opt.inDither = false;
            opt.inJustDecodeBounds = false;
            Bitmap bt = BitmapFactory.decodeFile(path, opt);
            // A failed decode returns null and leaves the view unchanged.
            if (bt != null) {
                logger.debug("Set the image here..." + bt.getWidth());
                imageView.setImage(new BitmapImageSource(bt),true);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            logger.error("oom", e);
        }
    }

    @Override
    public void onBackPressed(){
        // The temp file is removed before the default Back handling closes the activity.
        cleanUpTempFile();
        super.onBackPressed();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen cancels OCR progress when an engine instance exists.
        BCREngine engine = BCREngine.getInstance();
        if (null != engine) {
            engine.cancelOcrProgress();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        int id=v.getId();
        
        if(id==R.id.recogCardBtn)
            recognizeCard();
    }

    /**
     * Deletes filePath however it was obtained, including a path passed as image_path or shot by
     * the system camera, then, when opened from capture, restarts capture with a copy of this
     * intent's extras.
     */
    private void cleanUpTempFile() {
        // delete the temporary jpg file
        File tmpFile = new File(filePath);
        if (tmpFile.exists()) {
            logger.info("onKeyDown:delete the temporary jpg file");
            tmpFile.delete();
        }

        if (fromCaptureActivity) {
            Intent i1 = new Intent();
            Bundle params = getIntent().getExtras();
            if (params != null) {
                i1.putExtras(params);
            }
            
            CaptureLauncher.startCapture(this, i1);
        }        
    }
    
    void recognizeCard() {
        // A result above 0 from the QR engine counts as a QR code and the choice goes to the user;
        // 0 or less, including -1 for a missing file or engine, falls back to card recognition.
        if (recognizeQrCode() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.recognize_qrcode_title);
            builder.setMessage(R.string.recognize_qrcode_content);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.alert_dialog_yes,
                    new ViewImageConfirmListener(this));
            builder.setNegativeButton(R.string.alert_dialog_no,
                    new ViewImageCancelListener(this));
            builder.create();
            builder.show();
        } else {
            recognizeNormal();    
        }
    }

    final void recognizeNormal() {
        CardUtils.logInfo(TAG, "recognizeNormal");
        Intent imageIntent = new Intent(this, BCRService.class);
        imageIntent.putExtra("BCRService.killService", true);
        this.startService(imageIntent);
        RecognizeTask mRecognizeTask = new RecognizeTask(this);
        mRecognizeTask.execute(filePath);
    }

    /**
     * noCut (a confirmed QR code) selects edit_contact_from 3, the QR source; OCR results go on as
     * 7. enableTrim is set true in onCreate, so DealImage receives the file.
     */
    void goToNextStep(boolean noCut) {
        CardUtils.logInfo(TAG,"go2NextStep,mJpgFilePath="+filePath+",mEnableTrim="+enableTrim);
        int editFrom = 7;
        if(noCut)
            editFrom = 3;
        Intent i1 ;
        if (enableTrim) {
            i1= new Intent(this, DealImage.class);        
            i1.putExtra("edit_contact_from", editFrom);            
            i1.setData(Uri.parse("file://" + filePath)); 
            i1.putExtra("imageFilePath", filePath);
            i1.putExtra("from_capture_activity", fromCaptureActivity);
        } else {
            int rotation = BCREngine.getInstance().getCardRotation();
            if(rotation!=0){
                rotation = 360-rotation;
            }
            CardUtils.scaleBitmapFile(filePath, rotation, filePath, false);
            i1 = new Intent(this, EditContactActivity.class);
            i1.putExtra("edit_contact_from", editFrom);
            i1.putExtra("image_path", filePath);
        }
        // The incoming extras are added last, so any key they share with those set above, such as
        // edit_contact_from, replaces it.
        final Bundle params = getIntent().getExtras();
        if(params != null){
            i1.putExtras(params);
        }
        startActivity(i1);
        finish();
    }

    /**
     * Returns -1 when the file is gone or no QR engine instance exists, otherwise the engine's
     * decode result.
     */
    private int recognizeQrCode() {
        int ret = -1;
        final File tmp=new File(filePath);
        if(!tmp.exists()) {
            logger.warn("recognizeAsQRCode:file dosn't exist!");
            return ret;
        }
        final QRCode_Engine instance = QRCode_Engine.getInstance();
        if(instance !=null){
            ret = instance.decodeQRCodeFromFile(filePath);
        }
        return ret;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // DIALOG_PROGRESS is a cancelable horizontal bar out of 100; DIALOG_NO_FILE cannot be
        // cancelled, so its OK button is the way out; other ids go to the superclass.
        switch (id) {
        case DIALOG_PROGRESS:
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(true);
            progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
            progressDialog.setTitle(R.string.string_recog_progress_title);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            dialog = progressDialog;
            break;
        case DIALOG_NO_FILE:
            AlertDialog noFileDialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.alert_dialog_title_no_file)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok,
                            new ViewImageFinishListener(this)).create();
            dialog = noFileDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }
    
    /**
     * The gesture detector, scale helper and touch dispatcher each receive this activity; the
     * dispatcher wraps a ViewImageNoopTouchListener and is attached to the view_image view.
     */
    private void initGestures() {
        View imageHolder = this.findViewById(R.id.view_image);

        gestureDetector = new GestureDetector(this, new ViewImageGestureListener(this));
        
        scaleHelper = new ImageGestureHelper(this, new ScaleListener(this));

        View.OnTouchListener onTouchListener = new ViewImageTouchDispatcher(this, new ViewImageNoopTouchListener(this));

        imageHolder.setOnTouchListener(onTouchListener);
    }

    /**
     * file URIs give their path directly; content URIs read the _data column of the first row; any
     * other scheme, a null cursor or an empty result gives null.
     */
    private String getPathFromUri(Uri uri) {
        String path = null;
        String scheme = uri.getScheme();
        if ("file".equals(scheme)) {
            path = uri.getPath();
        } else if ("content".equals(scheme)) {
            Cursor cursor = getContentResolver().query(uri,
                    new String[] { "_data" }, null, null, null);

            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
            }
        }
        return path;
    }
}
