package com.quavotro.launcher.grandlauncher.ui.photo;

import android.net.Uri;

/**
 * An image of the media storage: its content Uri, display name and size in bytes.
 */
public class Photo {
    private final Uri uri;
    private final String name;
    private final int size;

    public Photo(Uri uri, String name, int size) {
        this.uri = uri;
        this.name = name;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public Uri getUri() {
        return uri;
    }
}
