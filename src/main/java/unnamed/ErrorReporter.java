package unnamed;

import android.util.Log;

/**
 * Reports a fault that the caller handles itself: the message is logged with the caller's stack
 * trace, and the caller goes on.
 */
public final class ErrorReporter {

    private static final String TAG = "ErrorReporter";

    public static void report(String message) {
        Log.e(TAG, message, new Throwable(message));
    }

    /**
     * The message followed by value.
     */
    public static void reportError(String message, Object value) {
        report(message + value);
    }
}
