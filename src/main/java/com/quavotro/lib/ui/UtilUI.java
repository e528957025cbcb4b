/*
 * Wraps an Android Context, usually an Activity, with helpers for dialogs, toasts, the soft
 * keyboard, screen metrics, a wake lock, fullscreen flags, and launching other activities or a
 * mail chooser. Each tracked dialog is added to listDialogs just before it is shown. The newest
 * one is what getCurrentDialog, dismissCurrentDialog and the button setters act on, and
 * dismissDialogs or destroy closes them all. Most dialogs give their buttons a null listener and
 * replace the button's click listener in an OnShowListener, so an OnDialogResult callback can
 * return false to keep the dialog open. The static immersive-mode helpers share one resolved
 * settings key and saved state, so disableImmersiveModeConfirmation must run before
 * enableOriginalStateImmersiveModeConfirmation can restore anything. The Preferences constructor
 * compares the installed version code with the stored one, then stores the current code.
 */
package com.quavotro.lib.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.quavotro.lib.pref.Preferences;
import com.quavotro.lib.utils.android.UtilSystemAndroid;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import unnamed.ErrorReporter;

@SuppressWarnings("unused")
public class UtilUI {

    /**
     * Preference key under which the last seen app version code is kept between constructions.
     */
    private static final String KEY_VERSION_CODE = "kvca1";

    public static final String EXTRA_NOTIFICATION_ID = "com.quavotro.intent.extra.notification_id";

    //
    // shared pref. fields
    //
    protected long versionCode;
    /**
     * True only for an instance built by the Preferences constructor when the installed code is
     * greater than the stored one.
     */
    protected boolean newVersionCode;
    protected long versionCodePref;

    /**
     * Created lazily by setScreenBacklight and set back to null on release, so a non-null value
     * means this instance holds or can re-acquire its own lock.
     */
    protected PowerManager.WakeLock wakeLock;

    public static final int REQUEST_CODE_BROADCAST_ACTION_NOTIFICATION = 2343;
    //
    // fields
    //
    protected String tmpEmail;
    /**
     * Theme resource passed to the builder in showDialogYesNoCancel; stays 0 until setDialogStyle
     * is called.
     */
    protected int mResIdStyleDialog;
    /**
     * Tracked dialogs in the order they were shown; the last element is treated as the current
     * dialog.
     */
    protected ArrayList<AlertDialog> listDialogs = new ArrayList<>();

    //
    // DISPLAY
    //
    protected int screenWidth;
    /**
     * Pixel sizes filled by updateScreenSize; both stay 0 before its first call, which makes the
     * size fallback in isScreenSmall report true.
     */
    protected int screenHeight;
    /**
     * Display density in dpi, filled by the same updateScreenSize call.
     */
    protected int screenDensity;

    /**
     * Held as a Context so the Context constructor can be used; getActivity, restartActivity and
     * showDialogTermsOfUse cast it to Activity and throw ClassCastException when it is not one.
     */
    protected Context activity;
    private  static final String SETTING_VALUE_CONFIRMED = "confirmed";
    /**
     * Static and shared by all instances; null until disableImmersiveModeConfirmation resolves it,
     * and then setImmersiveModeConfirmation writes nothing and returns false.
     */
    private static String immersiveModeConfirmationKey;

    /**
     * Saved state for the restore call: true when the setting did not equal
     * SETTING_VALUE_CONFIRMED before disabling, false when it did.
     */
    private static boolean originalImmersiveModeConfirmationFlag;


    /**
     * Reads the installed version code and records whether it grew since the previous
     * construction. The stored value is overwritten every time, so the flag is true only once per
     * upgrade.
     */
    public UtilUI(Activity pActivity, Preferences preferences) {
        activity = pActivity;
        versionCode = UtilSystemAndroid.getAppVersionCode(pActivity, pActivity.getPackageName());

        // set app version check for first android
        versionCodePref = preferences.getLong(KEY_VERSION_CODE, versionCode);
        // Example: stored 5 and installed 6 gives true and stores 6, so the next construction
        // compares 6 with 6 and gets false. With nothing stored, the default is the installed code
        // and the result is false.
        newVersionCode = (versionCode > versionCodePref);

        // Must follow the comparison; writing first would make both values equal and the flag
        // always false.
        preferences.setLong(KEY_VERSION_CODE, versionCode);
    }

    /**
     * Leaves versionCode at 0 and newVersionCode false, so isNewVersionCode always answers false
     * here.
     */
    public UtilUI(Activity pActivity) {
        activity = pActivity;
    }

    /**
     * Accepts any Context, but the Activity-only methods then fail on their cast.
     */
    public UtilUI(Context pContext) {
        activity = pContext;
    }

    /**
     * Tracking makes the dialog visible to getCurrentDialog, the button setters and
     * dismissDialogs; the show methods call this just before show.
     */
    public void addDialog(AlertDialog pDialog) {
        listDialogs.add(pDialog);
    }

    /**
     * Resolves the setting name, saves its current state in originalImmersiveModeConfirmationFlag
     * and writes the confirmed value. The key is reset to null first, so a failed lookup makes
     * later restore calls return false rather than reuse an older key. Any failure, including a
     * rejected write to secure settings, is caught and printed.
     */
    public static void disableImmersiveModeConfirmation(ContentResolver contentResolver) {
        immersiveModeConfirmationKey = null;
        try {
            // the setting key is hidden, so it is looked up by reflection
            Field immersiveModeConfirmationField = Settings.Secure.class.getDeclaredField(
                    "IMMERSIVE_MODE_CONFIRMATIONS"
            );
            immersiveModeConfirmationKey = (String) immersiveModeConfirmationField.get(null);

            String immersiveModeConfirmationFlag =
                    Settings.Secure.getString(contentResolver, immersiveModeConfirmationKey);
            // Example: a stored "confirmed" gives false, so a later restore writes
            // SETTING_VALUE_CONFIRMED back; null or any other value gives true.
            originalImmersiveModeConfirmationFlag =
                    !TextUtils.equals(immersiveModeConfirmationFlag, SETTING_VALUE_CONFIRMED);

            // Passing false stores SETTING_VALUE_CONFIRMED.
            setImmersiveModeConfirmation(contentResolver, false);
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false without writing when the key was never resolved. Unlike the disable path, an
     * exception from the write is not caught here and reaches the caller.
     */
    public static boolean enableOriginalStateImmersiveModeConfirmation(ContentResolver contentResolver) {
        return setImmersiveModeConfirmation(contentResolver, originalImmersiveModeConfirmationFlag);
    }

    /**
     * Closes every tracked dialog, then releases the wake lock. Exceptions from either step are
     * swallowed so it can run during teardown; if closing the dialogs throws, the wake lock is not
     * released.
     */
    public void destroy() {
        try {
            dismissDialogs();
            setScreenBacklight(false);
        }
        catch (Throwable e) {
            // ignore
        }
    }

    /**
     * Always takes index 0 and relies on removeDialog shrinking the list on each pass; the loop
     * ends once the list is empty. Synchronized on this instance, like getCurrentDialog and the
     * other dismiss methods.
     */
    public synchronized void dismissDialogs() {
        AlertDialog d;
        while(listDialogs.size() > 0) {
            //get the first element of the list
            d = listDialogs.get(0);
            d.dismiss();
            removeDialog(d);
        }
    }

    /**
     * isInteractive is true while the device is ready for user interaction, which includes the
     * screen being on.
     */
    public static boolean isScreenOn(Context context) {
        return ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    /**
     * The base version handles no request and returns null.
     */
    public Object onActivityResult(int requestCode, int resultCode, Intent data) { return null; }

    /**
     * Replaces the whole system UI flag set. The navigation bar is hidden, layout ignores it, and
     * sticky immersive mode shows the bars only briefly after a swipe.
     */
    public static void hideSystemBars(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(0
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Enabling creates the full wake lock once and acquires it only if it is not already held, so
     * repeated enables do not stack acquisitions. Disabling releases it and drops the reference,
     * so the next enable builds a new lock.
     */
    public void setScreenBacklight(boolean pEnable) {
        if (pEnable) {
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                        activity.getPackageName() + ".screen_lock");
            }

            if (!wakeLock.isHeld()) wakeLock.acquire();
        } else if (wakeLock != null) {
            // release
            wakeLock.release();
            wakeLock = null;
        }
    }

    // activity usages //
    public Activity getActivity() {
        // Throws ClassCastException when the instance wraps a Context that is not an Activity.
        return (Activity) activity;
    }

    /**
     * Replaces the wrapped context; dialogs and toasts created afterwards use the new activity.
     */
    public void setActivity(Activity pActivity) {
        activity = pActivity;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public boolean isNewVersionCode() {
        return newVersionCode;
    }

    /**
     * Builds a launcher MAIN intent for the component "package/activity"; for example "a.b" and
     * "a.b.Main" give "a.b/a.b.Main". Any failure, including no matching activity, returns false.
     */
    public static boolean openAppActivity(Context context, String packageName, String activityName, String extrasHit[]) {
        try {
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(ComponentName.unflattenFromString(packageName + "/" + activityName));
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // When given, extrasHit must hold a key at index 0 and a value at index 1; any further
            // entries are ignored.
            if (extrasHit != null) intent.putExtra(extrasHit[0], extrasHit[1]);
            context.startActivity(intent);
            return true;
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * Restarts through the package's launch intent. CLEAR_TOP drops activities above an existing
     * instance, and NEW_TASK lets the intent start from the wrapped context.
     */
    public void restartActivity() {
        Intent lauchIntent = ((Activity) activity)
                .getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName());
        lauchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        lauchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(lauchIntent);
    }

    /** Remove a dialog from the list if no longer active */
    public void removeDialog(AlertDialog pDialog) {
        // Dismisses again before removing, so callers may pass a dialog they have already
        // dismissed. Failures are printed, not thrown.
        try {
            pDialog.dismiss();
            listDialogs.remove(pDialog);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** Returns the current active dialog */
    public AlertDialog getCurrentDialog() {
        synchronized (this) {
            // Example: with three tracked dialogs pos is 2, the newest; with none pos is -1 and
            // null is returned.
            int pos = listDialogs.size() - 1;
            return (pos < 0) ? null : listDialogs.get(pos);
        }
    }

    /** Dismiss active dialog and remove from the list */
    public synchronized void dismissCurrentDialog() {
        // Acts on the newest tracked dialog and does nothing when none is tracked.
        AlertDialog _dialog = getCurrentDialog();
        if (_dialog != null) {
            _dialog.dismiss();
            removeDialog(_dialog);
        }
    }

    /** Dismiss given dialog and remove from the list */
    public synchronized void dismissDialog(AlertDialog pDialog) {
        // A null dialog is ignored; removeDialog both dismisses and untracks it.
        if (pDialog != null)
            removeDialog(pDialog);
    }

    // //////////// //
    // utility func //
    // //////////// //

    public static void setTextAppearance(Context pContext, TextView pTv, int pStyleId) {
        // A null context or view makes this a no-op.
        if (pContext != null && pTv != null) {
            pTv.setTextAppearance(pStyleId);
        }
    }

    /**
     * Takes effect only for dialogs built later by showDialogYesNoCancel.
     */
    public void setDialogStyle(int pResIdStyle) {
        mResIdStyleDialog = pResIdStyle;
    }

    public static void setGravity(Spinner pSp,int pGravity) {
        pSp.setGravity(pGravity);
    }

    //
    // screen stuff
    //
    public boolean isScreenSmall() {
        // True when the configuration reports the SMALL layout bucket, or when both stored
        // dimensions are under 480 pixels. Example: 320x470 counts as small, while 320x800 does so
        // only if the bucket is SMALL.
        return ((activity.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_SMALL) || (screenWidth < 480 && screenHeight < 480);
    }

    /**
     * Matches only the LARGE bucket, so an XLARGE screen returns false.
     */
    public boolean isScreenLarge() {
        return ((activity.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    /** Returns the width of current viewing screen in pixels. */
    public int getScreenWidth() { return screenWidth; }

    /** Returns the height of current viewing screen in pixels. */
    public int getScreenHeight() { return screenHeight; }

    /**
     * Stores the display size in pixels and the density in dpi. The getters return only these
     * stored values, so call this again after the window size changes. The parameter shadows the
     * field and supplies only the window manager.
     */
    public void updateScreenSize(Activity activity) {
        // To get all screen size
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // To get DPI
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        screenDensity = metrics.densityDpi;
    }

    public boolean isMainActivity() {
        // Compares only the simple class name with "MainActivity", so the package is ignored and a
        // subclass with another name does not match.
        Class cls = activity.getClass();
        String activityName = cls.getSimpleName();
        return activityName.equals("MainActivity");
    }

    ////////////////////
    // dialog usages //
    ////////////////////

    public void showSettingsForResult(Activity activity, Class<?> clasz, int requestCode) {
        // Starts the class explicitly; the result comes back to the given activity's
        // onActivityResult with requestCode.
        Intent explicitInt = new Intent(activity, clasz);
        activity.startActivityForResult(explicitInt, requestCode);
    }

    /*** Show toast message ***/
    public void showToast(int pIdMsg) {
        showToast(activity, pIdMsg);
    }
    /**
     * Takes a string resource id, not text.
     */
    public static void showToast(Context context, int pIdMsg) {
        Toast.makeText(context, pIdMsg, Toast.LENGTH_SHORT).show();
    }
    public void showToast(String pMsg) {
        Toast.makeText(activity, pMsg, Toast.LENGTH_SHORT).show();
    }
    public void showToastLong(String pMsg) {
        showToastLong(activity, pMsg);
    }
    public static void showToastLong(Context context, String pMsg) {
        Toast.makeText(context, pMsg, Toast.LENGTH_LONG).show();
    }
    public void showToastLong(int pIdMsg) {
        // Resolves the resource to text first, then shows it for the long duration.
        showToastLong(activity, activity.getString(pIdMsg));
    }

    /**
     * Wraps showDialogQuestion: on Positive it opens the system location settings, then forwards
     * every result to aResult, which must not be null. Returning true means the question dialog
     * closes after either button.
     */
    public void showDialogLocationSettings(final int aIdTitle,final int aIdMsg,final int aIdYes,final int aIdNo,final OnDialogResult aResult) {
            showDialogQuestion(aIdTitle,aIdYes,aIdNo,
                    activity.getString(aIdMsg),false,new OnDialogResult() {
                        @Override
                        public boolean onResult(Type pType, Object pArg) {
                            if(pType== OnDialogResult.Type.Positive)
                            {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                activity.startActivity(intent);
                            }

                            aResult.onResult(pType,pArg);


                            return true;
                        }
                    });
    }

    public void showDialogSettingsNetworkUsage() {

        // startActivity throws ActivityNotFoundException when no app handles this action, and it
        // is not caught here.
        Intent intent = new Intent(Intent.ACTION_MANAGE_NETWORK_USAGE);
        activity.startActivity(intent);
    }

    /**
     * Sends with no attachment.
     */
    public static void sendMail(final Activity pActivity,final String[] pMails,final String pSubject,final String pText, int pDialogTitle) {
        sendMailWithAttachment(pActivity, pMails, pSubject, pText, (File) null, pDialogTitle);
    }
    public static void sendMailWitAttachment(final Activity pActivity,final String[] pMails,final String pSubject,final String pText,final String pFilePath, int pDialogTitle) {
        // Only a path starting with "/" becomes an attachment; null, empty or relative paths send
        // no file. Example: "/data/x.log" attaches, "x.log" does not.
        File _attachment = TextUtils.isEmpty(pFilePath) ? null : pFilePath.startsWith("/") ?  new File(pFilePath) : null;
        sendMailWithAttachment(pActivity, pMails, pSubject, pText, _attachment, pDialogTitle);
    }
    public static void sendMailWithAttachment(final Activity pActivity,final String[] pMails,final String pSubject,final String pText,final File pFile, final int pDialogTitle) {
        // Building and starting the intent on the UI thread lets callers use this from a worker
        // thread.
        pActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent _intent = new Intent(Intent.ACTION_SEND);
                _intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // This MIME type limits the chooser to apps that handle mail messages.
                _intent.setType("message/rfc822");
                _intent.putExtra(Intent.EXTRA_EMAIL, pMails);
                _intent.putExtra(Intent.EXTRA_SUBJECT, pSubject);
                // The body is parsed as HTML, so markup in pText becomes formatted text and
                // literal angle brackets may be lost.
                _intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(pText));
                // A file: URI may not leave the app from API 24, so the attachment goes through
                // this app's FileProvider (authority = package name), with reading granted.
                if (pFile != null) {
                    _intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(pActivity, pActivity.getPackageName(), pFile));
                    _intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                try {
                    // The chooser title comes from the string resource. When no app can take the
                    // intent, nothing is shown.
                    pActivity.startActivity(Intent.createChooser(_intent, pActivity.getString(pDialogTitle)));
                } catch (ActivityNotFoundException ex) {
                }
            }
        });
    }

    /** Show dialog with custom list */
    public void showDialogList(String pTitle,ArrayList<CustomItem> pItem, String pNeg, final int[] pIdTitleAcceptCancelError,final OnDialogResult pResult) {
        // Shows CustomItem rows in a list view; tapping a row closes the dialog and reports its
        // position as Positive, but only when pResult is set.
        AlertDialog.Builder builder=new AlertDialog.Builder(activity);


        if (!TextUtils.isEmpty(pTitle)) builder.setTitle(pTitle);

        final CustomListView _list = new CustomListView(activity, pItem, 0);
        // The array must hold at least seven ids; a shorter one is reported and no dialog is
        // shown.
        if (pIdTitleAcceptCancelError.length < 7) {
            ErrorReporter.report("invalid item res");
            return;
        }
        builder.setView(_list);
        // Sets only the label; the real handler is installed in onShow below.
        builder.setNegativeButton(pNeg, null);
        final AlertDialog d = builder.create();
        _list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (pResult != null) {
                    dismissDialog(d);
                    pResult.onResult(OnDialogResult.Type.Positive, position);
                }
            }
        });
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                    // Replacing the button's own click listener bypasses AlertDialog's automatic
                    // dismiss. A Negative callback returning false therefore keeps the dialog
                    // open, and with no callback the click simply closes it.
                    d.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (pResult != null) {
                                boolean _dismiss = pResult.onResult(OnDialogResult.Type.Negative, null);
                                if (_dismiss) dismissDialog(d);
                            } else dismissDialog(d);
                        }
                    });
            }
        });
        // Tracked before show, so getCurrentDialog already returns it while it is visible.
        addDialog(d);
        d.show();
    }

    /** Shows a message dialog with a single button */
    public void showDialog(String pTitle, String pMsg,String pPosBtn, boolean pCancelable,final OnDialogResult pResult)
    {
        // No-op without a context.
        if (activity==null) return;
        AlertDialog.Builder _builder=new AlertDialog.Builder(activity);
        // Title, message and button are each left out when their text is empty.
        _builder.setCancelable(pCancelable);
        if (!TextUtils.isEmpty(pTitle)) _builder.setTitle(pTitle);
        if (!TextUtils.isEmpty(pMsg)) _builder.setMessage(pMsg);
        if (!TextUtils.isEmpty(pPosBtn)) {
            _builder.setPositiveButton(pPosBtn, null);
        }

        final AlertDialog d = _builder.create();
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Button views exist only once the dialog is shown, which is why the listeners are
                // attached here rather than through the builder.
                View b = d.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View pView) {
                        // Untracks before notifying, so a dialog opened from the callback becomes
                        // the current one.
                        dismissDialog(d);
                        if (pResult != null) pResult.onResult(OnDialogResult.Type.Positive, null);
                    }
                });
            }
        });
        addDialog(d);
        d.show();
    }

    /** Shows an info dialog */
    public void showDialogInfo(int pIdTitle, int pIdMsg,int pIdPosBtn, final OnDialogResult pResult)
    {
        // Resource-id form; info dialogs are always cancelable.
        showDialogInfo(activity.getString(pIdTitle), activity.getString(pIdMsg), activity.getString(pIdPosBtn), pResult);
    }

    public void showDialogInfo(String pTitle,String pMsg,String pPosBtn, final OnDialogResult pResult)
    {
        showDialog(pTitle, pMsg,pPosBtn, true, pResult);
    }
    /** Shows a dialog with yes or no buttons. */
    public void showDialogYesNo(int pTitle,int pIdMsg,final int[] pIdTitleAcceptCancelError,final OnDialogResult pResult) {
        showDialogYesNo(activity.getString(pTitle), activity.getString(pIdMsg), pIdTitleAcceptCancelError, pResult);
    }
    /**
     * The array supplies label resource ids: index 0 for the positive button, index 1 for the
     * negative.
     */
    public void showDialogYesNo(String pTitle,String pMsg,final int[] pIdTitleAcceptCancelError,final OnDialogResult pResult) {
        AlertDialog.Builder builder=new AlertDialog.Builder(activity);

        if (!TextUtils.isEmpty(pTitle)) builder.setTitle(pTitle);
        builder.setMessage(pMsg);
        builder.setPositiveButton(pIdTitleAcceptCancelError[0], null);
        builder.setNegativeButton(pIdTitleAcceptCancelError[1], null);
        final AlertDialog d = builder.create();
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The callback's return value decides whether to close; without a callback
                        // the click closes the dialog.
                        boolean dismiss = true;
                        if (pResult != null)
                            dismiss = pResult.onResult(OnDialogResult.Type.Positive, null);
                        if (dismiss) dismissDialog(d);
                    }
                });
                d.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog(d);
                        boolean dismiss = true;
                        if (pResult != null)
                            dismiss = pResult.onResult(OnDialogResult.Type.Negative, null);
                        if (dismiss) dismissDialog(d);
                    }
                });
            }
        });
        addDialog(d);
        d.show();
    }
    /**
     * Shows a dialog with yes, no and cancel buttons.
     */
    public void showDialogYesNoCancel(int pIdTitle,int pIdQuestion,final int[] pIdTitleAcceptCancelError,final OnDialogResult pResult) {
        // Built with the theme from setDialogStyle. Labels come from indices 0, 1 and 2 for the
        // positive, negative and neutral buttons.
        AlertDialog.Builder builder=new AlertDialog.Builder(activity, mResIdStyleDialog);
        builder.setTitle(pIdTitle);
        builder.setMessage(pIdQuestion);
        builder.setPositiveButton(pIdTitleAcceptCancelError[0], null);
        builder.setNegativeButton(pIdTitleAcceptCancelError[1], null);
        builder.setNeutralButton(pIdTitleAcceptCancelError[2], null);

        final AlertDialog d = builder.create();
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each of the three buttons closes and untracks the dialog before
                        // reporting, so this callback cannot keep it open.
                        dismissDialog(d);
                        if (pResult != null) pResult.onResult(OnDialogResult.Type.Positive, null);
                    }
                });
                d.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog(d);
                        if (pResult != null) pResult.onResult(OnDialogResult.Type.Negative, null);
                    }
                });
                d.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog(d);
                        if (pResult != null) pResult.onResult(OnDialogResult.Type.Neutral, null);
                    }
                });
            }
        });
        addDialog(d);
        d.show();
    }
    /** Shows dialog with the input form */
    public void showDialogInput(String pTitle,final String pHit,final String pDefaultVal,String pNegBtn,String pPosBtn,boolean pIsMultiline,boolean pIsNumeric,int pMaxLen,final OnDialogResult pResult) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so only the buttons close it.
        builder.setCancelable(false);

        if (!TextUtils.isEmpty(pTitle)) builder.setTitle(pTitle);

        final EditText _et = new EditText(activity);
        // Enter, Done and Next hide the keyboard rather than submit the form.
        hideKeyboardAfterEnterOrNext(_et, true, true);
        // Example: multiline gives the text class with no-suggestion and multi-line flags, while
        // single-line sets only the no-suggestion flag.
        int type = pIsMultiline ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        if (pIsNumeric) {
            // Numeric mode replaces the type with the number class and accepts only the digits 0
            // to 9, with no sign or decimal point.
            _et.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            type = InputType.TYPE_CLASS_NUMBER;
        }
        // A limit of 0 or less, such as the -1 from the short overload, leaves the length
        // unbounded.
        if (pMaxLen > 0) _et.setFilters(new InputFilter[] {new InputFilter.LengthFilter(pMaxLen)});
        _et.setInputType(type);
        _et.setHint(pHit);
        if (!TextUtils.isEmpty(pDefaultVal)) {
            _et.setText(pDefaultVal);
            // Selecting the default lets the first keystroke replace it.
            _et.selectAll();
        }
        builder.setView(_et);

        builder.setNegativeButton(pNegBtn, null);

        builder.setPositiveButton(pPosBtn, null);

        final AlertDialog _dialog = builder.create();
        _dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                _dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pResult != null) {

                            String _txt = _et.getText().toString();
                            // The entered text goes to the callback as a String. Returning false
                            // keeps the dialog open and refocuses the field with its text
                            // selected, so the caller can reject the input.
                            boolean _dismiss = pResult.onResult(OnDialogResult.Type.Positive, _txt);
                            if (!_dismiss) {
                                setFocusEditText(_et, true, true);
                                return;
                            } else {
                                dismissDialog(_dialog);
                            }

                        }
                        // Reached without a callback or after the dismiss above; a second call
                        // finds the dialog already dismissed and untracked.
                        dismissDialog(_dialog);
                    }
                });
            }
        });
        addDialog(_dialog);
        _dialog.show();
        // The keyboard request runs 500 ms later on the calling thread's looper, after show has
        // returned.
        showKeyboardDelay(_et, new Handler());
    }

    /** Shows dialog with the input form */
    public void showDialogInput(String pTitle,final String pHit,final String pDefaultVal,String pNegBtn,String pPosBtn,final OnDialogResult pResult) {
        // No multiline, no numeric restriction and no length limit.
        showDialogInput(pTitle, pHit, pDefaultVal, pNegBtn, pPosBtn, false, false, -1, pResult);
    }

    /**
     * Title and labels are resource ids and the question is plain text. Both buttons let the
     * callback's return value decide whether to close.
     */
    public void showDialogQuestion(final int pIdTitle,final int pIdPosBtn,final int pIdNegBtn,final String pQuestion,final boolean pCancelable,final OnDialogResult pResult) {
        AlertDialog.Builder builder=new AlertDialog.Builder(activity);

        builder.setTitle(pIdTitle);

        builder.setCancelable(pCancelable);
        builder.setMessage(pQuestion);
        builder.setPositiveButton(pIdPosBtn, null);
        builder.setNegativeButton(pIdNegBtn, null);

        final AlertDialog d = builder.create();
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean dismiss = true;
                        if (pResult != null)
                            dismiss = pResult.onResult(OnDialogResult.Type.Positive, null);
                        if (dismiss) dismissDialog(d);
                    }
                });
                d.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean dismiss = true;
                        if (pResult != null)
                            dismiss = pResult.onResult(OnDialogResult.Type.Negative, null);
                        if (dismiss) dismissDialog(d);
                    }
                });
            }
        });
        addDialog(d);
        d.show();
    }

    /**
     * Enabling swaps FORCE_NOT_FULLSCREEN for FULLSCREEN, and disabling does the reverse. Clearing
     * the opposite flag first keeps the two from being set together.
     */
    public static void setFullscreen(Activity activity, boolean enable) {
        final WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        if (enable) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            // The attributes object is edited in place as well as through setFlags, which applies
            // the change to the window.
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            attrs.flags |= WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    /**
     * Writes SETTING_VALUE_CONFIRMED when enable is false and an empty string otherwise. Returns
     * true after writing, or false when the key was never resolved.
     */
    private static boolean setImmersiveModeConfirmation(
            ContentResolver contentResolver,
            boolean enable
    ) {
        if (immersiveModeConfirmationKey != null) {
            Settings.Secure.putString(
                    contentResolver,
                    immersiveModeConfirmationKey,
                    enable ? "" : SETTING_VALUE_CONFIRMED
            );
            return true;
        }

        return false;
    }

    /** Show soft keyboard */
    public void showKeyboard(EditText editText) {
        // Set focus
        editText.requestFocus();
        // Also asks for focus in touch mode, where plain requestFocus can be refused.
        editText.requestFocusFromTouch();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks this as a request the user did not make explicitly.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Show soft keyboard after five hundred milliseconds */
    public void showKeyboardDelay(final EditText pEditText, Handler pHandler) {
        // The Runnable runs on the handler's looper, so the handler must belong to the UI thread.
        pHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(pEditText);
            }
        }, 500);
    }

    // //////// //
    // keyboard //
    // //////// //

    /** Hide soft keyboard */
    public void hideKeyboard(EditText pEditText) {
        if (pEditText != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The field's window token tells the input method which window's keyboard to hide.
            imm.hideSoftInputFromWindow(pEditText.getWindowToken(), 0);
        }
    }

    /** Hide soft keyboard on ENTER or on the next/done action */
    public void hideKeyboardAfterEnterOrNext(final EditText pEt,final boolean pEnableEnter,final boolean pEnableNext) {
        pEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                // Enter or D-pad center is handled only on ACTION_DOWN, so a press triggers once
                // and not again on release.
                if (pEnableEnter && keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    int keyCode = keyEvent.getKeyCode();
                    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                        hideKeyboard(pEt);
                        return true;
                    }
                }
                if (pEnableNext) {
                    // IME_MASK_ACTION strips option flags from actionId, so DONE or NEXT match
                    // even when flags are set. With pEnableNext false, a NEXT action falls through
                    // to false and the default handling runs.
                    int action = (actionId & EditorInfo.IME_MASK_ACTION);
                    if (action == EditorInfo.IME_ACTION_DONE || action == EditorInfo.IME_ACTION_NEXT) {
                        hideKeyboard(pEt);
                        // Returning true consumes the action, so NEXT hides the keyboard instead
                        // of moving focus on.
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** Enable edit text and set the keyboard */
    public void setFocusEditText(EditText pEt,boolean pEnable,boolean pShowKb) {
        // Enabling makes the field focusable and focuses it. The cursor moves to the end, then
        // selectAll widens that to all the text. Disabling only removes focusability.
        if (pEnable) {
            pEt.setFocusable(true);
            pEt.setFocusableInTouchMode(true);
            pEt.requestFocus();
            pEt.requestFocusFromTouch();
            pEt.setSelection(pEt.length());
            pEt.selectAll();
            if (pShowKb) showKeyboard(pEt);
        } else {
            pEt.setFocusable(false);
            pEt.setFocusableInTouchMode(false);
        }
    }

    /** Disable/enable button */
    public void setButtonDialogEnabled(int pWhich,boolean pEnable) {
        // Acts on the newest tracked dialog; pWhich is one of the DialogInterface BUTTON_
        // constants. Nothing happens when no dialog is tracked.
        AlertDialog _dialog = getCurrentDialog();
        if (_dialog != null) _dialog.getButton(pWhich).setEnabled(pEnable);
    }
    /** Set text on button of current active dialog */
    public void setButtonDialogText(int pWhich,int pIdText) {
        AlertDialog _dialog = getCurrentDialog();
        // pIdText is a string resource applied to the chosen button of the newest tracked dialog.
        if (_dialog != null) _dialog.getButton(pWhich).setText(pIdText);
    }
    /** Show dialog with the input form to accept terms of use */
    public void showDialogTermsOfUse(final String pUrl,final int pIdLayout,final int[] pIdTitleAcceptCancelError,int[] pIdViews, final OnDialogResult pResult) {
        // pIdTitleAcceptCancelError holds the title at 0, the accept label at 1, the cancel label
        // at 2 and the error message at 3. pIdViews holds the WebView id at 0 and the ProgressBar
        // id at 1, both inside pIdLayout. Not cancelable, so the user must accept or decline.
        AlertDialog.Builder builder=new AlertDialog.Builder(activity);

        builder.setCancelable(false);

        builder.setTitle(pIdTitleAcceptCancelError[0]);

        View content = ((Activity)activity).getLayoutInflater().inflate(pIdLayout, null);
        builder.setView(content);
        builder.setPositiveButton(pIdTitleAcceptCancelError[1], null);
        builder.setNegativeButton(pIdTitleAcceptCancelError[2], null);

        final ProgressBar _pbTerms = content.findViewById(pIdViews[1]);
        final WebView _wvTerms = content.findViewById(pIdViews[0]);

        final AlertDialog _dialog = builder.create();
        WebViewClient _wc = new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error hides the spinner, shows the error message, closes the dialog and
                // reports Negative.
                super.onReceivedError(view, errorCode, description, failingUrl);
                _pbTerms.setVisibility(View.GONE);
                showToastLong(pIdTitleAcceptCancelError[3]);
                dismissDialog(_dialog);
                if (pResult != null) pResult.onResult(OnDialogResult.Type.Negative, null);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                _pbTerms.setVisibility(View.GONE);
                // accepting is only allowed once the requested page itself has loaded
                if (!TextUtils.isEmpty(url) && url.equals(pUrl)) {
                    _dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    // Example: if pUrl redirects, the finished url differs from pUrl, so the
                    // dialog closes with the error message and a Negative result, as for a load
                    // error.
                    showToastLong(pIdTitleAcceptCancelError[3]);
                    dismissDialog(_dialog);
                    if (pResult != null) pResult.onResult(OnDialogResult.Type.Negative, null);
                }
            }
        };
        _wvTerms.setWebViewClient(_wc);

        _dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                View _btn = _dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                _btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissDialog(_dialog);
                        if (pResult != null) pResult.onResult(OnDialogResult.Type.Positive, null);
                    }
                });
                // Disabled before loading starts, so accepting is impossible until onPageFinished
                // enables it.
                _btn.setEnabled(false);
                _dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog(_dialog);
                        if (pResult != null) pResult.onResult(OnDialogResult.Type.Negative, null);
                    }
                });
                // Loading starts only in onShow, after the button exists and is disabled, so
                // onPageFinished can always find it.
                _wvTerms.loadUrl(pUrl);
            }
        });
        addDialog(_dialog);
        _dialog.show();
    }

    /** Shows dialog with login and password fields */
   public void showDialogLogin(Activity pActivity,int pIdLayout,int pIdLogin,int pIdPassword,String pTitle, String pMessage,int pIdOK,int pIdCancel, final OnDialogResult pResult) {
       // Uses the passed activity, not the wrapped context, for both the builder and the inflater.
       AlertDialog.Builder builder=new AlertDialog.Builder(pActivity);

       if (!TextUtils.isEmpty(pTitle)) builder.setTitle(pTitle);
       if (!TextUtils.isEmpty(pMessage)) builder.setMessage(pMessage);
       builder.setPositiveButton(pIdOK, null);
       builder.setNegativeButton(pIdCancel, null);

       LayoutInflater inflater = pActivity.getLayoutInflater();
        View content = inflater.inflate(pIdLayout, null);
       final EditText _etLogin = content.findViewById(pIdLogin);
       final EditText _etPassword = content.findViewById(pIdPassword);
       builder.setView(content);

       final AlertDialog _dialog = builder.create();
       _dialog.setOnShowListener(new DialogInterface.OnShowListener() {
           @Override
           public void onShow(DialogInterface dialogInterface) {
               _dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       if (pResult != null) {
                           // Both fields must be non-empty: then the dialog closes and the
                           // callback gets String[]{login, password}. Otherwise it stays open and
                           // the callback gets Positive with null. Without a callback the OK
                           // button does nothing.
                           if (!TextUtils.isEmpty(_etLogin.getText()) && !TextUtils.isEmpty(_etPassword.getText())) {
                               String[] _result = {_etLogin.getText().toString(), _etPassword.getText().toString()};
                               dismissDialog(_dialog);
                               pResult.onResult(OnDialogResult.Type.Positive, _result);
                           } else pResult.onResult(OnDialogResult.Type.Positive, null);
                       }
                   }
               });
               _dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       if (pResult != null) {
                           // The callback's return value decides whether Cancel closes the dialog;
                           // without a callback it always closes.
                           boolean _dismiss = pResult.onResult(OnDialogResult.Type.Negative, null);

                           if (_dismiss) dismissDialog(_dialog);
                       } else dismissDialog(_dialog);
                   }
               });
           }
       });
       addDialog(_dialog);
       _dialog.show();
   }

    /**
     * Not added to listDialogs, so getCurrentDialog and dismissDialogs never see it, and OK relies
     * on the builder's default close.
     */
    public void showDialogAbout(Activity activity,String pTitle,int pIdMsg,int pIdIcon,int pIdLayout,int pIdTv, int pIdOK){

        AlertDialog.Builder builder=new AlertDialog.Builder(activity);
        // Get the layout inflater

        builder.setTitle(pTitle);
        builder.setIcon(pIdIcon);
        LayoutInflater inflater = activity.getLayoutInflater();
        View _view = inflater.inflate(pIdLayout, null);
        TextView _tv = _view.findViewById(pIdTv);
        // pIdMsg is a string resource set on the TextView that pIdTv finds in the inflated layout.
        _tv.setText(pIdMsg);
        builder.setView(_view);

        builder.setPositiveButton(pIdOK, null);
        builder.create().show();

    }

    public void showDialogList(String pTitle,ArrayList<String> pItem, String pNeg, final OnDialogResult pResult) {
        AlertDialog.Builder builder=new AlertDialog.Builder(activity);

        if (!TextUtils.isEmpty(pTitle)) builder.setTitle(pTitle);

        // Copies the strings into the array form the builder needs.
        final int n = pItem.size();
        CharSequence[] items = new CharSequence[n];
        for (int i = 0; i < n; ++i) {
            items[i] = pItem.get(i);
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Reports the tapped index as Positive and dismisses through the DialogInterface
                // directly. pResult must not be null for either button.
                pResult.onResult(OnDialogResult.Type.Positive, which);
            }
        };
        // -1 means no item starts checked, so the first tap is the choice.
        builder.setSingleChoiceItems(items, -1, listener);
        DialogInterface.OnClickListener listener_cancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                pResult.onResult(OnDialogResult.Type.Negative, null);
            }
        };
        builder.setNegativeButton(pNeg, listener_cancel);

        final AlertDialog d = builder.create();
        // Tracked before show, like the other dialogs, so it becomes the current dialog.
        addDialog(d);
        d.show();
    }

}
