package com.quavotro.launcher.grandlauncher.core;

/**
 * Receives the answer of a question, list or info screen. code 1 means yes/positive, -1 no; for a
 * list data holds the chosen item. The return value tells whether the answer was handled.
 */
public interface Result {
    boolean onResult(int code, Object data);
}
