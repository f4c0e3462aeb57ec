/*
 * Runnable that initializes BCREngine with the application context. If loginFlag is set, it then
 * calls cleanupBcrLib. It always ends with requestUpdate(loginFlag, userId), so engine setup comes
 * before the update request.
 */
package com.pelrofen.camcardhd;

import com.android.bcr.BCREngine;

class InitEngineTask implements Runnable
{
	final boolean loginFlag;
	final long userId;
	final CamCardHDApplication application;
	
	InitEngineTask(CamCardHDApplication application, boolean loginFlag, long userId)
	{
		this.application = application;
		this.loginFlag = loginFlag;
		this.userId = userId;
	}
	
    public void run()
    {
        BCREngine.BCREngineInit2(application.getApplicationContext());

        if (loginFlag) {
        	application.cleanupBcrLib();
        }
        
        application.requestUpdate(loginFlag, userId);
    }
}
