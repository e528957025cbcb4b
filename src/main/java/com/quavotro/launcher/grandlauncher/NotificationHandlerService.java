package com.quavotro.launcher.grandlauncher;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;

import java.util.ArrayList;

/**
 * Notification listener (enabled by the user in the notification access settings). It counts
 * the active notifications of the apps that have shortcuts on the home screen and clears an
 * app's notifications when its shortcut opens it. Both do nothing while the system has not
 * connected the listener.
 */
public class NotificationHandlerService extends NotificationListenerService {

    private static NotificationHandlerService connected;

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        connected = this;
    }

    @Override
    public void onListenerDisconnected() {
        connected = null;
        super.onListenerDisconnected();
    }

    /**
     * Hands LauncherActivity.applyNotificationsCountersForApps a Bundle of package name to the
     * count of its clearable notifications (group summaries left out), for the app shortcuts of
     * page indexPage's first countButtons slots (-1, -1: of every page). Apps without
     * notifications are left out of the Bundle.
     */
    public static void getActiveNotifications(Context context, int indexPage, int countButtons) {
        NotificationHandlerService service = connected;
        if (service == null)
            return;
        ArrayList<String> packages = new LocalPreferences(context).getListAppsShortcuts(indexPage, countButtons);
        Bundle counts = new Bundle();
        for (StatusBarNotification sbn : service.getActiveNotifications()) {
            String packageName = sbn.getPackageName();
            if (packages.contains(packageName) && sbn.isClearable()
                    && (sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                counts.putInt(packageName, counts.getInt(packageName) + 1);
            }
        }
        ((LauncherActivity) context).applyNotificationsCountersForApps(counts);
    }

    /** Clears the clearable notifications of packageName. */
    public static void cancelNotifications(Context context, String packageName) {
        NotificationHandlerService service = connected;
        if (service == null)
            return;
        for (StatusBarNotification sbn : service.getActiveNotifications()) {
            if (packageName.equals(sbn.getPackageName()) && sbn.isClearable())
                service.cancelNotification(sbn.getKey());
        }
    }
}
