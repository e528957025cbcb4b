package com.quavotro.launcher.grandlauncher.ui.core;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

/**
 * Draws the given drawable within its own bounds, so an icon can be resized without changing the
 * bounds of the drawable it wraps.
 */
public class WrappedDrawable extends InsetDrawable {
    public WrappedDrawable(Drawable drawable) {
        super(drawable, 0);
    }
}
