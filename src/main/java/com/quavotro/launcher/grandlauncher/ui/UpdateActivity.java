/*
 * Information screen whose behaviour comes entirely from InfoActivity; onCreate only calls the
 * base class.
 */
package com.quavotro.launcher.grandlauncher.ui;

import android.os.Bundle;

import com.quavotro.launcher.grandlauncher.ui.core.InfoActivity;

public class UpdateActivity extends InfoActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
