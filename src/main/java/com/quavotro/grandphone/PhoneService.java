/*
 * Bound Android service that gives other processes contact lookups, app settings kept in
 * LocalPreferences, and call state through an IPhone.Stub binder. It pushes updates back through a
 * ResultReceiver taken from the bind intent. onCreate must run first: it builds the preferences, a
 * PhoneInfo and a PreferredPhoneSignal whose listener stores the latest signal strength and
 * operator name in fields and forwards them to the receiver. Each bind or rebind stores a new
 * receiver, sends the unseen missed-call count and asks for a signal refresh. Unbind and destroy
 * drop the receiver, so no further results are sent.
 */
package com.quavotro.grandphone;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.quavotro.grandphone.phone.incall.InCallServiceImpl;
import com.quavotro.launcher.grandlauncher.core.CustomLang;
import com.quavotro.launcher.grandlauncher.core.UtilContacts;
import com.quavotro.launcher.grandlauncher.core.db.DbContact;
import com.quavotro.launcher.grandlauncher.core.db.DbCore;
import com.quavotro.launcher.grandlauncher.core.db.DbPhoneCalls;
import com.quavotro.launcher.grandlauncher.ui.core.CustomColors;
import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;
import com.quavotro.launcher.grandlauncher.ui.phone.PreferredPhoneSignal;
import com.quavotro.lib.sms.TelephonyService;
import com.quavotro.lib.telephony.PhoneInfo;
import com.quavotro.lib.telephony.PhoneListener;
import com.quavotro.lib.utils.core.UtilString;

/**
 * Udostępnia dane kontaktów, ustawienia i stan telefonu przez {@link IPhone.Stub}
 */
public class PhoneService extends Service {
    
    private static final String TAG = PhoneService.class.getSimpleName();
    private static final int JOB_ID = 5432;
    
    private IPhone.Stub binder;
    private ResultReceiver resultReceiver;
    private LocalPreferences preferences;
    private PhoneInfo phoneInfo;
    private PreferredPhoneSignal preferredPhoneSignal;
    
    /**
     * Stays -1 until the first signal callback arrives, so callers of getSignalStrength see -1
     * before then.
     */
    private int signalStrength = -1;
    /**
     * Volatile because the signal listener writes it while binder calls, which run on binder pool
     * threads, read it. It starts empty, so getProviderName never returns null before the first
     * callback.
     */
    private volatile String providerName = "";
    
    
    public PhoneService() {
    
    }
    
    
    public static void readPhoneInfo(PhoneService context) {
        PhoneInfo phoneInfo = context.phoneInfo;
    }
    
    
    public static LocalPreferences getPreferences(PhoneService context) {
        return context.preferences;
    }
    
    
    public static PreferredPhoneSignal getPreferredPhoneSignal(PhoneService context) {
        return context.preferredPhoneSignal;
    }
    
    
    /**
     * Builds a new IPhone.Stub on each bind and keeps it in binder, which onUnbind clears. Most
     * methods read or write through getPreferences, so they rely on onCreate having set the
     * preferences.
     */
    private IPhone.Stub createBinder() {
        binder = new IPhone.Stub() {
            @Override
            public int getContactPhotoProtocolVersion() {
                return 1;
            }


            @Override
            public int getContactShortcutProtocolVersion() {
                return 2;
            }


            @Override
            public void setBlockedNumbers(String phoneNumbers, long timeMillis) {
                // The old list is removed first, so the call replaces the whole set instead of
                // adding to it; input such as "123,456" leaves only the entries parsed from that
                // string. The time is stored last, after the list is rebuilt.
                getPreferences(PhoneService.this).removeBlockedNumbers();
                for (String phone : UtilString.parseArrayStr(phoneNumbers, ",")) {
                    getPreferences(PhoneService.this).setPhoneBlocked(phone);
                }
                getPreferences(PhoneService.this).setTimeMillisBlockedNumbers(timeMillis);
            }


            @Override
            public String getBlockedNumbers() {
                // Joins the stored list with commas, the same separator setBlockedNumbers splits
                // on, so the string round-trips between the two methods.
                return UtilString.createArrayStr(getPreferences(PhoneService.this).getListPhonesBlocked(), ",");
            }


            @Override
            public void enableSpeaker(boolean enabled) throws RemoteException {
                if (enabled) {
                    getPreferences(PhoneService.this).setFlagSpeakerOn();
                } else {
                    getPreferences(PhoneService.this).removeFlagSpeakerOn();
                }
            }


            @Override
            public void enableSpeakerIncomingCalls(boolean enabled) throws RemoteException {
                getPreferences(PhoneService.this).setEnabledVoiceIncomingCalls(enabled);
            }


            @Override
            public void enableSpeakerUI(boolean enabled) throws RemoteException {
                getPreferences(PhoneService.this).setEnabledVoiceUI(enabled);
            }


            @Override
            public void enableVolumeSystem(boolean enabled) throws RemoteException {
                getPreferences(PhoneService.this).setEnabledVolumeSystem(enabled);
            }


            @Override
            public String[] findContactById(long id) throws RemoteException {
                DbContact contact = TelephonyService.findContactById(PhoneService.this, id);
                // Always returns two elements, number then name. A missing contact gives two empty
                // strings rather than null, so callers can index the array without a check.
                return contact != null
                        ? new String[]{ contact.number, contact.name }
                        : new String[]{ "", "" };
            }


            @Override
            public String[] findContactByPhoneNumber(String phoneNumber) throws RemoteException {
                DbContact contact = TelephonyService.findContactByPhoneNumber(PhoneService.this, phoneNumber);
                // Same two-element result as findContactById, looked up by number instead of id.
                return contact != null
                        ? new String[]{ contact.number, contact.name }
                        : new String[]{ "", "" };
            }


            @Override
            public int getCountUnseen() throws RemoteException {
                // Delegates to the local database count, where any error yields 0.
                return getCountPhoneCallsUnseen(PhoneService.this);
            }


            @Override
            public long getTimeMillisBlockedNumbers() {
                return getPreferences(PhoneService.this).getTimeMillisBlockedNumbers();
            }


            @Override
            public long getVersionCustomColors() {
                // Any failure while reading the version is logged and reported as 0.
                try {
                    return getPreferences(PhoneService.this).getVersionCustomColors();
                } catch (Throwable e) {
                    Log.e(TAG, "getVersionCustomColors: ", e);
                }
                return 0;
            }


            @Override
            public void setCustomColors(String data) {
                try {
                    // Empty or null data resets colours to defaults. Otherwise the string is
                    // parsed into CustomColors, stored, and the main menu is flagged to refresh. A
                    // failure is logged and swallowed, so the remote caller sees no exception, and
                    // a parse failure in CustomColors leaves the stored colours untouched.
                    if (TextUtils.isEmpty(data)) {
                        getPreferences(PhoneService.this).resetCustomColors();
                    } else {
                        CustomColors customColors = new CustomColors(data);
                        getPreferences(PhoneService.this).setCustomColors(customColors);
                        getPreferences(PhoneService.this).setFlagMainMenuRefresh();
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "setCustomColors: ", e);
                }
            }


            @Override
            public long getVersionCustomLang() throws RemoteException {
                return getPreferences(PhoneService.this).getVersionCustomLang();
            }


            @Override
            public void setCustomLang(String data) {

                try {
                    // Same rules as setCustomColors but with CustomLang, and the failing data is
                    // included in the log message.
                    if (TextUtils.isEmpty(data)) {
                        getPreferences(PhoneService.this).resetCustomLang();
                    } else {
                        CustomLang customLang = new CustomLang(data);
                        getPreferences(PhoneService.this).setCustomLang(customLang);
                        getPreferences(PhoneService.this).setFlagMainMenuRefresh();
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "setCustomLang: " + data, e);
                }
            }


            @Override
            public void setFontScale(float scale) throws RemoteException {
                getPreferences(PhoneService.this).setFontScale(scale);
            }


            @Override
            public String getContactNameHumanReadable(String contactsName, boolean isFirstNameFirst, boolean isOmitNumberWhenHasContact) throws RemoteException {
                return UtilContacts.getContactNameHumanReadable(getPreferences(PhoneService.this),
                        contactsName, isFirstNameFirst, isOmitNumberWhenHasContact);
            }


            @Override
            public String getMyPhoneNumber() throws RemoteException {
                // Formats the static PhoneInfo.phoneNumber with the user's preferences. Any
                // failure returns an empty string instead of an exception crossing the binder.
                try {
                    LocalPreferences preferences = getPreferences(PhoneService.this);
                    readPhoneInfo(PhoneService.this);
                    return UtilContacts.formatPhoneNumberHumanReadable(preferences, PhoneInfo.phoneNumber);
                } catch (Throwable e) {
                    Log.e(TAG, "getMyPhoneNumber", e);
                    return "";
                }
            }


            @Override
            public void reset() throws RemoteException {
                getPreferences(PhoneService.this).clear();
            }
            
            
            @Override
            public void setSpeakerDuringCall(boolean enabled) {
                getPreferences(PhoneService.this).setSpeakerDuringCall(enabled);
            }
            
            
            @Override
            public void setTrialExpired(boolean b) throws RemoteException {
                if (b) {
                    getPreferences(PhoneService.this).setFlagTrialFinished();
                } else {
                    getPreferences(PhoneService.this).removeFlagTrialFinished();
                }
            }
            
            
            @Override
            public void setShowOptions(boolean showOptions) {
                getPreferences(PhoneService.this).setShowOptions(showOptions);
            }
            
            
            @Override
            public void setPassword(String password) {
                getPreferences(PhoneService.this).setPasswordForOptions(password);
            }
            
            
            @Override
            public void setVolumeLevel(int level) throws RemoteException {
                getPreferences(PhoneService.this).setLevelVolume(level);
            }
            
            
            @Override
            public boolean isPhoneIdle() {
                // Call-state queries come from static InCallServiceImpl methods, not from fields
                // of this service.
                return InCallServiceImpl.isIdle();
            }


            @Override
            public boolean isPhoneRinging() {
                return InCallServiceImpl.isRinging();
            }


            @Override
            public boolean isPhoneRingingIncoming() {
                return InCallServiceImpl.isRingingIncoming();
            }


            @Override
            public boolean isPhoneRingingOutgoing() {
                return InCallServiceImpl.isRingingOutgoing();
            }


            @Override
            public boolean isPhoneCallStarted() {
                return InCallServiceImpl.isStarted();
            }


            @Override
            public String getProviderName() throws RemoteException {
                // Returns the name last stored by the signal listener, or an empty string before
                // the first callback.
                return providerName;
            }


            @Override
            public byte[] getContactPhoto(String lookupKey, String phoneNumber, int requestedSize) {
                // Throws SecurityException unless the calling process, or this app itself, holds
                // the permission.
                enforceCallingOrSelfPermission("com.quavotro.permission.grandphone", "Brak dostępu do zdjęcia kontaktu");
                // Clears the caller identity so ContactPhotoTransfer reads contacts with this
                // app's own permissions. The finally block restores the identity even when the
                // read throws, so later work on this binder thread keeps the real caller.
                final long ident = Binder.clearCallingIdentity();
                try {
                    return ContactPhotoTransfer.read(PhoneService.this, lookupKey, phoneNumber, requestedSize);
                } finally {
                    Binder.restoreCallingIdentity(ident);
                }
            }
            
            
            @Override
            public Bundle getContactShortcut(String lookupKey, String phoneNumber, int requestedSize, String currentVersion) {
                // Same permission check and identity handling as getContactPhoto. currentVersion
                // is passed to readShortcut unchanged.
                enforceCallingOrSelfPermission("com.quavotro.permission.grandphone", "Brak dostępu do skrótu kontaktu");
                final long ident = Binder.clearCallingIdentity();
                try {
                    return ContactPhotoTransfer.readShortcut(PhoneService.this, lookupKey, phoneNumber, requestedSize, currentVersion);
                } finally {
                    Binder.restoreCallingIdentity(ident);
                }
            }
        };
        return binder;
    }
    
    
    /**
     * Static accessors let the anonymous binder and listener classes reach instance fields through
     * a PhoneService reference.
     */
    public static String getProviderName2(PhoneService context) {
        return context.providerName;
    }
    
    
    public static int getSignalStrength(PhoneService context) {
        return context.signalStrength;
    }
    
    
    public static void setProviderName(PhoneService context, String name) {
        context.providerName = name;
    }
    
    
    public static void setSignalStrength(PhoneService context, int signalStrength) {
        context.signalStrength = signalStrength;
    }
    
    
    private int getCountPhoneCallsUnseenLocal() {
        try {
            // The long count is narrowed to int. Any database error is logged and counted as 0.
            long result = DbPhoneCalls.getCount(this, DbCore.TYPE_MISSED_UNSEEN);
            return (int) result;
        } catch (Throwable e) {
            Log.e(TAG, "getCountPhoneCallsUnseenLocal", e);
            return 0;
        }
    }
    
    
    public static int getCountPhoneCallsUnseen(PhoneService context) {
        return context.getCountPhoneCallsUnseenLocal();
    }
    
    
    public static void sendResultSignalStrength(PhoneService context, int signalStrength) {
        context.sendResultPhoneSignalStrengthChanged(signalStrength);
    }
    
    
    public static String getTag() {
        return TAG;
    }
    
    
    /**
     * Uruchom funkcję przekazaną przez intent
     */
    private void runIntent(Intent intent) {
        // Only the unseen-call count action is handled. A null intent, as after a sticky restart,
        // or any other action does nothing.
        if (intent != null
                && GrandPhone.ACTION_COUNT_PHONE_CALLS_UNSEEN.equals(intent.getAction())) {
            sendResultCountPhoneCalls();
        }
    }


    /**
     * Przekaż liczbę nieodebranych połączeń ({@link DbPhoneCalls#getCount}) do
     * zarejestrowanego {@link ResultReceiver}
     */
    private void sendResultCountPhoneCalls() {
        // Nothing is sent until a client has supplied a receiver.
        if (resultReceiver == null) {
            return;
        }
        int result;
        try {
            result = (int) DbPhoneCalls.getCount(this, DbCore.TYPE_MISSED_UNSEEN);
        } catch (Throwable e) {
            Log.e(TAG, "sendResultCountPhoneCalls: ", e);
            // -1 marks a failed query and becomes RESULT_FAILED below. A count such as 3 is sent
            // with RESULT_OK and stored under KEY_COUNT_PHONE_CALLS.
            result = -1;
        }
        Bundle resultData = new Bundle();
        resultData.putInt(PhoneServiceReceiver.KEY_COUNT_PHONE_CALLS, result);
        resultReceiver.send(result >= 0 ? PhoneServiceReceiver.RESULT_OK : PhoneServiceReceiver.RESULT_FAILED, resultData);
    }
    
    
    /**
     * Przekaż siłę sygnału i nazwę operatora do
     * zarejestrowanego {@link ResultReceiver}
     */
    private void sendResultPhoneSignalStrengthChanged(int signalStrength) {
        // Sends the given strength together with the current providerName, so the listener must
        // store the name before calling this.
        if (resultReceiver != null) {
            Bundle resultData = new Bundle();
            resultData.putInt(PhoneServiceReceiver.KEY_SIGNAL_STRENGTH, signalStrength);
            resultData.putString(PhoneServiceReceiver.KEY_PROVIDER_NAME, providerName);
            resultReceiver.send(PhoneServiceReceiver.RESULT_OK, resultData);
        }
    }
    
    
    @Override
    public IBinder onBind(Intent intent) {
        try {
            // The receiver comes from the standard RESULT_RECEIVER extra. If that extra is absent
            // the field becomes null and later sends are skipped.
            ResultReceiver resultReceiverTemp = intent.getParcelableExtra("android.intent.extra.RESULT_RECEIVER");
            resultReceiver = resultReceiverTemp;
            // Sends the current count at once, then requests a signal refresh.
            sendResultCountPhoneCalls();
            preferredPhoneSignal.refresh();
        } catch (Throwable e) {
            // Errors here are only printed, and the binder is still returned so the client binding
            // succeeds.
            e.printStackTrace();
        }
        return createBinder();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Preferences must exist before any binder call, since nearly every binder method reads
        // them.
        preferences = new LocalPreferences(this);
        phoneInfo = new PhoneInfo(this, false, false, false, true, null);
        preferredPhoneSignal = new PreferredPhoneSignal(this, new PhoneListener() {
            @Override
            public void onPhoneSignalStrengthChanged(int signalStrength) {
                // Order matters: strength and operator name are stored before sending, so the
                // bundle carries both current values.
                setSignalStrength(PhoneService.this, signalStrength);
                setProviderName(PhoneService.this, getPreferredPhoneSignal(PhoneService.this).getOperatorName());
                sendResultSignalStrength(PhoneService.this, getSignalStrength(PhoneService.this));
            }


            @Override
            public void onPhoneCellLocationChanged(int lac, int cid, double lat, double lng) {

            }
        });
        preferredPhoneSignal.start();
    }


    @Override
    public void onDestroy() {
        // The receiver is dropped first so a late signal callback has no client to send to.
        resultReceiver = null;
        // Null checks cover a destroy after onCreate stopped part way.
        if (preferredPhoneSignal != null) {
            preferredPhoneSignal.stop();
        }
        if (phoneInfo != null) {
            phoneInfo.destroy();
        }
        super.onDestroy();
    }


    @Override
    public void onRebind(Intent intent) {
        // Called because onUnbind returns true. It repeats the onBind steps: it takes the receiver
        // from the same extra, sends the count and refreshes the signal.
        super.onRebind(intent);
        ResultReceiver resultReceiverTemp = intent.getParcelableExtra("android.intent.extra.RESULT_RECEIVER");
        resultReceiver = resultReceiverTemp;
        sendResultCountPhoneCalls();
        preferredPhoneSignal.refresh();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        runIntent(intent);
        // Returns the default restart mode of Service.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when a client binds
        // again.
        binder = null;
        this.resultReceiver = null;
        return true;
    }
}
