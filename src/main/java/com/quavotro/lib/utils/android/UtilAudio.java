/*
 * Controls device audio through AudioManager and NotificationManager. It reads and sets stream
 * volumes as indexes or percentages, switches ringer mode, speakerphone and Do Not Disturb, and
 * plays raw sound resources through cached MediaPlayer instances. playSound ties these together:
 * when given a volume it calls startAudioVolume, which saves the notification and music volumes
 * and any active interruption filter, lifts Do Not Disturb and sets both streams to the requested
 * percentage. stopAudioVolume then posts a restore on the handler two seconds later. The saved
 * volumes, the saved filter and the pending-restore flag are instance state shared by those two
 * methods, so a restore only sees values saved on the same instance.
 */
package com.quavotro.lib.utils.android;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;

import unnamed.PrefKeys;
import unnamed.ErrorReporter;

public class UtilAudio {
    private static final String TAG = UtilAudio.class.getSimpleName();
    /**
     * Action and extra keys of the platform's volume-change broadcast, kept as string literals.
     */
    public static final String ACTION_VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";
    public static final String EXTRA_PREV_VOLUME_STREAM_VALUE = "android.media.EXTRA_PREV_VOLUME_STREAM_VALUE";
    public static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";
    public static final String EXTRA_VOLUME_STREAM_VALUE = "android.media.EXTRA_VOLUME_STREAM_VALUE";

    private Context context;
    private AudioManager audioManager;
    /**
     * Players cached by raw resource ID, so playSound creates each one once and restarts it on
     * later calls.
     */
    private HashMap<Integer, MediaPlayer> players = new HashMap<>();
    private Handler handler;
    /**
     * -1 means no volume is saved. startAudioVolume saves only while the field is -1, and the
     * delayed restore sets it back to -1, so repeated starts keep the first saved value.
     */
    private int originalVolumeNotification = -1;
    private int originalVolumeMusic = -1;
    /**
     * True when startAudioVolume found Do Not Disturb active and lifted it; the restore then puts
     * originalInterruptionFilter back.
     */
    private boolean isDoNotDisturb;
    private int originalInterruptionFilter = NotificationManager.INTERRUPTION_FILTER_NONE;
    /**
     * Set by stopAudioVolume and cleared by the posted restore. While it is true, both
     * startAudioVolume and stopAudioVolume return at once, so volume requests during the
     * two-second window are ignored.
     */
    private boolean isDynamicVolumeStarted;
    /**
     * Sound names mapped to raw resource IDs, filled by addSoundResourceId and read by getResId.
     */
    private HashMap<String, Integer> idsRes = new HashMap<>();

    public UtilAudio(Context context, Handler handler, AudioManager audioManager) {
        this.context = context;
        this.handler = handler;
        this.audioManager = audioManager;
    }

    /**
     * Rounds to the nearest index: 50 percent of max 15 is 7.5, which rounds to 8. There is no
     * clamping, so percentages above 100 give indexes above the maximum.
     */
    public static int calcVolumeIndex(int percent, int maxVolumeIndex) {
        return Math.round((float) percent * maxVolumeIndex * .01f);
    }

    /**
     * Rounds to the nearest percent: index 8 of max 15 is 53.3, giving 53. A max of 0 makes the
     * float division NaN or infinity, which Math.round turns into 0 or Integer.MAX_VALUE.
     */
    public static int calcVolumePercentage(int volumeIndex, int maxVolumeIndex) {
        return Math.round(volumeIndex / (float) maxVolumeIndex * 100f);
    }

    /**
     * Only positive mapped IDs count. A missing name or a stored ID of 0 or less throws
     * Resources.NotFoundException.
     */
    private int getResId(String soundName) {
        Integer i = idsRes.get(soundName);
        if (i != null && i > 0) {
            return i;
        }

        throw new Resources.NotFoundException(PrefKeys.concat("Resource for soundRes=", soundName, " not found!"));
    }

    /**
     * Maps a stream constant to its name for logs; any other value gives STREAM_UNKNOWN.
     */
    public static String getStreamToString(int streamType) {
        switch (streamType) {
            case AudioManager.STREAM_ACCESSIBILITY:
                return "STREAM_ACCESSIBILITY";
            case AudioManager.STREAM_ALARM:
                return "STREAM_ALARM";
            case AudioManager.STREAM_MUSIC:
                return "STREAM_MUSIC";
            case AudioManager.STREAM_NOTIFICATION:
                return "STREAM_NOTIFICATION";
            case AudioManager.STREAM_RING:
                return "STREAM_RING";
            case AudioManager.STREAM_SYSTEM:
                return "STREAM_SYSTEM";
            case AudioManager.STREAM_VOICE_CALL:
                return "STREAM_VOICE_CALL";
            case AudioManager.STREAM_DTMF:
                return "STREAM_DTMF";
        }

        return "STREAM_UNKNOWN";
    }

    /**
     * Looks up AudioSystem by name through reflection and reports whether its communication
     * force-use setting equals 1, the value setAudioSpeakerReflections writes for speaker. Any
     * failure, including a missing class or method, prints the trace and yields false.
     */
    private boolean isAudioSpeakerReflections() {
        try {
            Class<?> audioSystemClass = Class.forName("android.media.AudioSystem");
            Method method = audioSystemClass.getMethod("getForceUse", int.class);
            return 1 == (Integer) method.invoke(null,
                    /* FOR_COMMUNICATION */
                    0);

        } catch (Throwable t) {
            t.printStackTrace();
        }

        return false;
    }

    /**
     * Any filter other than INTERRUPTION_FILTER_ALL counts as Do Not Disturb, so priority,
     * alarms-only, none and unknown all return true.
     */
    public static boolean isDoNotDisturb(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL;
    }

    /**
     * Forces communication audio to speaker (1) or none (0) through reflection. It does nothing
     * from Android P on, and reflective failures are only printed.
     */
    private void setAudioSpeakerReflections(boolean on) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return;
        }

        try {
            Class<?> audioSystemClass = Class.forName("android.media.AudioSystem");
            Method setForceUse = audioSystemClass.getMethod("setForceUse", int.class, int.class);

            setForceUse.invoke(null,
                    /* AudioSystem.FOR_COMMUNICATION */
                    0,
                    on ? /* AudioSystem.FORCE_SPEAKER */ 1 : /* AudioSystem.FORCE_NONE */ 0);

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Turning on selects INTERRUPTION_FILTER_NONE and turning off selects INTERRUPTION_FILTER_ALL.
     * The platform throws SecurityException when notification policy access is missing; that and
     * any other failure are logged and give false.
     */
    public static boolean setDoNotDisturb(Context context, boolean on) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int what = on ? NotificationManager.INTERRUPTION_FILTER_NONE : NotificationManager.INTERRUPTION_FILTER_ALL;
            notificationManager.setInterruptionFilter(what);
            return true;

        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "setDoNotDisturb: " + on, e);
        }

        return false;
    }

    /**
     * Reapplies the exact filter saved by startAudioVolume rather than ALL, so a priority or
     * alarms-only setting comes back as it was. Failures are only logged.
     */
    private void restoreInterruptionFilter(int filter) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.setInterruptionFilter(filter);

        } catch (Throwable e) {
            Log.e(TAG, "restoreInterruptionFilter: " + filter, e);
        }
    }

    public void addSoundResourceId(String soundName, int resourceId) {
        idsRes.put(soundName, resourceId);
    }

    /**
     * Rounds up and clamps to the stream minimum, unlike calcVolumeIndex. For example, 50 percent
     * of max 15 gives ceil(7.5) = 8, and 0 percent on a stream with minimum 1 gives 1. The minimum
     * is read only from Android P on and is 0 before that.
     */
    public int calculateVolumeIndexFromPercentage(int streamType, int percent) {
        final int minVolumeIndex;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            minVolumeIndex = audioManager.getStreamMinVolume(streamType);

        } else {
            minVolumeIndex = 0;
        }

        int index = (int) Math.ceil((double) audioManager.getStreamMaxVolume(streamType) * percent / 100d);
        return Math.max(minVolumeIndex, index);
    }

    public int getStreamMaxVolumeMusic() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int getStreamMaxVolumeNotification() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
    }

    public int getStreamMaxVolumeRing() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
    }

    /**
     * @param asPercentage true to return percentage
     */
    public int getStreamVolumeMusic(boolean asPercentage) {
        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (asPercentage) {
            return calcVolumePercentage(streamVolume, getStreamMaxVolumeMusic());
        }

        return streamVolume;
    }

    /**
     * @param asPercentage true to return percentage
     */
    public int getStreamVolumeNotification(boolean asPercentage) {
        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        if (asPercentage) {
            return calcVolumePercentage(streamVolume, getStreamMaxVolumeNotification());
        }

        return streamVolume;
    }

    /**
     * call/dial/ring
     *
     * @param asPercentage true to return percentage
     */
    public int getStreamVolumeRing(boolean asPercentage) {
        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        if (asPercentage) {
            return calcVolumePercentage(streamVolume, getStreamMaxVolumeRing());
        }

        return streamVolume;
    }

    /**
     * Returns -1 without an AudioManager. The percentage is truncated and the current index is
     * offset by the minimum. For example, min 1, max 7 and current 4 give 3/6, which is 50.
     */
    public int getVolumeLevel(int streamType, boolean asPercentage) {
        if (audioManager == null) {
            return -1;
        }

        if (asPercentage) {
            int minVolumeIndex;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                minVolumeIndex = audioManager.getStreamMinVolume(streamType);

            } else {
                minVolumeIndex = 0;
            }

            int vol_min = minVolumeIndex;
            int vol_max = audioManager.getStreamMaxVolume(streamType);
            int vol_cur = audioManager.getStreamVolume(streamType);

            // If max equals min, the division is by zero; a current value equal to min then gives
            // NaN, which casts to 0.
            return (int) ((vol_cur - vol_min) / (double) (vol_max - vol_min) * 100);
        }

        return audioManager.getStreamVolume(streamType);
    }

    public int getVolumeLevelMusic() {
        return getVolumeLevel(AudioManager.STREAM_MUSIC, true);
    }

    public int getVolumeLevelRing() {
        return getVolumeLevel(AudioManager.STREAM_RING, true);
    }

    public int getVolumeLevelVoiceCall() {
        return getVolumeLevel(AudioManager.STREAM_VOICE_CALL, true);
    }

    /**
     * Before Android P the speaker can also be forced through AudioSystem, so either source counts
     * as on.
     */
    public boolean isAudioSpeakerPhoneOn() {
        boolean on = audioManager.isSpeakerphoneOn();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            on = on || isAudioSpeakerReflections();
        }

        return on;
    }

    /**
     * True for every ringer mode except normal, vibrate included.
     */
    public boolean isRingerModeSilent1() {
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                return false;

        }

        return true;
    }

    /**
     * True only for vibrate and silent; normal or any other value gives false.
     */
    public boolean isRingerSilent() {
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_VIBRATE:
            case AudioManager.RINGER_MODE_SILENT:
                return true;
        }

        return false;
    }

    /**
     * A volume of -1 leaves stream volumes alone; any other value is a percentage passed to
     * startAudioVolume. Returns true once playback starts, not when it ends.
     */
    public boolean playSound(int resId, int volume) {
        try {
            if (volume != -1) {
                startAudioVolume(volume);
            }

            MediaPlayer player = players.get(resId);
            if (player == null) {
                // MediaPlayer.create returns null on failure, so setLooping then throws and the
                // catch below returns false.
                player = MediaPlayer.create(context, resId);
                player.setLooping(false);
                players.put(resId, player);
            }

            player.start();

            // Schedules the volume restore two seconds from now; playback is not awaited.
            if (volume != -1) {
                stopAudioVolume();
            }

            return true;

        } catch (Throwable t) {
            Log.e(TAG, "playSound: ", t);
            // A failure after startAudioVolume still schedules the restore, so the saved volumes
            // and filter come back.
            if (volume != -1) {
                stopAudioVolume();
            }
        }

        return false;
    }

    /**
     * On switches to MODE_IN_CALL before enabling speakerphone; off returns to MODE_NORMAL.
     */
    public void setAudioSpeaker(boolean on) {
        if (on) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);

        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

        audioManager.setSpeakerphoneOn(on);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            setAudioSpeakerReflections(on);
        }
    }

    public void setRingerMode(boolean silent) {
        audioManager.setRingerMode(silent ? AudioManager.RINGER_MODE_SILENT : AudioManager.RINGER_MODE_NORMAL);
    }

    /**
     * Rejects indexes outside 0..max with an error report and leaves the volume unchanged. For
     * example, index 16 on a stream with max 15 is rejected.
     */
    public void setStreamVolume(int streamType, int volumeIndex, int flags) {
        int maxVolumeIndex = audioManager.getStreamMaxVolume(streamType);
        /* if stream volume range is 0..7 and we want to change it to 0..100 (in percents)
         * Call getStreamMaxVolume(streamType) to find the largest valid value; 7 in our example
         * and call audioManager.setStreamVolume(type, (value * 7) / 100, 0)
         */
        if (volumeIndex < 0 || volumeIndex > maxVolumeIndex) {
            ErrorReporter.report(PrefKeys.concatWithNumbers("Invalid volume index: ", volumeIndex, streamType, ", type:"));
            return;
        }

        // Fixed volume only logs a warning; the call still goes on.
        if (audioManager.isVolumeFixed()) {
            Log.w(TAG, "setStreamVolume: isVolumeFixed!");
        }

        // Returns silently unless notification policy access is granted. Without it, the music,
        // notification and ring setters, and therefore startAudioVolume and the restore, change
        // nothing.
        if (!UtilSystemAndroid.isNotificationPolicyAccessGranted(context)) {
            return;
        }

        audioManager.setStreamVolume(streamType, volumeIndex, flags);
    }

    /**
     * @param volumeIndex volume index
     */
    public void setStreamVolumeMusic(int volumeIndex) {
        setStreamVolume(AudioManager.STREAM_MUSIC, volumeIndex, 0);
    }

    /**
     * @param volumeIndex volume index
     */
    public void setStreamVolumeNotification(int volumeIndex) {
        setStreamVolume(AudioManager.STREAM_NOTIFICATION, volumeIndex, 0);
    }

    /**
     * @param volumeIndex volume index
     */
    public void setStreamVolumeRing(int volumeIndex) {
        setStreamVolume(AudioManager.STREAM_RING, volumeIndex, 0);
    }

    /**
     * Unlike setStreamVolume, this neither range-checks nor checks policy access, and exceptions
     * from the platform call give false. With setByPercent the level is converted by
     * calculateVolumeIndexFromPercentage, and withSound adds FLAG_PLAY_SOUND.
     */
    public boolean setVolumeLevel(int volumeLevel, int streamType, boolean withSound, boolean setByPercent) {
        int volumeIndex = volumeLevel;
        if (setByPercent) {
            volumeIndex = calculateVolumeIndexFromPercentage(streamType, volumeLevel);
        }

        try {
            audioManager.setStreamVolume(streamType, volumeIndex,
                    withSound ? AudioManager.FLAG_PLAY_SOUND : 0);
            return true;

        } catch (Throwable t) {
            Log.e(TAG, "setVolumeLevel: level=" + volumeLevel, t);
        }

        return false;
    }

    public void setVolumeLevelMusic(int volumeLevel, boolean setByPercent) {
        setVolumeLevel(volumeLevel, AudioManager.STREAM_MUSIC, false, setByPercent);
    }

    public void setVolumeLevelRing(int volumeLevel, boolean setByPercent) {
        setVolumeLevel(volumeLevel, AudioManager.STREAM_RING, false, setByPercent);
    }

    public void setVolumeLevelVoiceCall(int volumeLevel, boolean setByPercent) {
        setVolumeLevel(volumeLevel, AudioManager.STREAM_VOICE_CALL, false, setByPercent);
    }

    /**
     * Saves the current indexes only if none are saved yet, then lifts Do Not Disturb and sets
     * notification and music to the same percentage of their own maximums. For example, 40 percent
     * gives index 3 on a max of 7 (2.8 rounds to 3) and 6 on a max of 15.
     */
    public synchronized void startAudioVolume(int percentage) {
        if (isDynamicVolumeStarted) {
            return;
        }

        if (originalVolumeNotification == -1) {
            originalVolumeNotification = getStreamVolumeNotification(false);
        }

        if (originalVolumeMusic == -1) {
            originalVolumeMusic = getStreamVolumeMusic(false);
        }

        isDoNotDisturb = isDoNotDisturb(context);
        if (isDoNotDisturb) {
            // The current filter must be read before setDoNotDisturb replaces it with ALL, or the
            // restore would have nothing to return to.
            originalInterruptionFilter = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getCurrentInterruptionFilter();
            setDoNotDisturb(context, false);
        }

        setStreamVolumeNotification(calcVolumeIndex(percentage, getStreamMaxVolumeNotification()));
        setStreamVolumeMusic(calcVolumeIndex(percentage, getStreamMaxVolumeMusic()));
    }

    /**
     * Marks a restore as pending and posts it on the handler after 2000 ms. Later calls in that
     * window return at once, so only one restore runs per window.
     */
    public synchronized void stopAudioVolume() {
        if (isDynamicVolumeStarted) {
            return;
        }

        isDynamicVolumeStarted = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isDynamicVolumeStarted = false;

                // Values are written back only when a save happened; -1 means none.
                if (originalVolumeNotification >= 0) {
                    setStreamVolumeNotification(originalVolumeNotification);
                }

                if (originalVolumeMusic >= 0) {
                    setStreamVolumeMusic(originalVolumeMusic);
                }

                if (isDoNotDisturb) {
                    isDoNotDisturb = false;
                    restoreInterruptionFilter(originalInterruptionFilter);
                }

                // Clearing the saved values lets the next startAudioVolume capture fresh ones.
                originalVolumeNotification = -1;
                originalVolumeMusic = -1;
            }
        }, 2000);
    }
}
