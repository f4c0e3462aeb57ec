/*
 * Runnable that logs the cloud client out. It prints the stack trace of any service exception
 * instead of throwing it.
 */
package com.pelrofen.tsapp.sync;

import com.pelrofen.cloud.EurekaClient;
import com.pelrofen.e.error.TianshuException;

final class SyncCallTask implements Runnable{
    public void run(){
        try {
            EurekaClient.logout();
        } catch (TianshuException te) {
            te.printStackTrace();
        }
    }
}
