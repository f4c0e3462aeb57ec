/*
 * Base fragment that logs each lifecycle callback under the "LIFECYCLE" tag, then calls the
 * Fragment implementation with the same arguments and returns its result unchanged. Each message
 * starts with the runtime subclass's simple name, so every fragment that extends this one is told
 * apart in the log. onActivityResult also logs the request code, result code and intent, and
 * startActivity logs the intent before starting it.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrofen.camcardhd.model.CardUtils;

public class HDFragment extends Fragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // getClass() returns the runtime subclass, so the log names the concrete fragment rather
        // than HDFragment.
        CardUtils.logInfo("LIFECYCLE", getClass().getSimpleName() +":onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CardUtils.logInfo("LIFECYCLE", getClass().getSimpleName() +":onActivityResult,requestCode=" + requestCode + 
                ",resultCode=" + resultCode  + ",data=" + data );
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        CardUtils.logInfo("LIFECYCLE", getClass().getSimpleName() +":onAttach");
        super.onAttach(activity);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        CardUtils.logInfo("LIFECYCLE", getClass().getSimpleName() +":onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CardUtils.logInfo("LIFECYCLE", getClass().getSimpleName() +":onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        CardUtils.logInfo("LIFECYCLE", getClass().getSimpleName() +":onCreateView");
        // The base Fragment returns null here, so subclasses that show a UI must override this and
        // build their own view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        CardUtils.logInfo("LIFECYCLE", getClass().getSimpleName() +":onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        CardUtils.logInfo("LIFECYCLE", getClass().getSimpleName() +":onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        CardUtils.logInfo("LIFECYCLE", getClass().getSimpleName() +":onDetach");
        super.onDetach();
    }

    @Override
    public void onPause() {
        CardUtils.logInfo("LIFECYCLE", getClass().getSimpleName() +":onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        CardUtils.logInfo("LIFECYCLE", getClass().getSimpleName() +":onResume");
        super.onResume();
    }

    @Override
    public void onStart() {
        CardUtils.logInfo("LIFECYCLE", getClass().getSimpleName() +":onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        CardUtils.logInfo("LIFECYCLE", getClass().getSimpleName() +":onStop");
        super.onStop();
    }

    /**
     * Only the single-argument startActivity is overridden here, so other ways of starting an
     * activity are not logged by this class.
     */
    @Override
    public void startActivity(Intent intent) {
        CardUtils.logInfo("LIFECYCLE", getClass().getSimpleName() +":startActivity,intent=" + intent);
        super.startActivity(intent);
    }

}
