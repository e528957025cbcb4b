package com.quavotro.launcher.grandlauncher;

/**
 * Adds nothing to androidx FileProvider; all behavior is inherited from it.
 */
public class FileProvider extends androidx.core.content.FileProvider {
}
