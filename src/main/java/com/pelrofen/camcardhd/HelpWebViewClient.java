/*
 * Copies the WebView's page title into the HelpActivity title each time a page finishes loading.
 * The second argument, named method, carries the URL and is unused.
 */
package com.pelrofen.camcardhd;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class HelpWebViewClient extends WebViewClient {

    final HelpActivity activity;

    HelpWebViewClient(HelpActivity activity1) {
        activity = activity1;
    }

    public void onPageFinished(WebView webview, String method) {
        activity.setTitle(webview.getTitle());
    }
}
