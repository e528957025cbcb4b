package com.quavotro.launcher.grandlauncher.profile;

import java.util.Map;

/**
 * A named copy of the launcher's preferences, kept in profiles.json by Profiles.
 */
public class Profile {
    private String name;
    private Map<String, ?> preferences;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPreferences(Map<String, ?> preferences) {
        this.preferences = preferences;
    }
}
