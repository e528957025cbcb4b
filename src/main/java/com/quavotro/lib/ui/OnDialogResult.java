package com.quavotro.lib.ui;

/**
 * Receives the button a UtilUI dialog was closed with. For input and list dialogs data holds the
 * text or the chosen index; the return value tells whether the dialog may close.
 */
public interface OnDialogResult {

    enum Type {
        Positive, Negative, Neutral
    }

    boolean onResult(Type type, Object data);
}
