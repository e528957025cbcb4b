/*
 * Holds the named profiles, the active profile name and one schedule, and stores them as JSON in
 * profiles.json under the package's external directory. load reads that file through Gson into a
 * Profiles instance and falls back to a fresh empty instance when the file is missing or cannot be
 * parsed. save serializes the whole object with Gson and returns the result of the file write.
 * Changes made through add, removeByName or the setters reach the file only when the caller later
 * passes the object to save.
 */
package com.quavotro.launcher.grandlauncher.profile;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavotro.lib.utils.android.UtilFileAndroid;
import com.quavotro.lib.utils.core.UtilFile;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class Profiles {
    private static final String FILE_NAME_PROFILES = "profiles.json";
    private static final String TAG = Profiles.class.getSimpleName();

    public static Profiles load(Context context) {
        Profiles result  = new Profiles();
        try {
            String pathFile = UtilFileAndroid.getDirExternalPackage(context) + FILE_NAME_PROFILES;
            File file = new File(pathFile);
            if (file.exists()) {
                // Anything that fails here is caught below and the empty default is kept.
                try (FileReader reader = new FileReader(file)) {
                    Profiles loaded = new Gson().fromJson(reader, TypeToken.get(Profiles.class));
                    // Gson returns null for an empty file, and this check keeps the empty default
                    // in that case.
                    if (loaded != null) {
                        result = loaded;
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "load: ", e);
        }
        return result;
    }

    public static boolean save(Context context, Profiles profiles) {
        String pathFile = UtilFileAndroid.getDirExternalPackage(context) + FILE_NAME_PROFILES;
        String json = new Gson().toJson(profiles);
        return UtilFile.writeToFile(pathFile, json);
    }

    /**
     * setList stores the caller's list reference without copying it, so later changes to that list
     * show up here.
     */
    private List<Profile> list;
    private String activeProfileName;
    private ProfileSchedule profileSchedule;

    public Profiles() {
        list = new ArrayList<>();
    }

    public void add(Profile profile) {
        list.add(profile);
    }

    public String getActiveProfileName() {
        return activeProfileName;
    }

    public List<Profile> getList() {
        return list;
    }

    public ProfileSchedule getProfileSchedule() {
        return profileSchedule;
    }

    /**
     * The loop does not stop at the first match, so profileRemove ends up as the last profile with
     * that name, and only one entry is removed per call when names repeat. A null name throws
     * NullPointerException on the equals call.
     */
    public boolean removeByName(String name) {
        Profile profileRemove = null;
        for (Profile profile : list) {
            if (name.equals(profile.getName())) {
                profileRemove = profile;
            }
        }
        if (profileRemove != null) {
            return list.remove(profileRemove);
        } else {
            return false;
        }
    }

    public void setActiveProfileName(String activeProfileName) {
        this.activeProfileName = activeProfileName;
    }

    public void setList(List<Profile> list) {
        this.list = list;
    }

    public void setProfileSchedule(ProfileSchedule profileSchedule) {
        this.profileSchedule = profileSchedule;
    }
}
