/*
 * Runs on the service's looper thread and handles two message codes. Code 11 cancels any pending
 * code 12, reads the image path from the message's Bundle, and asks the application to register it
 * as a JPEG, passing the service's handler, code 12 and the start id. Code 12 stops the service
 * for that start id and quits the looper only when stopSelfResult reports the id was the latest
 * one.
 */
package com.pelrofen.camcardhd.model;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelrofen.camcardhd.CamCardHDApplication;

final class ImageRegisterHandler
  extends Handler
{
  
  public ImageRegisterHandler(ImageRegisterService imageregisterservice, Looper looper)
  {
    super(looper);
    this.service = imageregisterservice;
  }
  
  public void handleMessage(Message message)
  {
    switch(message.what)
    {
    default:
      return;
    case 11:
    	synchronized (this) {
		    Bundle bundle = (Bundle) message.obj;
		    try
		    {
		      this.service.handler.removeMessages(12);
		      String filePath = ((String) bundle.getString("ImageRegisterService.fileName"));
		      // A missing path leaves the switch without registering anything.
		      if (filePath == null)break;
		      ((CamCardHDApplication) this.service.getApplication()).registerImage(filePath, "image/jpeg", 
		    		  this.service, this.service.handler, 12, message.arg1);
		    } catch(NullPointerException nullpointerexception) {
		    	nullpointerexception.printStackTrace();
		    }
    	}
    	break;
    case 12:
    	// stopSelfResult returns false when a newer start request has arrived, so the looper keeps
    	// running for it.
    	if (this.service.stopSelfResult(message.arg1))
    	  this.service.looper.quit();
        break;
    }
  }
  
  final ImageRegisterService service;
}
