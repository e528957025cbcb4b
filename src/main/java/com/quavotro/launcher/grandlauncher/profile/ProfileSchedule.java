/*
 * Mutable holder for one schedule entry that ties a Profile to a day of the week, a from time and
 * a to time in milliseconds, and an active flag. The constructor sets every field, and each field
 * has a getter and a setter that do no validation.
 */
package com.quavotro.launcher.grandlauncher.profile;

public class ProfileSchedule {
    private int dayOfWeek;
    private Profile profile;
    private long timeMillisFrom;
    /**
     * The end time lives in this field. The constructor and setTimeMillisTo write it,
     * getTimeMillisTo returns it, and nothing checks that it comes after timeMillisFrom.
     */
    private long getTimeMillisTo;
    private boolean active;

    public ProfileSchedule(Profile profile, int dayOfWeek, long timeMillisFrom, long timeMillisTo, boolean active) {
        this.profile = profile;
        this.dayOfWeek = dayOfWeek;
        this.timeMillisFrom = timeMillisFrom;
        this.getTimeMillisTo = timeMillisTo;
        this.active = active;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public long getTimeMillisTo() {
        return getTimeMillisTo;
    }

    public Profile getProfile() {
        return profile;
    }

    public long getTimeMillisFrom() {
        return timeMillisFrom;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public void setTimeMillisTo(long timeMillisTo) {
        this.getTimeMillisTo = timeMillisTo;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public void setTimeMillisFrom(long timeMillisFrom) {
        this.timeMillisFrom = timeMillisFrom;
    }
}
