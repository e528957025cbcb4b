/*
 * Keeps a client connection to a phone service that runs in a separate package and gives the rest
 * of the app plain calls into it. connect() checks that the package is installed, builds a fresh
 * result receiver and binds with that receiver attached. The service then pushes unseen-call
 * counts and signal strength back through the receiver on the main thread, while the
 * ServiceConnection callbacks set or clear the IPhone proxy. Nearly every instance method forwards
 * to that proxy and returns a fixed default when it is null or the call fails. The static helpers
 * start activities of the phone package by explicit component name.
 */
package com.quavotro.grandphone;

import android.app.Activity;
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
import android.util.Log;

import com.quavotro.launcher.grandlauncher.ui.core.BaseActivity;
import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.quavotro.lib.utils.core.UtilString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GrandPhone {

    // actions
    public static final String ACTION_GRAND_PHONE_PICK = "com.quavotro.grandphone.action.GRAND_PHONE_PICK";
    public static final String ACTION_COUNT_PHONE_CALLS_UNSEEN = "com.quavotro.grandphone.action.COUNT_PHONE_CALLS_UNSEEN";
    public static final String ACTION_SELECT_CONTACT = "com.quavotro.grandphone.action.SELECT_CONTACT";

    // packages names
    public static final String PACKAGE_NAME_GRAND_PHONE = "com.quavotro.grandphone";

    // services
    public static final String SERVICE_NAME_GRAND_PHONE = "com.quavotro.grandphone.PhoneService";

    // extras
    public static final String EXTRA_REMOTE_ACTIVITY_NAME = "com.quavotro.grandphone.extra.activity_name";
    public static final String EXTRA_REMOTE_PACKAGE_NAME = "com.quavotro.grandphone.extra.package_name";

    // names
    public static final String ACTIVITY_PHONE = "com.quavotro.launcher.grandlauncher.ui.phone.PhoneActivity";
    public static final String ACTIVITY_LIST_CONTACTS = "com.quavotro.launcher.grandlauncher.ui.core.ContactsListActivity";
    public static final String ACTIVITY_LIST_FEATURES = "com.quavotro.launcher.grandlauncher.ui.FeaturesListActivity";

    public static final String APP_NAME_GRAND_PHONE = "Grand Phone";
    private static final String TAG = "GrandPhone";

    // error type
    public enum PhoneError {

        /**
         * Sent when the receiver gets any result code other than RESULT_OK.
         */
        SERVICE_ERROR,
        /**
         * Sent by connect when bindService returns false.
         */
        SERVICE_NOT_BOUND,
        /**
         * Sent by connect when isInstalled reports the package missing for the requested version.
         */
        SERVICE_NOT_FOUND

    }


    private Context context;
    /**
     * Set straight from the bindService result in connect, set again in onServiceConnected, and
     * cleared only by disconnect; onServiceDisconnected leaves it true because the binding itself
     * stays registered.
     */
    private volatile boolean isBound;
    /**
     * Null whenever there is no live binder; the forwarding methods read it and fall back to their
     * default when it is null.
     */
    private volatile IPhone phoneService;
    private GrandPhoneListener listener;
    private PhoneServiceReceiver phoneServiceReceiver;
    private String providerName;
    /**
     * -1 means no value is known; connect, disconnect and onServiceDisconnected all reset it to
     * -1.
     */
    private int signalStrength = -1;
    /**
     * The service instance that the three cached protocol fields below belong to; when
     * phoneService changes, the cache is reset.
     */
    private IPhone photoCheckedService;
    private boolean photoMethodUnavailable;
    /**
     * -1 means not queried yet for photoCheckedService; 0 means the query failed on the shortcut
     * path; 1 is the only version that allows photos.
     */
    private int photoProtocolVersion = -1;
    /**
     * -1 means not queried yet; 0 means the query failed; 2 selects the service-built shortcut.
     */
    private int shortcutProtocolVersion = -1;
    private int countPhoneCalls;
    /**
     * Incremented for each new receiver and on every disconnect, so only the newest receiver's
     * results are acted on.
     */
    private int receiverGeneration;
    /**
     * Bound to the main looper, so receiver results and therefore listener callbacks from them run
     * on the main thread.
     */
    private Handler handler;


    public interface GrandPhoneListener {

        void onPhoneCountCallsUpdated(int countNewCalls);

        void onPhoneSignalStrengthChanged(int signalStrength);

        void onConnected(int countNewCalls);

        void onDisconnected();

        /**
         * In the code shown, obj is always passed as null.
         */
        void onError(PhoneError err, Object obj);

    }

    /**
     * Android calls these two methods on the main thread after bindService succeeds, and again
     * whenever the service process dies or restarts.
     */
    final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            phoneService = IPhone.Stub.asInterface(service);
            isBound = true;

            if (listener != null) {
                // The count is fetched synchronously from the new proxy; signalStrength is
                // whatever the receiver has stored, which is -1 unless a push arrived before this
                // callback.
                listener.onConnected(getCountPhoneCallsUnseen());
                listener.onPhoneSignalStrengthChanged(signalStrength);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // isBound stays true, so isConnected turns false only through phoneService until
            // Android reconnects and onServiceConnected sets the proxy again.
            phoneService = null;
            signalStrength = -1;
            providerName = null;

            if (listener != null) {
                listener.onPhoneSignalStrengthChanged(signalStrength);
                listener.onDisconnected();
            }
        }

    };

    /**
     * Builds the first receiver but does not bind; connect must be called before any forwarding
     * method returns real data.
     */
    public GrandPhone(Context context, GrandPhoneListener listener) {
        this.context = context;
        this.listener = listener;
        initPhoneServiceReceiver();
    }

    /**
     * Puts the receiver in the bind intent so the service side can send results back through it;
     * returns whether the bind request was accepted, not whether the service is connected yet.
     */
    public static boolean bindService(Context context, ServiceConnection conn, PhoneServiceReceiver phoneServiceReceiver) {
        Intent intent = getIntentService();
        intent.putExtra("android.intent.extra.RESULT_RECEIVER", phoneServiceReceiver);
        return context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * The explicit component makes Android resolve this exact service in the phone package,
     * whatever else handles the action.
     */
    public static Intent getIntentService() {
        Intent intent = new Intent(ACTION_GRAND_PHONE_PICK);
        ComponentName comp = new ComponentName(PACKAGE_NAME_GRAND_PHONE, SERVICE_NAME_GRAND_PHONE);
        intent.setComponent(comp);
        return intent;
    }

    /**
     * Does nothing while a receiver exists, so callers that want a new generation first set
     * phoneServiceReceiver to null, as connect does.
     */
    private void initPhoneServiceReceiver() {
        if (phoneServiceReceiver == null) {
            // The generation is captured by the receiver below. Example: the constructor makes
            // generation 1; connect makes 2; disconnect raises the counter to 3, so receiver 2
            // drops late results; the next connect makes 4.
            int generation = ++receiverGeneration;
            handler = new Handler(Looper.getMainLooper());
            phoneServiceReceiver = new PhoneServiceReceiver(handler) {
                @Override
                public void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);

                    // ignore results from a receiver of an earlier connection
                    if (generation != receiverGeneration || resultData == null) return;

                    // Only RESULT_OK carries data, and any other code is reported as
                    // SERVICE_ERROR. The keys are tested in order, so a bundle holding both a call
                    // count and a signal strength only updates the count.
                    switch (resultCode) {
                        case PhoneServiceReceiver.RESULT_OK:

                            if (resultData.containsKey(PhoneServiceReceiver.KEY_COUNT_PHONE_CALLS)) {
                                countPhoneCalls = resultData.getInt(PhoneServiceReceiver.KEY_COUNT_PHONE_CALLS);
                                if (listener != null) {
                                    listener.onPhoneCountCallsUpdated(countPhoneCalls);
                                }
                            } else if (resultData.containsKey(PhoneServiceReceiver.KEY_SIGNAL_STRENGTH)) {
                                signalStrength = resultData.getInt(PhoneServiceReceiver.KEY_SIGNAL_STRENGTH, -1);
                                // Null when the bundle has no provider key, so getPhoneProvideName
                                // then asks the service directly; a key that maps to null yields
                                // "".
                                providerName = resultData.containsKey(PhoneServiceReceiver.KEY_PROVIDER_NAME) ? resultData.getString(PhoneServiceReceiver.KEY_PROVIDER_NAME, "") : null;

                                // A push that arrives after bindService but before
                                // onServiceConnected is stored without being announced;
                                // onServiceConnected then reports the stored value.
                                if (listener != null && isConnected()) {
                                    listener.onPhoneSignalStrengthChanged(signalStrength);
                                }
                            } else if (resultData.containsKey("com.quavotro.intent.extra.type_result")) {
                                int action = resultData.getInt("com.quavotro.intent.extra.type_result");

                                if (action == BaseActivity.TypeResult.ShortcutToContact.getValue()) {

                                }

                            }

                            break;
                        default:
                            if (listener != null) {
                                listener.onError(PhoneError.SERVICE_ERROR, null);
                            }

                            break;
                    }

                }

            };
        }
    }

    /**
     * Passes versionApp through as the version requirement; the version comparison itself is done
     * by UtilSystemAndroid.
     */
    public static boolean isInstalled(Context context, int versionApp) {
        return UtilSystemAndroid.isAppInstalled(context, PACKAGE_NAME_GRAND_PHONE, versionApp);
    }

    /**
     * Matches by action and package rather than by component, and counts any resolved service;
     * GET_SIGNATURES only adds signature data to the results, which are checked just for being
     * non-empty.
     */
    public static boolean isServiceExists(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent serviceIntent = new Intent(ACTION_GRAND_PHONE_PICK);
        serviceIntent.setPackage(PACKAGE_NAME_GRAND_PHONE);
        List<ResolveInfo> services = pm.queryIntentServices(serviceIntent, PackageManager.GET_SIGNATURES);
        return (services != null && !services.isEmpty());
    }

    /**
     * Overwrites any component already set on myIntent, so the activity is always looked up in the
     * phone package under className.
     */
    public static void open(Activity activity, String className, Intent myIntent, int requestCode) {

        if (myIntent == null) {
            myIntent = new Intent();
        }

        ComponentName activityName = new ComponentName(PACKAGE_NAME_GRAND_PHONE, className);
        myIntent.setComponent(activityName);
        activity.startActivityForResult(myIntent, requestCode);
    }

    /**
     * Opens the Contacts List Activity of the GrandPhone app.
     *
     * @param activity    caller activity.
     * @param myIntent    intent to start with, may be null.
     * @param requestCode request code passed to startActivityForResult.
     */
    public static void openContacts(Activity activity, Intent myIntent, int requestCode) {
        open(activity, ACTIVITY_LIST_CONTACTS, myIntent, requestCode);
    }

    /**
     * Run from the GrandPhone app the Phone Activity.
     *
     * @param activity     caller activity.
     * @param speakerMode  speaker on flag.
     * @param voiceOutgoingCalls voice UI flag.
     * @param voiceIncomingCalls voice calls flag.
     */
    public static void openPhone(Activity activity, boolean speakerMode, boolean voiceOutgoingCalls, boolean voiceIncomingCalls) {
        // openPhone passes -1 as the request code, and startActivityForResult with a negative code
        // starts the activity without delivering a result back.
        Intent myIntent = new Intent(ACTION_GRAND_PHONE_PICK);
        myIntent.putExtra("com.quavotro.extra.flag_speaker_on", speakerMode);
        myIntent.putExtra("com.quavotro.extra.flag_voice_ui", voiceOutgoingCalls);
        myIntent.putExtra("com.quavotro.extra.flag_voice_calls", voiceIncomingCalls);
        open(activity, ACTIVITY_PHONE, myIntent, -1);
    }

    /**
     * Does nothing while isBound is true, so a second call before disconnect keeps the current
     * binding and receiver.
     */
    public void connect(int minVersionApp) {
        if (!isBound) {
            signalStrength = -1;
            providerName = null;

            // Dropping the receiver forces a new one with a new generation, so results still
            // queued for the previous binding are ignored.
            phoneServiceReceiver = null;
            initPhoneServiceReceiver();

            if (isInstalled(context, minVersionApp)) {
                // isBound is true from this point on, before onServiceConnected has supplied the
                // proxy, which is why isConnected also checks phoneService.
                isBound = GrandPhone.bindService(context, serviceConnection, phoneServiceReceiver);

                if (!isBound && listener != null) {
                    listener.onError(PhoneError.SERVICE_NOT_BOUND, null);
                }

            } else if (listener != null) {
                listener.onError(PhoneError.SERVICE_NOT_FOUND, null);
            }

        }
    }

    /**
     * Also clears context, so the instance cannot be reconnected afterwards: connect would have
     * only a null context to bind with.
     */
    public void destroy() {
        disconnect();

        listener = null;
        context = null;
        phoneServiceReceiver = null;
        handler = null;
    }

    public void disconnect() {

        // unbindService throws IllegalArgumentException for a connection that is not registered,
        // so the call is guarded by isBound and any exception is only logged.
        if (serviceConnection != null && isBound) {
            try {
                context.unbindService(serviceConnection);
            } catch (Throwable e) {
                Log.e(TAG, "disconnect: ", e);
            }
        }

        // Unlike onServiceDisconnected, this path does not call the listener, so callers learn of
        // the disconnect only through their own call.
        phoneService = null;
        isBound = false;
        signalStrength = -1;
        providerName = null;
        // Invalidates the current receiver, so results that arrive after disconnect are ignored
        // even though the receiver object still exists.
        receiverGeneration++;
    }

    /**
     * Only RemoteException is caught in this method, so an unchecked exception that the binder
     * passes back from the service reaches the caller; methods that catch Throwable swallow it
     * instead.
     */
    public void enableSpeaker(boolean enable) {
        try {
            if (phoneService != null) {
                phoneService.enableSpeaker(enable);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void enableSpeakerIncomingCalls(boolean enable) {
        try {
            if (phoneService != null) {
                phoneService.enableSpeakerIncomingCalls(enable);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void enableSpeakerUI(boolean enable) {
        try {
            if (phoneService != null) {
                phoneService.enableSpeakerUI(enable);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void enableVolumeSystem(boolean mode) {
        try {
            if (phoneService != null) {
                phoneService.enableVolumeSystem(mode);
            }
        } catch (Throwable e) {
            Log.e(TAG, "enableVolumeSystem: ", e);
        }
    }

    public String[] findContactById(long id) {
        try {
            if (phoneService != null) {
                return phoneService.findContactById(id);
            }
        } catch (Throwable e) {
            Log.e(TAG, "findContactById: id=" + id, e);
        }

        // The fallback always has two elements, so callers can read indexes 0 and 1 when
        // disconnected; a result returned by the service itself is passed on unchecked.
        return new String[]{"", ""};
    }

    public String[] findContactByPhoneNumber(String number) {
        try {
            if (phoneService != null) {
                return phoneService.findContactByPhoneNumber(number);
            }
        } catch (Throwable e) {
            Log.e(TAG, "findContactByPhoneNumber: id=" + number, e);
        }

        return new String[]{"", ""};
    }

    public List<String> getBlockedNumbers() {
        List<String> list = new ArrayList<>();

        try {
            if (phoneService != null) {
                // The service returns one comma-joined string that UtilString splits; the list
                // built by Arrays.asList here is fixed-size, unlike the empty ArrayList returned
                // as a fallback.
                return Arrays.asList(UtilString.parseArrayStr(phoneService.getBlockedNumbers(), ","));
            }
        } catch (RemoteException e) {
            Log.e(TAG, "getBlockedNumbers: ", e);
        }

        return list;
    }

    public String getContactNameHumanReadable(String number, boolean showPhoneNumber, boolean backupName) {
        try {
            if (phoneService != null) {
                return phoneService.getContactNameHumanReadable(number, showPhoneNumber, backupName);
            }
        } catch (Throwable err) {
            Log.e(TAG, "getContactNameHumanReadable: number=" + number, err);
        }

        return "";
    }

    /**
     * Synchronized with getContactShortcut because both read and reset the shared protocol cache.
     * The version is queried once per service instance, only version 1 yields photos, and any
     * failure disables photos until a different service instance appears.
     */
    public synchronized byte[] getContactPhoto(String lookupKey, String phoneNumber, int requestedSize) {
        IPhone service = phoneService;
        if (service == null) return null;

        // a new service instance needs its protocol versions checked again
        if (photoCheckedService != service) {
            // Example: proxy A reported version 1; after a reconnect the proxy is B, so the cache
            // is cleared and B is asked again.
            photoCheckedService = service;
            photoMethodUnavailable = false;
            photoProtocolVersion = -1;
            shortcutProtocolVersion = -1;
        }

        if (photoMethodUnavailable) return null;

        try {
            int protocolVersion = photoProtocolVersion;
            if (protocolVersion < 0) {
                protocolVersion = service.getContactPhotoProtocolVersion();
                photoProtocolVersion = protocolVersion;
            }

            if (protocolVersion != 1) return null;

            byte[] photo = service.getContactPhoto(lookupKey, phoneNumber, requestedSize);
            // A missing photo and one larger than ContactPhotoTransfer.MAXIMUM_BYTES are both
            // returned as null.
            return photo == null || photo.length > ContactPhotoTransfer.MAXIMUM_BYTES ? null : photo;
        } catch (RemoteException | RuntimeException e) {
            // The flag sticks for this service instance, so later calls return null without any
            // remote call until phoneService changes.
            photoMethodUnavailable = true;
            Log.w(TAG, "Grand Phone nie udost\u0119pni\u0142 zdj\u0119cia kontaktu", e);
            return null;
        }
    }

    /**
     * Shares the protocol cache with getContactPhoto under the same lock. Version 2 lets the
     * service build the whole bundle from currentVersion; anything else falls back to a "legacy"
     * bundle built from the name lookup and, with photo protocol 1, the photo. This path does not
     * consult photoMethodUnavailable.
     */
    public synchronized Bundle getContactShortcut(String lookupKey, String phoneNumber, int requestedSize,
                                                  String currentVersion) {
        IPhone service = phoneService;
        if (service == null) return null;

        if (photoCheckedService != service) {
            photoCheckedService = service;
            photoMethodUnavailable = false;
            photoProtocolVersion = -1;
            shortcutProtocolVersion = -1;
        }

        try {
            if (shortcutProtocolVersion < 0) {
                try {
                    shortcutProtocolVersion = service.getContactShortcutProtocolVersion();
                } catch (RemoteException | RuntimeException e) {
                    // A failed version query is cached as 0, so it is not retried for this service
                    // instance and the legacy path is used from then on.
                    shortcutProtocolVersion = 0;
                    Log.w(TAG, "Grand Phone nie obs\u0142uguje wersjonowania skr\u00f3t\u00f3w", e);
                }
            }

            // Any other version, including 0, 1 or a higher number, takes the legacy path below.
            if (shortcutProtocolVersion == 2) {
                return service.getContactShortcut(lookupKey, phoneNumber, requestedSize, currentVersion);
            }

            // older service: build the shortcut from the contact name and, if supported, the photo
            if (photoProtocolVersion < 0) {
                try {
                    photoProtocolVersion = service.getContactPhotoProtocolVersion();
                } catch (RemoteException | RuntimeException e) {
                    // Caching 0 means the legacy bundle carries only the name for this service
                    // instance.
                    photoProtocolVersion = 0;
                    Log.w(TAG, "Starszy Grand Phone udost\u0119pnia tylko nazw\u0119 kontaktu", e);
                }
            }

            // On the legacy path index 1 of the phone number lookup result is used as the name.
            String[] info = service.findContactByPhoneNumber(phoneNumber);
            // A null result or one with fewer than two elements falls through to return null.
            if (info != null && info.length >= 2) {
                Bundle shortcut = new Bundle();
                shortcut.putString("status", "legacy");
                shortcut.putString("name", info[1]);
                if (photoProtocolVersion == 1) {
                    // The stored photo may be null; an exception from this call reaches the outer
                    // catch, so the whole shortcut is then lost and null is returned.
                    shortcut.putByteArray("photo",
                            service.getContactPhoto(lookupKey, phoneNumber, requestedSize));
                }
                return shortcut;
            }
        } catch (RemoteException | RuntimeException e) {
            Log.w(TAG, "Nie uda\u0142o si\u0119 od\u015bwie\u017cy\u0107 skr\u00f3tu kontaktu", e);
        }

        return null;
    }

    /**
     * Not synchronized and does no version check; contactKey is passed to the service as a phone
     * number, and index 1 of the result becomes the name.
     */
    public Bundle getContactShortcutName(String contactKey) {
        IPhone service = phoneService;
        if (service == null) return null;

        try {
            String[] info = service.findContactByPhoneNumber(contactKey);
            if (info == null || info.length < 2) return null;

            Bundle shortcut = new Bundle();
            shortcut.putString("name", info[1]);
            return shortcut;
        } catch (RemoteException | RuntimeException e) {
            Log.w(TAG, "Nie uda\u0142o si\u0119 od\u015bwie\u017cy\u0107 nazwy skr\u00f3tu kontaktu", e);
        }

        return null;
    }

    /**
     * Returns 0 both when disconnected and when the call fails, so 0 does not by itself mean there
     * are no unseen calls.
     */
    public int getCountPhoneCallsUnseen() {
        try {
            return phoneService != null ? phoneService.getCountUnseen() : 0;
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return 0;
    }

    public String getMyPhoneNumber() {
        try {
            if (phoneService != null) {
                return phoneService.getMyPhoneNumber();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return "";
    }

    public String getPhoneProvideName() {
        // The provider name pushed with the last signal update takes priority; the service is
        // asked only when none was pushed.
        if (providerName != null) {
            return providerName;
        }
        try {
            if (phoneService != null) {
                return phoneService.getProviderName();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Returns the cached pushed value without a remote call; -1 until the service sends a
     * strength.
     */
    public int getSignalStrength() {
        return signalStrength;
    }

    public long getTimeMillisBlockedNumbers() {
        try {
            if (phoneService != null) {
                return phoneService.getTimeMillisBlockedNumbers();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "getTimeMillisBlockedNumbers: ", e);
        }

        return 0;
    }

    public long getVersionCustomColors() {
        try {
            if (phoneService != null) {
                return phoneService.getVersionCustomColors();
            }
        } catch (Throwable e) {
            Log.e(TAG, "getVersionCustomColors: ", e);
        }

        return 0;
    }

    public long getVersionCustomLang() {
        try {
            if (phoneService != null) {
                return phoneService.getVersionCustomLang();
            }
        } catch (Throwable e) {
            Log.e(TAG, "getVersionCustomLang: ", e);
        }

        return 0;
    }

    /**
     * Both parts are needed: isBound is true before the proxy arrives, and phoneService is null
     * after a service crash while isBound stays true.
     */
    public boolean isConnected() {
        return phoneService != null && isBound;
    }

    /**
     * Reports idle when not connected or when the call fails, while the ringing queries below
     * report false in those cases.
     */
    public boolean isPhoneIdle() {

        try {
            return !isConnected() || phoneService.isPhoneIdle();
        } catch (Throwable e) {
            Log.e(TAG, "isPhoneIdle", e);
        }

        return true;
    }

    public boolean isPhoneRinging() {

        try {
            return isConnected() && phoneService.isPhoneRinging();
        } catch (Throwable e) {
            Log.e(TAG, "isPhoneRinging", e);
        }

        return false;
    }

    public boolean isPhoneRingingIncoming() {

        try {
            return isConnected() && phoneService.isPhoneRingingIncoming();
        } catch (Throwable e) {
            Log.e(TAG, "isPhoneRingingIncoming", e);
        }

        return false;
    }

    public boolean isPhoneRingingOutgoing() {

        try {
            return isConnected() && phoneService.isPhoneRingingOutgoing();
        } catch (Throwable e) {
            Log.e(TAG, "isPhoneRingingOutgoing", e);
        }

        return false;
    }

    public void reset() {
        try {
            if (phoneService != null) {
                phoneService.reset();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "reset: ", e);
        }
    }

    /**
     * A null list is ignored; otherwise the numbers are joined with commas into one string for the
     * service, the inverse of getBlockedNumbers.
     */
    public void setBlockedNumbers(List<String> listNumbers, long timeMillis) {

        if (listNumbers != null) {
            try {
                if (phoneService != null) {
                    phoneService.setBlockedNumbers(UtilString.createArrayStr(listNumbers, ","), timeMillis);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "getBlockedNumbers: ", e);
            }
        }
    }

    public void setCustomColors(String colors) {
        try {
            if (phoneService != null) {
                phoneService.setCustomColors(colors);
            }
        } catch (Throwable e) {
            Log.e(TAG, "setCustomColors: " + colors, e);
        }
    }

    public void setCustomLang(String lang) {
        try {
            if (phoneService != null) {
                phoneService.setCustomLang(lang);
            }
        } catch (Throwable e) {
            Log.e(TAG, "setCustomLang: " + lang, e);
        }
    }

    public void setFontScale(float fontScale) {
        try {
            if (phoneService != null) {
                phoneService.setFontScale(fontScale);
            }
        } catch (Throwable e) {
            Log.e(TAG, "setFontScale: ", e);
        }
    }

    /**
     * Can be set to null; every callback site checks for null, so that stops callbacks without
     * disconnecting.
     */
    public void setListener(GrandPhoneListener listener) {
        this.listener = listener;
    }

    public void setPasswordForOptions(String password) {
        try {
            if (phoneService != null) {
                phoneService.setPassword(password);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "setPasswordForOptions: ", e);
        }
    }

    public void setShowOptions(boolean showOptions) {
        try {
            if (phoneService != null) {
                phoneService.setShowOptions(showOptions);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "setShowOptions: ", e);
        }
    }

    public void setSpeakerDuringCall(boolean mode) {
        try {
            if (phoneService != null) {
                phoneService.setSpeakerDuringCall(mode);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "setSpeakerDuringCall: ", e);
        }
    }

    public void setTrialExpired(boolean expired) {
        try {
            if (phoneService != null) {
                phoneService.setTrialExpired(expired);
            }
        } catch (Throwable e) {
            Log.e(TAG, "setTrialExpired: ", e);
        }
    }

    /**
     * The value goes to the service unchanged; no range check is made on this side.
     */
    public void setVolumeLevel(int percentVolumeLevel) {
        try {
            if (phoneService != null) {
                phoneService.setVolumeLevel(percentVolumeLevel);
            }
        } catch (Throwable e) {
            Log.e(TAG, "setVolumeLevel: ", e);
        }
    }

}
