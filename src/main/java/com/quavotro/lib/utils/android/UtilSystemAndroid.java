/*
 * Static helpers that wrap Android platform services. They build and start intents for settings
 * screens, store pages, the dialer, SMS and role requests, and they query the package manager for
 * installed apps, versions, default handlers and manifest data. They also create notification
 * channels, notifications and foreground-service notices. The wake-lock methods share the static
 * power, wakeLock and wakeLockProximitySensor fields: a create or on call fills them lazily and
 * acquires, and the matching release call releases the lock and sets the field back to null, so
 * the next call builds a new lock. Most launch helpers catch failures and report them as a false
 * result or a log line instead of throwing.
 */
package com.quavotro.lib.utils.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.speech.tts.TextToSpeech;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.quavotro.lib.ui.OnDialogResult;
import com.quavotro.lib.ui.UtilUI;
import com.quavotro.lib.utils.core.UtilString;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import unnamed.ErrorReporter;

@SuppressWarnings("unused")
public class UtilSystemAndroid {
    /**
     * Log tag taken from the class's simple name, used by the Log.e calls in the launch helpers.
     */
    private static final String TAG = UtilSystemAndroid.class.getSimpleName();
    /**
     * URI scheme prefix that sendMessage puts before the phone number, giving for example
     * "smsto:5551234" for an ACTION_SENDTO intent.
     */
    public static final String PREFIX_SMS_TO = "smsto:";
    public static final String PREFIX_MMS_TO = "mmsto:";
    /**
     * Wake-lock tag in the "app:name" form, given to the proximity lock built in
     * createWakeLockProximitySensor.
     */
    private static final String TAG_WAKE_LOCK_PROXIMITY_SENSOR = "grandlauncher:WAKE_LOCK_PROXIMITY_SENSOR";
    public static final String PACKAGE_NAME_GOOGLE_TTS = "com.google.android.tts";
    /**
     * Shared by createWakeLock, releaseWakeLock, wakeLockOn and wakeLockOff. Null means no lock
     * object exists yet, and whichever of these creates it first fixes its lock type for later
     * calls.
     */
    public static PowerManager.WakeLock wakeLock = null;
    /**
     * Cached PowerManager reused by all three wake-lock creators. Both release methods may reset
     * it to null, and each creator fetches it again from the given context when it finds it null.
     */
    public static PowerManager power;
    /**
     * Lock of type PROXIMITY_SCREEN_OFF_WAKE_LOCK, so while it is held the screen turns off when
     * something covers the proximity sensor; reset to null after it is released.
     */
    public static PowerManager.WakeLock wakeLockProximitySensor = null;

    /**
     * Prints the full stack trace, including causes, into an in-memory writer and returns the
     * text; nothing is written to the log.
     */
    public static String stackTraceToString(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString(); // stack trace as a string
    }

    /**
     * Opens the URL in whatever activity the user picks from a chooser titled with title. Returns
     * true once the chooser has started and false if parsing or launching throws; the result does
     * not tell whether the user actually chose an app.
     */
    public static boolean openUrl(Context context, String title, String url) {
        try {
            Uri uri = Uri.parse(url);
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // NEW_TASK is set on the wrapped VIEW intent, so the app the user picks opens in its
            // own task rather than on top of the caller.
            context.startActivity(Intent.createChooser(intent, title));
            return true;
        } catch (Throwable t) {
            UtilString.stackToString("openUrl", t);
            return false;
        }
    }

    /**
     * Builds the store detail-page URL from the package name, for example ending in
     * "details?id=com.example.app", and opens it through openUrl with the same chooser and
     * true/false result.
     */
    public static boolean openUrlFromGooglePlay(Context context, String title, String appPackageName) {
        return openUrl(context, title, "https://play.google.com/store/apps/details?id=" + appPackageName);
    }

    /**
     * Same flow as openUrlFromGooglePlay but with another store's web link, with the package name
     * appended as the p parameter.
     */
    public static boolean openUrlFromAmazonStore(Context context, String title, String appPackageName) {
        return openUrl(context, title, "http://www.amazon.com/gp/mas/dl/android?p=" + appPackageName);
    }

    /**
     * Logs one debug line per extra in the form "EXTRA:key value (class)". A null value prints
     * "null" for both the value and the class, so a missing class name means the stored value was
     * null. The bundle itself must not be null.
     */
    public static void printBundle(String tag, Bundle bundle) {
        Log.d(tag, "printBundle");
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);

            Log.d(tag, "EXTRA:" + key + " " + (value != null ? value.toString() : "null") +
                    " (" + (value != null ? value.getClass().getName() : "null") + ")"
            );
        }
    }

    /**
     * Logs a banner, the action, the data URI and then every extra through printBundle. A null
     * intent logs a single NULL line and stops, and an intent without extras skips printBundle.
     */
    public static void printIntent(String tag, Intent i) {
        Log.d(tag, "========= " + tag + "=========");
        Log.d(tag, "printIntent");
        if (i == null) {
            Log.d(tag, "printIntent: NULL");
            return;
        }
        Log.d(tag, "ACTION=" + i.getAction());
        Log.d(tag, "DATA:" + i.getDataString());
        Bundle b = i.getExtras();

        if (b != null) {
            printBundle(tag, b);
        }
    }

    /**
     * Reads this app's own signing certificates and returns, in this order, the subject, the
     * issuer, the serial number in decimal, and the notBefore and notAfter dates as Date.toString
     * text. Returns null when the package lookup fails, no signer is found or none parses. This is
     * an instance method, so a UtilSystemAndroid object is needed to call it.
     */
    public String[] getCertificateDetails(Context context) {
        try {
            PackageManager pm = context.getPackageManager();

            // Older releases only offer the signatures array. From API 28 the signers come from
            // SigningInfo, and a null SigningInfo falls through to the null result at the end.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                // For Android versions below Pie
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                Signature[] signatures = packageInfo.signatures;
                return extractCertificateDetails(signatures);
            } else {
                // For Android Pie and above
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo signingInfo = packageInfo.signingInfo;
                if (signingInfo != null) {
                    Signature[] signatures = signingInfo.getApkContentsSigners();
                    return extractCertificateDetails(signatures);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Parses each signature as an X.509 certificate and returns the details of the first one that
     * parses. A signature that throws is printed and the next one is tried. Null or empty input,
     * or no parsable entry, gives null.
     */
    private String[] extractCertificateDetails(Signature[] signatures) {
        if (signatures == null || signatures.length == 0) {
            return null;
        }

        for (Signature signature : signatures) {
            try {
                byte[] rawCert = signature.toByteArray();
                ByteArrayInputStream certStream = new ByteArrayInputStream(rawCert);

                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                X509Certificate cert = (X509Certificate) certFactory.generateCertificate(certStream);

                String subject = cert.getSubjectDN().getName();
                String issuer = cert.getIssuerDN().getName();
                String serialNumber = cert.getSerialNumber().toString();
                String validFrom = cert.getNotBefore().toString();
                String validTo = cert.getNotAfter().toString();

                // The loop returns here on the first success, so when several signers are present
                // only the first parsable one is reported.
                return new String[]{subject, issuer, serialNumber, validFrom, validTo};
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void toastLong(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Inflates layoutId without a parent, applies the background, and sets the colour and text on
     * the TextView found by textViewId, which must exist in that layout. The toast is created with
     * the application context and is not shown here; the toast overloads below call show.
     */
    public static Toast createToast(Activity activity, int layoutId, int textViewId, int textColor, Drawable background, String message, boolean isLong) {
        View view = activity.getLayoutInflater().inflate(layoutId, null);
        view.setBackground(background);
        TextView textView = view.findViewById(textViewId);
        textView.setTextColor(textColor);
        textView.setText(message);
        Toast toast = new Toast(activity.getApplicationContext());
        toast.setDuration(isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setView(view);
        return toast;
    }

    /**
     * Passes null as the toast to reuse, so every call builds and shows a new custom toast.
     */
    public static Toast toast(Activity activity, int layoutId, int textViewId, int textColor, Drawable background, String message, boolean isLong) {
        return toast(activity, layoutId, textViewId, textColor, background, message, isLong, null);
    }

    /**
     * shows the given toast, or a newly created custom toast when it is null
     */
    public static Toast toast(Activity activity, int layoutId, int textViewId, int textColor, Drawable background, String message, boolean isLong, Toast toast) {
        // When a toast is passed in, the layout, colour and message arguments are not applied, and
        // the same toast is shown again with its earlier content.
        if (toast == null) {
            toast = createToast(activity, layoutId, textViewId, textColor, background, message, isLong);
        }
        toast.show();
        return toast;
    }

    /**
     * Clears the missed-call notifications through TelecomManager; any throwable is logged and
     * swallowed.
     */
    public static void cancelMissedCallsNotifications(Context context) {
        try {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            telecomManager.cancelMissedCallsNotification();
        } catch (Throwable t) {
            Log.e(TAG, "cancelMissedCallsNotifications: ", t);
        }
    }

    /**
     * Opens the messaging app's compose screen for the number through ACTION_SENDTO with an smsto
     * URI. No flags are added and launch exceptions reach the caller.
     */
    public static void sendMessage(Context pContext, String pPhone) {
        Uri smsUri = Uri.parse(PREFIX_SMS_TO + pPhone);
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
        pContext.startActivity(intent);
    }

    /**
     * Opens the dialer prefilled with the number after UtilString.normalizePhoneNumber.
     * ACTION_DIAL only fills in the number and does not place the call. Failures are logged, not
     * thrown.
     */
    public static void callTo(Context context, String phone, boolean isFake) {
        try {
            String uri = "tel:" + UtilString.normalizePhoneNumber(phone);
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The boolean "fake" extra is put only when isFake is true; what it means is up to the
            // dialer that receives it.
            if (isFake)
                intent.putExtra("fake", true);
            context.startActivity(intent);
        } catch (Throwable t) {
            Log.e(TAG, "callTo", t);
        }
    }

    /**
     * Lists every activity that answers the home intent as a pair {label, package name}. The label
     * falls back to the package name when the application label is empty or the application info
     * is missing. A package appears once for each home activity it declares.
     */
    public static ArrayList<String[]> getListLaunchers(Context context, String packagePrefix) {
        ArrayList<String[]> list = new ArrayList<>();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_HOME);
        final List<ResolveInfo> pkgAppsList = context.getPackageManager().queryIntentActivities(intent, 0);
        for (final ResolveInfo resolveInfo : pkgAppsList) {
            String packagename = resolveInfo.activityInfo.packageName;
            // An entry is skipped only when both the package name and the prefix are non-empty and
            // the name does not start with the prefix. For example, prefix "com.a" drops
            // "com.b.home" but keeps "com.a.home", and an empty prefix keeps everything.
            if (!TextUtils.isEmpty(packagename) && !TextUtils.isEmpty(packagePrefix) && !packagename.startsWith(packagePrefix))
                continue;
            PackageItemInfo app = resolveInfo.activityInfo.applicationInfo;
            if (app != null) {
                CharSequence name = app.loadLabel(context.getPackageManager());
                list.add(new String[]{!TextUtils.isEmpty(name) ? name.toString() : packagename, resolveInfo.activityInfo.packageName});
            } else {
                list.add(new String[]{packagename, resolveInfo.activityInfo.packageName});
            }
        }
        return list;
    }

    /**
     * this is dialers only, not default call app
     */
    public static ArrayList<String[]> getListDialers(Context context, String packagePrefix) {
        // Uses the same pairing and prefix rule as getListLaunchers, but over activities that
        // handle ACTION_DIAL without data.
        ArrayList<String[]> list = new ArrayList<>();
        Intent intent = new Intent(Intent.ACTION_DIAL, null);
        final List<ResolveInfo> pkgAppsList = context.getPackageManager().queryIntentActivities(intent, 0);
        for (final ResolveInfo resolveInfo : pkgAppsList) {
            String packagename = resolveInfo.activityInfo.packageName;
            if (!TextUtils.isEmpty(packagename) && !TextUtils.isEmpty(packagePrefix) && !packagename.startsWith(packagePrefix))
                continue;
            PackageItemInfo app = resolveInfo.activityInfo.applicationInfo;
            if (app != null) {
                CharSequence name = app.loadLabel(context.getPackageManager());
                list.add(new String[]{!TextUtils.isEmpty(name) ? name.toString() : packagename, resolveInfo.activityInfo.packageName});
            } else {
                list.add(new String[]{packagename, resolveInfo.activityInfo.packageName});
            }
        }
        return list;
    }

    /**
     * Asks the input method to show the soft keyboard for the view with SHOW_IMPLICIT; the view
     * generally needs focus for this to take effect.
     */
    public static void showKeyboard(Context pC, View pT) {
        InputMethodManager imm = (InputMethodManager) pC.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(pT, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Context pC, View pT) {
        InputMethodManager imm = (InputMethodManager) pC.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_IMPLICIT_ONLY hides the keyboard only if it was not shown explicitly by the user,
        // which pairs with the SHOW_IMPLICIT request in showKeyboard.
        imm.hideSoftInputFromWindow(pT.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Reports whether the device has a permanent menu key, which this method treats as the sign of
     * hardware buttons.
     */
    public static boolean hasHardwareButtons(Context context) {
        return ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    /**
     * Builds, without starting it, an intent for the given package's app-info screen. NO_HISTORY
     * and EXCLUDE_FROM_RECENTS keep that screen out of the back stack and the recents list.
     */
    public static Intent createIntentSettingsAppDetails(Context pContext, String packageName) {
        Intent pIntent = new Intent();
        pIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        pIntent.setData(Uri.parse("package:" + packageName));
        pIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        pIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return pIntent;
    }


    /**
     * Asks the system to show its dialog for exempting this app from battery optimisation; the
     * platform requires the REQUEST_IGNORE_BATTERY_OPTIMIZATIONS manifest permission for it.
     * Returns false if starting throws.
     */
    public static boolean showRequestBatteryOptimization(Context context) {
        try {
            Intent in = new Intent();
            in.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            in.setData(Uri.parse("package:" + context.getPackageName()));
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            in.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(in);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "showRequestBatteryOptimization: ", t);
            return false;
        }
    }


    /**
     * Opens the system list of battery-optimisation exemptions rather than the per-app request
     * dialog; returns false if starting throws.
     */
    public static boolean showSettingsBatteryOptimization(Context context) {
        try {
            Intent in = new Intent();
            in.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            in.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(in);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "showSettingsBatteryOptimization: ", t);
            return false;
        }
    }

    /**
     * True when this package is on the battery-optimisation exemption list, which is what
     * showRequestBatteryOptimization asks the user to grant.
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Opens Wi-Fi settings as a new task kept out of history and recents; returns false if no
     * activity handles it or starting throws.
     */
    public static boolean showSettingsWifi(Context context) {
        try {
            Intent in = new Intent();
            in.setAction(Settings.ACTION_WIFI_SETTINGS);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            in.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(in);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "showSettingsWifi: ", t);
            return false;
        }
    }

    /**
     * Opens location source settings. Unlike the Wi-Fi helper it adds only NEW_TASK, so the screen
     * stays in history and recents.
     */
    public static boolean showSettingsLocation(Context context) {
        try {
            Intent in = new Intent();
            in.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(in);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "showSettingsLocation: ", t);
            return false;
        }
    }

    /**
     * From API 28 it asks LocationManager directly and treats a missing manager as disabled.
     * Earlier releases read the LOCATION_MODE secure setting, where a missing value defaults to
     * off and any mode other than off counts as enabled.
     */
    public static Boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager != null && locationManager.isLocationEnabled();
        }
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * Checks only for GPS hardware; it says nothing about whether location is switched on, which
     * isLocationEnabled reports.
     */
    public static boolean isExistsHardwareGps(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * isInteractive is true while the device is awake for user interaction. A throw is logged and
     * treated as screen off.
     */
    public static boolean isScreenOn(Context pContext) {
        PowerManager powerManager = (PowerManager) pContext.getSystemService(Context.POWER_SERVICE);
        try {
            return powerManager.isInteractive();
        } catch (Throwable t) {
            Log.e(TAG, "isScreenOn: ", t);
            return false;
        }
    }

    /**
     * The size class sits in the SCREENLAYOUT_SIZE_MASK bits of screenLayout, so the other layout
     * bits are masked off before comparing. At most one of the four public checks below is true on
     * a given configuration.
     */
    private static boolean isScreen(Context context, int screenSize) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == screenSize;
    }

    public static boolean isScreenSmall(Context context) {
        return isScreen(context, Configuration.SCREENLAYOUT_SIZE_SMALL);
    }

    public static boolean isScreenNormal(Context context) {
        return isScreen(context, Configuration.SCREENLAYOUT_SIZE_NORMAL);
    }

    public static boolean isScreenLarge(Context context) {
        return isScreen(context, Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    public static boolean isScreenXLarge(Context context) {
        return isScreen(context, Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    /**
     * Shows a list dialog of the home apps' labels, and picking one opens that app's system info
     * screen. listText and list share indexes, so the chosen position maps straight to the package
     * at slot 1 of the pair.
     */
    public static void showListLaunchers(final Activity pActivity, String packagePrefix) {
        final UtilUI utilUI = new UtilUI(pActivity);
        final ArrayList<String[]> list = getListLaunchers(pActivity, packagePrefix);
        ArrayList<String> listText = new ArrayList();

        for (String[] i : list) {
            listText.add(i[0]);
        }
        // On a Positive result, data carries the chosen index as an Integer; other result types do
        // nothing.
        utilUI.showDialogList(null, listText, pActivity.getString(android.R.string.cancel), (type, data) -> {
            if (type == OnDialogResult.Type.Positive) {
                int which = (int) data;
                String packagename = list.get(which)[1];
                showSettingsAppDetails(pActivity, packagename);
            }
            return true;
        });
    }

    /**
     * A null context is ignored. Otherwise it starts the intent from
     * createIntentSettingsAppDetails, and any launch exception reaches the caller.
     */
    public static void showSettingsAppDetails(Context pC, String packagename) {
        if (pC == null)
            return;
        pC.startActivity(createIntentSettingsAppDetails(pC, packagename));
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode, so bars the user swipes in
     * hide again by themselves. The call replaces any other system UI visibility flags on the
     * decor view.
     */
    public static void setFullScreen(Activity pActivity) {
        pActivity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

    /**
     * keeps the screen on or lets it turn off; with the proximity sensor the proximity wake lock is switched the other way
     */
    @SuppressWarnings({"SameParameterValue", "deprecation"})
    public static void setScreenBacklight(Activity pA, int id, boolean isOn, boolean withProximitySensor) {
        // Keeping the screen on sets FLAG_KEEP_SCREEN_ON on the window and, if it is found, on the
        // view with that id. It also releases the proximity lock, so covering the sensor no longer
        // blanks the screen.
        if (isOn) {
            WindowManager.LayoutParams attributes = pA.getWindow().getAttributes();
            attributes.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            pA.getWindow().setAttributes(attributes);
            View view = pA.findViewById(id);
            if (view != null)
                view.setKeepScreenOn(true);

            if (withProximitySensor) {
                releaseWakeLockProximitySensor();
            }
        } else {
            // Letting the screen turn off clears both keep-on settings and, with the sensor
            // option, takes the proximity lock, so the screen goes dark while the sensor is
            // covered.
            pA.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            View view = pA.findViewById(id);
            if (view != null)
                view.setKeepScreenOn(false);

            if (withProximitySensor) {
                createWakeLockProximitySensor(pA);
            }
        }
    }

    @SuppressWarnings("SameParameterValue")
    public static NotificationChannel setNotificationChannel(NotificationManager pNotificationManager, String[] channel, boolean isLocked, boolean isSystemSound) {
        // Channels exist only from API 26, so older releases get null. channel[0] is the id and
        // channel[1] the name. An isLocked channel gets IMPORTANCE_LOW, which posts without sound
        // or heads-up; otherwise it gets IMPORTANCE_HIGH.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = isLocked ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_HIGH;
            // An existing channel with this id is returned unchanged, so later calls with
            // different isLocked or isSystemSound values do not alter it. The settings below apply
            // only when the channel is first created.
            NotificationChannel notificationChannel = pNotificationManager.getNotificationChannel(channel[0]);
            if (notificationChannel == null) {
                if (!TextUtils.isEmpty(channel[0]) && !TextUtils.isEmpty(channel[1])) {
                    notificationChannel = new NotificationChannel(channel[0], channel[1], importance);
                    notificationChannel.setLightColor(Color.GREEN);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                    // With isSystemSound true, the channel is given no sound at all.
                    if (isSystemSound)
                        notificationChannel.setSound(null, null);
                    // Register the channel with the system
                    pNotificationManager.createNotificationChannel(notificationChannel);
                } else {
                    // Reached when the id or name is empty; the error is reported and null is
                    // returned without creating anything.
                    ErrorReporter.report("Channel id or name is invalid!");
                    return null;
                }
            }
            return notificationChannel;
        }
        return null;
    }

    /**
     * Registers a channel with IMPORTANCE_NONE, which blocks its notifications from display, and
     * returns the id so it can go straight to the builder. Only called from API 26 on.
     */
    private static String createNotificationChannel(Context context, String channelId, String channelName) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(channel);
        return channelId;
    }

    /**
     * runs the service in the foreground with a minimal ongoing notification
     */
    public static void initService(Service service, int id, String channelId, String channelName, int pIconResId, int foregroundServiceType) {
        int sdk = Build.VERSION.SDK_INT;
        // Below API 26 the builder gets an empty channel id, which the compat builder does not use
        // on those releases.
        String channel = sdk >= Build.VERSION_CODES.O ? createNotificationChannel(service, channelId, channelName) : "";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, channel);
        builder.setOngoing(true);
        builder.setSmallIcon(pIconResId);
        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        Notification notification = builder.build();
        // From Q the foregroundServiceType is passed on, and before Q the plain two-argument call
        // is used without a type.
        if (sdk >= Build.VERSION_CODES.Q) {
            service.startForeground(id, notification, foregroundServiceType);
            return;
        }
        service.startForeground(id, notification);
    }

    public static Notification createNotification(Context pContext, NotificationManager pNotificationManager, Class<? extends Activity> pClassReturn, int pId, String pTitle, String pMessage, boolean pLocked, int pIconResId, String[] channel) {
        // The builder is bound to channel[0] before the next line makes sure the channel exists.
        // From API 26 a notification posted to a channel that does not exist is not shown.
        NotificationCompat.Builder pBuilder = new NotificationCompat.Builder(pContext, channel[0]);
        setNotificationChannel(pNotificationManager, channel, pLocked, false);
        if (!TextUtils.isEmpty(pTitle)) pBuilder.setContentTitle(pTitle);
        if (!TextUtils.isEmpty(pMessage)) pBuilder.setContentText(pMessage);
        // Auto-cancel removes the notification when the user taps it.
        pBuilder.setAutoCancel(true);

        if (pIconResId > 0) pBuilder.setSmallIcon(pIconResId);
        // A locked notification gets no defaults, so it stays silent on older releases too,
        // matching the low-importance channel chosen for it.
        if (!pLocked) {
            // All bits are set, which turns on every default flag the platform defines;
            // DEFAULT_LIGHTS also sets FLAG_SHOW_LIGHTS.
            int defaults = Notification.DEFAULT_ALL;
            pBuilder.setDefaults(defaults);
            //add sound + vibrate
            pBuilder.setOnlyAlertOnce(true);
        }

        // Tapping opens pClassReturn. The PendingIntent uses pId as its request code, so each
        // notification id gets its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes one that
        // already exists for the same id. FLAG_IMMUTABLE is required from API 31.
        Intent pIntent = new Intent(pContext, pClassReturn);
        int flagsIntent = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pPendingIntent = PendingIntent.getActivity(pContext, pId, pIntent, flagsIntent);

        pBuilder.setContentIntent(pPendingIntent);

        return pBuilder.build();
    }

    /**
     * Builds the notification through createNotification, which also creates the channel if
     * needed, and posts it under id; posting again with the same id replaces the earlier one.
     */
    public static void showNotification(Context context, NotificationManager notificationManager, Class<? extends Activity> pClassReturn, int id, String title, String message, int pIconResId, String[] channel, boolean pLocked) {
        notificationManager.notify(id, createNotification(context, notificationManager, pClassReturn, id, title, message, pLocked, pIconResId, channel));
    }

    /**
     * Same as the overload above, but fetches the NotificationManager from the context.
     */
    public static void showNotification(Context pContext, Class<? extends Activity> pClassReturn, int pId, String pTitle, String pMessage, int pIconResId, String[] channel, boolean pLocked) {
        showNotification(pContext, (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE), pClassReturn, pId, pTitle, pMessage, pIconResId, channel, pLocked);
    }

    /**
     * Removes the notification this app posted under pId.
     */
    public static void cancelNotification(Context pContext, int pId, String channelId) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nm = (NotificationManager) pContext.getSystemService(ns);
        nm.cancel(pId);
    }

    /**
     * Opens the top-level system settings with no extra flags.
     */
    public static void showSettings(Context pC) {
        pC.startActivity(new Intent(Settings.ACTION_SETTINGS));
    }

    /**
     * Prefers the home-app settings screen. Only when no activity handles it does it fall back to
     * the top-level settings, and a failure there is just printed.
     */
    public static void showSettingsDefaultLauncher(Activity pActivity) {
        try {
            Intent in = new Intent(Settings.ACTION_HOME_SETTINGS);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pActivity.startActivity(in);
        } catch (ActivityNotFoundException anf) {
            try {
                Intent in = new Intent(Settings.ACTION_SETTINGS);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pActivity.startActivity(in);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

    }

    /**
     * From API 24 it opens the default-apps screen for a result under requestCode and returns
     * false if that throws. Older releases get the plain installed-apps list and a true result.
     */
    public static boolean showSettingsDefaultApps(Activity pActivity, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Intent in = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                pActivity.startActivityForResult(in, requestCode);
                return true;
            } catch (Throwable t) {
                t.printStackTrace();
                return false;
            }
        }
        showSettingsApps(pActivity);
        return true;
    }

    /**
     * Opens the list of installed applications; a null context is ignored.
     */
    public static void showSettingsApps(Context pC) {
        if (pC == null)
            return;
        Intent in = new Intent();
        in.setAction(Settings.ACTION_APPLICATION_SETTINGS);
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        in.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        in.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        pC.startActivity(in);
    }

    /**
     * Shortcut to this app's own app-info screen.
     */
    public static void showSettingsMyAppDetails(Context pC) {
        showSettingsAppDetails(pC, pC.getPackageName());
    }

    /**
     * Starts the system uninstall prompt for the package. The user must confirm, so true means
     * only that the prompt was started.
     */
    public static boolean uninstall(Context pC, String pkg) {
        try {
            Intent in = new Intent(Intent.ACTION_DELETE);
            in.setData(Uri.parse("package:" + pkg));
            pC.startActivity(in);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "uninstall: ", t);
            return false;
        }
    }

    /**
     * Shows a chooser over home activities titled pMessage, started for a result under idReturn.
     * The entry the user picks is launched through the chooser.
     */
    public static void setDefaultLauncher(final String pMessage, final Activity pActivity, final int idReturn) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent chooser = Intent.createChooser(intent, pMessage);
        pActivity.startActivityForResult(chooser, idReturn);
    }

    /**
     * Requests the home role through RoleManager, which exists from API 29. The system shows its
     * own confirmation, and no result comes back because startActivity is used.
     */
    public static void setDefaultLauncher(Context pC) {
        RoleManager roleManager = (RoleManager) pC.getSystemService(Context.ROLE_SERVICE);
        Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pC.startActivity(intent);
    }

    /**
     * hasKitKat returns true, so this compares the package with the system default SMS package; a
     * null default gives false.
     */
    private static boolean isDefaultSmsApp(Context pContext, String packageApp) {
        return hasKitKat() ? packageApp.equals(getDefaultSmsPackage(pContext)) : true;
    }

    /**
     * api 19
     */
    public static String getDefaultSmsPackage(Context pContext) {
        // Package of the default SMS app, which can be null when none is set.
        return hasKitKat() ? Telephony.Sms.getDefaultSmsPackage(pContext) : "";
    }

    public static void setDefaultSmsApp(Activity pActivity, String packageApp, int requestCode, RoleManager roleManager) {
        if (hasKitKat()) {
            // From API 29 the SMS role request is used instead of ACTION_CHANGE_DEFAULT. The
            // package extra is put on either intent, and the answer comes back to the activity
            // under requestCode.
            Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS)
                    : new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageApp);
            pActivity.startActivityForResult(intent, requestCode);
        } else {
            showListLaunchers(pActivity, null);
        }
    }

    /**
     * From API 29 it asks whether this app holds the SMS role, treating a null manager as no.
     * Older releases compare this package with the default SMS package.
     */
    public static boolean isRoleSMS(Context context, RoleManager roleManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return roleManager != null && roleManager.isRoleHeld(RoleManager.ROLE_SMS);
        }
        return isDefaultSmsApp(context, context.getPackageName());
    }

    /**
     * From API 29 the role check needs a non-null roleManager. Older releases compare this package
     * with TelecomManager's default dialer.
     */
    public static boolean isRoleDialer(Context context, RoleManager roleManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return roleManager.isRoleHeld(RoleManager.ROLE_DIALER);
        }
        return isDefaultDialerApp(context, context.getPackageName());
    }

    /**
     * Package of the current default dialer, or an empty string if the service call throws.
     */
    public static String getDefaultDialerPackage(Context context) {
        try {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            return telecomManager.getDefaultDialerPackage();
        } catch (Throwable t) {
            t.printStackTrace();
            return "";
        }
    }

    /**
     * False for an empty package name or when no default dialer can be read; otherwise an exact
     * package comparison.
     */
    public static boolean isDefaultDialerApp(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName))
            return false;
        String defaultDialerPackage = getDefaultDialerPackage(context);
        if (!TextUtils.isEmpty(defaultDialerPackage))
            return packageName.equals(defaultDialerPackage);
        return false;
    }

    /**
     * True when getPackageInfo finds the package.
     */
    public static boolean isAppExists(Context pC, String pkg) {
        return getPackageInfo(pC, pkg) != null;
    }

    /**
     * package info of the given app, or null if it is not installed
     */
    public static PackageInfo getPackageInfo(Context pC, String pkg) {
        // GET_ACTIVITIES also fills the activities array. Any throwable, including the lookup
        // error for an unknown package, yields null.
        PackageManager pm = pC.getPackageManager();
        try {
            return pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Returns the application label for the package, or an empty string when it cannot be found.
     */
    public static String getAppName(Context context, String pkg) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkg, 0);
            return context.getPackageManager().getApplicationLabel(packageInfo.applicationInfo).toString();
        } catch (Throwable t) {
            t.printStackTrace();
            return "";
        }
    }

    /**
     * return App version name no matter you're in your app or not
     */
    public static String getAppVersionName(Context pC, String pkg) {
        // Empty string when the package is missing; versionName itself can also be null if the app
        // declares none.
        PackageInfo pi = getPackageInfo(pC, pkg);
        return pi != null ? pi.versionName : "";
    }

    /**
     * Install time of this app in milliseconds since the epoch, or 0 if the lookup throws.
     */
    public static long getAppFirstInstallTimeMillis(Context pContext) {
        try {
            PackageInfo packageInfo = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0);
            long timeInMilliSeconds = packageInfo.firstInstallTime;
            return timeInMilliSeconds;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * A version code of 0 reads as "not installed", because getAppVersionCode returns 0 for a
     * missing package. With minCode 300, code 250 gives false and code 310 gives true; minCode 0
     * turns this into a plain installed check.
     */
    public static boolean isAppInstalled(Context pC, String pkg, long minCode) {
        long currentCode = getAppVersionCode(pC, pkg);
        if (currentCode == 0) return false;
        return currentCode >= minCode;
    }

    /**
     * A missing package reads as version 0, so it counts as old for any positive minCode; for
     * example, minCode 5 with the app absent gives true.
     */
    public static boolean isAppOld(Context pC, String pkg, int minCode) {
        return getAppVersionCode(pC, pkg) < minCode;
    }

    /**
     * Returns 0 when the package was not found.
     */
    public static long getAppVersionCode(Context pC, String pkg) {
        PackageInfo pi = getPackageInfo(pC, pkg);
        return pi != null
                ? getVersionCodeFromPackageInfo(pi)
                : 0;
    }

    /**
     * Returns the version code of the app defined in the [PackageInfo] instance.
     */
    public static long getVersionCodeFromPackageInfo(PackageInfo packageInfo) {
        // From API 28 the long code carries versionCodeMajor in its upper 32 bits; earlier
        // releases only have the int versionCode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode()
                : packageInfo.versionCode;
    }

    /**
     * Counts the active subscriptions and returns true for two or more; a null list gives false.
     */
    public static boolean isDualSimCardsExists(Context pContext) {
        List<SubscriptionInfo> simsInfo = SubscriptionManager.from(pContext).getActiveSubscriptionInfoList();
        if (simsInfo == null) return false;
        int sizeMax = 0;
        for (Object o : simsInfo) {
            sizeMax++;
        }
        return sizeMax > 1;
    }

    /**
     * pairs of [action, package name] of the preferred activities
     */
    public static ArrayList<String[]> getListDefaultApps(Context pC, String packageName) {
        // A null packageName asks for the preferred activities of every package; otherwise only
        // that package's. Each action of each returned filter yields one {action, package} pair,
        // so a filter with two actions adds two pairs for the same package.
        ArrayList<String[]> list = new ArrayList<>();
        final List<IntentFilter> filters = new ArrayList<>();
        filters.add(new IntentFilter());
        List<ComponentName> prefActList = new ArrayList<>();
        pC.getPackageManager().getPreferredActivities(filters, prefActList, packageName);
        // The platform appends after the empty filter above, which has no actions, so filter i
        // belongs to activity i - 1.
        for (int i = 0; i < filters.size(); i++) {
            IntentFilter currentFilter = filters.get(i);
            for (int j = 0; j < currentFilter.countActions(); j++) {
                list.add(new String[]{
                        currentFilter.getAction(j),
                        prefActList.get(i - 1).getPackageName()});
            }
        }
        return list;

    }

    /**
     * Gathers, without duplicates, the packages set as preferred for ACTION_DIAL, leaving out
     * omitPackageName.
     */
    public static ArrayList<String> getPackageNameDefaultActionDialers(Context pC, String omitPackageName){
        ArrayList<String> list = new ArrayList<>();
        ArrayList<String[]> listApps = getListDefaultApps(pC, null);
        for (String[] i : listApps) {
            if(Intent.ACTION_DIAL.equals(i[0])){
                String pkg = i[1];
                if(!list.contains(pkg)) {
                    // A package is added only when omitPackageName is non-empty and differs from
                    // it, so an empty or null omitPackageName yields an empty list.
                    if (!TextUtils.isEmpty(omitPackageName) && (!omitPackageName.equals(pkg)))
                        list.add(pkg);
                }
            }
        }
        return list;
    }

    /**
     * True when any preferred filter recorded for pkg includes ACTION_DIAL.
     */
    public static boolean isDefaultActionDialer(Context pC, String pkg){
        ArrayList<String[]> listApps = getListDefaultApps(pC, pkg);
        for (String[] i : listApps) {
            if(Intent.ACTION_DIAL.equals(i[0])) return true;
        }
        return false;
    }

    /**
     * Reads the preferred activities of every package, since the package name is null, and returns
     * true when any of them belongs to myLauncher. The home filter placed in filters stays at
     * index 0 ahead of the filters the platform appends; it does not narrow the query.
     */
    public static boolean isMyLauncherDefault1(Activity pActivity, String myLauncher) {
        final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);

        final List<IntentFilter> filters = new ArrayList<IntentFilter>();
        filters.add(filter);

        List<ComponentName> activities = new ArrayList<ComponentName>();
        final PackageManager packageManager = pActivity.getPackageManager();

        packageManager.getPreferredActivities(filters, activities, null);

        for (ComponentName activity : activities) {
            if (myLauncher.equals(activity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the home intent with no flags and returns the resolved activity's package. When no
     * default is set, the resolution can be the system chooser rather than a launcher.
     */
    public static String getDefaultLauncherPackage(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ActivityInfo activityInfo = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        if (activityInfo != null)
            return activityInfo.packageName;
        return "";
    }

    /**
     * From API 29 the answer comes from the home role held by this app, and packageName plays no
     * part. Earlier releases compare packageName with the default home resolution.
     */
    public static boolean isDefaultLauncher(Context context, String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return isDefaultLauncherApi29(context);
        } else {
            return isDefaultLauncherBeforeApi29(context, packageName);
        }
    }

    /**
     * False when the home role is not available on the device; otherwise whether this app holds
     * it.
     */
    private static boolean isDefaultLauncherApi29(Context context) {
        final RoleManager roleManager = (RoleManager) context.getSystemService(Context.ROLE_SERVICE);
        if (roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) {
            return roleManager.isRoleHeld(RoleManager.ROLE_HOME);
        }
        return false;
    }

    /**
     * MATCH_DEFAULT_ONLY limits the match to activities that declare CATEGORY_DEFAULT. A null
     * result or missing activity info gives false.
     */
    public static boolean isDefaultLauncherBeforeApi29(Context context, String myPackageName) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo resolveInfo = packageManager
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null && resolveInfo.activityInfo != null) {
            return myPackageName.equals(resolveInfo.activityInfo.packageName);
        }
        return false;
    }

    /**
     * True when this app has been granted access to change Do Not Disturb policy.
     */
    public static boolean isNotificationPolicyAccessGranted(Context pC) {
        NotificationManager notificationManager =
                (NotificationManager) pC.getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager.isNotificationPolicyAccessGranted();
    }

    /**
     * Opens the screen where the user grants Do Not Disturb access; no NEW_TASK flag is added.
     */
    public static void setPolicyAccessGranted(Context pC) {
        Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        pC.startActivity(intent);
    }

    /**
     * Returns the permission state read before any screen opens. When pShowDialog is true or the
     * permission is missing, it opens this package's overlay-permission screen for a result under
     * idReturn, so the user's decision must be read again once the activity gets the result.
     */
    public static boolean canDrawScreenOverlay(Activity pActivity, int idReturn, boolean pShowDialog) {
        boolean allowed = Settings.canDrawOverlays(pActivity);
        if (pShowDialog || !allowed) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + pActivity.getPackageName()));
            pActivity.startActivityForResult(intent, idReturn);
        }
        return allowed;
    }

    /**
     * Current overlay permission state, without opening anything.
     */
    public static boolean canDrawScreenOverlay(Context context) {
        return Settings.canDrawOverlays(context);
    }

    /**
     * Asks the text-to-speech engine to install missing voice data; it is launched from the given
     * activity with no extra flags.
     */
    public static void installMissingData(Activity pActivity) {
        Intent installIntent = new Intent();
        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        pActivity.startActivity(installIntent);
    }

    /**
     * Opens text-to-speech settings through a literal action string rather than a Settings
     * constant; if nothing resolves it, ActivityNotFoundException reaches the caller.
     */
    public static void showSettingsTts(Context pC) {
        Intent installIntent = new Intent();
        installIntent.setAction("com.android.settings.TTS_SETTINGS");
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pC.startActivity(installIntent);
    }

    /**
     * Any installed version above 0 counts, through isAppInstalled with minCode 0.
     */
    public static boolean isInstalledGoogleTTS(Context pC) {
        return isAppInstalled(pC, PACKAGE_NAME_GOOGLE_TTS, 0);
    }

    /**
     * Starts the named component with a boolean "finish" extra set to true; what the component
     * does with the extra is up to it. Errors such as an unknown class are logged.
     */
    public static void finishActivity(Context context, String pack,String cls) {
        try {
            Intent pIntent = new Intent();
            pIntent.setClassName(pack, cls);
            pIntent.putExtra("finish", true);
            pIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Together with NEW_TASK, CLEAR_TASK clears the task the activity lands in before it
            // starts.
            pIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            pIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            pIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(pIntent);
        } catch (Throwable t) {
            Log.e(TAG, "finishActivity: package=" + pack+",class="+cls, t);
        }
    }

    /**
     * Acquires the shared wakeLock with no timeout. If a lock object already exists, from an
     * earlier call or from wakeLockOn, it is reused, and type and tag are not applied. The lock is
     * not reference counted, so one release frees it however many acquires happened.
     */
    public static void createWakeLock(Context context, TypeWakeLock type, String tag) {
        if (power == null)
            power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (wakeLock == null)
            wakeLock = power.newWakeLock(type.getValue(), tag);
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        }
    }

    /**
     * Releases only a held lock, then clears both wakeLock and the shared PowerManager; an unheld
     * lock object is left in place.
     */
    public static void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
            power = null;
        }
    }

    /**
     * Creates and acquires the proximity lock once. If this throws, for example when the device
     * lacks proximity support, the field is reset to null and the error printed, so the next call
     * tries again.
     */
    public static void createWakeLockProximitySensor(Context context) {
        try {
            if (power == null)
                power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (wakeLockProximitySensor == null)
                wakeLockProximitySensor = power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG_WAKE_LOCK_PROXIMITY_SENSOR);
            if (wakeLockProximitySensor != null && !wakeLockProximitySensor.isHeld()) {
                wakeLockProximitySensor.setReferenceCounted(false);
                wakeLockProximitySensor.acquire();
            }
        } catch (Throwable t) {
            wakeLockProximitySensor = null;
            t.printStackTrace();
        }
    }

    /**
     * Releases the proximity lock if it is held, and drops the cached PowerManager whether or not
     * a lock existed; the other wake-lock creators then fetch it again.
     */
    public static void releaseWakeLockProximitySensor() {
        if (wakeLockProximitySensor != null && wakeLockProximitySensor.isHeld()) {
            wakeLockProximitySensor.release();
            wakeLockProximitySensor = null;
        }
        if (power != null)
            power = null;
    }

    /**
     * partial wake lock, or a full one that also turns the screen on
     */
    public static void wakeLockOn(Context context, boolean isPartial) {
        // A partial lock keeps the CPU running with the screen off; the full variant with
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when it is acquired.
        if (power == null)
            power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The type is chosen only when the lock object is created, so a later call with a
        // different isPartial reuses the existing lock.
        if (wakeLock == null) {
            wakeLock = power.newWakeLock(isPartial
                    ? PowerManager.PARTIAL_WAKE_LOCK
                    : PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "grandlauncher:screenWakeLock");
            wakeLock.setReferenceCounted(false);
        }
        if (!wakeLock.isHeld())
            wakeLock.acquire();
    }

    /**
     * Releases and clears the shared wakeLock if it is held; unlike releaseWakeLock, it keeps the
     * cached PowerManager.
     */
    public static void wakeLockOff() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * turns the screen on for a moment
     */
    public static void wakeUpTick(Context context) {
        // Acquiring with ACQUIRE_CAUSES_WAKEUP turns the screen on at once. The lock is released
        // straight away, after which the screen follows its normal timeout.
        wakeLockOn(context, false);
        wakeLockOff();
    }

    /**
     * Runs wakeUpTick on the main thread after timeDelay milliseconds; the runnable holds the
     * context until then.
     */
    public static void wakeUpTickDelayed(Context context, long timeDelay) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                wakeUpTick(context);
            }
        }, timeDelay);
    }

    /**
     * Before API 29 the change-default-dialer intent is used, and from 29 the dialer role request.
     * The package extra is added to whichever intent is chosen, and the result arrives under
     * id_return.
     */
    public static void setDefaultPhoneApp(Activity activity, String packages, int id_return, RoleManager roleManager) {
        Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER);
        intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, packages);
        activity.startActivityForResult(intent, id_return);
    }

    /**
     * targets this app's receiver whose taskAffinity equals the given action
     */
    public static void addClassName(Context context, Intent intent, String action) {
        // Looks through this app's own manifest receivers for ones whose taskAffinity equals
        // action and targets them by class name. If several match, the last one in the array wins,
        // because the loop does not stop at the first.
        PackageManager pm = context.getPackageManager();
        try {
            ActivityInfo[] receivers = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
            if (receivers != null) {
                for (ActivityInfo receiver : receivers) {
                    if (receiver.taskAffinity.equals(action))
                        intent.setClassName(receiver.packageName, receiver.name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The package is set even when no receiver matched, so delivery stays limited to this app.
        intent.setPackage(context.getPackageName());
    }

    /**
     * addClassName runs first and the action is set afterwards, so both the target and the action
     * are on the intent when it is sent. Naming the app's own package lets its manifest receivers
     * get the broadcast on API 26 and later, where such receivers no longer get implicit
     * broadcasts.
     */
    public static void sendExplicitBroadcast(Context context, Intent intent, String action) {
        addClassName(context, intent, action);
        intent.setAction(action);
        context.sendBroadcast(intent);
    }

    /**
     * From API 26 the three-argument registerReceiver passes the exported flag; earlier releases
     * register without it. Returns the current sticky intent matching the filter, or null.
     */
    public static Intent registerBroadcastReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean isExported) {
        int flags = isExported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? context.registerReceiver(receiver, filter, flags)
                : context.registerReceiver(receiver, filter);
    }

    public static boolean sendPendingIntent(Context context, Intent intent) {
        // Wraps the intent in an activity PendingIntent with the fixed request code 1 and sends
        // it. Because of FLAG_UPDATE_CURRENT, every call reuses that one PendingIntent with the
        // newest extras. Returns false if it was cancelled.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntent.send();
            return true;
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void startActivity(Context context, Intent intent) {
        // NEW_DOCUMENT opens the activity as its own entry in recents, and NO_HISTORY drops it
        // from the stack once the user leaves it. The caller's intent object is changed in place.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        context.startActivity(intent);
    }

    /**
     * From API 26 the service is started as a foreground service, so it must call startForeground
     * soon, for example through initService, or the system stops it with an error.
     */
    public static void startService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent);
            return;
        }
        context.startService(intent);
    }

    /**
     * schedules the launcher activity of this app to start after the given delay
     */
    public static void restartApp(Activity activity, int delayMillis) {
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        PackageManager pm = activity.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(activity.getPackageName());
        // Uses the first launcher activity found in this package. If none is found, it falls back
        // to the package's launch intent.
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        if (list != null && !list.isEmpty()) {
            String name = list.get(0).activityInfo.name;
            intent.setClassName(activity.getPackageName(), name);
        } else {
            intent = pm.getLaunchIntentForPackage(activity.getPackageName());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 12345 with FLAG_CANCEL_CURRENT replaces any restart scheduled earlier, so
        // only the latest call fires.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 12345, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // RTC uses wall-clock time and does not wake a sleeping device; a delay of 500 fires half
        // a second after now. The running process is not stopped here.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delayMillis, pendingIntent);
    }

    /**
     * THREAD_POOL_EXECUTOR runs the task in parallel with others instead of on the default serial
     * executor; each AsyncTask can be executed only once.
     */
    public static void executeTaskVoid(AsyncTask<Void, Void, Void> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    public static void executeTaskVoidThrowable(AsyncTask<Void, Void, Throwable> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Returns the meta-data bundle declared on the given service, or null if the service is
     * unknown, has none, or the lookup throws.
     */
    public static Bundle getMetaData(Context context, String packageName, String className) {
        try {
            ComponentName name = new ComponentName(packageName, className);
            return context.getPackageManager().getServiceInfo(name, PackageManager.GET_META_DATA).metaData;
        } catch (Throwable t) {
            Log.e(TAG, "getMetaData: ", t);
            return null;
        }
    }

    /**
     * Looks up a resource id by name and type in this app's package; returns 0 when either is
     * empty or nothing matches.
     */
    public static int getResourceId(Context context, String name, String type) {
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(type))
            return context.getResources().getIdentifier(name, type, context.getPackageName());
        return 0;
    }

    public static int getResourceIdInt(Context context, String name) {
        return getResourceId(context, name, "int");
    }

    public static int getResourceIdString(Context context, String name) {
        return getResourceId(context, name, "string");
    }

    /**
     * "type/name" when withType is true, else only the name
     */
    public static String getResourceName(Context context, int id, boolean withType) {
        try {
            // getResourceName gives "package:type/name", such as "com.app:string/title". Splitting
            // on ":" keeps "string/title", and splitting on "/" keeps "title". An unknown id is
            // logged and gives null.
            return context.getResources().getResourceName(id).split(withType ? ":" : "/")[1];
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "getResourceName: error for id=" + id, e);
            return null;
        }
    }

    public static String getResourceName(Context context, int id) {
        return getResourceName(context, id, true);
    }

    /**
     * info.getId() must return at least two entries: the kind of id first and the id second.
     */
    public static String getSystemInfo(UtilDeviceInfo info) {
        String[] id = info.getId();
        return "manufacturer:" + Build.MANUFACTURER
                + "\n brand:" + Build.BRAND
                + "\n model:" + Build.MODEL
                + "\n board:" + Build.BOARD
                + "\n hardware:" + Build.HARDWARE
                + "\n sdk:" + Build.VERSION.SDK_INT
                + "\n type deviceId:" + id[0]
                + "\n deviceId:" + id[1];
    }

    /**
     * Case-insensitive match of the manufacturer against one fixed name; an empty value gives
     * false.
     */
    public static boolean isManufacturerXiaomi() {
        String manufacturer = Build.MANUFACTURER;
        if (!TextUtils.isEmpty(manufacturer))
            return manufacturer.equalsIgnoreCase("xiaomi");
        return false;
    }

    public static boolean isAndroid10() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isAndroid11() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * Returns true unconditionally, as do hasJellyBeanMR2 and hasKitKat, so code guarded by them
     * takes its newer branch on every device.
     */
    public static boolean hasJellyBeanMR1() {
        return true;
    }

    public static boolean hasJellyBeanMR2() {
        return true;
    }

    public static boolean hasKitKat() {
        return true;
    }

    /**
     * Maps each choice to the PowerManager level flag that createWakeLock passes to newWakeLock.
     */
    public enum TypeWakeLock {
        Partial(PowerManager.PARTIAL_WAKE_LOCK),
        Full(PowerManager.FULL_WAKE_LOCK),
        ScreenBright(PowerManager.SCREEN_BRIGHT_WAKE_LOCK),
        ScreenDim(PowerManager.SCREEN_DIM_WAKE_LOCK);

        private int value;

        TypeWakeLock(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * A non-static inner class, so each instance needs an enclosing UtilSystemAndroid object.
     * executeTask runs it on the parallel thread pool with the given parameters.
     */
    public abstract class MyAsyncTask<T, V, Q> extends AsyncTask<T, V, Q> {
        public void executeTask(T... params) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }

}
