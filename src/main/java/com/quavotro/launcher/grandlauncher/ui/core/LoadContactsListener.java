/*
 * Callbacks for contact loading start and finish, with success and cache flags.
 */
package com.quavotro.launcher.grandlauncher.ui.core;

public interface LoadContactsListener {
	public void onLoadContactsFinished(boolean isSuccess, boolean cached);
	public void onLoadContactsStarted();
}
