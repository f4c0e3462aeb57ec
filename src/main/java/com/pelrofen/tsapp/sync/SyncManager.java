package com.pelrofen.tsapp.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.cloud.ChangeRecord;
import com.pelrofen.cloud.EurekaClient;
import com.pelrofen.e.error.TianshuException;
import com.pelrofen.e.error.UnspecifiedTianshuException;
import com.pelrofen.sync.FileSyncAdapter;
import com.pelrofen.sync.FolderSync;
import com.pelrofen.sync.SyncAdapter;
import com.pelrofen.sync.SyncListener2;
import com.pelrofen.sync.SyncStatus;
import com.pelrofen.tsapp.AesDecryptUtil;
import com.pelrofen.tsapp.CamCardUtil;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the syncs SyncService asks for, one at a time on its own thread. A sync logs in with the
 * stored account, then syncs the group, card and image folders (groups first, so that the cards
 * find their groups), reports progress through onSyncComplete and the end result through
 * onSyncFailure (code 200 when all went well), and stores last_sync_time.
 * <p>
 * Messages: what 102 runs at once, 100 after a short delay, which also folds a burst of requests
 * into one sync; 100 runs only on Wi-Fi while KEY_SYNC_ON_WIFI is set. arg1 is the sync type
 * (0 all, 1 groups, 2 images), arg2 a folder revision a message reported (used when above 0).
 */
public class SyncManager {
    static final int SYNC_NORMAL = 100;
    static final int SYNC_AT_ONCE = 102;
    static final long NORMAL_DELAY = 3000;
    /** A pass that asks to be repeated is repeated at most this many times in a row. */
    static final int MAX_RETRIES = 3;

    static SyncManager instance;

    final Context context;
    final Handler handler;
    final CopyOnWriteArrayList<SyncListener> listeners = new CopyOnWriteArrayList<SyncListener>();
    volatile int syncing = 0;
    int retries = 0;
    int pendingType = 0;

    public static synchronized SyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new SyncManager(context.getApplicationContext());
        }
        return instance;
    }

    SyncManager(Context context) {
        this.context = context;
        HandlerThread thread = new HandlerThread("SyncManager");
        thread.start();
        handler = new SyncHandler(this, thread);
    }

    public synchronized void sendSyncMessage(Message message) {
        Message msg = handler.obtainMessage(message.what, message.arg1, message.arg2);
        if (message.what == SYNC_AT_ONCE) {
            handler.sendMessage(msg);
        } else {
            // a waiting normal sync of another type becomes a sync of everything
            if (handler.hasMessages(SYNC_NORMAL) && pendingType != msg.arg1) {
                msg.arg1 = 0;
                msg.arg2 = 0;
            }
            pendingType = msg.arg1;
            handler.removeMessages(SYNC_NORMAL);
            handler.sendMessageDelayed(msg, NORMAL_DELAY);
        }
    }

    /**
     * Drops the waiting syncs and stops the running one at its next upload or download step.
     */
    public void cancelAll() {
        handler.removeCallbacksAndMessages(null);
        EurekaClient.setCancelled(true);
    }

    public void addListener(SyncListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SyncListener listener) {
        listeners.remove(listener);
    }

    /**
     * 1 while a sync runs, else 0.
     */
    public int isSyncing() {
        return syncing;
    }

    void handleSync(Message msg) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (msg.what == SYNC_NORMAL && prefs.getBoolean("KEY_SYNC_ON_WIFI", true)
                && CardUtils.getNetworkType(context) != ConnectivityManager.TYPE_WIFI) {
            CamCardUtil.logDebug("SyncManager", "waiting for Wi-Fi");
            return;
        }
        syncing = 1;
        SyncStatus result;
        try {
            result = sync(prefs, msg.arg1, msg.arg2);
        } finally {
            syncing = 0;
        }
        boolean again = result.getWaitTime() >= 0 && retries < MAX_RETRIES;
        if (again) {
            retries++;
            handler.sendMessageDelayed(handler.obtainMessage(SYNC_AT_ONCE, msg.arg1, 0),
                    result.getWaitTime());
        } else {
            retries = 0;
        }
        // a pass repeated at once is not reported on its own
        if (again && result.getWaitTime() == 0) {
            return;
        }
        if (result.getCode() == 200) {
            prefs.edit().putLong("last_sync_time", System.currentTimeMillis()).commit();
        }
        for (SyncListener l : listeners) {
            l.onSyncFailure(result);
        }
    }

    SyncStatus sync(SharedPreferences prefs, int type, int revision) {
        String account = prefs.getString("Account", null);
        String password = prefs.getString("Password", null);
        long accountId = prefs.getLong("Account_ID", -1);
        String uid = prefs.getString("Account_UID", null);
        if (!prefs.getBoolean("KEY_SYNC", false) || TextUtils.isEmpty(account)
                || TextUtils.isEmpty(password) || accountId == -1 || uid == null) {
            return failure(-400);
        }
        if (!isConnected()) {
            return failure(-101);
        }
        EurekaClient.setCancelled(false);
        try {
            String pwd = AesDecryptUtil.decryptHex(account, password);
            String client = "Android-" + Build.MODEL;
            String clientId = CamCardUtil.getOuterUtil().getAppDir();
            String clientApp = CamCardUtil.getOuterUtil().getThumbnailDir();
            try {
                EurekaClient.login(account, pwd, client, clientId, clientApp);
            } catch (UnspecifiedTianshuException e) {
                EurekaClient.login(account, pwd, client, clientId, clientApp);
            }
        } catch (TianshuException e) {
            CamCardUtil.logInfo("SyncManager", "login failed " + e.getCode());
            return failure(e.getCode());
        } catch (Exception e) {
            // the stored password does not decrypt
            CamCardUtil.logInfo("SyncManager", "stored password", e);
            return failure(206);
        }

        SyncAdapter[] adapters;
        switch (type) {
            case 1:
                adapters = new SyncAdapter[]{new GroupSync(context, accountId)};
                break;
            case 2:
                adapters = new SyncAdapter[]{imageAdapter(uid)};
                break;
            default:
                adapters = new SyncAdapter[]{new GroupSync(context, accountId),
                        new CardSyncAdapter(context, accountId), imageAdapter(uid)};
                break;
        }
        SyncStatus result = null;
        float weight = 100f / adapters.length;
        for (int i = 0; i < adapters.length; i++) {
            // a revision from a message belongs to the folder the message named: type 1 or 2
            // name one folder, type 0 the card folder
            boolean named = type != 0 || adapters[i] instanceof CardSyncAdapter;
            int giveRev = named && revision > 0 ? revision : -1;
            result = FolderSync.syncFolder(adapters[i], new ProgressForwarder(this, i * weight, weight),
                    giveRev, -1);
            if (result.getCode() != 200 || result.getWaitTime() >= 0) {
                break;
            }
        }
        return result;
    }

    FileSyncAdapter imageAdapter(String uid) {
        return FileSyncAdapter.getInstance(CamCardUtil.appDir + uid + "/", CamCardUtil.imageFolderName);
    }

    boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static SyncStatus failure(int code) {
        SyncStatus status = new SyncStatus();
        status.setCode(code);
        return status;
    }

    /**
     * Passes a folder's progress on to the listeners, weighted by the folder's share of the sync.
     */
    static final class ProgressForwarder implements SyncListener2 {
        final SyncManager manager;
        final float base;
        final float weight;

        ProgressForwarder(SyncManager manager, float base, float weight) {
            this.manager = manager;
            this.base = base;
            this.weight = weight;
        }

        @Override
        public void onStateChanged(SyncStatus state) {
            state.setWeight(base, weight);
            for (SyncListener l : manager.listeners) {
                l.onSyncComplete(state);
            }
        }

        @Override
        public void onItemSynced(ChangeRecord item, int code) {
            CamCardUtil.logDebug("SyncManager", "synced " + item + ": " + code);
        }
    }

    static final class SyncHandler extends Handler {
        final SyncManager manager;

        SyncHandler(SyncManager manager, HandlerThread thread) {
            super(thread.getLooper());
            this.manager = manager;
        }

        @Override
        public void handleMessage(Message msg) {
            manager.handleSync(msg);
        }
    }
}
