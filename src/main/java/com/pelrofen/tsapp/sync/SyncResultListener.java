/*
 * Turns sync service callbacks into feedback on the settings fragment. Every callback first calls
 * showSyncDialog, which posts a SyncRunnable to the UI thread only when the fragment's
 * syncPreference is set. Failures then choose a notification or a toast by status code, and each
 * toast is also posted to the UI thread.
 */
package com.pelrofen.tsapp.sync;

import android.content.Context;

import com.pelrofen.camcardhd.CamCardHDApplication;
import com.pelrofen.sync.SyncStatus;

class SyncResultListener implements SyncListener{
    final SyncSettingFragment fragment;
    SyncResultListener(SyncSettingFragment fragment){
        this.fragment = fragment;
    }
    
    @Override
    public void onSyncError(int errorCount) {
        showSyncDialog(false, -1);
    }

    @Override
    public void onSyncFailure(SyncStatus reason) {
        showSyncDialog(false, 101);
        // Codes -302 and 206 notify an email and password mismatch. Codes -101 to -103 show the
        // network toast, and -104 shows the database-full toast. Codes -300, -301 and -400 add
        // nothing, 200 shows the completion toast, and any other code shows the generic failure
        // toast.
        switch(reason.getCode()){
        case -302:
        case 206:
            CamCardHDApplication.notifyEmailPwdNoMatch((Context) fragment.getActivity());
            break;
        case -103:
        case -102:
        case -101:
            fragment.getActivity().runOnUiThread(new NetworkErrorToast(this));
            break;
        case -104:
            fragment.getActivity().runOnUiThread(new DbFullToast(this));
            break;
        case -400:
        case -301:
        case -300:
            break;
        case 200:
            fragment.getActivity().runOnUiThread(new SyncCompleteToast(this));
            break;
        default:
            fragment.getActivity().runOnUiThread(new SyncFailedToast(this));
        }
    }

    @Override
    public void onSyncComplete(SyncStatus status) {
        // The weighted progress is cast to int, dropping any fraction. Errors pass -1 instead, and
        // failures pass 101.
        showSyncDialog(true, (int)status.getWeightedProgress());
    }

    void showSyncDialog(boolean complete, int param){
        if(fragment.syncPreference!=null){
            fragment.getActivity().runOnUiThread(new SyncRunnable(this, complete, param));
        }
    }
}
