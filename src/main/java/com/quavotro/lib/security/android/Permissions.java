/*
 * Wraps Android runtime permissions: a Permission enum ties each manifest permission string to its
 * own request code, and a Permissions instance checks, requests and reports on them.
 * checkPermissions walks a list in order and requests only the first one not granted, using that
 * permission's code, so getByValue can map the code back when results arrive through
 * onRequestPermissionsResult. The listener is notified when a checked list is fully granted and is
 * forwarded every permission result. Requests and rationale checks use the Activity passed to the
 * Activity constructor; checks work with any Context.
 */
package com.quavotro.lib.security.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class Permissions {

    /**
     * Every constant has a distinct code (10–25 and 30–35), and both getByName and getByValue have
     * a case for each constant, so the three lookups are inverses of each other.
     */
    public static enum Permission {

        ReadContacts(Manifest.permission.READ_CONTACTS, REQUEST_PERMISSION_READ_CONTACTS),
        WriteContacts(Manifest.permission.WRITE_CONTACTS, REQUEST_PERMISSION_WRITE_CONTACTS),
        CallPhone(Manifest.permission.CALL_PHONE, REQUEST_PERMISSION_CALL_PHONE),
        ReadPhoneState(Manifest.permission.READ_PHONE_STATE, REQUEST_PERMISSION_READ_PHONE_STATE),
        SendSms(Manifest.permission.SEND_SMS, REQUEST_PERMISSION_SEND_SMS),
        ReadSms(Manifest.permission.READ_SMS, REQUEST_PERMISSION_READ_SMS),
        ReadExternalStorage(Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_PERMISSION_READ_EXTERNAL_STORAGE),
        WriteExternalStorage(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE),
        Camera(Manifest.permission.CAMERA, REQUEST_PERMISSION_CAMERA),
        AccessFineLocation(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_PERMISSION_ACCESS_FINE_LOCATION),
        AccessCoarseLocation(Manifest.permission.ACCESS_COARSE_LOCATION, REQUEST_PERMISSION_ACCESS_COARSE_LOCATION),
        ReceiveSms(Manifest.permission.RECEIVE_SMS, REQUEST_PERMISSION_RECEIVE_SMS),
        ReadCallLog(Manifest.permission.READ_CALL_LOG, REQUEST_PERMISSION_READ_CALL_LOG),
        WriteCallLog(Manifest.permission.WRITE_CALL_LOG, REQUEST_PERMISSION_WRITE_CALL_LOG),
        ReceiveMms(Manifest.permission.RECEIVE_MMS, REQUEST_PERMISSION_RECEIVE_MMS),
        RecordAudio(Manifest.permission.RECORD_AUDIO, REQUEST_PERMISSION_RECORD_AUDIO),


        ReadBasicPhoneState("android.permission.READ_BASIC_PHONE_STATE", REQUEST_PERMISSION_READ_BASIC_PHONE_STATE),


        ReadPrecisePhoneState("android.permission.READ_PRECISE_PHONE_STATE", REQUEST_PERMISSION_READ_PRECISE_PHONE_STATE),
        ReadMediaImages("android.permission.READ_MEDIA_IMAGES", REQUEST_PERMISSION_READ_MEDIA_IMAGES),
        AccessMediaLocation("android.permission.ACCESS_MEDIA_LOCATION", REQUEST_PERMISSION_ACCESS_MEDIA_LOCATION),
        PostNotifications("android.permission.POST_NOTIFICATIONS", REQUEST_PERMISSION_POST_NOTIFICATIONS),


        ReadPhoneNumbers("android.permission.READ_PHONE_NUMBERS", REQUEST_PERMISSION_READ_PHONE_NUMBERS);


        /**
         * Manifest permission string passed to checkSelfPermission and requestPermissions.
         */
        private String name;

        /**
         * Request code used by request(Permission) and returned to onRequestPermissionsResult.
         */
        private int value;

        Permission(String name, int value) {
            this.name = name;
            this.value = value;
        }

        /**
         * Exact string match; any string without a case, including WRITE_SMS, returns null.
         */
        public static Permission getByName(String name) {
            switch (name) {

                case Manifest.permission.READ_CONTACTS:
                    return ReadContacts;

                case Manifest.permission.WRITE_CONTACTS:
                    return WriteContacts;

                case Manifest.permission.CALL_PHONE:
                    return CallPhone;

                case Manifest.permission.READ_PHONE_STATE:
                    return ReadPhoneState;

                case Manifest.permission.SEND_SMS:
                    return SendSms;

                case Manifest.permission.READ_SMS:
                    return ReadSms;

                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    return ReadExternalStorage;

                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    return WriteExternalStorage;

                case Manifest.permission.CAMERA:
                    return Camera;

                case Manifest.permission.ACCESS_FINE_LOCATION:
                    return AccessFineLocation;

                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    return AccessCoarseLocation;

                case Manifest.permission.RECEIVE_SMS:
                    return ReceiveSms;

                case Manifest.permission.READ_CALL_LOG:
                    return ReadCallLog;

                case Manifest.permission.WRITE_CALL_LOG:
                    return WriteCallLog;

                case Manifest.permission.RECEIVE_MMS:
                    return ReceiveMms;

                case Manifest.permission.RECORD_AUDIO:
                    return RecordAudio;


                case "android.permission.READ_PHONE_NUMBERS":
                    return ReadPhoneNumbers;

                case "android.permission.READ_BASIC_PHONE_STATE":
                    return ReadBasicPhoneState;

                case "android.permission.READ_PRECISE_PHONE_STATE":
                    return ReadPrecisePhoneState;


                case "android.permission.READ_MEDIA_IMAGES":
                    return ReadMediaImages;

                case "android.permission.ACCESS_MEDIA_LOCATION":
                    return AccessMediaLocation;

                case "android.permission.POST_NOTIFICATIONS":
                    return PostNotifications;
            }
            return null;
        }

        /**
         * Inverse of getValue; any other code, including the group codes such as
         * REQUEST_PERMISSIONS_CAMERA, returns null.
         */
        public static Permission getByValue(int value) {
            switch (value) {

                case REQUEST_PERMISSION_READ_CONTACTS:
                    return ReadContacts;

                case REQUEST_PERMISSION_WRITE_CONTACTS:
                    return WriteContacts;

                case REQUEST_PERMISSION_CALL_PHONE:
                    return CallPhone;

                case REQUEST_PERMISSION_READ_PHONE_STATE:
                    return ReadPhoneState;

                case REQUEST_PERMISSION_SEND_SMS:
                    return SendSms;

                case REQUEST_PERMISSION_READ_SMS:
                    return ReadSms;

                case REQUEST_PERMISSION_READ_EXTERNAL_STORAGE:
                    return ReadExternalStorage;

                case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE:
                    return WriteExternalStorage;

                case REQUEST_PERMISSION_CAMERA:
                    return Camera;

                case REQUEST_PERMISSION_ACCESS_FINE_LOCATION:
                    return AccessFineLocation;

                case REQUEST_PERMISSION_ACCESS_COARSE_LOCATION:
                    return AccessCoarseLocation;

                case REQUEST_PERMISSION_RECEIVE_SMS:
                    return ReceiveSms;

                case REQUEST_PERMISSION_READ_CALL_LOG:
                    return ReadCallLog;

                case REQUEST_PERMISSION_WRITE_CALL_LOG:
                    return WriteCallLog;

                case REQUEST_PERMISSION_RECEIVE_MMS:
                    return ReceiveMms;

                case REQUEST_PERMISSION_RECORD_AUDIO:
                    return RecordAudio;


                case REQUEST_PERMISSION_READ_PHONE_NUMBERS:
                    return ReadPhoneNumbers;

                case REQUEST_PERMISSION_READ_BASIC_PHONE_STATE:
                    return ReadBasicPhoneState;

                case REQUEST_PERMISSION_READ_PRECISE_PHONE_STATE:
                    return ReadPrecisePhoneState;


                case REQUEST_PERMISSION_READ_MEDIA_IMAGES:
                    return ReadMediaImages;

                case REQUEST_PERMISSION_ACCESS_MEDIA_LOCATION:
                    return AccessMediaLocation;

                case REQUEST_PERMISSION_POST_NOTIFICATIONS:
                    return PostNotifications;
            }
            return null;
        }

        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Group request codes for use with request(Permission[], int). They are computed from single
     * codes: PHONE = 12 + 14 = 26, SMS = 21 + 6 = 27, CAMERA = 18 + 10 = 28, TRIAL = 18 + 11 = 29
     * and GALLERY = 34 + 2 = 36. None of them falls in 10–25 or 30–35, so they never collide with
     * a single-permission code.
     */
    public static final int REQUEST_PERMISSIONS_PHONE = Permissions.REQUEST_PERMISSION_CALL_PHONE + 14;

    public static final int REQUEST_PERMISSIONS_SMS = Permissions.REQUEST_PERMISSION_RECEIVE_SMS + 6;

    public static final int REQUEST_PERMISSIONS_CAMERA = Permissions.REQUEST_PERMISSION_CAMERA + 10;

    public static final int REQUEST_PERMISSIONS_TRIAL = Permissions.REQUEST_PERMISSION_CAMERA + 11;

    public static final int REQUEST_PERMISSIONS_GALLERY = Permissions.REQUEST_PERMISSION_READ_MEDIA_IMAGES + 2;

    /**
     * Single-permission request codes; they are private and reached through Permission.getValue.
     */
    private static final int REQUEST_PERMISSION_READ_CONTACTS = 10;

    private static final int REQUEST_PERMISSION_WRITE_CONTACTS = 11;

    private static final int REQUEST_PERMISSION_CALL_PHONE = 12;

    private static final int REQUEST_PERMISSION_READ_PHONE_STATE = 13;

    private static final int REQUEST_PERMISSION_SEND_SMS = 14;

    private static final int REQUEST_PERMISSION_READ_SMS = 15;

    private static final int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE = 16;

    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 17;

    private static final int REQUEST_PERMISSION_CAMERA = 18;

    private static final int REQUEST_PERMISSION_ACCESS_FINE_LOCATION = 19;

    private static final int REQUEST_PERMISSION_ACCESS_COARSE_LOCATION = 20;

    private static final int REQUEST_PERMISSION_RECEIVE_SMS = 21;

    private static final int REQUEST_PERMISSION_READ_CALL_LOG = 22;

    private static final int REQUEST_PERMISSION_WRITE_CALL_LOG = 23;

    private static final int REQUEST_PERMISSION_RECEIVE_MMS = 24;

    private static final int REQUEST_PERMISSION_RECORD_AUDIO = 25;

    private static final int REQUEST_PERMISSION_READ_PHONE_NUMBERS = 31;


    private static final int REQUEST_PERMISSION_READ_BASIC_PHONE_STATE = 32;


    private static final int REQUEST_PERMISSION_READ_PRECISE_PHONE_STATE = 33;

    private static final int REQUEST_PERMISSION_READ_MEDIA_IMAGES = 34;

    private static final int REQUEST_PERMISSION_ACCESS_MEDIA_LOCATION = 35;

    private static final int REQUEST_PERMISSION_POST_NOTIFICATIONS = 30;


    /**
     * Not a Permission constant, so it can only be used through the String[] overloads.
     */
    public static final String WRITE_SMS = "android.permission.WRITE_SMS";

    /**
     * Set only by the Activity constructor; request and shouldShowRequestPermissionRationale call
     * through it.
     */
    private Activity activity;

    private Context context;

    /**
     * Null until setListener is called and cleared again by onDestroy.
     */
    private PermissionsListener listener;

    /**
     * Without an Activity, permissions can only be checked, not requested.
     */
    public Permissions(Context context) {
        this.context = context;
    }

    /**
     * Always returns true, so the version guards in isGranted and the request methods never skip
     * their work.
     */
    public static boolean isMarshmallow() {
        return true;
    }

    /**
     * Stops at the first permission not granted; an empty array returns true.
     */
    public static boolean isPermissionsGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            int selfPermissionState = ContextCompat.checkSelfPermission(context, permission);
            if (selfPermissionState != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only PERMISSION_DENIED counts as a refusal, so an empty array or any other value passes.
     */
    public static boolean isPermissionsResultsGranted(int[] results) {
        for (int result : results) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps the input order and any duplicates.
     */
    public static String[] permissionsToArray(Permission[] permissions) {
        ArrayList<String> arrList = new ArrayList<String>();
        for (Permission permission : permissions) {
            arrList.add(permission.getName());
        }

        return arrList.toArray(new String[arrList.size()]);
    }

    public Permissions(Activity activity) {
        // Both fields refer to the same activity, so checks and requests share one object.
        this.context = this.activity = activity;
    }

    /**
     * Returns true only when checkPermissions finds nothing missing. With request set, that call
     * may also request the first missing permission or notify the listener.
     */
    public boolean isAllPermissionsGranted(Permission[] permissions, boolean request) {
        synchronized (this) {
            Permission res = checkPermissions(permissions, request);
            return res == null ? true : false;
        }
    }

    /**
     * Same rule as isPermissionsResultsGranted, but it holds this instance's lock.
     */
    public boolean isGranted(int[] results) {
        synchronized (this) {
            for (int result : results) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
            return true;
        }
    }

    public boolean isGranted(Permission permission) {
        synchronized (this) {
            // Because isMarshmallow is true, the result depends only on
            // Context.checkSelfPermission for this name.
            String imei = permission.getName();

            if (!isMarshmallow() || context.checkSelfPermission(imei) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            return false;
        }
    }

    /**
     * Call from your activity on onDestroy()
     */
    public synchronized void onDestroy() {
        listener = null;
    }

    /**
     * Must be called from your activity on onRequestPermissionsResult()
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String permissions[], int[] grantResults) {
        // Passes every result, including codes this class did not issue, straight to the listener.
        listener.onPermissionsResult(requestCode, permissions, grantResults);
    }

    public synchronized void request(Permission permission) {

        if ( !isMarshmallow()) return;

        // Uses the permission's own code, so the result can be matched back with getByValue.
        activity.requestPermissions(new String[] { permission.getName() }, permission.getValue());
    }

    /**
     * The caller chooses the code, usually one of the REQUEST_PERMISSIONS_* group values.
     */
    public synchronized void request(Permission[] permissions, int requestCode) {

        if ( !isMarshmallow()) return;

        activity.requestPermissions(permissionsToArray(permissions), requestCode);
    }

    /**
     * Takes raw strings, for permissions that have no Permission constant.
     */
    public synchronized void request(String[] permissions, int requestCode) {

        if ( !isMarshmallow()) return;

        activity.requestPermissions(permissions, requestCode);
    }

    public void setListener(PermissionsListener listener) {
        this.listener = listener;
    }

    public boolean shouldShowRequestPermissionRationale(String[] permissions) {

        // Below API 23 nothing is checked and the result is always false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Returns true at the first permission needing a rationale; later ones are not
            // checked.
            for (String permission : permissions) {

                boolean needRationale = false;

                // Below API 33, POST_NOTIFICATIONS is skipped, so it can never make the result
                // true there.
                if (Build.VERSION.SDK_INT >= 33 || !TextUtils.equals(Manifest.permission.POST_NOTIFICATIONS, permission)) {

                    needRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

                    if (needRationale) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Checks the permissions and requests the first one not granted.
     *
     * @see #checkPermissions(Permission[] permissions, boolean request)
     */
    public synchronized Permission checkPermissions(Permission[] permissions) {
        return checkPermissions(permissions, true);
    }

    /**
     * Used as Activity instance/class.
     * <p/>
     * <strong>Advice:</strong> Call {@link #request(Permission)} or {@link #request(Permission[], int)}
     * if still denied.
     *
     * @param permissions
     * @param requestIfDenied : TRUE -> Re-request permission in case DENIED; FALSE -> Only information status
     * @return NULL -> All permissions granted; NON-NULL -> At least one permission denied/not granted.
     * @see #checkPermissions(Permission[])
     */
    public Permission checkPermissions(Permission[] permissions, boolean requestIfDenied) {

        // Nested synchronized calls take the same monitor again, which Java locks allow, so
        // calling this from isAllPermissionsGranted does not block.
        synchronized (this) {
            for (Permission permission : permissions) {

                // Order matters: only the first permission not granted is requested and returned,
                // even if later ones are missing too. For example, [Camera, RecordAudio] with both
                // missing requests only Camera, with code 18.
                if ( !isGranted(permission)) {

                    if (requestIfDenied) {
                        request(permission);
                    }
                    return permission;
                }
            }

            // Reached only when every permission is granted, which includes an empty array. The
            // listener is told only when requesting is enabled and a listener is set.
            if (requestIfDenied && null != listener) {
                listener.onPermissionsGranted();
            }

            return null;
        }
    }
}
