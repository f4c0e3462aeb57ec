/*
 * Runs OCR in the background on a rectangle the user selected on a card image, and returns the
 * cleaned text to the hosting activity. onPreExecute shows a spinner that cannot be cancelled.
 * recognize maps the on-screen selection back to image pixels and calls BCREngine on either the
 * trimmed card image or the original photo. showResult cleans the text and finishes the activity
 * with an Intent carrying the rect type, the text and the corner positions. The fragment's
 * selectRect and cropRect are overwritten as working state during the mapping.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.bcr.BCREngine;
import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.util.CoornidateTransform;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class RectRecognizeTask extends AsyncTask<Void, Integer, Integer> {

    private static final String TAG = "RectRecognizeFragment";

    /**
     * Written by recognize on the background thread and read by showResult on the UI thread after
     * doInBackground returns; an empty value means failure.
     */
    private String recognizedText = "";
    private ProgressDialog progressDialog;
    /**
     * Type array from the caller; only element 0 is checked, where 5 or 7 selects single-line
     * cleanup.
     */
    private int[] rectType;
    /**
     * Eight ints holding the crop's four x,y corners in trimmed-image pixels, in the order
     * top-left, top-right, bottom-right, bottom-left.
     */
    private int[] rectPos;
    final RectRecognizeFragment fragment;
    
    @Override
    protected Integer doInBackground(Void... paramArrayOfVoid) {
        return recognize(paramArrayOfVoid);
    }
    
    public RectRecognizeTask(RectRecognizeFragment fragment, int[] paramArgs) {
        this.fragment = fragment;
        rectType = paramArgs;
    }

    @Override
    protected void onPostExecute(Integer result) {
        showResult(result);
    }

    protected void showResult(Integer result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Failure is judged only from an empty recognizedText, which also covers the -1 paths that
        // leave it empty.
        if (TextUtils.isEmpty(recognizedText)) {
            Toast.makeText(fragment.activity, R.string.regfailed_failed_prompt,
                           Toast.LENGTH_LONG).show();
        } else {
            CardUtils.logInfo(TAG, "rect content1:" + recognizedText);
            boolean isSingleline = rectType[0] == 5
                                   || rectType[0] == 7;
            // The engine output is parsed as HTML, so tags and entities are removed before the
            // cleanup below.
            recognizedText = Html.fromHtml(recognizedText).toString();
            if (isSingleline) {
                recognizedText = recognizedText.trim();
                // Single-line fields drop the space after each period, so 'a. b. c' becomes
                // 'a.b.c'.
                recognizedText = recognizedText.replace(". ", ".");
            } else {
                // Multi-line text: each run of newlines, optionally with a tab before each one,
                // collapses to one newline (for example, '\n\t\n\n' becomes '\n'); each remaining
                // run of tabs becomes one space.
                Matcher matcher = Pattern.compile("(\n|\t\n)+")
                        .matcher(recognizedText);
                recognizedText = matcher.replaceAll("\n");
                matcher = Pattern.compile("\t+").matcher(recognizedText);
                recognizedText = matcher.replaceAll(" ");
            }

            // Everything up to the first ASCII colon, or if there is none the full-width colon, is
            // dropped as a label, so 'Tel: 123' becomes '123'. A colon at index 0 is kept, because
            // i must be positive.
            int i = recognizedText.indexOf(":");
            if (i < 0) {
                i = recognizedText.indexOf("：");
            }
            if (i > 0) {
                recognizedText = recognizedText.substring(i + 1);
            }
            recognizedText = recognizedText.trim();
            CardUtils.logInfo(TAG, "rect content2:" + recognizedText);

            
            Intent intent = new Intent();
            intent.putExtra("rect_type", rectType);
            intent.putExtra("rect_content", recognizedText);
            intent.putExtra("rect_pos", rectPos);
            
            
            // The host is cast to EditRectRecogActivity; a detached or finishing activity receives
            // no result.
            RectRecognizeFragment.EditRectRecogActivity recogActivity =
                    (RectRecognizeFragment.EditRectRecogActivity) fragment.getActivity();
            if (recogActivity != null && !recogActivity.isFinishing()) {
                recogActivity.finishWithResult(intent);
            }
        }
    }
    


    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(fragment.activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(fragment.getResources().getString(R.string.string_recog_progress_title));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Returns -1 when an image size cannot be read or nothing is recognized, and 1 otherwise.
     */
    protected Integer recognize(Void... params) {
        int[] size = CardUtils.getImageSize(fragment.trimmedImagePath);
        if (size == null) {
            return -1;
        }

        String imagePath = null;
        float x1 = 0;
        float y1 = 0;
        float x2 = 0;
        float y2 = 0;

        // The selection starts in view coordinates; inverting the ImageView matrix maps it into
        // drawable coordinates in cropRect.
        fragment.selectView.getRect(fragment.selectRect);

        Matrix imgMatrix = fragment.imageView.getImageMatrix();
        Matrix inverse = new Matrix();
        imgMatrix.invert(inverse);

        inverse.mapRect(fragment.cropRect, fragment.selectRect);
        CardUtils.logInfo(
                TAG,
                "Rect:" + fragment.selectRect.left + ","
                        + fragment.selectRect.top + "," + fragment.selectRect.right
                        + "," + fragment.selectRect.bottom);

        // The matrix is reused to scale cropRect by fragment.scale; with a scale of 2, a box 100
        // wide becomes 200 wide.
        inverse.reset();
        inverse.postScale(fragment.scale, fragment.scale);
        inverse.mapRect(fragment.cropRect);

        // For a rotation that is not a multiple of 180, such as 90, width and height are swapped
        // before the rotation matrix is built, so an 800x500 image is passed as 500x800.
        int compareSize[] = size;
        if (fragment.cardRotation % 180 != 0) {
            compareSize = new int[] { size[1], size[0] };
        }

        Matrix rotateMatrix = CardUtils.getRotationMatrix(fragment.cardRotation, compareSize);
        rotateMatrix.mapRect(fragment.cropRect);

        CardUtils.logInfo(TAG, "trim card bound:" + size[0] + "," + size[1]);
        CardUtils.logInfo(
                TAG,
                fragment.cardRotation + "," + fragment.cropRect.left + "," + fragment.cropRect.top + "," + fragment.cropRect.right
                        + "," + fragment.cropRect.bottom);

        rectPos = new int[] {
                (int) fragment.cropRect.left, (int) fragment.cropRect.top, 
                (int) fragment.cropRect.right,
                (int) fragment.cropRect.top, 
                (int) fragment.cropRect.right,
                (int) fragment.cropRect.bottom, 
                (int) fragment.cropRect.left,
                (int) fragment.cropRect.bottom };

        // When both originImageSize and bigCornerPos are set, the region is mapped onto the
        // original photo instead of the trimmed image.
        if (fragment.originImageSize != null && fragment.bigCornerPos != null) {
            imagePath = fragment.imagePath;
            int[] newPos = new int[8];
            
            // Passes the trimmed image's own four corners, bigCornerPos and rectPos to
            // CoornidateTransform, which fills newPos with eight coordinates.
            CoornidateTransform.transform(new int[]{0, 0, size[0], 0,size[0], size[1],0,size[1]}, 
                    fragment.bigCornerPos, rectPos, newPos);

            float[] values = new float[8];
            if (newPos != null && newPos.length > 0) {
                for (int i = 0; i < newPos.length; i++) {
                    values[i] = newPos[i];
                    CardUtils.logInfo(TAG, i + ":" + newPos[i] + "," + fragment.bigCornerPos[i]);
                }
            }

            Matrix transMatrix = new Matrix();
            int[] oriSize = CardUtils.getImageSize(fragment.imagePath);
            if (oriSize == null) {
                return -1;
            }
            // Points are rescaled by the file's longer side over originImageSize's longer side,
            // e.g. 4000/2000 = 2; using the longer sides makes the ratio the same in either
            // orientation.
            float ratio = 1.0f * Math.max(oriSize[0], oriSize[1])
                    / Math.max(fragment.originImageSize[0], fragment.originImageSize[1]);
            transMatrix.postScale(ratio, ratio);
            transMatrix.mapPoints(values);
            // Starting from the first point, the loop takes the axis-aligned bounding box of the
            // four mapped corners, because the mapped shape need not be a rectangle.
            x1 = values[0];
            y1 = values[1];
            x2 = values[0];
            y2 = values[1];

            for (int i = 0; i < values.length; i += 2) {
                x1 = Math.min(values[i], x1);
                y1 = Math.min(values[i + 1], y1);
                x2 = Math.max(values[i], x2);
                y2 = Math.max(values[i + 1], y2);
            }
        } else {
            // Without those values, the crop is used directly on the trimmed image.
            imagePath = fragment.trimmedImagePath;
            x1 = fragment.cropRect.left;
            y1 = fragment.cropRect.top;
            x2 = fragment.cropRect.right;
            y2 = fragment.cropRect.bottom;
        }
        CardUtils.logInfo(TAG, "Rect recog=" + imagePath + ":" + x1 + ":" + y1 + ":" + x2 + ":" + y2);

        BCREngine engine = BCREngine.getInstance();
        // With no engine instance, recognizedText stays empty and the task reports failure.
        if (engine != null && imagePath != null) {
            // The region is passed as x, y, width and height, each truncated to an int.
            recognizedText = engine
                    .recognizePageRegion(imagePath, 0, (int) x1, (int) y1,
                             (int) (x2 - x1),  (int) (y2 - y1));
        }

        return TextUtils.isEmpty(recognizedText) ? -1 : 1;
    }

}
