/*
 * Handles an incoming SMS. It lazily creates preferences, drops messages from blocked numbers, and
 * obtains the RoleManager on Android Q and above. It then runs the base receiver's handling,
 * stores the message, and broadcasts it. runSmsReceived is static and takes the preferences, the
 * role manager and an mms flag, so it depends on no receiver instance state. It writes the message
 * to DbMessages, then either posts a notification or shows a toast depending on whether the app
 * holds the SMS role. After that it schedules a wake-up and may play a sound.
 */
package com.quavotro.launcher.grandlauncher.ui.sms;

import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.quavotro.grandsms.mms.MmsReceived;
import com.quavotro.launcher.grandlauncher.core.UtilContacts;
import com.quavotro.launcher.grandlauncher.core.db.DbMessages;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;
import com.quavotro.lib.sms.SMSReceiver;
import com.quavotro.lib.utils.android.UtilAudio;
import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.quavotro.lib.utils.core.UtilString;

import unnamed.PrefKeys;

public class LocalSmsReceiver extends SMSReceiver {
    private static final String TAG = "LocalSmsReceiver";

    /**
     * Fixed notification id used for every incoming-message notification.
     */
    final public static int ID_NOTIFICATION_SMS = 151;
    private LocalPreferences pref;

//==================================================================================================
    private static String getContactName(LocalPreferences pref, String phone) {
        // Any failure during the contact lookup, including an Error, falls back to showing the raw
        // phone number.
        try {
            return UtilContacts.getContactNameHumanReadable(pref, phone, true, false);
        } catch (Throwable t) {
            Log.e(TAG, "getContactName: ", t);
            return phone;
        }
    }

    private static String getStringFrom(LocalPreferences pref, String contactName) {
        // Puts the localized "message" and "from" words into a builder separated by a space, then
        // hands the builder, a space separator and the contact name to PrefKeys.join.
        return PrefKeys.join(new StringBuilder().append(pref.getStringCustom(R.string.gl_message)).append(" ")
                .append(pref.getStringCustom(R.string.gl_from)), " ", contactName);
    }

    private RoleManager roleManager;

    private void initRole(Context context) {
        // Below Android Q the field stays null, and that null is what runSmsReceived passes on to
        // isRoleSMS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (roleManager == null) {
                roleManager = (RoleManager) context.getSystemService(Context.ROLE_SERVICE);
            }
        }
    }

    public static void runSmsReceived(LocalPreferences pref, RoleManager roleManager,
                                      String phoneNumber, String message, int mms) {
        // The message is stored before any notification decision, so it is saved even when only
        // the no-permission toast is shown.
        DbMessages.add(pref.getContext(), phoneNumber, message, mms, System.currentTimeMillis());
        String contactName = getContactName(pref, phoneNumber);

        // The notification is posted only when the app holds the SMS role; otherwise the user sees
        // a long toast saying permissions are missing.
        if (UtilSystemAndroid.isRoleSMS(pref.getContext(), roleManager)) {
            UtilSystemAndroid.showNotification(pref.getContext(), SmsActivity.class,
                    ID_NOTIFICATION_SMS,
                    getStringFrom(pref, contactName),
                    UtilString.cut(message, 20, ".."),
                    R.drawable.ic_launcher,
                    new String[]{"channel_id_messages_v1", pref.getContext().getString(R.string.gl_messages)},
                    false);
        } else {
            UtilSystemAndroid.toastLong(pref.getContext(),
                    pref.getContext().getString(R.string.gl_no_permissions));
        }

        // Schedules a wake-up 2000 ms later, whichever branch ran above.
        UtilSystemAndroid.wakeUpTickDelayed(pref.getContext(), 2000L);

        // Plays the default notification sound only when forced sounds are enabled and Do Not
        // Disturb is off.
        if (pref.isForceSoundMessages() && !UtilAudio.isDoNotDisturb(pref.getContext())) {
            MmsReceived.playSoundDefaultNotification(pref.getContext());
        }
    }

    private void sendBroadcastSmsReceived(String phoneNumber, String message) {
        Intent intent = new Intent();
        intent.setAction("com.quavotro.lib.sms.action.SMS_RECEIVED");
        intent.putExtra("com.quavotro.intent.extra.phone_number", phoneNumber);
        intent.putExtra("com.quavotro.intent.extra.message", message);
        // Sends the broadcast with the phone number and message extras to receivers of the same
        // action.
        UtilSystemAndroid.sendExplicitBroadcast(getContext(), intent, "com.quavotro.lib.sms.action.SMS_RECEIVED");
    }

//==================================================================================================

    @Override
    public void onSmsReceived(String phoneNumber, String message) {

        // Preferences are created once per receiver instance, and the change listener is
        // registered only at that moment.
        if (pref == null) {
            pref = new LocalPreferences(getContext());
            pref.addChangeListener();
        }

        // The blocked check comes first, so a blocked message skips the base handling, storage,
        // notification and broadcast.
        if (pref.isPhoneBlocked(phoneNumber)) {
            Log.w(TAG, "onSmsReceived: blocked");
            return;
        }

        initRole(getContext());

        super.onSmsReceived(phoneNumber, message);
        // Plain SMS passes 0 for the mms argument.
        runSmsReceived(pref, roleManager, phoneNumber, message, 0);

        sendBroadcastSmsReceived(phoneNumber, message);
    }
//==================================================================================================
}
