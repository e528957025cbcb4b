package com.quavotro.launcher.grandlauncher;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.quavotro.lib.utils.core.UtilFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Becomes the default uncaught-exception handler: a crash is written to a log file in the app's
 * files dir, the given activity (the error report) is opened, and the process ends as Android
 * ends a crashed app.
 */
public class UtilUncaughtException implements Thread.UncaughtExceptionHandler {

    private static final String FILE_NAME_LOG = "crash_log.txt";
    private static final String TAG = "UtilUncaughtException";

    private final Context context;
    private final Class<?> activityClass;

    public UtilUncaughtException(Context context, Class<?> activityClass) {
        this.context = context.getApplicationContext();
        this.activityClass = activityClass;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /** The log of the last crash, "" when none was kept. */
    public static String loadLog(Context context) {
        try {
            return new String(UtilFile.readFromFile(getPathLog(context)), StandardCharsets.UTF_8);
        } catch (FileNotFoundException e) {
            return "";
        }
    }

    private static String getPathLog(Context context) {
        return new File(context.getFilesDir(), FILE_NAME_LOG).getAbsolutePath();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            Log.e(TAG, "uncaughtException in " + thread.getName(), throwable);
            UtilFile.writeToFile(getPathLog(context), new Date() + " thread: " + thread.getName() + "\n"
                    + UtilSystemAndroid.stackTraceToString(throwable));
            Intent intent = new Intent(context, activityClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } catch (Throwable t) {
            Log.e(TAG, "uncaughtException: handling failed", t);
        } finally {
            Process.killProcess(Process.myPid());
        }
    }
}
