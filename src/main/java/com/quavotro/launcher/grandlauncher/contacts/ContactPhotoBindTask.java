/*
 * Runnable holding a photo binder, a target and a photo mode, so a reload can be posted for later;
 * running it passes the target and mode to the binder's reloadIfStale.
 */
package com.quavotro.launcher.grandlauncher.contacts;

import com.quavotro.launcher.grandlauncher.ui.core.MyButton;

public final class ContactPhotoBindTask implements Runnable {
    public final ContactPhotoBinder binder;
    public final ContactPhotoBinder.Target target;
    public final MyButton.ContactPhotoMode mode;

    public ContactPhotoBindTask(ContactPhotoBinder binder, ContactPhotoBinder.Target target, MyButton.ContactPhotoMode mode) {
        this.binder = binder;
        this.target = target;
        this.mode = mode;
    }

    @Override
    public void run() {
        binder.reloadIfStale(target, mode);
    }
}
