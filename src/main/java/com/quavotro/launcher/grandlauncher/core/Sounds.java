/*
 * Loads four short interface sounds into a SoundPool, keyed by enum name, and plays them at a
 * volume given as a percentage. init releases any earlier pool, builds a new one and queues the
 * loads. play looks up the sample id and plays it. destroy tears everything down. SoundPool loads
 * samples asynchronously, so a play right after init may be silent.
 */
package com.quavotro.launcher.grandlauncher.core;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.quavotro.launcher.grandlauncher.oem.R;

import java.util.HashMap;

public class Sounds {
    public enum Type {
        CLICK,
        READY,
        ENABLED,
        DISABLED
    }
    private Context context;
    private SoundPool soundPool;
    private final HashMap<String, Integer> soundPoolMap = new HashMap<>();

    /**
     * Priority 1, a loop value of 0 (play once) and a rate of 1.0 (normal speed) are used for
     * every sound.
     */
    private int priority = 1;
    private int no_loop = 0;
    private float normal_playback_rate = 1f;
    public Sounds(Context context) {
        init(context);
    }
    private void createNewSoundPool()
    {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();


        soundPool = new SoundPool.Builder()
                .setAudioAttributes(attributes)
                .build();
    }
    /**
     * Releasing the old pool first lets init be called again without keeping two pools alive.
     */
    private void createSoundPool() {
        if (soundPool != null)
            soundPool.release();
        createNewSoundPool();
    }
    private void loadSound(Type type, int resId) {
        int soundID = soundPool.load(context, resId, priority);
        soundPoolMap.put(type.name(), soundID);
    }
    /**
     * Unloads samples, releases the pool and clears the map; call init again before play, or the
     * map lookup yields null.
     */
    public void destroy() {
        if (soundPool != null) {
            unload();
            soundPool.release();
            soundPool = null;
        }

        soundPoolMap.clear();
    }
    public void init(Context context) {
        this.context = context;

        createSoundPool();
        loadSound(Type.CLICK, R.raw.click);
        loadSound(Type.READY, R.raw.ready);
        loadSound(Type.ENABLED, R.raw.enabled);
        loadSound(Type.DISABLED, R.raw.disabled);
    }
    public void play(Type type, int volume) {
        // Maps 0–100 onto 0.0–1.0 for both channels; for example 75 gives 0.75. The cast avoids
        // integer division.
        float ratio = (float) volume / 100;
        soundPool.play(
                soundPoolMap.get(type.name()),
                ratio,
                ratio,
                priority,
                no_loop,
                normal_playback_rate
        );
    }
    /**
     * Needs a live pool; it leaves the map entries in place, and destroy clears them afterwards.
     */
    public void unload() {
        for(Integer item : soundPoolMap.values()){
            soundPool.unload(item);
        }
    }
}
