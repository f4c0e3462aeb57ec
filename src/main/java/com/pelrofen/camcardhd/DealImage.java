/*
 * Takes a card image from a file or content URI and rotates and scales it to match the rotation
 * reported by BCREngine. It shows a preview, then runs the scanner steps on a background thread in
 * run: decode, border detection, a cross-check against the BCR card rectangles, trim, enhance, and
 * encoding back over imagePath. The worker talks to the UI only through handler messages: 100 when
 * it stops early, 101 with a step string and a progress value, and 106 when it is done. It also
 * feeds bitmaps to processListener. The cancelled flag is shared between the two threads and is
 * polled between steps. goToEditContact hands the resulting paths, the sizes and the rotated
 * border corners to EditContactActivity.
 */
package com.pelrofen.camcardhd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.bcr.BCREngine;
import com.pelrofen.camcardhd.model.CaptureLauncher;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.camcardhd.view.AnimationImageView;
import com.pelrofen.log.Log4aConfigurator;
import com.pelrofen.log.Logger;
import com.pelrofen.scanner.ScannerEngine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DealImage extends Activity implements Runnable
{
    private ScannerProgressListener processListener;
    /**
     * Four x,y corner pairs in the coordinates of the original image. When decoding fails,
     * detection fails or the BCR check rejects the border, this becomes the full image rectangle.
     */
    private int[] borders;
    String imagePath;
    /**
     * Width and height of the image as read before it is rotated and scaled.
     */
    int[] originSize;

    AnimationImageView imageView;
    /**
     * Ratio of the longest side after scaling to the longest side before, capped at 1; run uses it
     * to map the detected border back to original coordinates.
     */
    private float displayScale = 1.0f;
    /**
     * True only when the BCR rotation is 90 or 270 degrees in either direction.
     */
    private boolean cardRotated = false;
    private Logger logger = Log4aConfigurator.getLogger("DealImage");
    private Handler handler = new DealImageHandler(this);
    /**
     * Set by the back button and cleared by onResume; the worker thread checks it between steps
     * and stops with message 100.
     */
    private boolean cancelled = false;
    /**
     * Stays null until run reaches its final step; the back button deletes this file if it exists.
     */
    String cardImagePath;
    ProgressBar progressBar;
    TextView stepText;
    private boolean fromCaptureActivity = false;
    boolean getImage = false;
    private Bitmap originalBitmap;
    private Bitmap trimmedBitmap;
    /**
     * Equals 1/inSampleSize of the preview decode and maps full-size coordinates onto the preview
     * bitmap; for example, a sample size of 4 gives 0.25.
     */
    float previewScale;
    private String originalFileName;
    private int cardId;
    private boolean toRecognizePatch;
    boolean ready;
    /**
     * Defaults to 2; only the value 6 reads the card-holder extras below.
     */
    int editFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The orientation is locked before super.onCreate.
        CardUtils.lockOrientation(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deal_img);
        imageView = (AnimationImageView)findViewById(R.id.deal_imageview);
        progressBar = (ProgressBar)findViewById(R.id.deal_progressbar);
        stepText = (TextView)findViewById(R.id.deal_step);

        Intent intent = getIntent();
        ready = true;
        fromCaptureActivity = intent.getBooleanExtra("from_capture_activity", false);
        getImage = intent.getBooleanExtra("get_image", false);
        editFrom = intent.getIntExtra("edit_contact_from", 2);
        if(editFrom==6)
        {
        	cardId = intent.getIntExtra("com.pelrofen.BizCardReaderPreview.card_id", 0);
        	intent.getStringExtra("com.pelrofen.BizCardReaderPreivew.index_patch_num");
        	originalFileName = intent.getStringExtra("com.pelrofen.BizCardReaderPreview.orginal_file_name");
        	toRecognizePatch = intent.getBooleanExtra(
                    "com.pelrofen.BizCardReaderPreview.to_recognize_the_patch_mode_from_cardholder", false);
        }
        Uri uri = intent.getData();

        // Without a data URI there is nothing to process, so the activity closes.
        if (uri == null)
        {
            finish();
            return;
        }
        String scheme = uri.getScheme();
        // A file URI is used in place; if the file is missing, dialog 3 is shown and no worker
        // thread starts.
        if (scheme.equals("file"))
        {
            imagePath = uri.getPath();
            if (!new File(imagePath).exists())
            {
                showDialog(3);
                return;
            }
        }
        else
        {
            if (scheme.equals("content"))
            {
                // A content URI is copied into a new timestamped JPEG in the temp directory, so
                // the scanner always works on a local file path.
                imagePath = CardUtils.tmpDir + CardUtils.getTimestampString() + ".jpg";
                InputStream is = null;
                Cursor cursor = null;
                try
                {
                    logger.info("copy file from " + intent.getData()
                                    + " to " + imagePath);
                    is = getContentResolver().openInputStream(uri);
                    // The DATA column is queried only to check the file extension; the bytes
                    // themselves come from the opened stream.
                    String[] projection = new String[] { MediaStore.Images.ImageColumns.DATA };
                    cursor = getContentResolver().query(uri, projection, null,
                                    null, null);
                    cursor.moveToFirst();
                    String path = cursor.getString(0);
                    if (!CardUtils.isJpegFile(path.toUpperCase()))
                    {
                        // A non-JPEG source shows an error whose listener handles the exit;
                        // onCreate returns without starting the worker.
                        new AlertDialog.Builder(this)
                                        .setMessage(R.string.file_format_error)
                                        .setPositiveButton(
                                                        android.R.string.ok,
                                                        new DealImageCancelListener(
                                                                        DealImage.this))
                                        .create().show();
                        return;
                    }
                    FileOutputStream fos = new FileOutputStream(new File(
                                    imagePath));
                    byte[] buffer = new byte[1024];
                    int size = 0;
                    // Copies in 1 KB chunks until read returns 0 or less.
                    while ((size = is.read(buffer)) > 0)
                    {
                        fos.write(buffer, 0, size);
                    }
                    fos.flush();
                    fos.close();
                    is.close();
                }
                catch (IOException e)
                {
                    logger.error("IOException: " + uri + "(" + imagePath + ")", e);
                    e.printStackTrace();
                    showDialog(3);
                    return;
                }
                finally
                {
                    // The finally block runs on the early returns as well, closing the cursor and
                    // the stream.
                    if (cursor != null)
                        cursor.close();
                    CardUtils.closeQuietly(is);
                }
            }
        }

        int userAngle = 0;
        // Rotation is taken from BCREngine only when the activity is not in get_image mode.
        if (!getImage)
        {
            int orientation = BCREngine.getInstance().getCardRotation();
            cardRotated = Math.abs(orientation) == 90 || (Math.abs(orientation) == 270);
            userAngle = orientation;
        }
        else
        {
            cardRotated = false;
        }
        if (userAngle != 0)
        {
            // Turns the engine rotation into its opposite angle: 90 becomes 270, 270 becomes 90,
            // and -90 becomes 90.
            userAngle = (360 - userAngle) % 360;
        }
        originSize = CardUtils.getImageSize(imagePath);
        if (originSize != null)
        {
            // Rewrites the file at imagePath in place, rotated by userAngle.
            CardUtils.scaleBitmapFile(imagePath, userAngle, imagePath, false);
        }
        int[] newImageSize = CardUtils.getImageSize(imagePath);
        // For example, 3264x2448 scaled to 1600x1200 gives 1600/3264, about 0.49; an image that
        // grew is capped at 1.
        displayScale = Math.max(newImageSize[0], newImageSize[1]) / (float) Math.max(originSize[1], originSize[0]);
        if (displayScale > 1)
            displayScale = 1;
        
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // This first decode reads only the dimensions, which computeSampleSize needs.
        opts.inJustDecodeBounds = true;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inSampleSize = 1;
        BitmapFactory.decodeFile(imagePath, opts);
        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        // The shorter screen side is passed both as a side limit and, squared, as a pixel-count
        // limit.
        int screenEdge = screenWidth>screenHeight?screenHeight:screenWidth;
        opts.inSampleSize = CardUtils.computeSampleSize(opts, screenEdge,
                screenEdge * screenEdge);
        previewScale = 1.0f / opts.inSampleSize;
        opts.inJustDecodeBounds = false;
        // The second decode loads the actual pixels at the chosen sample size.
        originalBitmap = CardUtils.decodeFileSafe(imagePath, opts);
        imageView.setSourceBitmap(originalBitmap);

        processListener = new ScannerProgressListener(handler);
        progressBar.setMax(100);
        // The worker starts only after processListener and originalBitmap are set, because run
        // reads both.
        new Thread(this).start();

        CamCardHDApplication application = (CamCardHDApplication)getApplication();
        CamCardHDApplication.refreshAds(this);
    }

    @Override
    public void onBackPressed()
    {
        // Set first so the worker stops at its next check.
        cancelled = true;
        if (cardImagePath != null)
        {
            File cardImage = new File(cardImagePath);
            if (cardImage.exists())
                cardImage.delete();
        }
        if (fromCaptureActivity)
        {
            // When launched from capture, a get_image result is deleted along with its thumbnail;
            // otherwise capture is restarted with the same extras.
            if (getImage)
            {
                CardUtils.deleteImageAndThumbnail(imagePath);
            }
            else
            {
                Intent intent = new Intent();
                Bundle extras = getIntent().getExtras();
                if (extras != null)
                {
                    intent.putExtras(extras);
                }
                CaptureLauncher.startCapture(this, intent);
            }
        }
        super.onBackPressed();
    }

    public void run()
    {
        if (cancelled)
        {
            handler.sendEmptyMessage(100);
            return;
        }
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A delay of -1 means the CPU has not been probed yet; once a value is stored, the probe
        // is skipped.
        int delay = sPref.getInt("KEY_PROCESS_DELAY", -1);
        if (delay < 0)
        {
            // pick the processing delay from the CPU's maximum frequency
            java.lang.Process process = null;
            try
            {
                String cmd[] =
                { "cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };
                ProcessBuilder pb = new ProcessBuilder(cmd);
                process = pb.start();
                InputStream inputStream = process.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String str = reader.readLine();
                int freq = 0;
                if (str != null)
                {
                    freq = Integer.parseInt(str);
                }

                // The frequency file reports kHz, so for example 1500000 gives a delay of 5 and
                // 800000 gives 10. An empty read leaves freq at 0 and gives 10.
                if (freq >= 1000000)
                {
                    delay = 5;
                }
                else
                {
                    delay = 10;
                }
                sPref.edit().putInt("KEY_PROCESS_DELAY", delay).commit();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // The fallback value is not stored, so the next run probes again.
                delay = 10;
            }
            finally
            {
                if (process != null)
                    process.destroy();
            }
        }
        ScannerEngine.setProcessDelay(delay);
        
        logger.info("start " + System.currentTimeMillis());
        // Backs up the file before the in-place steps below change it.
        ScannerEngine.backupImageFile(imagePath);

        StringBuilder corners = new StringBuilder();

        ScannerEngine.setProcessListener(processListener);
        // Message 101 carries the step text resource in arg1 and a progress value in arg2.
        handler.sendMessage(Message.obtain(handler, 101, R.string.step_detect_bound, 0));
        int[] bound = new int[8];
        // A positive return is the handle for the later ...S calls. Zero or less ends processing
        // with message 106 and a full-image border.
        int decodeRet = ScannerEngine.decodeImageS(imagePath);
        if(decodeRet<=0)
        {
            handler.sendEmptyMessage(106);
            logger.info("decodeImageS() failed:"+decodeRet);
            // Corners run clockwise from the top-left: (0,0), (w,0), (w,h), (0,h).
            borders = new int[] { 0, 0,originSize[0], 0,originSize[0], originSize[1], 0,originSize[1] } ;
            return;
        }
        // Fills bound with four x,y corners in the coordinates of the processed image; a result
        // below 1 means no border was found.
        int bouderDetected = ScannerEngine.detectImageS(decodeRet, bound);
        if(bouderDetected<1)
        {
            handler.sendEmptyMessage(106);
            logger.info("detectBorder() no border:"+bouderDetected);
            ScannerEngine.releaseImageS(decodeRet);
            borders = new int[] { 0, 0,originSize[0], 0,originSize[0], originSize[1], 0,originSize[1] } ;
            return;
        }
        
        int[] imsize = CardUtils.getImageSize(imagePath);
        if (imsize != null)
        {
            // corners starts as "width,height," of the processed image; the trim step adds the new
            // size and the eight bound values.
            corners.append(imsize[0] + "," + imsize[1] + ",");
        }
        if (!getImage)
        {
            int[] bcrrect = BCREngine.getInstance().getCardBound();
            int bcrangle = BCREngine.getInstance().getCardRotation();
            bcrangle = (360 - bcrangle) % 360;
            logger.info("scale " + displayScale);
            borders = new int[8];
            // Builds the original-to-processed transform: scale, then rotate, then translate so
            // the rotated rectangle starts at 0,0. For example, 2000x1000 at scale 1 rotated 90
            // degrees maps to left -1000, so the translation is +1000,0. The inverse carries bound
            // back into original coordinates.
            Matrix m = new Matrix();
            m.postScale(displayScale, displayScale);
            m.postRotate(bcrangle);
            RectF r = new RectF(0, 0, originSize[0], originSize[1]);
            logger.info(bcrangle + " postTranslate " + -r.right + ","
                            + -r.bottom);
            m.mapRect(r);
            m.postTranslate(-r.left, -r.top);
            logger.info(bcrangle + " postTranslate " + -r.left + "," + -r.top);
            Matrix inverse = new Matrix();
            m.invert(inverse);
            float[] pts = new float[8];
            for (int i = 0; i < pts.length; ++i)
            {
                pts[i] = bound[i];
                logger.info("borders[" + i + "]" + bound[i]);
            }
            inverse.mapPoints(pts);
            logger.info("after map:");
            for (int i = 0; i < borders.length; ++i)
            {
                borders[i] = Math.round(pts[i]);
                logger.info("borders2[" + i + "]" + borders[i]);
            }
            // each recognized card rect needs at least 3 corners inside the detected border
            boolean inRect = true;
            logger.info("original_height:" + originSize[1]);
            // bcrrect holds eight ints per card rectangle, so width/8 rectangles are tested.
            int width = bcrrect.length;
            int length = originSize[1];
            for (int i = 0; i < width/8; ++i)
            {
                // A negative first x ends the list, and all rectangles tested so far have already
                // passed.
                if (bcrrect[i * 8 + 0] < 0)
                {
                    inRect = true;
                    break;
                }
                int counter = 0;
                // Each y value goes through CardUtils.getDifference with the original height
                // before the point-in-quad test.
                if (CardUtils.isPointInQuad(borders, bcrrect[i * 8 + 0],
                                (int) CardUtils.getDifference(bcrrect[i * 8 + 1],
                                length)))
                    ++counter;
                if (CardUtils.isPointInQuad(borders, bcrrect[i * 8 + 2],
                                (int) CardUtils.getDifference(bcrrect[i * 8 + 3],
                                length)))
                    ++counter;
                if (CardUtils.isPointInQuad(borders, bcrrect[i * 8 + 4],
                                (int) CardUtils.getDifference(bcrrect[i * 8 + 5],
                                length)))
                    ++counter;
                if (CardUtils.isPointInQuad(borders, bcrrect[i * 8 + 6],
                                (int) CardUtils.getDifference(bcrrect[i * 8 + 7],
                                length)))
                    ++counter;
                if (counter >= 3)
                {
                    inRect = true;
                }
                else
                {
                    inRect = false;
                    break;
                }
            }
            if (!inRect)
            {
                // A rejected border falls back to the full image, and the engine handle is
                // released before returning.
                borders = new int[] { 0, 0,originSize[0], 0,originSize[0], originSize[1], 0,originSize[1] } ;
                handler.sendEmptyMessage(106);
                logger.info("bcr rect not inside scanner");
                ScannerEngine.releaseImageS(decodeRet);
                return;
            }
        }
        if (bound != null)
        {
            int[] orgbound = new int[8];
            for (int i = 0; i < bound.length; i++)
            {
                // Scales the corners to the preview bitmap; for example, an x of 2000 with
                // previewScale 0.25 becomes 500.
                orgbound[i] = (int) (bound[i] * previewScale);
            }

            logger.info("finish detectbound " + System.currentTimeMillis());
            if (cancelled)
            {
                handler.sendEmptyMessage(100);
                return;
            }

            if(originalBitmap==null)
            {
                handler.sendEmptyMessage(100);
                return;
            }
            // A mutable copy is made so the listener can draw the trimmed result while
            // originalBitmap stays untouched.
            trimmedBitmap = originalBitmap.copy(Bitmap.Config.RGB_565, true);
            processListener.setBitmaps(trimmedBitmap, originalBitmap, orgbound);

            handler.sendMessage(Message.obtain(handler, 101, R.string.step_trim, 0));
            ScannerEngine.trimImageS(decodeRet, bound);
            int[] newSize = new int[2];
            int newImageRet = 0;
            // On success corners ends as "imgW,imgH,newW,newH" followed by the eight bound values.
            // A negative return drops corners, so no card position is appended later.
            newImageRet = ScannerEngine.calculateNewSize(imsize[0], imsize[1], bound, newSize);
            if (newImageRet >= 0)
            {
                corners.append(newSize[0] + "," + newSize[1]);
                for (int value : bound)
                {
                    corners.append("," + value);
                }
            }
            else
            {
                corners = null;
            }
            logger.info("finish trimimage " + System.currentTimeMillis());
        }
        if (cancelled)
        {
            handler.sendEmptyMessage(100);
            return;
        }

        // The listener is detached while the preview bitmap is enhanced and reattached before the
        // full image is enhanced.
        ScannerEngine.setProcessListener(null);
        if (trimmedBitmap != null)
        {
            // The trimmed preview is recycled and replaced by a fresh copy of the original, so the
            // preview enhancement starts from the unmodified image.
            trimmedBitmap.recycle();
        }
        trimmedBitmap = originalBitmap.copy(Bitmap.Config.RGB_565, true);
        handler.sendMessage(Message.obtain(handler, 101, R.string.step_enhance, 10));

        ScannerEngine.enhanceImage(trimmedBitmap, 1);

        ScannerEngine.setProcessListener(processListener);
        if (cancelled)
        {
            handler.sendEmptyMessage(100);
            // When cancelled, the engine handle is released without writing back over imagePath.
            ScannerEngine.releaseImageS(decodeRet);
            return;
        }
        // The enhanced preview is shown before the slower enhancement of the full image.
        imageView.setFrameBitmap(trimmedBitmap);
        int enhanceRet = ScannerEngine.enhanceImageS(decodeRet, 1);
        logger.info("enhanceFile " + enhanceRet);
        // Writes the processed image from the handle back over imagePath.
        ScannerEngine.encodeImageS(decodeRet, imagePath, 80);

        if (cancelled)
        {
            handler.sendEmptyMessage(100);
            return;
        }

        // A new timestamped temp path receives the restored image.
        cardImagePath = CardUtils.tmpDir + CardUtils.getTimestampString() + ".jpg";

        ScannerEngine.restoreImageFile(cardImagePath);

        if (corners != null)
        {
            // The card position is added only when the trim step produced a size.
            CardUtils.appendCardPosition(cardImagePath, corners.toString());
        }
        handler.sendEmptyMessage(106);

        logger.info("finish enhance " + "\tend " + System.currentTimeMillis());
        return;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Only clears the flag; it does not restart a worker that already stopped.
        cancelled = false;
    }

    final void goToEditContact()
    {
        Intent intent = new Intent(DealImage.this, EditContactActivity.class);
        // Without a card image, both keys point at imagePath; otherwise image_path is the card
        // image and trimed_image_path is the processed file.
        if (cardImagePath == null)
        {
            intent.putExtra("image_path", imagePath);
            intent.putExtra("trimed_image_path", imagePath);
        }
        else
        {
            intent.putExtra("trimed_image_path", imagePath);
            intent.putExtra("image_path", cardImagePath);
        }

        int cardAngle = BCREngine.getInstance().getCardRotation();
        // Uses the same angle inversion as onCreate to rotate borders into the rotated frame.
        cardAngle = (360 - cardAngle) % 360;
        int[] point = CardUtils.rotatePoints(borders, originSize, cardAngle);
        if (point != null)
            intent.putExtra("big_corner_image_pos", point);
        if (originSize != null)
        {
            intent.putExtra("origin_image_size", originSize);
        }
        logger.info("go2EditContactActivity file_path="
                        + imagePath + " mCardImage1024=" + cardImagePath);
        intent.putExtra("image_trimed", true);
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // The incoming extras are added last, so keys they share with the ones set above
            // replace those values.
            intent.putExtras(extras);
        }
        
        startActivity(intent);
        // Finishing here means going back from the edit screen skips this activity.
        finish();
    }

    final void showResultButtons()
    {
        // Hides the progress frame, shows the result layout, and wires the save, discard and trim
        // buttons.
        findViewById(R.id.FrameLayout01).setVisibility(View.GONE);
        findViewById(R.id.dealRelativeLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.deal_image_saveButton).setOnClickListener(new DealImageConfirmListener(this));
        findViewById(R.id.deal_image_discardButton).setOnClickListener(
                        new DealImageClearListener(this));
        findViewById(R.id.deal_image_trimButton).setOnClickListener(new DealImageClickListener(this));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        ProgressDialog dialog;
        switch (id)
        {
            // Dialog 2 is a spinner that cannot be dismissed by the user; dialog 3 reports a
            // missing or uncopyable image file and exits through its listener.
            case 2:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.save_patch_result));
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setCancelable(false);
                return dialog;
            case 3:
                return new AlertDialog.Builder(this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.dlg_title).setCancelable(false)
                                .setPositiveButton(android.R.string.ok,
                                                new DealImageExitListener(this))
                                .create();
        }
        // Ids other than 2 and 3 fall through to the default handling.
        return super.onCreateDialog(id);
    }
}
