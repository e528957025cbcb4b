package com.quavotro.lib.security.android;

/**
 * Results of the requests made through Permissions.
 */
public interface PermissionsListener {

    /**
     * All permissions of the last check are granted.
     */
    void onPermissionsGranted();

    void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
