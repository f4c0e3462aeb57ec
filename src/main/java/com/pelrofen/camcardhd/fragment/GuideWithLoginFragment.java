/*
 * Guide screen with pages in a ViewPager, a page indicator that tracks them, and buttons for
 * login, register and a downgrade prompt handled through onClick. onAttach records in
 * hasExistingDb whether a camcardpad.db database file already exists for the activity. The
 * setting_guide preference picks the first page: page 0 when it is true or missing, page 2
 * otherwise. Login and register replace whatever fragment sits in fragment_stub, and do nothing
 * when the activity has no such view.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.camcardhd.view.Indicator;
import com.pelrofen.tsapp.HDLoginAccountFragment;
import com.pelrofen.tsapp.RegisterAccountFragment;

import java.io.File;

public class GuideWithLoginFragment extends Fragment implements View.OnClickListener  {
    
    /**
     * Set only in onAttach. If the path lookup throws, the error is logged and the flag stays
     * false.
     */
    boolean hasExistingDb = false;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            File file = activity.getDatabasePath("camcardpad.db");
            if (file != null && file.exists()) {
                hasExistingDb = true;
            }
        } catch (Exception e) {
            CardUtils.logException("", "", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.guide, null);
        
        ViewPager pager = (ViewPager) view.findViewById(R.id.guide_pages);
        pager.setAdapter(new GuidePagerAdapter(this));
        
        Indicator indicator = (Indicator) view.findViewById(R.id.indicator);
        pager.setOnPageChangeListener(new IndicatorPageListener(this, indicator));
        
        // The key defaults to true, so a fresh install starts on the first guide page.
        boolean isFirstTime = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("setting_guide", true);
        if (isFirstTime) {
            pager.setCurrentItem(0);
        } else {
            pager.setCurrentItem(2);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.downgrade:
            showDowngradeDialog();
            break;
        case R.id.btn_login:
            showLoginFragment(getActivity());
            break;
        case R.id.btn_register:
            showRegisterFragment(getActivity());
            break;
        }
    }

    private void showDowngradeDialog() {
        AlertDialog.Builder builder = CardUtils.newAlertDialogBuilder(getActivity());
        
        builder.setTitle(R.string.dlg_title);
        builder.setMessage(R.string.a_msg_down_grade);
        // OK hands off to DownloadClickListener; cancel just closes the dialog.
        builder.setPositiveButton(android.R.string.ok, new DownloadClickListener(this));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }
    
    /**
     * The login fragment gets an ACTION argument. The transaction is not added to the back stack,
     * so Back does not bring back the fragment it replaced.
     */
    public static void showLoginFragment(Activity activity) {
        if (activity.findViewById(R.id.fragment_stub) != null) {
            FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
            HDLoginAccountFragment fragment = new HDLoginAccountFragment();
    
            Bundle bundle = new Bundle();
            bundle.putString("ACTION", "com.pelrofen.camcard.LOGIN_SYNC");
            fragment.setArguments(bundle);
            transaction.replace(R.id.fragment_stub, fragment);
            transaction.commit();
        }
    }

    /**
     * Same stub check and replacement as showLoginFragment, but with no arguments.
     */
    public static void showRegisterFragment(Activity activity) {
        if (activity.findViewById(R.id.fragment_stub) != null) {
            FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_stub, new RegisterAccountFragment());
            transaction.commit();
        }
    }
}
