/*
 * Editor task that calls one static ContactPhotoEditorActivity step chosen by kind, passing the
 * model and a value whose type depends on that kind; run passes on any IOException from the step.
 */
package com.quavotro.launcher.grandlauncher.contacts;

import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;

public final class EditorWork implements ContactPhotoEditorActivity.EditorModel.Work {
    public final byte kind;
    public final ContactPhotoEditorActivity.EditorModel model;
    public final Object value;

    public EditorWork(ContactPhotoEditorActivity.EditorModel model, Object value, byte kind) {
        this.kind = kind;
        this.model = model;
        this.value = value;
    }

    @Override
    public void run() throws IOException {
        // Kind 0 expects a File, kind 1 a Uri, and any other kind a Bundle; a value of the wrong
        // type fails with ClassCastException.
        switch (kind) {
            case 0: {
                ContactPhotoEditorActivity.setSourceFile(model, (File) value);
                break;
            }
            case 1: {
                ContactPhotoEditorActivity.importSource(model, (Uri) value);
                break;
            }
            default: {
                ContactPhotoEditorActivity.loadContact(model, (Bundle) value);
                break;
            }
        }
    }
}
