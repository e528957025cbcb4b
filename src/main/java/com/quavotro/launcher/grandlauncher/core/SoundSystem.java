/*
 * Plays the device's default notification sound once and loops its default ringtone until
 * stopRingtone is called. On Android P and later the ringtone is a cached Ringtone set to loop.
 * Earlier versions play the same ringtone URI through a looping MediaPlayer instead. Ringtone
 * objects are created on first use and reused. stopRingtone applies the same version test as
 * playRingtone, so it stops whichever path started the sound.
 */
package com.quavotro.launcher.grandlauncher.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

public class SoundSystem {
    private final Context context;
    /**
     * The default URIs are resolved once, when the object is built.
     */
    private final Uri uriNotification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    private final Uri uriRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    private Ringtone ringtone;
    private Ringtone notification;
    private MediaPlayer player;
    public SoundSystem(Context context)
    {
        this.context = context;
    }
    /**
     * Returns while already ringing, so repeated calls do not restart the sound. A stopped player
     * is released and recreated, because a stopped MediaPlayer cannot simply be started again.
     */
    private void playRingtoneForOldPhones() {
        if (player != null && player.isPlaying()) {
            return;
        }
        if (player != null) {
            player.release();
        }
        // create returns null when the URI cannot be played, for example when no ringtone is set.
        player = MediaPlayer.create(context, uriRingtone);
        if (player == null) {
            Log.w(SoundSystem.class.getSimpleName(), "playRingtoneForOldPhones: player unavailable");
            return;
        }
        player.setLooping(true);
        player.start();
        Log.d(SoundSystem.class.getSimpleName(), "playRingtoneForOldPhones");
    }
    private void stopRingtoneForOldPhones() {
        if (player != null && player.isPlaying()) {
            Log.d(SoundSystem.class.getSimpleName(), "stopRingtoneForOldPhones");
            // The player is kept rather than released here; the next playRingtoneForOldPhones call
            // releases it before creating a new one.
            player.stop();
        }
    }
    public void playNotification() {
        // Every Throwable is caught, so a failing sound never reaches the caller.
        try {
            if (notification == null) {
                notification = RingtoneManager.getRingtone(context, uriNotification);
            }
            if (notification == null) {
                Log.w(SoundSystem.class.getSimpleName(), "playNotification: ringtone unavailable");
                return;
            }
            notification.play();
        }
        catch (Throwable th) {
            Log.e(SoundSystem.class.getSimpleName(), "playNotification", th);
        }
    }
    public void playRingtone() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (ringtone == null) {
                ringtone = RingtoneManager.getRingtone(context, uriRingtone);
            }
            if (ringtone == null) {
                Log.w(SoundSystem.class.getSimpleName(), "playRingtone: ringtone unavailable");
                return;
            }
            // Skips the call while already ringing, so the loop is not restarted.
            if (!ringtone.isPlaying()) {
                ringtone.setLooping(true);
                ringtone.play();
            }
        }
        else {
            playRingtoneForOldPhones();
        }
    }
    public void stopRingtone() {
        Log.d(getClass().getSimpleName(), "stopRingtone");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (ringtone != null) {
                if (ringtone.isPlaying()) {
                    ringtone.stop();
                }
            }
        }
        else {
            stopRingtoneForOldPhones();
        }
    }
}
