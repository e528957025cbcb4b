/*
 * Base activity that turns readings from the proximity sensor, or from the accelerometer-based
 * ProximitySimulator, into the onSensorProximityNear and onSensorProximityFar hooks for
 * subclasses. initProximitySensor() runs from onCreate and loadPreferences. It gets or drops the
 * sensor manager according to the inherited flags, and starts or stops the simulator.
 * startSensorProximity() takes the wake lock and registers the sensor listener, and
 * stopSensorProximity() undoes both, including on destroy. When the real sensor reports while the
 * simulator runs, the simulator is switched off and that choice is saved to preferences.
 */
package com.quavotro.launcher.grandlauncher.ui.phone;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

import com.quavotro.launcher.grandlauncher.ui.core.SpeechBaseActivity;
import com.quavotro.lib.utils.android.UtilSystemAndroid;

public class ProximitySensorActivity extends SpeechBaseActivity implements SensorEventListener {
    private static final String TAG = "ProximitySensorActivity";

    private ProximitySimulator simulatorProximity;
    /**
     * -1 is a sentinel, so the first real reading always counts as a change. It is reset whenever
     * listening starts or stops.
     */
    private float sensorValue = -1;


    @Override
    public void loadPreferences() {
        super.loadPreferences();

        // Re-applies sensor settings after preferences are reloaded, so enabling or disabling
        // takes effect without restarting.
        initProximitySensor();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initProximitySensor();
    }

    @Override
    public void onDestroy() {
        stopSensorProximity();
        super.onDestroy();
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Called when the proximity sensor or its simulator reports that the phone is near.
     */
    public void onSensorProximityNear() {
    }

    /**
     * Called when the proximity sensor or its simulator reports that the phone is away.
     */
    public void onSensorProximityFar() {
    }

    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            final float value = sensorEvent.values[0];
            // Only changes are forwarded. For example, readings of 0, 0, 5 produce one near call
            // and then one far call.
            if (value != sensorValue) {
                runSensorProximity(value);

                sensorValue = value;
            }
        }
    }

    private void initProximitySimulator() {
        // The simulator is created once and started at creation. When it is disabled, it is
        // stopped only if the device has an accelerometer.
        if (isEnabledSensorAccelerometer) {
            if (simulatorProximity == null) {
                simulatorProximity = new ProximitySimulator(ProximitySensorActivity.this, new ProximitySimulator.Listener() {
                    @Override
                    public void onAwayFromHead() {
                        onSensorProximityFar();
                    }

                    @Override
                    public void onNearHead() {
                        onSensorProximityNear();
                    }
                });
                simulatorProximity.start();
            }
        } else {
            if (isExistsSensorAccelerometer) {
                stopProximitySimulator();
            }
        }
    }

    private void runSensorProximity(final float value) {
        // Real sensor data takes over: the simulator is turned off and the setting is persisted,
        // so it stays off.
        if (isExistsSensorAccelerometer && isEnabledSensorAccelerometer && isProximitySimulatorStarted()) {
            isEnabledSensorAccelerometer = false;
            pref.setEnabledSensorAccelerometer(false);
            stopProximitySimulator();
        }

        // The hooks always run on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only an exact 0 counts as near. Any other value, such as 5.0, counts as far.
                isSensorProximityNear = (value == 0.0f);
                if (value == 0.0f) {
                    onSensorProximityNear();
                } else {
                    onSensorProximityFar();
                }
            }
        });
    }

    public void initProximitySensor() {
        if (isExistsSensorProximity) {
            final boolean enabled = isEnabledSensorProximity;

            // The manager and sensor are fetched only when enabled. A manager that exists when
            // sensing is disabled is stopped and dropped.
            if (sensorManager == null) {
                if (enabled) {
                    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                    sensorProximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                }
            } else {
                if (!enabled) {
                    stopSensorProximity();
                    sensorManager = null;
                    sensorProximity = null;
                }
            }
        }

        if (isExistsSensorAccelerometer) {
            initProximitySimulator();
        }
    }

    public boolean isProximitySimulatorStarted() {
        return (simulatorProximity != null && simulatorProximity.isStarted());
    }

    /**
     * The wake lock is taken only when startProximity is true. The sensor listener is registered
     * only when startSimulator is true and it is not already registered.
     */
    public synchronized void startSensorProximity(boolean startProximity, boolean startSimulator) {
        if (isExistsSensorProximity && isEnabledSensorProximity) {
            if (startProximity && isExistsSensorProximity && isEnabledSensorProximity) {
                UtilSystemAndroid.createWakeLockProximitySensor(ProximitySensorActivity.this);
            }
            if (startSimulator) {
                initProximitySensor();
                if (!isSensorProximityStarted) {
                    if (isExistsSensorProximity && isEnabledSensorProximity) {
                        if (sensorManager != null) {
                            sensorValue = -1;
                            // Stores whether registration succeeded, so a failed registration can
                            // be retried on the next call.
                            isSensorProximityStarted = sensorManager.registerListener(ProximitySensorActivity.this, sensorProximity, SensorManager.SENSOR_DELAY_NORMAL);
                        }
                    }
                }
            }
        }
        // The simulator is started whenever it is enabled, independent of the real-sensor checks
        // above.
        if (isEnabledSensorAccelerometer) {
            if (simulatorProximity == null) {
                initProximitySimulator();
            } else {
                simulatorProximity.start();
            }
        }
    }

    public void stopProximitySimulator() {
        // The reference is cleared only after a started simulator is stopped, so the next init
        // builds a fresh instance.
        if (isProximitySimulatorStarted() && simulatorProximity != null) {
            simulatorProximity.stop();
            simulatorProximity = null;
        }
    }

    public synchronized void stopSensorProximity() {
        if (isExistsSensorProximity) {
            UtilSystemAndroid.releaseWakeLockProximitySensor();

            if (sensorManager != null) {
                if (sensorProximity != null) {
                    sensorManager.unregisterListener(ProximitySensorActivity.this, sensorProximity);
                }
                // The second call removes this listener from any remaining sensor as well.
                sensorManager.unregisterListener(ProximitySensorActivity.this);
                isSensorProximityStarted = false;
                sensorValue = -1;
            }
        }

        // Runs even without a proximity sensor, so the accelerometer simulator is also stopped.
        stopProximitySimulator();
    }

}
