package com.pelrofen.camcardhd;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * The help pages in a WebView; the title follows the page shown.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new HelpWebViewClient(this));
        setContentView(webView);
        webView.loadUrl("file:///android_asset/help.html");
    }
}
