/*
 * Runs an app's update flow against a web service: it asks the server for the latest version and
 * license data, downloads the new APK, installs it through a PackageInstaller session, and posts
 * user feedback. Each network job starts from a public method that packs a mode string and its
 * arguments into an Object array and runs this AsyncTask on the thread pool, where doInBackground
 * dispatches on the first element. Results are reported only through the UpdateListener, which is
 * also handed to the SimpleHttp helper for download callbacks. An AsyncTask instance runs only
 * once, so one instance can serve just one of checkVersion, update or sendFeedback. Installing and
 * file cleanup run on the caller's thread instead.
 */
package com.quavotro.installer.core;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.quavotro.launcher.grandlauncher.ui.UpdateActivity;
import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;
import com.quavotro.lib.network.http.simple.SimpleHttp;
import com.quavotro.lib.network.http.simple.SimpleHttpParams;
import com.quavotro.lib.utils.android.UtilDeviceInfo;
import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.quavotro.lib.utils.core.UtilString;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Implements UpdateErrors so the ERROR_ codes passed to the listener can be used unqualified; the
 * Object[] result type is never filled, because doInBackground returns null.
 */
public class UpdateTask extends AsyncTask<Object, Void, Object[]> implements UpdateErrors {

    /**
     * Action set on the UpdateActivity intent wrapped in the PendingIntent given to
     * session.commit, which the package installer later fires with the install result.
     */
    public static final String PACKAGE_INSTALLED_ACTION = "com.quavotro.launcher.grandlauncher.oem.ACTION_INSTALL_UPDATE";

    // -------------------------------------------------------------
    public static final String MODE_CHECK_VERSION = "check_version";
    /**
     * Mode strings travel as element 0 of the executor arguments, and doInBackground compares them
     * with equals, so the packing order in each starter method must match the casts there.
     */
    public static final String MODE_DOWNLOAD_FILE = "download_file";
    public static final String MODE_SEND_FEEDBACK = "send_feedback";

    /**
     * Last arguments given to checkVersion (sendFeedback also sets the URL); the background work
     * reads its own copies from the argument array instead.
     */
    private String mUrlUpdate, mPackageName, mKeySerial;
    private boolean mCanCheckDeviceId;

    private Activity activity;

    private static final String TAG = "UpdateTask";

    /**
     * Installed version code of the target package, re-read by checkVersion; it is compared with
     * the server version to choose between the new-version and up-to-date callbacks, and
     * runSendFeedback sends it as avc.
     */
    private long versionCodeApp;

    /**
     * Server version and download URL from the last successful check; update also overwrites
     * urlNewVersion.
     */
    private long versionServer;
    private String urlNewVersion;
    private static final String SEPARATOR_DATA_SIGNED = ";";

    /**
     * Guard for deleteFile; it only becomes true in onDestroy, so the downloaded file stays until
     * then.
     */
    private boolean canDeleteFile;

    private SimpleHttp net;
    private UtilDeviceInfo device;

    /**
     * Set from the snsacc field of a check response, where 1 means on, or by the setter; this
     * class only stores and returns it.
     */
    private boolean sensorAccelerometerOn;

    private UpdateListener listener;
    /**
     * Login and password pair, filled by update or by checkAuth from the server's auth field, and
     * passed on with new-version callbacks.
     */
    private String[] loginPassword;

    // Licencje
    public static final int MAX_LEN_KEY_LICENSE = 16;

    //====================================================================
    // Aktualizacja wymuszona
    public static final int STATUS_FORCE_UPDATE_NONE = 0;
    /**
     * Values the server sends in the force field of a forced-update response; any value above zero
     * makes the listener's forceUpdate flag true.
     */
    public static final int STATUS_FORCE_UPDATE_SMS_ONCE = 1;
    public static final int STATUS_FORCE_UPDATE_SMS_PERIODIC = 2;
    public static final int STATUS_FORCE_UPDATE_DIALOG_ONCE = 3;
    public static final int STATUS_FORCE_UPDATE_DIALOG_PERIODIC = 4;
    public static final int STATUS_FORCE_UPDATE_EXCLUSION = 5;

    // Opóźnienie aktualizacji wymuszonej
    private long delayMillisForceUpdate;
    // status aktualizacji wymuszonej
    private int statusForceUpdate;
    //====================================================================

    // ======================================================================================================
    public UpdateTask(Activity activity, LocalPreferences localPreferences){
        // No package name is passed here; checkVersion re-reads the version code for its own
        // package before each check.
        this(activity, null, localPreferences);
    }

    public UpdateTask(Activity activity, String packageName, LocalPreferences localPreferences) {
        this.activity = activity;
        this.net = new SimpleHttp(activity);
        this.device = new UtilDeviceInfo(localPreferences);
        this.versionCodeApp = UtilSystemAndroid.getAppVersionCode(this.activity, packageName);
    }

    /**
     * Variant with no key serial, so no key parameter is sent and no stored license ID can match.
     */
    public void checkVersion(String url, String packageName, boolean canCheckDeviceId) {
        checkVersion(url, packageName, null, canCheckDeviceId);
    }

    /**
     * Call this at most once per instance, because an AsyncTask executes only once. The array
     * layout below is what the MODE_CHECK_VERSION branch of doInBackground casts back, so both
     * sides must change together.
     */
    public void checkVersion(String url, String packageName, String keySerial, boolean canCheckDeviceId) {
        mPackageName = packageName;
        mUrlUpdate = url;
        mKeySerial = keySerial;
        mCanCheckDeviceId = canCheckDeviceId;
        // -----------------
        // Aktualna wersja aplikacji
        versionCodeApp = UtilSystemAndroid.getAppVersionCode(activity, packageName);
        Object[] objects = new Object[6];
        objects[0] = UpdateTask.MODE_CHECK_VERSION;
        objects[1] = url;
        objects[2] = packageName;
        objects[3] = versionCodeApp;
        objects[4] = keySerial;
        objects[5] = canCheckDeviceId;
        // THREAD_POOL_EXECUTOR lets this job run beside other AsyncTasks instead of queuing on the
        // default serial executor.
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objects);
    }

    public void cancelUpdate() {
        this.net.cancelUpdate();
    }

    /**
     * Runs on a worker thread, so every listener callback made from the check and feedback paths
     * also arrives off the main thread. An unknown mode does nothing, and the return value is
     * always null.
     */
    @Override
    public Object[] doInBackground(Object... params) {
        if (params[0].equals(UpdateTask.MODE_CHECK_VERSION)) {
            String url = (String) params[1];
            String packageName = (String) params[2];
            long version = (long) params[3];
            String keySerial = (String) params[4];
            boolean canCheckDeviceId = ((boolean) params[5]);
            runCheckVersion(url, packageName, version, keySerial, canCheckDeviceId);
        } else if (params[0].equals(UpdateTask.MODE_DOWNLOAD_FILE)) {
            // Download arguments are URL, login and password; progress and completion reach the
            // listener through SimpleHttp, which setListener wired up.
            net.downloadFile(((String) params[1]), ((String) params[2]), ((String) params[3]));
        } else if (params[0].equals(MODE_SEND_FEEDBACK)) {
            runSendFeedback(((String) params[1]), ((String) params[2]), ((String) params[3]), ((String) params[4]), ((String) params[5]));
        }
        return null;
    }

    /**
     * Sets both the maximum length and the grouping in formatKeySerial: 16 characters give four
     * groups of four.
     */
    private static final int SIZE_LICENSE_KEY = 16; // Rozmiar argumentu key z serwera oraz UUID (w wersji licencyjnej)

    /**
     * Sformatuj wyglad klucza Device ID/fingerprint według takiego szablonu
     *
     * @param keySerial licencja
     * @return XXXX-XXXX-XXXX-XXXX buffer
     */
    public static String formatKeySerial(String keySerial) {
        // Strips existing dashes, cuts the key to 16 characters and inserts a dash before every
        // fourth character after the first. Example: ABCD-EFGH1234IJKLMN becomes
        // ABCDEFGH1234IJKLMN (18 characters), is cut to ABCDEFGH1234IJKL and comes out as
        // ABCD-EFGH-1234-IJKL; ABCDE gives ABCD-E; null or empty input gives an empty string.
        StringBuffer buffer = new StringBuffer();
        if (!TextUtils.isEmpty(keySerial)) {
            keySerial = keySerial.replaceAll("\\-", "");

            if (keySerial.length() > SIZE_LICENSE_KEY) {
                keySerial = keySerial.substring(0, SIZE_LICENSE_KEY);
            }

            char[] ks = keySerial.toCharArray();

            int j = 0;
            int dash = 0;
            for (int i = 0; i < ks.length; i++) {
                char c = ks[i];
                if (i > 0) {
                    // j tracks i here, so a dash is added when i is 4, 8 or 12.
                    dash = ++j % 4;

                    if (dash == 0)
                        buffer.append("-");
                }

                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    /**
     * Returns true only when the looked-up version code is above zero.
     */
    public boolean isAppExists(String packageName) {
        long v = UtilSystemAndroid.getAppVersionCode(activity, packageName);
        return v > 0;
    }
    /**
     * Any failure, including an unknown package name, yields null rather than an exception, so
     * callers must check for null.
     */
    public static PackageInfo getPackageInfo(Context c, String packageName) {
        try {
            return c.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Throwable t) {
        }
        return null;
    }

    private String getAndroidApi() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public int getStatusForceUpdate() {
        return statusForceUpdate;
    }

    /**
     * Zero until a forced-update response with a delay is handled; after that, the delay from the
     * server in milliseconds.
     */
    public long getDelayMillisForceUpdateFromServer() {
        return delayMillisForceUpdate;
    }

    /**
     * Like checkVersion, this executes the task, so it cannot share an instance with another
     * started job. The array order matches the parameters of runSendFeedback.
     */
    public void sendFeedback(String url, String text, String deviceId, String email, String keySerial) {
        mUrlUpdate = url;
        String mode = MODE_SEND_FEEDBACK;
        Object[] objects = new Object[6];
        objects[0] = mode;
        objects[1] = url;
        objects[2] = text;
        objects[3] = deviceId;
        objects[4] = email;
        objects[5] = keySerial;
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objects);
    }

    /**
     * Nothing to do here; results were already delivered through the listener during
     * doInBackground.
     */
    @Override
    public void onPostExecute(Object[] result) {
        super.onPostExecute(result);
    }

    /**
     * Enables deletion first, because deleteFile does nothing while canDeleteFile is false.
     */
    public void onDestroy() {
        this.canDeleteFile = true;
        deleteFile();
    }

    /**
     * Shares one listener with SimpleHttp so download events and update events reach the same
     * object; set it before starting a job, or this class skips the callbacks made before then.
     */
    public void setListener(UpdateListener listener) {
        this.listener = listener;
        this.net.setListener(listener);
    }

    public void setSensorAccelerometerOn(boolean sensorAccelerometerOn) {
        this.sensorAccelerometerOn = sensorAccelerometerOn;
    }

    public boolean isSensorAccelerometerOn() {
        return sensorAccelerometerOn;
    }

    /**
     * Runs on the caller's thread. The APK is installed only if canInstallApk confirms it holds
     * the same package with a higher version code; when it refuses, the listener first gets the
     * specific error from canInstallApk and then ERROR_INSTALL.
     */
    public void startInstall(String packageName, String filePath) {
        long appVersionCode = UtilSystemAndroid.getAppVersionCode(activity, packageName);
        boolean start = canInstallApk(packageName, appVersionCode, filePath);
        if (start) {
            File apkFile = new File(filePath);
            startInstallAndroid10Plus(apkFile);
            return;
        } else {
            if (listener != null) {
                listener.onUpdateError(ERROR_INSTALL, null);
            }
        }
    }

    // ====================================================================================================================================================================
    public void update(String url) {
        this.update(url, null);
    }

    /**
     * Only an array of exactly two entries is forwarded as login and password; anything else
     * downloads without credentials, although the array itself is still stored.
     */
    public void update(String url, String[] loginPassword) {
        urlNewVersion = url;
        this.loginPassword = loginPassword;
        String mode = MODE_DOWNLOAD_FILE;
        Object[] objects = new Object[4];
        objects[0] = mode;
        objects[1] = url;
        objects[2] = loginPassword != null && loginPassword.length == 2 ? loginPassword[0] : null;
        objects[3] = loginPassword != null && loginPassword.length == 2 ? loginPassword[1] : null;
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objects);
    }

    private void addApkToInstallSession(File apkFile, PackageInstaller.Session session) throws IOException {
        // Write the package to the session
        try (var sessionStream = session.openWrite("package", 0, apkFile.length());
             var apkStream = new FileInputStream(apkFile)) {

            // Copies until read returns -1; fsync then forces the written bytes to storage before
            // the caller commits the session.
            byte[] buffer = new byte[16384]; // 16KB buffer
            int bytesRead;
            while ((bytesRead = apkStream.read(buffer)) >= 0) {
                sessionStream.write(buffer, 0, bytesRead);
            }

            session.fsync(sessionStream);
        }
    }

    /**
     * Creates a full-install session, streams the APK into it and commits with an IntentSender
     * that reopens UpdateActivity with the install result. On any failure it abandons the session
     * if one was created, so no half-written session stays open, and reports ERROR_INSTALL_SESSION
     * with the exception message.
     */
    private void startInstallAndroid10Plus(File apkFile) {
        PackageInstaller packageInstaller = activity.getPackageManager().getPackageInstaller();
        // -1 marks that createSession has not yet succeeded; the catch block uses it to decide
        // whether there is a session to abandon.
        int sessionId = -1;
        try {
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            sessionId = packageInstaller.createSession(params);

            Intent intent = new Intent(activity, UpdateActivity.class);
            intent.setAction(PACKAGE_INSTALLED_ACTION);

            // Android 14+: tryb uruchamiania Activity z tła dla wyniku instalacji
            Bundle launchOptions = null;
            // From Android 14 the creator of a PendingIntent must opt in before the activity it
            // starts may launch from the background, and the installer fires this intent while the
            // app may not be in front.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ActivityOptions options = ActivityOptions.makeBasic();
                options.setPendingIntentCreatorBackgroundActivityStartMode(
                        Build.VERSION.SDK_INT >= 36
                                ? 4
                                : ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                );
                launchOptions = options.toBundle();
            }

            // From Android 12 a PendingIntent must declare whether it is mutable; it is mutable
            // here so the installer can add its status extras to the intent.
            int rtFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;

            // The session ID doubles as the request code, which gives each session its own
            // PendingIntent instead of reusing an earlier one with an equal intent.
            PendingIntent pi = PendingIntent.getActivity(
                    activity, sessionId, intent, rtFlag, launchOptions
            );

            IntentSender sender = pi.getIntentSender();

            // All bytes must be written before commit, which hands the session to the system
            // installer.
            try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
                addApkToInstallSession(apkFile, session);
                session.commit(sender);
            }

        } catch (Throwable e) {
            Log.e(TAG, "Nie udało się rozpocząć instalacji aktualizacji APK", e);

            if (sessionId != -1) {
                try {
                    packageInstaller.abandonSession(sessionId);
                } catch (RuntimeException abandonException) {
                    Log.w(TAG, "Nie udało się usunąć nieudanej sesji instalacji", abandonException);
                }
            }

            if (listener != null) {
                listener.onUpdateError(
                        ERROR_INSTALL_SESSION,
                        e.getMessage()
                );
            }
        }
    }

    // ====================================================================================================================================================================
    private boolean canInstallApk(String packageName, long appVersionCode, String filePath) {
        // Reads the archive's manifest without installing it. A file the package manager cannot
        // parse makes getPackageArchiveInfo return null, and the resulting exception is reported
        // as ERROR_INSTALL_INVALID_FILE. Example: with 120 installed, an archive at 121 gives
        // true, while an archive at 120 gives ERROR_INSTALL_NOT_NEWER with "invalid version
        // (120)".
        boolean can = false;
        try {
            PackageManager packageManager = activity.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(filePath, 0);
            if (packageName.equals(packageInfo.packageName)) {
                long vcApiUpdate = UtilSystemAndroid.getVersionCodeFromPackageInfo(packageInfo);
                if (vcApiUpdate > appVersionCode)
                    can = true;

                if (!can) {
                    if (listener != null)
                        listener.onUpdateError(ERROR_INSTALL_NOT_NEWER, "invalid version (" + vcApiUpdate + ")");
                }
            } else {
                if (listener != null)
                    listener.onUpdateError(ERROR_INSTALL_OTHER_PACKAGE, packageInfo.packageName);
            }
        } catch (Throwable t) {
            Log.e(getClass().getSimpleName(), "canInstallApk: ", t);
            if (listener != null)
                listener.onUpdateError(ERROR_INSTALL_INVALID_FILE, UtilSystemAndroid.stackTraceToString(t));
        }
        return can;
    }

    /**
     * Expects a Base64 auth value that decodes to login|password; for example, a decoded user|pass
     * yields the pair. A decoded value that does not split into exactly two parts leaves the
     * current loginPassword untouched.
     */
    private void checkAuth(JSONObject json) throws Exception {
        if (json != null && json.has("auth")) {
            String authString = json.getString("auth");
            if (!TextUtils.isEmpty(authString)) {
                authString = UtilString.decodeBase64(authString);
                String[] loginPassword = authString.split("\\|");
                if (loginPassword.length == 2) {
                    this.loginPassword = loginPassword;
                }
            }
        }
    }

    /**
     * Deletes the path SimpleHttp last reported, but only after onDestroy has set the flag and
     * only with WRITE_EXTERNAL_STORAGE granted; an empty path or a missing file is ignored.
     */
    private void deleteFile() {
        if (canDeleteFile
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            String pathToFile = net.getPathToFile();
            if (!TextUtils.isEmpty(pathToFile)) {
                File file = new File(pathToFile);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * The separator is escaped because split takes a regex; for example, a;b;c gives three parts,
     * and null or empty input gives null.
     */
    private static String[] extractDataSigned(String data) {
        return !TextUtils.isEmpty(data) ? data.split("\\" + SEPARATOR_DATA_SIGNED) : null;
    }

    /**
     * Builds the query (api, aid and avc, then optionally dit, did and key), reads the JSON answer
     * and reports through the listener. A response with an error field goes to the error branches;
     * any other response carries the server version, optional signed license data, credentials and
     * the download URL. A null stream ends the check with no callback, and any exception,
     * including malformed JSON, becomes ERROR_INVALID_RESPONSE with the raw response attached.
     */
    private void runCheckVersion(String url, String packageName, long versionApp, String keySerial, boolean canCheckDeviceId) {
        String response = "";
        try {
            // Created only when device checking is on; every later use sits inside a
            // canCheckDeviceId branch, so the null value is never used.
            License license = null;
            if (canCheckDeviceId) {
                license = new License(activity.getApplicationContext(), packageName, device);
            }
            SimpleHttpParams simpleHttpReqParams = new SimpleHttpParams();
            simpleHttpReqParams.add("api", getAndroidApi(), false);
            simpleHttpReqParams.add("aid", packageName, false).add("avc", String.valueOf(versionApp), false);
            String deviceId = null;

            if (canCheckDeviceId) {
                String deviceFingerprint = null;
                String[] verifiedDeviceId = null;

                // A stored verified ID is reused only when the caller's key serial equals the one
                // saved with the license; otherwise the device's own ID pair is used. Index 0 is
                // sent as the fingerprint and index 1 as the device ID.
                if (!TextUtils.isEmpty(keySerial) && keySerial.equals(license.getKeySerial()))
                     verifiedDeviceId = license.getVerifiedId();

                if (verifiedDeviceId == null)
                    verifiedDeviceId = device.getId();

                deviceId = verifiedDeviceId[1];

                // Without a device ID neither did nor dit is sent, and deviceId stays null or
                // empty for the license step below.
                if (!TextUtils.isEmpty(deviceId)) {
                    deviceFingerprint = verifiedDeviceId[0];
                    if(!TextUtils.isEmpty(deviceFingerprint))
                        simpleHttpReqParams.add("dit", deviceFingerprint, false);

                    simpleHttpReqParams.add("did", deviceId, false);
                }
            }

            if (!TextUtils.isEmpty(keySerial))
                simpleHttpReqParams.add("key", keySerial, false);


            InputStream is = net.getInputStream(url, null, simpleHttpReqParams, 7000);
            if (is != null) {
                response = net.readString(is);
                JSONObject json = new JSONObject(response);
                boolean error = false;
                if (json.has("error")) {
                    int errorCode = json.getInt("error");

                    // These codes, like the next group, end with an error callback that carries an
                    // empty message. For these codes only, when device checking is on and
                    // LicensePolicy calls the code an explicit rejection, deleteIfUnchanged is
                    // also called on the stored license with the caller's key serial.
                    if (errorCode == 509
                            || errorCode == 506
                            || errorCode == 504
                            || errorCode == 505
                    ) {
                        if (canCheckDeviceId && LicensePolicy.isExplicitLicenseRejection(errorCode)) {
                            license.deleteIfUnchanged(keySerial);
                            error = true;
                        }

                        error = true;
                    }
                    else if (errorCode == 507
                            || errorCode == 500
                            || errorCode == 503) {

                        error = true;
                    } else {
                        // Code 512 carries a forced update instead of an error: server version
                        // (svc), force status, an optional delay in hours and a URL. Example:
                        // delay 3 gives 10,800,000 ms, while a delay of 0 or less gives 86,400,000
                        // ms; without delay the previous value stays. Any other code goes to
                        // runError with no message.
                        final int KOD_ERROR_HP_X = 512;
                        // Aktualizacja o wysoki priorytet
                        if (errorCode == KOD_ERROR_HP_X) {
                            long versionServerForced = json.getLong("svc");
                            statusForceUpdate = json.getInt("force");
                            if (json.has("delay")) {
                                int hours = json.getInt("delay");

                                if (hours > 0)
                                    delayMillisForceUpdate = hours * 3_600_000L;
                                else
                                    delayMillisForceUpdate = 86_400_000L;
                            }

                            String urlForced = json.getString("url");

                            checkAuth(json);

                            if (listener != null)
                                listener.onUpdateNewVersionAvailable(statusForceUpdate > 0, versionServerForced, urlForced, loginPassword);

                        } else {
                            runError(errorCode, null);
                        }
                    }
                    if (error) {
                        if (listener != null)
                            listener.onUpdateError(
                                    errorCode,
                                    ""
                            );
                    }

                } else {
                    versionServer = json.getInt("version");

                    // License data is handled only when both keyPublic and signature are present.
                    // A missing data field throws and ends the check as ERROR_INVALID_RESPONSE.
                    // Otherwise the decoded data is split on ; and, when it has exactly three
                    // parts, the third replaces keySerial; for example, x;y;KEY gives KEY.
                    if (json.has("keyPublic") && json.has("signature")) {

                        String publicKey = json.getString("keyPublic");
                        String signature = json.getString("signature");
                        String dataEncoded = json.getString("data");

                        if (!TextUtils.isEmpty(dataEncoded)) {
                            dataEncoded = new String(UtilString.decodeBase64(dataEncoded));

                            String[] data = extractDataSigned(dataEncoded);
                            if (data != null && data.length == 3) {
                                keySerial = data[2];
                            }
                        }

                        // With device checking on, the license gets the key serial (or the device
                        // ID when no key serial is available), the public key and the signature. A
                        // failed verify reports 801 and stops before the auth, URL or version
                        // callbacks, and only a verified license is saved.
                        if (canCheckDeviceId) {
                            if (!TextUtils.isEmpty(publicKey) || !TextUtils.isEmpty(deviceId)) {
                                license.setKeySerial(!TextUtils.isEmpty(keySerial) ? keySerial : deviceId);
                            }

                            license.setKeyPublic(publicKey);
                            license.setSignature(signature);

                            if (!license.verify()) {
                                if (listener != null)
                                    listener.onUpdateError(801, "");
                                return;
                            }

                            license.save();
                        }
                    }

                    // Reached only when verification passed or was skipped.
                    checkAuth(json);

                    urlNewVersion = json.getString("url");
                    if (json.has("snsacc")) {
                        int status = json.getInt("snsacc");
                        sensorAccelerometerOn = status == 1;
                    }

                    // Compares with versionCodeApp, the value read in checkVersion; a server
                    // version equal to it or below counts as up to date.
                    if (listener != null) {
                        if (versionServer > versionCodeApp)
                            listener.onUpdateNewVersionAvailable(false, versionServer, urlNewVersion, loginPassword);
                        else
                            listener.onUpdateUpToDate();
                    }
                }
            }
        } catch (Throwable t) {
            Log.e("UpdateTask", "runCheckVersion", t);
            runError(ERROR_INVALID_RESPONSE, "json:" + response + "msg: " + t.getMessage());
        }
    }

    /**
     * Shared error path that calls the listener only when one is set, passing either a message or
     * null.
     */
    private void runError(int errorCode, String message) {
        if (listener != null)
            listener.onUpdateError(errorCode, message);
    }

    /**
     * Sends the feedback text plus an optional device ID, e-mail and key serial, together with the
     * same avc and api fields as a check; empty optional values are left out. Unlike the version
     * check, a null stream reports ERROR_NO_RESPONSE. A server error code goes to runError;
     * otherwise the data field, or an empty string when it is absent, goes to
     * onUpdateFeedbackSuccess.
     */
    private void runSendFeedback(String url, String help, String deviceId, String eml, String keySerial) {
        String response = "";
        try {
            SimpleHttpParams params = new SimpleHttpParams();
            params.add("avc", String.valueOf(versionCodeApp), false);
            params.add("api", getAndroidApi(), false);
            params.add("hlp", help, true);
            if (!TextUtils.isEmpty(deviceId))
                params.add("did", deviceId, true);
            if (!TextUtils.isEmpty(eml))
                params.add("eml", eml, true);
            if (!TextUtils.isEmpty(keySerial))
                params.add("key", keySerial, true);

            InputStream is = net.getInputStream(url, null, params, 7000);
            if (is == null) {
                runError(ERROR_NO_RESPONSE, "Input stream is null");
                return;
            }
            response = net.readString(is);
            JSONObject json = new JSONObject(response);
            if (json.has("error")) {
                int errorCode = json.getInt("error");
                runError(errorCode, null);

            } else {
                String data = "";
                if (json.has("data")) {
                    data = json.getString("data");
                }
                if (listener != null)
                    listener.onUpdateFeedbackSuccess(data);
            }
        } catch (Throwable t) {
            Log.e(TAG, "runSendFeedback: ", t);
            runError(ERROR_INVALID_RESPONSE, "json:" + response + "msg: " + t.getMessage());
        }
    }

    // ------------------------------------------------------------------------------------------------------------
    public static abstract class FeedbackListener implements UpdateListener {

        /**
         * Base for feedback-only listeners: the version, up-to-date and SimpleHttp callbacks do
         * nothing here, and the remaining UpdateListener methods, including the feedback and error
         * callbacks this task calls, are left to subclasses.
         */
        @Override
        public void onUpdateNewVersionAvailable(boolean forceUpdate, long version, String url, String[] loginPassword) {
        }

        @Override
        public void onUpdateUpToDate() {
        }

        @Override
        public void onSimpleHttpStarted() {
        }

        @Override
        public void onSimpleHttpDownloadProgress(int percent) {
        }

        @Override
        public void onSimpleHttpResponse(String response) {
        }

        @Override
        public void onSimpleHttpDownloaded(String filePath) {
        }

        @Override
        public void onSimpleHttpDownloadCancelled() {
        }
    }

}
