/*
 * Runs queued work on a background HandlerThread created once in onCreate. Each start command
 * becomes a message sent to ImageRegisterHandler on that thread's looper, with what set to 11, the
 * start id in arg1 and the intent extras in obj. If posting fails, for example when a sticky
 * restart delivers a null intent, the stack trace is printed and the service stops itself.
 */
package com.pelrofen.camcardhd.model;

import android.app.Service;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

public class ImageRegisterService extends Service {
    volatile ImageRegisterHandler handler;
    volatile Looper looper;

    /**
     * The service is used only through start commands; binding returns no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        CardUtils.logError("ImageRegisterService", "onCreate");
        HandlerThread thread = new HandlerThread("ImageRegisterService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        this.looper = thread.getLooper();
        this.handler = new ImageRegisterHandler(this, this.looper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CardUtils.logError("ImageRegisterService", "onStartCommand startId=" + startId);
        try {
            Message msg = this.handler.obtainMessage();
            msg.what = 11;
            msg.arg1 = startId;
            msg.obj = intent.getExtras();
            this.handler.sendMessage(msg);
        } catch (NullPointerException e) {
            e.printStackTrace();
            stopSelf();
        } catch (RuntimeException e2) {
            e2.printStackTrace();
            stopSelf();
        }
        // START_STICKY asks the system to recreate the service after it is killed, possibly
        // passing a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        CardUtils.logError("ImageRegisterService", "onDestroy");
    }
}
