/*
 * Detail panel for a my-card entry that adds front, back and QR buttons and a default-sign image
 * to DetailViewEntity. bindViews must run before refreshTabs, refreshButtons or isDbFull, because
 * those use the views it looks up. setDefaultId supplies the id that isDbFull compares with
 * contactId to choose the sign.
 */
package com.pelrofen.camcardhd;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pelrofen.camcardhd.cards.DetailViewEntity;

public class MyCardPanel extends DetailViewEntity {

	private Button frontCardButton;
	private Button backCardButton;
	private Button qrButton;
	
	/**
	 * Starts at -1, so until setDefaultId is called the undefault sign shows unless contactId is
	 * also -1.
	 */
	protected long defaultId = -1;
	protected ImageView signImage;
	public MyCardPanel(Object owner, long id, boolean dummy) {
		super(owner, id, dummy);
	}
	
    public MyCardPanel(Object owner, View root, long id) {
		super(owner, root, id);
	}
    //绑定各种view
    @Override
    public void bindViews(){
    	super.bindViews();
    	frontCardButton = (Button)rootView.findViewById(R.id.mycard_view_frontcard);
    	backCardButton = (Button)rootView.findViewById(R.id.mycard_view_backcard);
    	qrButton = (Button)rootView.findViewById(R.id.mycard_view_qr);
    	signImage = (ImageView)rootView.findViewById(R.id.image_default_sign);
    }
    
    public void setDefaultId(long id){
    	defaultId = id;
    }
    
    @Override
    public void refreshTabs() {
    	// All three buttons are reset first, so at most one ends highlighted; viewMode values
    	// other than 1, 2 or 3 leave none highlighted.
    	frontCardButton.setBackgroundResource(R.drawable.global_btn_bg_selector);
    	backCardButton.setBackgroundResource(R.drawable.global_btn_bg_selector);
    	qrButton.setBackgroundResource(R.drawable.global_btn_bg_selector);
    	if(viewMode==1){
    		frontCardButton.setBackgroundResource(R.drawable.global_btn_hl);
    	}else if(viewMode==2){
    		backCardButton.setBackgroundResource(R.drawable.global_btn_hl);
    	}else if(viewMode==3){
    		qrButton.setBackgroundResource(R.drawable.global_btn_hl);
    	}
    }
    
    @Override
    public void refreshButtons() {
    	super.refreshButtons();
    	isDbFull() ;
    }
    
    public void isDbFull(){
    	//当前名片是默认名片时显示默认标记，否则显示非默认标记
    	if(defaultId == contactId){
    		signImage.setImageResource(R.drawable.mycard_default_sign);
    	}else{
    		signImage.setImageResource(R.drawable.mycard_undefault_sign);
    	}
    }
}
