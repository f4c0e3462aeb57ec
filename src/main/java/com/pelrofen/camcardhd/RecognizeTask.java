/*
 * Recognizes a card from an image file path on a background thread, using the activity's progress
 * dialog with id 1. The task is its own engine listener: onOcrProgressUpdated publishes steps that
 * updateProgress shows at ten times their value. showResult moves to the next step on result 1.
 * Otherwise it shows the engine's message, may restart capture, and shows a failure dialog handled
 * by RecognizeFailListener.
 */
package com.pelrofen.camcardhd;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.android.bcr.BCREngine;
import com.pelrofen.camcardhd.model.CaptureLauncher;
import com.pelrofen.camcardhd.model.CardUtils;

class RecognizeTask extends AsyncTask<String, Integer, Integer> implements BCREngine.OnOcrListener
{
	final ViewImageActivity activity;
	
	RecognizeTask(ViewImageActivity activity)
	{
		this.activity = activity;
	}
	
    @Override
	protected void onPreExecute()
    {
        // Assumes dialog id 1 makes activity.progressDialog ready before the reset to 0.
        activity.showDialog(1);
        activity.progressDialog.setProgress(0);
    }

    /**
     * 后台线程，执行识别名片的操作。
     *
     * @see AsyncTask#doInBackground(Object[])
     */
    @Override
	protected Integer doInBackground(String... params)
    {
        return recognizeCard(params);
    }

    protected Integer recognizeCard(String... params)
    {
        BCREngine bcr = BCREngine.getInstance();
        // A missing engine counts as failure, and the -1 leads to the failure path in showResult.
        if (bcr == null)
        {
            return -1;
        }
        else
        {
            bcr.setOnOcrListener(this);
            int result = bcr.recognizeBusinessCardFromFile(params[0]);
            // The listener is cleared after the call so that later engine callbacks no longer
            // reach this task.
            bcr.setOnOcrListener(null);
            return result;
        }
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
        // Engine steps are multiplied by ten: step 7 shows as 70.
        activity.progressDialog.setProgress(progress[0] * 10);
    }

    /**
     * 前端线程中，完成名片识别之后，显示触发事件。
     *
     * @see AsyncTask#onPostExecute(Object)
     */
    @Override
	protected void onPostExecute(Integer result)
    {
        showResult(result);
    }

    protected void showResult(Integer result)
    {
        try
        {
            // Dismissing may throw if the dialog is no longer shown, so the exception is printed
            // and ignored.
            activity.dismissDialog(1);
        }
        catch (Exception ex1)
        {
            ex1.printStackTrace();
        }

        if (result == 1)
        {
            CardUtils.logInfo("ViewImageActivity", "on recognize success");
            activity.goToNextStep(false);
        } else
        {
            // 识别失败弹出对话框
            String msg = activity.getString(BCREngine.OcrResultToStringId(result));
            if (msg != null)
            {
                Toast.makeText(activity.getBaseContext(), msg,
                        Toast.LENGTH_LONG).show();
            }

            // 如果是通过拍照进入的当前页面，那么需要重新启动拍照
            if (activity.fromCaptureActivity)
            {
                Intent intent = new Intent();
                Bundle bundle = activity.getIntent().getExtras();
                if (bundle != null)
                {
                    intent.putExtras(bundle);
                }
                CaptureLauncher.startCapture(activity, intent);
            }

            
            final RecognizeFailListener listener = new RecognizeFailListener(this);
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.regfailed_failed_prompt)
                    .setMessage(R.string.regfailed_failed_prompt_detail)
                    .setPositiveButton(android.R.string.cancel, listener)
                    .setNeutralButton(R.string.hand_input_btn_label, listener)
                    .setCancelable(false)
                    .create().show();
        }
    }
    

    /**
     * 识别引擎的回调函数，更新进度。
     *
     * @see BCREngine.OnOcrListener#onOcrProgressUpdated(int)
     */
    public boolean onOcrProgressUpdated(int progress)
    {
        // The engine calls this on the background thread; publishProgress moves the value to
        // onProgressUpdate on the UI thread.
        publishProgress(progress);
        return true;
    }

}
