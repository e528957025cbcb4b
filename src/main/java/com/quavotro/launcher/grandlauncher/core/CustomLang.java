package com.quavotro.launcher.grandlauncher.core;

import java.io.IOException;
import java.util.Map;

/**
 * The user's own texts for the "gl_" labels, keyed by resource name (lang.json).
 */
public class CustomLang extends CustomConfig {
    public CustomLang(long version, String author, Map<String, String> strings) {
        super(version, author, strings);
    }

    public CustomLang(CustomConfig config) {
        super(config);
    }

    public CustomLang(String content) throws IOException {
        super(content);
    }
}
