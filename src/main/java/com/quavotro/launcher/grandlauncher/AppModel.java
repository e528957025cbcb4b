/*
 * Holds one launchable app for the launcher's lists: its label, package name, icon, list id and
 * open counter. Models built from ApplicationInfo load their icon and label through the package
 * manager. Each time they do, they recheck the APK file and record the result in mMounted. Models
 * built from cached values carry only the label, package and counter.
 * createLabelAndPackageNameAndCounter and parseLabelAndPackageNameAndCounter turn those three
 * values into one comma-separated string and back.
 */
package com.quavotro.launcher.grandlauncher;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.quavotro.lib.utils.core.UtilString;

import java.io.File;

public class AppModel {
    private final Context mContext;
    private final ApplicationInfo mInfo;
    private final File mApkFile;
    private Drawable mIcon;
    private String mAppLabel;
    private String mAppPackageName;
    private int id;
    private boolean mMounted;
    private int mCounterOpen;

    public AppModel(Context context, ApplicationInfo info) {
        mContext = context;
        mInfo = info;
        setPackageName(info.packageName);
        mApkFile = new File(info.sourceDir);
    }

    /**
     * Cached entries leave context, info and APK file null, so only models from the first
     * constructor can be used with getIcon and loadLabel.
     */
    public AppModel(String appLabel, String packageName, int counter) {
        mContext = null;
        mInfo = null;
        mApkFile = null;
        mAppLabel = appLabel;
        mAppPackageName = packageName;
        mCounterOpen = counter;
    }

    /**
     * Fields come back as label, package name and counter, all as strings; only the label goes
     * through decodeBase64, which mirrors createLabelAndPackageNameAndCounter.
     */
    public static String[] parseLabelAndPackageNameAndCounter(String strArrayCached) {
        String[] fields = UtilString.parseArrayStr(strArrayCached, ",");
        fields[0] = UtilString.decodeBase64(fields[0]);
        return fields;
    }

    public String createLabelAndPackageNameAndCounter() {
        return UtilString.createArrayStr(new String[]{UtilString.encodeBase64(getLabel()), getPackageName(),
                String.valueOf(getCounterOpen())}, ",");
    }

    public ApplicationInfo getAppInfo() {
        return mInfo;
    }

    public int getCounterOpen() {
        return mCounterOpen;
    }

    /**
     * The first load with the APK present caches the icon but leaves mMounted false, so the next
     * call loads the icon again and sets mMounted; calls after that return the cache. A missing
     * APK yields the default system app icon, which is not cached.
     */
    public Drawable getIcon() {
        if (mIcon == null) {
            if (mApkFile.exists()) {
                mIcon = mInfo.loadIcon(mContext.getPackageManager());
                return mIcon;
            } else {
                mMounted = false;
            }
        } else if (!mMounted) {
            if (mApkFile.exists()) {
                mMounted = true;
                mIcon = mInfo.loadIcon(mContext.getPackageManager());
                return mIcon;
            }
        } else {
            return mIcon;
        }

        return ContextCompat.getDrawable(mContext, android.R.drawable.sym_def_app_icon);
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return mAppLabel;
    }

    public String getPackageName() {
        return mAppPackageName;
    }

    public void loadLabel(Context context) {
        // Runs again until a label has been loaded from a found APK; a missing APK or a null label
        // falls back to the package name.
        if (mAppLabel == null || !mMounted) {
            if (!mApkFile.exists()) {
                mMounted = false;
                mAppLabel = mInfo.packageName;
            } else {
                mMounted = true;
                CharSequence label = mInfo.loadLabel(context.getPackageManager());
                mAppLabel = label != null ? label.toString() : mInfo.packageName;
            }
        }
    }

    public void setCounterOpen(int counterOpen) {
        mCounterOpen = counterOpen;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLabel(String label) {
        mAppLabel = label;
    }

    public void setPackageName(String packageName) {
        mAppPackageName = packageName;
    }
}
