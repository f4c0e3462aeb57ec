package com.pelrofen.camcardhd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.cloud.EurekaClient;
import com.pelrofen.cloud.ServerResult;
import com.pelrofen.e.error.TianshuException;

import java.util.Locale;

/**
 * Asks the cloud for a newer version (CheckUpdateTask) and offers its download.
 */
public class UpdateAppActivity extends Activity implements View.OnClickListener {

    View progressView;
    View cancelButton;
    View updateButton;
    TextView messageView;
    String downloadUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_app);
        progressView = findViewById(R.id.update_progress);
        messageView = (TextView) findViewById(R.id.update_message);
        cancelButton = findViewById(R.id.update_cancel);
        updateButton = findViewById(R.id.update_ok);
        cancelButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        new CheckUpdateTask(this).execute(new String[0]);
    }

    @Override
    public void onClick(View v) {
        if (v == updateButton) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
        }
        finish();
    }

    /**
     * Sends a report of the given type (here "update") to the download server. 0 when the server
     * answered; the update address it named, if any, is kept by the application (isEnabledFlag,
     * getAppKey). Otherwise the error code.
     */
    static int sendReport(Context context, String type, String data, boolean isFull) {
        try {
            ServerResult result = EurekaClient.queryUpdates(isFull ? "CamCardHD" : "CamCardHDLite",
                    CamCardHDApplication.deviceId, "", "Android", Locale.getDefault().toString(),
                    Build.VERSION.RELEASE, Build.MODEL, CamCardHDApplication.appVersion, null,
                    CamCardHDApplication.clientId, type, null, null, 0);
            CamCardHDApplication.updateEnabled = result.hasUrl();
            CamCardHDApplication.updateUrl = result.getUrl();
            return 0;
        } catch (TianshuException e) {
            CardUtils.logException("UpdateAppActivity", "update report failed", e);
            return e.getCode();
        }
    }
}
