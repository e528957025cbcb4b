package com.quavotro.lib.telephony;

import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

/**
 * Turns the signal level of the network into the percentage shown by the signal icon.
 */
public class NetMonSignalStrength {

    /**
     * Highest level of SignalStrength.getLevel (SIGNAL_STRENGTH_GREAT).
     */
    private static final int MAX_LEVEL = 4;

    /**
     * 0 (none) to 4 (great).
     */
    public int getLevel(SignalStrength signalStrength) {
        return signalStrength.getLevel();
    }

    /**
     * A level of 0-4 gives 0-100 percent. Without a level (-1) the SIM states decide: -1 (unknown)
     * while a SIM is ready or its state is unknown, 0 when no SIM can be used.
     */
    public static int getPercentage(int level, int... simStates) {
        if (level >= 0) {
            return Math.min(level, MAX_LEVEL) * 100 / MAX_LEVEL;
        }
        for (int simState : simStates) {
            if (simState == TelephonyManager.SIM_STATE_READY || simState == TelephonyManager.SIM_STATE_UNKNOWN) {
                return -1;
            }
        }
        return 0;
    }
}
