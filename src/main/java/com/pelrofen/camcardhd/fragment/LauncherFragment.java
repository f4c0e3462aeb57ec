/*
 * Offers login and register buttons. A tap replaces the contents of the host's fragment_stub
 * container with the matching account fragment and adds the change to the back stack, so Back
 * returns here. The host activity is captured in onAttach and used to look for that container, so
 * with a layout lacking fragment_stub the buttons do nothing. The inflated view is cached in
 * rootView and returned again on later onCreateView calls.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrofen.camcardhd.R;
import com.pelrofen.tsapp.HDLoginAccountFragment;
import com.pelrofen.tsapp.RegisterAccountFragment;

public class LauncherFragment extends Fragment implements View.OnClickListener {
    
    private View rootView;
    private Activity activity = null;
    private HDLoginAccountFragment loginFragment;
    private RegisterAccountFragment registerFragment;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity=activity;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and its listeners set only on the first call.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.laucher_login, null);
            rootView.findViewById(R.id.btn_login).setOnClickListener(this);
            rootView.findViewById(R.id.btn_register).setOnClickListener(this);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_login:
            openLogin();
            break;
        case R.id.btn_register:
            openRegister();
            break;

        default:
            break;
        }
    }
    
    private void openLogin(){
        if(activity.findViewById(R.id.fragment_stub) != null){
            
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            loginFragment = new HDLoginAccountFragment();
            
            Bundle arguments = new Bundle();
            // The login fragment is told which action to perform through the ACTION argument; the
            // register fragment gets no arguments.
            arguments.putString("ACTION", "com.pelrofen.camcard.LOGIN_SYNC");
            loginFragment.setArguments(arguments);
            
            fragmentTransaction.replace(R.id.fragment_stub, loginFragment)
            .addToBackStack(null);
            fragmentTransaction.commit();
        }
    }
    
    private void openRegister(){
        if(activity.findViewById(R.id.fragment_stub) != null){
            
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            registerFragment = new RegisterAccountFragment();
            fragmentTransaction.replace(R.id.fragment_stub, registerFragment)
            .addToBackStack(null);
            fragmentTransaction.commit();
        }
    }
}
