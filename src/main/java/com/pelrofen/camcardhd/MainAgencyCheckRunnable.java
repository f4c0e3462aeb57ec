/*
 * Runs on demand and routes the activity to its target only when ensureLoggedIn reports success.
 */
package com.pelrofen.camcardhd;

class MainAgencyCheckRunnable implements Runnable {
	
	final MainAgencyActivity activity;

	MainAgencyCheckRunnable(MainAgencyActivity activity) {
		this.activity = activity;
	}
		
    @Override
    public void run() {
	if (this.activity.ensureLoggedIn()) {
	    this.activity.routeToTarget();
	}
    }

}
