package com.quavotro.launcher.grandlauncher.ui.core;

import com.quavotro.launcher.grandlauncher.core.CustomConfig;

import java.io.IOException;
import java.util.Map;

/**
 * The user's colours: colour names (preference keys without "color_") mapped to hex ARGB values
 * (colors.json).
 */
public class CustomColors extends CustomConfig {
    public CustomColors(long version, String author, Map<String, String> strings) {
        super(version, author, strings);
    }

    public CustomColors(CustomConfig config) {
        super(config);
    }

    public CustomColors(String content) throws IOException {
        super(content);
    }
}
