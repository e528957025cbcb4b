/*
 * Callback through which Photos delivers its collected photo list.
 */
package com.quavotro.launcher.grandlauncher.ui.photo;

import java.util.List;

public interface PhotosListener {

    public void onListPhotosReceived(List<Photo> list);

}
