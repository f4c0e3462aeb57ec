/*
 * One-shot media scan of one file. The constructor connects. onMediaScannerConnected scans the
 * path with the mime type. onScanCompleted posts a message with the resulting URI to the handler,
 * then disconnects and drops its references.
 */
package com.pelrofen.camcardhd;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
	final CamCardHDApplication application;
	
    private Context context;
    private String path;
    private String mimeType;
    private Handler handler;
    private int what, arg;
    /**
     * Created in the constructor and set to null after the scan, so each instance scans once.
     */
    private MediaScannerConnection connection;

    public MediaScanClient(CamCardHDApplication application, Context context, Handler handler, int what, int arg, 
    		String path, String mimeType) {
    	this.application = application;
    	
        this.context = context;
        this.path = path;
        this.mimeType = mimeType;
        this.handler = handler;
        this.what = what;
        this.arg = arg;
        connection = new MediaScannerConnection(this.context, this);
        // MediaScannerConnection.connect is asynchronous, so the logged time covers only the call,
        // not the wait for the connection.
        long start = System.currentTimeMillis();
        connection.connect();
        long end = System.currentTimeMillis();
        Log.d("CamCardHDApplication", "connect spend time is " + (end - start));
    }

    @Override
    public void onMediaScannerConnected() {
        connection.scanFile(path, mimeType);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        Log.i("CamCardHDApplication", "return the registered uri:("
		+ uri + ",path:" + path + ")");
        if (handler != null) {
            // Message fields are what, arg1 = arg, arg2 = 0 and obj = the URI, which may be null
            // if the scan did not register the file.
            handler.obtainMessage(what, arg, 0, uri).sendToTarget();
        }
        connection.disconnect();
        // Clearing the context and handler after disconnecting lets them be released even if this
        // client object is kept.
        connection = null;
        context = null;
        handler = null;
    }
};
