package com.quavotro.launcher.grandlauncher.contacts;

import static com.quavotro.launcher.grandlauncher.LauncherHost.*;
import static com.quavotro.launcher.grandlauncher.ui.core.ContactsTestSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.ContactsListActivity;
import com.quavotro.launcher.grandlauncher.ui.core.EditContactActivity;
import com.quavotro.launcher.grandlauncher.ui.core.InfoActivity;
import com.quavotro.launcher.grandlauncher.ui.core.MyButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The contact's photo from the edit screen: taken with the camera app or picked, adjusted, saved
 * and deleted; a phone-sized screen, so the contact button has room for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h914dp-xxhdpi")
public class ContactPhotoEditorActivityTest {

    /** Lets the editor's worker run, then taps the button once it is shown. */
    private static void tapWhenShown(Activity editor, String label) {
        idleUntil(() -> button(editor, label) != null);
        tap(button(editor, label));
    }

    /** A picture as the camera app or the gallery stores it: JPEG, 400x300. */
    private static void writePicture(Application app, Uri uri) throws Exception {
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The contact's photo as Android's Contacts provider keeps it; null when it has none. */
    private static Bitmap storedPhoto(Application app) throws Exception {
        Uri photo = ContactPhotoStore.find(app, 0, null, "600100200").photo;
        if (photo == null) {
            return null;
        }
        try (InputStream in = app.getContentResolver().openInputStream(photo)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void cameraPhotoZoomedAndSavedShowsOnTheContactButton() throws Exception {
        Application app = install();
        insertContact(app, "Anna Nowak", "600100200");
        ContactsListActivity contacts = openContacts();
        Intent editStarted = edit(contacts);
        EditContactActivity edit = start(EditContactActivity.class, editStarted);
        tap(edit, R.id.btnContactPhoto);
        Intent photoStarted = started(edit);
        ContactPhotoEditorActivity editor = start(ContactPhotoEditorActivity.class, photoStarted);

        tapWhenShown(editor, "Take photo");
        Intent camera = shadowOf(editor).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        writePicture(app, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class));
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
        tapWhenShown(editor, "Adjust photo");
        tapWhenShown(editor, "+");
        tapWhenShown(editor, "→");
        tapWhenShown(editor, "Save");
        idleUntil(editor::isFinishing);
        handBack(edit, photoStarted, editor);
        tap(edit, R.id.btnBack);
        handBack(contacts, editStarted, edit);
        MyButton contact = contacts.findViewById(R.id.btnContact);
        // The contacts screen hears of the change and loads the photo on its own thread.
        for (int i = 0; i < 1000 && shownPhoto(contact) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        // A 400x300 picture zoomed in once (1.2x) leaves a 250 px square.
        assertEquals(250, storedPhoto(app).getWidth());
        assertNotNull(shownPhoto(contact));
    }

    @Test
    public void photoTakenWhileAndroidEndedTheAppIsShownOnReturn() throws Exception {
        Application app = install();
        insertContact(app, "Anna Nowak", "600100200");
        EditContactActivity edit = start(EditContactActivity.class, edit(openContacts()));
        tap(edit, R.id.btnContactPhoto);
        Intent photoStarted = started(edit);
        ActivityController<ContactPhotoEditorActivity> before = show(ContactPhotoEditorActivity.class, photoStarted);
        tapWhenShown(before.get(), "Take photo");
        ShadowActivity.IntentForResult camera = shadowOf(before.get()).getNextStartedActivityForResult();
        writePicture(app, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class));

        // The process ends while the camera app is open; Android starts the screen again from its
        // saved state and hands it the photo while the contact is still loading.
        Bundle saved = new Bundle();
        before.pause().stop().saveInstanceState(saved);
        ActivityController<ContactPhotoEditorActivity> after =
                Robolectric.buildActivity(ContactPhotoEditorActivity.class, photoStarted).create(saved);
        after.get().onActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        after.start().restoreInstanceState(saved).postCreate(saved).resume().visible();

        tapWhenShown(after.get(), "Adjust photo");
    }

    @Test
    public void pickedPhotoIsSavedThenDeletedAfterTheQuestion() throws Exception {
        Application app = install();
        insertContact(app, "Anna Nowak", "600100200");
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_0001.jpg");
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri picture = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        writePicture(app, picture);
        ContactsListActivity contacts = openContacts();
        EditContactActivity edit = start(EditContactActivity.class, edit(contacts));
        ContactPhotoEditorActivity editor = click(edit, R.id.btnContactPhoto, ContactPhotoEditorActivity.class);

        tapWhenShown(editor, "Choose photo");
        Intent picker = shadowOf(editor).getNextStartedActivity();
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));
        tapWhenShown(editor, "Adjust photo");
        tapWhenShown(editor, "Rotate");
        tapWhenShown(editor, "Save");
        idleUntil(editor::isFinishing);
        assertEquals(300, storedPhoto(app).getWidth());

        tap(edit, R.id.btnContactPhoto);
        editor = start(ContactPhotoEditorActivity.class, started(edit));
        tapWhenShown(editor, "Delete photo");
        answer(editor, InfoActivity.class, "Yes");
        idleUntil(editor::isFinishing);

        assertNull(storedPhoto(app));
    }

    /** The photo the button shows above its text. */
    private static Object shownPhoto(MyButton button) throws ReflectiveOperationException {
        java.lang.reflect.Field topDrawable = MyButton.class.getDeclaredField("topDrawable");
        topDrawable.setAccessible(true);
        return topDrawable.get(button);
    }
}
