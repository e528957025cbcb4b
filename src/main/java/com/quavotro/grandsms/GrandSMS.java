package com.quavotro.grandsms;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Telephony;
import android.util.Log;

import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.quavotro.lib.utils.core.UtilString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Client du service de messagerie SMS de GrandSMS.
 */
public class GrandSMS {

    private static final String TAG = "GrandSMS";

    // Package
    public static final String PACKAGE_NAME_GRAND_SMS = "com.quavotro.grandsms";
    // Service
    public static final String SERVICE_NAME_GRAND_SMS = "com.quavotro.grandsms.SmsService";
    // Action
    public static final String ACTION_GRAND_SMS_PICK = "com.quavotro.grandsms.action.GRAND_SMS_PICK";
    public static final String ACTION_MESSAGE_RECEIVED = "com.quavotro.grandsms.action.MESSAGE_RECEIVED";
    public static final String ACTION_COUNT_SMS_UNSEEN = "com.quavotro.grandsms.action.COUNT_SMS_UNSEEN";

    /**
     * Nom de l'application grandSMS
     */
    public static final String APP_NAME_GRAND_SMS = "Grand SMS";

    /**
     * Nom l'activité qui affiche le Manager de l'application grandSMS
     */
    public static final String MAIN_ACTIVITY_GRAND_SMS = "com.quavotro.launcher.grandlauncher.ui.sms.SmsActivity";

    /**
     * smsService and isBound are set and cleared together; isConnected requires both.
     */
    private ISMS smsService = null;
    private boolean isBound = false;
    private SmsServiceReceiver smsServiceReceiver = null;
    private Context context;
    private GrandSmsListener listener = null;
    private Handler handler;
    /**
     * Last unread count pushed by the service through the result receiver.
     */
    private int countSms;

    public GrandSMS(Context context, GrandSmsListener listener) {
        this.context = context;
        this.listener = listener;
        // The receiver is created before any bind so that connect can pass it along in the bind
        // intent.
        initSmsServiceReceiver();
    }

    public enum SmsError {SERVICE_ERROR, SERVICE_NOT_FOUND, SERVICE_NOT_BOUND}

    public interface GrandSmsListener {
        void onConnected(int countMessages);

        void onCountSmsUnseenUpdated(int countMessages);

        void onDisconnected();

        void onError(SmsError error, Object message);
    }

    /**
     * Récupération de l'Intent pour un Service.
     *
     * @return Intent
     */
    public static Intent getIntentService() {
        // The explicit component means only the service in the GrandSMS package can receive this
        // bind.
        Intent intent = new Intent(GrandSMS.ACTION_GRAND_SMS_PICK);
        intent.setComponent(new ComponentName(PACKAGE_NAME_GRAND_SMS, SERVICE_NAME_GRAND_SMS));
        return intent;
    }

    private void initSmsServiceReceiver() {
        // Created once; the guard keeps the first receiver and its main-looper handler.
        if (smsServiceReceiver == null) {
            handler = new Handler(Looper.getMainLooper());
            smsServiceReceiver = new SmsServiceReceiver(handler) {
                @Override
                public void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    if (listener != null) {
                        // Result code 1 means success. Any other code reaches the listener as
                        // SERVICE_ERROR with no payload.
                        if (resultCode != 1) {
                            listener.onError(SmsError.SERVICE_ERROR, null);
                        } else {
                            // A successful result without "count_messages" is ignored and leaves
                            // countSms unchanged.
                            if (resultData.containsKey("count_messages")) {
                                countSms = resultData.getInt("count_messages");
                                listener.onCountSmsUnseenUpdated(countSms);
                            }
                        }
                    }
                }
            };
        }
    }

    /**
     * Permet de vérifier si GrandSMS est installé.
     *
     * @param context Context
     * @return boolean
     */
    public static boolean isInstalled(Context context, int minVersionCode) {
        // Counts as installed only at minVersionCode or newer.
        return UtilSystemAndroid.isAppInstalled(
                context, GrandSMS.PACKAGE_NAME_GRAND_SMS, minVersionCode);
    }

    public static boolean isServiceExists(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(ACTION_GRAND_SMS_PICK);
        intent.setPackage(PACKAGE_NAME_GRAND_SMS);
        List<ResolveInfo> services = packageManager.queryIntentServices(intent, PackageManager.GET_RESOLVED_FILTER);
        // A null or empty result from the package manager counts as absent.
        return (services != null && !services.isEmpty());
    }

    public static void open(Context context,
                            boolean flagSpeakerOn, boolean flagVoiceUI, boolean flagVoiceCalls) {
        // No FLAG_ACTIVITY_NEW_TASK is set, so the context must be an Activity for startActivity
        // to succeed.
        Intent intent = new Intent(ACTION_GRAND_SMS_PICK);
        intent.putExtra("com.quavotro.extra.flag_speaker_on", flagSpeakerOn);
        intent.putExtra("com.quavotro.extra.flag_voice_ui", flagVoiceUI);
        intent.putExtra("com.quavotro.extra.flag_voice_calls", flagVoiceCalls);
        // The activity class name is resolved inside the GrandSMS package, not in this app.
        ComponentName componentName = new ComponentName(
                PACKAGE_NAME_GRAND_SMS, MAIN_ACTIVITY_GRAND_SMS);

        intent.setComponent(componentName);
        context.startActivity(intent);
    }

    /**
     * Creation d'un objet de liaison avec le service GrandSMS.
     */
    final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The unread count is queried right after binding; if that call fails, the listener
            // gets 0.
            smsService = ISMS.Stub.asInterface(iBinder);
            isBound = true;
            if (listener != null) {
                listener.onConnected(getCountSmsUnseen());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Both fields are cleared, so every wrapper below becomes a no-op until the next
            // connection.
            smsService = null;
            isBound = false;
            if (listener != null) {
                listener.onDisconnected();
            }
        }
    };

    /**
     * Liaison avec le service. Le but est d'appréhender si le service est démarré et, de ce fait,
     * l'initialise s'il n'a pas été lancé.
     *
     * @param context         Context
     * @param connection      ServiceConnection
     * @param receiverService SmsServiceReceiver
     * @return boolean
     */
    public static boolean bindService(Context context,
                                      ServiceConnection connection, SmsServiceReceiver receiverService) {
        // The receiver travels as an extra, and BIND_AUTO_CREATE starts the service if it is not
        // running. Any exception is logged and reported as false, like a refused bind.
        try {
            Intent intent = getIntentService();
            intent.putExtra("android.intent.extra.RESULT_RECEIVER", receiverService);
            return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Throwable throwable) {
            Log.e(TAG, "bindService: ", throwable);
        }
        return false;
    }

    /**
     * Not installed gives SERVICE_NOT_FOUND, and a refused or failed bind gives SERVICE_NOT_BOUND.
     * Success arrives later through onConnected, not from this call. All reports are skipped while
     * no listener is set.
     */
    public void connect(int minVersionCode) {
        if (isInstalled(context, minVersionCode)) {
            try {
                if (!bindService(context, serviceConnection, smsServiceReceiver)) {
                    if (listener != null) {
                        listener.onError(SmsError.SERVICE_NOT_BOUND, null);
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "connect: ", e);
                if (listener != null) {
                    listener.onError(SmsError.SERVICE_NOT_BOUND, null);
                }
            }
        } else {
            if (listener != null) {
                listener.onError(SmsError.SERVICE_NOT_FOUND, null);
            }
        }
    }

    /**
     * Only drops the listener. The binding stays until disconnect, and later results and
     * connection events reach no one.
     */
    public void destroy() {
        listener = null;
    }

    /**
     * Unbinding does not trigger onServiceDisconnected, so the listener is not told. The fields
     * are cleared only if unbindService returns normally.
     */
    public void disconnect() {
        if (serviceConnection != null && isBound) {
            try {
                context.unbindService(serviceConnection);
                isBound = false;
                smsService = null;
            } catch (Throwable throwable) {
                Log.e(TAG, "disconnect: ", throwable);
            }
        }
    }

    /**
     * Each remote wrapper does nothing while not connected. This one and some others catch only
     * RemoteException, so any other exception from the service reaches the caller.
     */
    public void enableSpeaker(boolean enabled) {
        try {
            if (smsService != null) smsService.enableSpeaker(enabled);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void enableSpeakerUI(boolean speakerUI) {
        try {
            if (smsService != null) smsService.enableSpeakerUI(speakerUI);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Définit l'état du volume du système.
     * <ul>
     *     <li>true : active le volume du système ;
     *     <li>false : désactive le volume du système.
     * </ul>
     *
     * @param enabled boolean
     */
    public void enableVolumeSystem(boolean enabled) {
        // Unlike the RemoteException-only wrappers, this catches every Throwable and only logs it.
        try {
            if (smsService != null) smsService.enableVolumeSystem(enabled);
        } catch (Throwable throwable) {
            Log.e(TAG, "enableVolumeSystem: ", throwable);
        }
    }

    /**
     * Récupération de la liste des numéros de téléphone bloqués.
     *
     * @return List
     */
    public List<String> getBlockedNumbers() {
        // Without a connection, or on a remote failure, an empty ArrayList is returned. Otherwise
        // the list comes from Arrays.asList and is fixed-size, so add and remove throw
        // UnsupportedOperationException.
        List<String> numbers = new ArrayList<>();
        try {
            if (smsService != null) {
                numbers = Arrays.asList(
                        UtilString.parseArrayStr(smsService.getBlockedNumbers(), ","));
            }
        } catch (RemoteException e) {
            Log.e(TAG, "getBlockedNumbers: ", e);
        }
        return numbers;
    }

    public int getCountSmsUnseen() {
        try {
            // 0 stands for both "not connected" and "call failed", so it cannot be told apart from
            // having no unread messages.
            return (smsService != null) ? smsService.getCountUnread() : 0;
        } catch (RemoteException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public long getTimeMillisBlockedNumbers() {
        try {
            // Returns 0 when not connected or when the call fails.
            if (smsService != null) {
                return smsService.getTimeMillisBlockedNumbers();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "getTimeMillisBlockedNumbers: ", e);
        }
        return 0;
    }

    /**
     * Récupération de la version des couleurs personnalisées.
     *
     * @return long
     */
    public long getVersionCustomColors() {
        try {
            // 0 likewise means no connection or a failure.
            if (smsService != null) {
                return smsService.getVersionCustomColors();
            }
        } catch (Throwable throwable) {
            Log.e(TAG, "getVersionCustomColors: ", throwable);
        }
        return 0;
    }

    /**
     * Permet de récupérer la version des fichier de traductions personnalisés dans GrandSMS.
     *
     * @return long
     */
    public long getVersionCustomLang() {
        try {
            if (smsService != null) {
                return smsService.getVersionCustomLang();
            }
        } catch (Throwable throwable) {
            Log.e(TAG, "getVersionCustomLang: ", throwable);
        }
        return 0;
    }

    public boolean isConnected() {
        return smsService != null && isBound;
    }

    public boolean isDefaultSmsApp() {
        // False when the system reports no default SMS package.
        return PACKAGE_NAME_GRAND_SMS.equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    public void reset() {
        if (smsService != null) {
            try {
                smsService.reset();
            } catch (RemoteException e) {
                Log.e(TAG, "reset: ", e);
            }
        }
    }

    /**
     * Envoi d'un MMS.
     *
     * @param data String
     */
    @Deprecated
    public void sendMms(String data) {
        try {
            if (smsService != null) smsService.sendMms(data);
        } catch (Throwable throwable) {
            Log.e(TAG, "sendMms: ", throwable);
        }
    }

    public void setBlockedNumbers(List<String> blockedNumbers, long timeMillis) {
        // A null list or a missing connection sends nothing. Numbers are joined with "," and
        // stored with timeMillis, which getTimeMillisBlockedNumbers returns.
        if (blockedNumbers != null && smsService != null) {
            try {
                smsService.setBlockedNumbers(
                        UtilString.createArrayStr(blockedNumbers, ","), timeMillis);
            } catch (RemoteException e) {
                Log.e(TAG, "getBlockedNumbers: ", e);
            }
        }
    }

    /**
     * Définit les couleurs personnalisées.
     *
     * @param colors String
     */
    public void setCustomColors(String colors) {
        try {
            if (smsService != null) smsService.setCustomColors(colors);
        } catch (Throwable throwable) {
            Log.e(TAG, "setCustomColors: " + colors, throwable);
        }
    }

    /**
     * Définit les traductions personnalisées.
     *
     * @param language String
     */
    public void setCustomLang(String language) {
        try {
            if (smsService != null) smsService.setCustomLang(language);
        } catch (Throwable throwable) {
            Log.e(TAG, "setCustomLang: ", throwable);
        }
    }

    /**
     * Définit l'échelle de zoom de la taille de la police dans l'interface utilisateur GrandSMS.
     *
     * @param fontScale float
     */
    public void setFontScale(float fontScale) {
        try {
            if (smsService != null) smsService.setFontScale(fontScale);
        } catch (Throwable throwable) {
            Log.e(TAG, "setFontScale: ", throwable);
        }
    }

    /**
     * Défini le mot de passe pour accéder aux options de GrandSMS.
     *
     * @param password String
     */
    public void setPasswordForOptions(String password) {
        try {
            if (smsService != null) smsService.setPassword(password);
        } catch (RemoteException e) {
            Log.e(TAG, "setPasswordForOptions: ", e);
        }
    }

    /**
     * Active ou désactive l'affichage des options de GrandSMS.
     *
     * @param showOptions boolean
     */
    public void setShowOptions(boolean showOptions) {
        try {
            if (smsService != null) smsService.setShowOptions(showOptions);
        } catch (RemoteException e) {
            Log.e(TAG, "setShowOptions: ", e);
        }
    }

    /**
     * Indique à GrandSMS l'expiration de la période d'essai.
     *
     * @param trialExpired boolean
     */
    public void setTrialExpired(boolean trialExpired) {
        try {
            if (smsService != null) smsService.setTrialExpired(trialExpired);
        } catch (Throwable throwable) {
            Log.e(TAG, "setTrialExpired: ", throwable);
        }
    }

    /**
     * Définit un niveau de volume.
     *
     * @param volumeLevel int
     */
    public void setVolumeLevel(int volumeLevel) {
        try {
            if (smsService != null) smsService.setVolumeLevel(volumeLevel);
        } catch (Throwable throwable) {
            Log.e(TAG, "setVolumeLevel: ", throwable);
        }
    }
}
