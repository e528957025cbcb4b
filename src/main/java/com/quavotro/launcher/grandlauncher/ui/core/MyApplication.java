/*
 * Holds process-wide flags for activity visibility and main-activity restart, and registers the
 * calls and messages notification channels when the application starts. The channel ids are public
 * so other code can post notifications to them.
 */
package com.quavotro.launcher.grandlauncher.ui.core;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.lib.utils.android.UtilSystemAndroid;

public class MyApplication extends Application {

    public static boolean canRestartMainActivity;

    public static boolean isActivityVisible;

    public static final String CHANNEL_ID_CALLS = "channel_id_calls_v3";
    public static final String CHANNEL_ID_MESSAGES = "channel_id_messages_v1";

    public static void onActivityPause() {

        MyApplication.isActivityVisible = false;
    }

    public static void onActivityResume() {

        MyApplication.isActivityVisible = true;
    }

    /**
     * Channel names come from string resources, so they follow the device language; the two
     * registrations differ only in their last boolean argument.
     */
    private void registerChannels() {

        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String callsName = getString(R.string.gl_calls);
        UtilSystemAndroid.setNotificationChannel(manager,
                new String[]{CHANNEL_ID_CALLS, callsName}, false, true);

        String messagesName = getString(R.string.gl_messages);
        UtilSystemAndroid.setNotificationChannel(manager,
                new String[]{CHANNEL_ID_MESSAGES, messagesName}, false, false);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        registerChannels();
    }
}
