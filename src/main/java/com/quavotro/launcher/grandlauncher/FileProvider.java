package com.quavotro.launcher.grandlauncher;

import unnamed.BaseFileProvider;

/**
 * Adds nothing to BaseFileProvider; all behavior is inherited from it.
 */
public class FileProvider extends BaseFileProvider {
}
