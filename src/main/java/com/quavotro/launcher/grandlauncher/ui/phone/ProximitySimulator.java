/*
 * Estimates from the accelerometer whether the phone is held at the head. The sensor listener
 * keeps samples from the last second, and a main-looper task runs every 100 ms. That task takes
 * the medians of the y and z axes and calls the Listener only when the result changes. start()
 * does nothing without an accelerometer or when already started, and stop() unregisters the
 * listener and cancels the task.
 */
package com.quavotro.launcher.grandlauncher.ui.phone;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ProximitySimulator {
    private static final String TAG = "ProximitySimulator";

    public interface Listener {
        void onNearHead();

        void onAwayFromHead();
    }

    /**
     * Lifecycle states 1, 2 and 3, exposed through getState().
     */
    private static final int INITIATED = 1;
    private static final int STARTED = INITIATED + 1;
    private static final int STOPPED = STARTED + 1;

    private static class SensorSample {
        long timestamp;
        float x, y, z;

        public SensorSample(long timestamp, float x, float y, float z) {
            this.timestamp = timestamp;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    private int state;
    private final Listener listener;
    /**
     * Starts false, so the first evaluation can only report near. Far is not announced until near
     * has been reported.
     */
    private boolean isNearHead = false;
    private final ArrayList<SensorSample> samples = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            evaluateMedian();
            // Re-posts itself every 100 ms until stop() removes it.
            handler.postDelayed(this, 100);
        }
    };

    public ProximitySimulator(Context context, Listener listener) {
        this.listener = listener;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A missing service or sensor leaves this null, which makes start() a no-op.
        this.accelerometer = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        this.state = INITIATED;
    }

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            long now = System.currentTimeMillis();
            samples.add(new SensorSample(now, event.values[0], event.values[1], event.values[2]));

            // Remove samples older than 1 second, stopping at the first newer one
            Iterator<SensorSample> it = samples.iterator();
            // Samples are added in time order, so pruning stops at the first fresh one. For
            // example, at now=5000, a sample from 3900 (age 1100) is removed and one from 4100
            // (age 900) ends the loop.
            while (it.hasNext() && now - it.next().timestamp > 1000) {
                it.remove();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private void evaluateMedian() {
        // Below 5 samples no decision is made and the previous state stands.
        if (samples.size() < 5) {
            return;

        } else {
            ArrayList<Float> yVals = new ArrayList<>();
            ArrayList<Float> zVals = new ArrayList<>();

            for (SensorSample s : samples) {
                yVals.add(s.y);
                zVals.add(s.z);
            }

            float mY = median(yVals);
            float mZ = median(zVals);

            // Near means a median y between 4 and 11 and an absolute median z under 5. For
            // example, y=9.5 and z=2 give near, while y=0.3 and z=9.8 give away.
            boolean isAtHeightOfHead = (mY > 4.0f && mY < 11.0f && Math.abs(mZ) < 5.0f);

            if (isAtHeightOfHead != isNearHead) {
                isNearHead = isAtHeightOfHead;
                if (isNearHead) {
                    listener.onNearHead();
                } else {
                    listener.onAwayFromHead();
                }
            }
        }
    }

    /**
     * Sorts the list in place. With 5 values middle=2, so index 2 is returned. With 6 values,
     * indices 2 and 3 are averaged.
     */
    private float median(ArrayList<Float> list) {
        Collections.sort(list);
        int middle = list.size() / 2;
        if (list.size() % 2 == 0) {
            return (list.get(middle - 1) + list.get(middle)) / 2.0f;
        } else {
            return list.get(middle);
        }
    }

    public int getState() {
        return state;
    }

    public boolean isStarted() {
        return state == STARTED;
    }

    public synchronized void start() {
        if (accelerometer != null && state != STARTED) {
            state = STARTED;
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
            handler.post(checkRunnable);

            Log.d(TAG, "state=STARTED");
        }
    }

    public synchronized void stop() {
        // Unconditional. Samples and isNearHead are kept, so restarting the same instance resumes
        // with the old data.
        state = STOPPED;
        sensorManager.unregisterListener(sensorListener);
        handler.removeCallbacks(checkRunnable);

        Log.d(TAG, "state=STOPPED");
    }
}
