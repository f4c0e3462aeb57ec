/*
 * Connects the hooks of OuterOperationUtil to this app. The hooks forward to CardUtils helpers, to
 * static fields of CamCardHDApplication, or to the application instance. setDefaultCard starts
 * BCRService through an intent. The directory-style getters return static identifier fields as
 * they are, not paths built here.
 */
package com.pelrofen.camcardhd;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.pelrofen.camcardhd.model.BCRService;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.tsapp.OuterOperationUtil;

class CamCardAppCallback extends OuterOperationUtil
{
	/**
	 * Application instance used by reset and isSyncSuspended; the getters read static fields
	 * instead.
	 */
	final CamCardHDApplication application;
	
	CamCardAppCallback(CamCardHDApplication application)
	{
		this.application = application;
	}
	
	@Override
	public void setDefaultCard(Context context, long cardId, String filePath)
    {
        // start bcr service
        Intent bcrServiceIntent = new Intent(context.getApplicationContext(),
                BCRService.class);
        // The card id and file path reach the service as extras under these string keys, so
        // whatever reads them must use the same keys.
        bcrServiceIntent.putExtra("BCRService.cardId", cardId);
        bcrServiceIntent.putExtra("BCRService.fileName", filePath);
        context.startService(bcrServiceIntent);
    }

	@Override
    public void reset() {
        
        // Resetting only notifies the application through the static notifyEmailPwdNoMatch;
        // nothing else is cleared here.
        CamCardHDApplication.notifyEmailPwdNoMatch(application);
    }
    
    @Override
    public String getAppDir() {
        
        // Returns the static clientId as it is; no directory is created or checked.
        return CamCardHDApplication.clientId;
    }
    
    @Override
    public String getCachedPath(String src, boolean string)
    {
        return CardUtils.getPinyinString(src, string);
    }
    
    @Override
    public String getImageDir()
    {
        return CamCardHDApplication.deviceId;
    }
    
    @Override
    public String resolvePath(String cachedpath)
    {
        return CardUtils.toPinyin(cachedpath);
    }
    
    @Override
    public String getThumbnailDir()
    {
        return CamCardHDApplication.clientApp;
    }
    
    @Override
    public boolean isSyncSuspended()
    {
        // True when the application is idle, or when loginState is exactly 120.
        return application.isIdle() || CamCardHDApplication.loginState == 120;
    }
    
    @Override
    public void log(int level, String tag, String msg, Throwable tr) {
        // Levels 1 to 5 map to info, exception, debug, verbose and error. Only level 2 passes tr
        // on. Any other level is dropped with no output.
        switch (level) {
            case 1:
                CardUtils.logInfo(tag, msg);
                break;
            case 2:
                CardUtils.logException(tag, msg, tr);
                break;
            case 3:
                CardUtils.logDebug(tag, msg);
                break;
            case 4:
                CardUtils.logVerbose(tag, msg);
                break;
            case 5:
                CardUtils.logError(tag, msg);
                break;
            default:
                break;
        }
    }
    
    @Override
    public Bitmap loadBitmap(String filePath, int maxByteCount, String outPath,
            boolean recycle)
    {
        // The file is scaled by CardUtils.scaleBitmapFile with the same four arguments in the same
        // order.
        return CardUtils.scaleBitmapFile(filePath, maxByteCount, outPath,
                recycle);
    }
}
