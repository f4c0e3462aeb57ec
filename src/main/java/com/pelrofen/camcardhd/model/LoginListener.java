/*
 * Outcomes of a login attempt, reported by LoginTask.
 */
package com.pelrofen.camcardhd.model;

public interface LoginListener {
	public void onLoginFailed();

	public void onLocalAccountFound();

	public void onLoginComplete();

	/**
	 * Called from the background thread, before the task's result is known on the UI thread.
	 */
	public void onRemoteLoginSucceeded();

	public void onLoginError(int errorCode, String errMsg);
}
