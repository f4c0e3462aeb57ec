/*
 * Recognizes a captured card from JPEG bytes on a background thread. onPreExecute places a
 * progress bar over the camera. The engine reports progress through OcrProgressListener, then
 * postProgress, then publishProgress, which reaches updateProgress on the UI thread. On success
 * the image goes to DealImage or EditContactActivity, or the parsed fields go back to the caller
 * through sendResults. On failure the raw bytes are saved instead. onRecognized removes the bar
 * and offers a retry dialog whenever the result is not 1.
 */
package com.pelrofen.camcardhd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.bcr.AddressContactItem;
import com.android.bcr.BCREngine;
import com.android.bcr.ContactItem;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.camera.CameraHost;

import java.util.ArrayList;

class CaptureRecognizeTask extends AsyncTask<byte[], Integer, Integer>
{
	/**
	 * Host giving the context, the overlay area, intent launching and result delivery.
	 */
	CameraHost camera;
	final BcrCaptureActivity activity;
    /**
     * When true, the parsed fields go back to the caller instead of opening an editing screen.
     */
    boolean fromNewContact = false;

    ProgressBar progressBar;

    /**
     * Assigned in recognizeCard and later read by CaptureFailListener for manual input.
     */
    String imagePath;

    /**
     * Set by sendResults when the engine parsed no items; recognizeCard then turns a successful
     * recognition into a failure.
     */
    boolean noResults = false;
    
    public CaptureRecognizeTask(BcrCaptureActivity activity, CameraHost camera, boolean fromNewContact)
    {
        this.activity = activity;
    	this.camera = camera;
        this.fromNewContact = fromNewContact;
    }

    @Override
    protected void onPreExecute()
    {
    	// The bar is pinned to the bottom of the camera overlay at full width and is removed in
    	// onRecognized.
    	progressBar = (ProgressBar) View.inflate(camera.getContext(), R.layout.progressbar, null);
    	RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    	rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	camera.addOverlayView(progressBar, rl);
    	
        super.onPreExecute();
    }

    /**
     * 后台线程，执行识别名片的操作。
     * 
     * @see AsyncTask#doInBackground(Object[])
     */
    @Override
    protected Integer doInBackground(byte[]... params)
    {
        return recognizeCard(params);
    }

    protected Integer recognizeCard(byte[]... params)
    {
        BCREngine bcr = BCREngine.getInstance();

        bcr.setOnOcrListener(new OcrProgressListener(this));
        // Each run gets a fresh timestamped file under CardUtils.tmpDir, so one capture does not
        // overwrite the file of an earlier one.
        imagePath = CardUtils.tmpDir + CardUtils.getTimestampString() + ".jpg";
        boolean result = bcr.recognizeBusinessCard(params[0], imagePath);

        // The cast assumes an Activity context. The caller's action and extras choose the branch
        // below and are forwarded to the next screen.
        Activity caller = (Activity)camera.getContext();
        String actionStr = null;
        Bundle bundle = null;
        Intent intent = caller.getIntent();
        if (intent != null) {
            actionStr = intent.getAction();
            bundle = intent.getExtras();
        }
        
        if (result) {
            // An editing screen opens only when neither the flag nor the
            // com.pelrofen.bcr.NEW_CONTACT action asks for results to be returned.
            if (!fromNewContact && !"com.pelrofen.bcr.NEW_CONTACT".equals(actionStr)) {
                // With enough storage the image is opened in DealImage by file URI; otherwise the
                // path goes straight to EditContactActivity.
                if (CardUtils.hasEnoughStorage()) {
                    Intent i = new Intent(camera.getContext(), DealImage.class);
                    i.setData(Uri.parse("file://" + imagePath));
                    i.putExtra("from_capture_activity", true);
                    i.putExtra("edit_contact_from", 2);
                    if (bundle != null) {
                        i.putExtras(bundle);
                    }
                    camera.startIntent(i, true);
                } else {
                    Intent i = new Intent(camera.getContext(), EditContactActivity.class);
                    i.putExtra("edit_contact_from", 2);
                    i.putExtra("image_path", imagePath);
                    if (bundle != null) {
                        i.putExtras(bundle);
                    }
                    camera.startIntent(i, true);
                }
            } else {
                sendResults(camera);
                // An empty parse makes noResults true, so result becomes false, the task returns
                // -1, and the retry dialog appears.
                result = !noResults;
            }
        }
        else
        {
            // On failure the raw bytes are written to imagePath and rescaled, so manual input in
            // CaptureFailListener has an image file to open.
            if (CardUtils.hasEnoughStorage())
            {
                if (CardUtils.writeBytesToFile(params[0], imagePath))
                {
                    CardUtils.scaleBitmapFile(imagePath, 0, imagePath, false);
                }
            }
        }
        
        // onRecognized treats only 1 as success.
        return result ? 1 : -1;
    }

    /**
     * 发布识别进度，供识别引擎的回调在后台线程中调用。
     */
    void postProgress(Integer progress)
    {
        publishProgress(progress);
    }

    /**
     * 前端线程更新进度条。
     * 
     * @see AsyncTask#publishProgress(Object[])
     * @see AsyncTask#onProgressUpdate(Object[])
     */
    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        updateProgress(progress);
    }

    protected void updateProgress(Integer... progress)
    {
        super.onProgressUpdate(progress);
        // Only the first published value is shown.
        progressBar.setProgress(progress[0]);
    }

    /**
     * 前端线程中，完成名片识别之后，显示触发事件。
     * 
     * @see AsyncTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute(Integer result)
    {
        onRecognized(result);
    }

    protected void onRecognized(Integer result)
    {
        camera.removeView(progressBar);
        if (result != 1)
        {
            showRetryDialog();
        }

        super.onPostExecute(result);
    }

    private void showRetryDialog()
    {
        
        DialogInterface.OnClickListener listener = new CaptureFailListener(this);
        // The dialog cannot be cancelled, so the user must choose recapture (positive) or manual
        // input (neutral), both handled by CaptureFailListener.
        new AlertDialog.Builder(camera.getContext())
                .setTitle(R.string.regfailed_failed_prompt)
                .setMessage(R.string.regfailed_failed_prompt_detail)
                .setPositiveButton(R.string.recapture_btn_label, listener)
                .setNeutralButton(R.string.hand_input_btn_label, listener)
                .setCancelable(false).create().show();
    }

    void sendResults(CameraHost camera)
    {

        // Runs of adjacent items with the same default id become one String[] extra keyed by
        // getVcardLabel(id). For example, ids 1,1,3 give label(1) with two strings and label(3)
        // with one.
        ArrayList<ContactItem> resultArray = BCREngine.getInstance().parseBcrResults();

        Intent i = new Intent();
        ArrayList<String> array = new ArrayList<String>();
        // With a null or empty list no result is delivered and the camera is not finished.
        if (resultArray == null || resultArray.size() <= 0) {
            noResults = true;
            return;
        } else {
            byte lastItemId = resultArray.get(0).getDefaultId();
            for (int j = 0; j < resultArray.size(); j++) {
                ContactItem contactItem = resultArray.get(j);
                // 如果属性ID不同，表示需要另外保存另外一个属性了，同样的属性
                // 就继续加入到当前的属性中
                if (lastItemId != contactItem.getDefaultId()) {

                    String[] nameStrings = array.toArray(new String[array
                            .size()]);
                    i.putExtra(CardUtils.getVcardLabel(lastItemId), nameStrings);
                    array.clear();

                    lastItemId = contactItem.getDefaultId();
                }

                // Items with default id 11 are cast to AddressContactItem and split by
                // BCREngine.ParseAddress; if parsing returns null, the item is dropped.
                if (contactItem.getDefaultId() == 11) {
                    AddressContactItem item = ((AddressContactItem) contactItem);

                    String[] addrContent = BCREngine.ParseAddress(item
                            .getContent());
                    // 如果成功解析地址字符串
                    if (addrContent != null) {
                        // 解code字段会存在无法解出的情况，所以在此做判断过滤
                        if (addrContent[3] != null
                                && addrContent[3].length() < 1
                                && item.postCodeItem != null) {
                            addrContent[3] = new String(
                                    item.postCodeItem.getContent());
                        }

                        // The five parts are joined with semicolons, for example "a;b;c;d;e"; null
                        // parts appear as the text "null".
                        String concatAddr = addrContent[0] + ";"
                                + addrContent[1] + ";" + addrContent[2] + ";"
                                + addrContent[3] + ";" + addrContent[4];
                        // 将地址作为一个属性加入
                        array.add(concatAddr);
                    }
                } else {
                    array.add(contactItem.getContent());
                }
            }

            // The loop writes a run only when the id changes, so the final run is written here.
            String[] nameStrings = array.toArray(new String[array.size()]);
            i.putExtra(CardUtils.getVcardLabel(lastItemId), nameStrings);
        }
        // -1 is the value of Activity.RESULT_OK.
        camera.finishWithResult(i, -1);
    }

    
}
