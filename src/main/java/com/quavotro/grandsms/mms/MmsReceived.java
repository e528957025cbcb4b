package com.quavotro.grandsms.mms;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.klinker.android.send_message.MmsReceivedReceiver;
import com.quavotro.launcher.grandlauncher.core.SoundSystem;
import com.quavotro.launcher.grandlauncher.core.UtilContacts;
import com.quavotro.launcher.grandlauncher.core.db.DbMessage;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;
import com.quavotro.launcher.grandlauncher.ui.sms.LocalSmsReceiver;
import com.quavotro.launcher.grandlauncher.ui.sms.SmsActivity;
import com.quavotro.lib.utils.android.UtilAudio;
import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.quavotro.lib.utils.core.UtilString;

/**
 * Receives klinker's MMS_RECEIVED once a downloaded MMS is stored in the system MMS storage:
 * notifies the user as for an SMS and tells the app, so the unread counters are read again.
 */
public class MmsReceived extends MmsReceivedReceiver {
    private static final String TAG = "MmsReceived";

    public static void playSoundDefaultNotification(Context context) {
        new SoundSystem(context).playNotification();
    }

    @Override
    public void onMessageReceived(Context context, Uri uri) {
        long id = ContentUris.parseId(uri);
        String phoneNumber = MmsUtil.getNumberSender(context, id, DbMessage.TYPE_RECEIVED);
        String message = MmsUtil.getText(context, id);
        LocalPreferences pref = new LocalPreferences(context);

        String title = pref.getStringCustom(R.string.gl_message) + " " + pref.getStringCustom(R.string.gl_from) + " "
                + UtilContacts.getContactNameHumanReadable(pref, phoneNumber, true, false);
        UtilSystemAndroid.showNotification(context, SmsActivity.class, LocalSmsReceiver.ID_NOTIFICATION_SMS, title,
                UtilString.cut(message, 20, ".."), R.drawable.ic_launcher,
                new String[]{"channel_id_messages_v1", context.getString(R.string.gl_messages)}, false);
        UtilSystemAndroid.wakeUpTickDelayed(context, 2000L);
        if (pref.isForceSoundMessages() && !UtilAudio.isDoNotDisturb(context)) {
            playSoundDefaultNotification(context);
        }

        Intent intent = new Intent();
        intent.putExtra("com.quavotro.intent.extra.phone_number", phoneNumber);
        intent.putExtra("com.quavotro.intent.extra.message", message);
        UtilSystemAndroid.sendExplicitBroadcast(context, intent, "com.quavotro.lib.sms.action.SMS_RECEIVED");
    }

    @Override
    public void onError(Context context, String error) {
        Log.e(TAG, "onError: " + error);
    }
}
