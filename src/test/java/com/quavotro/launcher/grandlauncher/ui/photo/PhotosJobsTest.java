package com.quavotro.launcher.grandlauncher.ui.photo;

import static com.quavotro.launcher.grandlauncher.LauncherHost.answer;
import static com.quavotro.launcher.grandlauncher.LauncherHost.click;
import static com.quavotro.launcher.grandlauncher.LauncherHost.holdRole;
import static com.quavotro.launcher.grandlauncher.LauncherHost.idleUntil;
import static com.quavotro.launcher.grandlauncher.LauncherHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduPart;
import com.google.android.mms.pdu_alt.PduPersister;
import com.google.android.mms.pdu_alt.RetrieveConf;
import com.quavotro.launcher.grandlauncher.LauncherActivity;
import com.quavotro.launcher.grandlauncher.LauncherHost;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.ContactsListActivity;
import com.quavotro.launcher.grandlauncher.ui.core.InfoActivity;
import com.quavotro.launcher.grandlauncher.ui.core.ListActivity;
import com.quavotro.launcher.grandlauncher.ui.sms.SendSmsActivity;
import com.quavotro.launcher.grandlauncher.ui.sms.SmsHost;
import com.quavotro.launcher.grandlauncher.ui.sms.SmsActivity;
import com.quavotro.launcher.grandlauncher.ui.sms.SmsListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Each photos job from the launcher's start: Photos slot (camera permission granted), Photos,
 * then the camera or the gallery, on images the test puts into MediaStore.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotosJobsTest {

    /**
     * The device's shared storage: one folder in the build output for the run (FileProvider keeps
     * the root it first finds), emptied for each test.
     */
    private static Path storage;

    /**
     * The device's shared storage as on Android: mounted, with Pictures under its root.
     */
    static void mountStorage() throws IOException {
        if (storage == null) {
            storage = Files.createTempDirectory(Paths.get("target").toAbsolutePath(), "storage");
        }
        try (Stream<Path> files = Files.walk(storage)) {
            files.sorted(Comparator.reverseOrder()).filter(file -> !file.equals(storage)).forEach(file -> file.toFile().delete());
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
    }

    /**
     * An image stored in MediaStore as an app does: a row, then its bytes; owner names the app that
     * put it there when that is not this one (null).
     */
    static Uri putImage(String name, long dateAdded, String owner) throws Exception {
        ContentResolver resolver = LauncherHost.install().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
        values.put(MediaStore.Images.Media.OWNER_PACKAGE_NAME, owner);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return uri;
    }

    /**
     * Five images, shown newest first: p5..p1.
     */
    static Uri[] putFiveImages() throws Exception {
        Uri[] uris = new Uri[6];
        for (int i = 1; i <= 5; i++) {
            uris[i] = putImage("p" + i + ".png", 1000 + i, null);
        }
        return uris;
    }

    /**
     * The home screen past the privacy policy, with the permissions the user gave (camera, images).
     */
    static LauncherActivity openHome() {
        shadowOf(LauncherHost.install()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        return LauncherHost.startHome();
    }

    /**
     * The home screen's Photos slot.
     */
    static PhotosActivity openPhotos() {
        return click(openHome(), R.id.btnPhotos, PhotosActivity.class);
    }

    /**
     * Photos, Gallery: the grid once the loader and the first thumbnail are done.
     */
    static GalleryActivity openGallery() throws Exception {
        GalleryActivity gallery = click(openPhotos(), R.id.btnGallery, GalleryActivity.class);
        idleUntil(() -> shows(gallery, R.id.ivPhoto1));
        return gallery;
    }

    /**
     * Whether the view shows a loaded image.
     */
    static boolean shows(Activity activity, int id) {
        ImageView view = activity.findViewById(id);
        return view.isShown() && view.getDrawable() instanceof BitmapDrawable;
    }

    /**
     * Options, Send: the contacts list the gallery opened gives back the recipient's number.
     */
    static void sendTo(GalleryActivity gallery, String number) {
        answer(gallery, ListActivity.class, "Send");
        ShadowActivity.IntentForResult pick = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(ContactsListActivity.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(gallery).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.quavotro.intent.extra.phone_number", number));
    }

    static int countImages() {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void takenPhotoIsWrittenUnderPicturesAndScanned() throws Exception {
        mountStorage();
        PhotosActivity photos = openPhotos();

        photos.findViewById(R.id.btnTakePhoto).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(photos).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(photos.getPackageName(), output.getAuthority());
        assertTrue((camera.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        // The camera app writes the picture where it was asked to, then answers OK.
        byte[] picture = {1, 2, 3, 4};
        try (OutputStream out = photos.getContentResolver().openOutputStream(output)) {
            out.write(picture);
        }
        shadowOf(photos).receiveResult(camera.intent, Activity.RESULT_OK, null);

        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
        File file = new File(scan.getData().getPath());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), file.getParentFile());
        assertEquals(output.getLastPathSegment(), file.getName());
        assertArrayEquals(picture, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void galleryShowsGridPagesOnePhotoAndFullScreen() throws Exception {
        putFiveImages();
        GalleryActivity gallery = openGallery();
        idleUntil(() -> shows(gallery, R.id.ivPhoto4));
        assertEquals("Gallery 1/2", text(gallery, R.id.tvHeader));

        gallery.findViewById(R.id.btnNext).performClick();
        idleUntil(() -> shows(gallery, R.id.ivPhoto1));
        assertEquals("Gallery 2/2", text(gallery, R.id.tvHeader));
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.ivPhoto2).getVisibility());
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.btnNext).getVisibility());

        gallery.findViewById(R.id.btnBack).performClick();
        idleUntil(() -> shows(gallery, R.id.ivPhoto2));
        assertEquals("Gallery 1/2", text(gallery, R.id.tvHeader));
        // The second tile opens that photo alone.
        gallery.findViewById(R.id.ivPhoto2).performClick();
        idleUntil(() -> shows(gallery, R.id.ivPhoto1));
        assertEquals("Gallery 2/5", text(gallery, R.id.tvHeader));
        // A tap shows it full screen; a tap there goes back.
        gallery.findViewById(R.id.ivPhoto1).performClick();
        idleUntil(() -> shows(gallery, R.id.ivPhotoSingle));
        assertFalse(gallery.findViewById(R.id.tlButtons).isShown());
        gallery.findViewById(R.id.ivPhotoSingle).performClick();
        assertTrue(gallery.findViewById(R.id.tlButtons).isShown());
        assertEquals(View.GONE, gallery.findViewById(R.id.ivPhotoSingle).getVisibility());
    }

    @Test
    public void galleryDeletesTheShownPhoto() throws Exception {
        Uri[] uris = putFiveImages();
        GalleryActivity gallery = openGallery();
        gallery.findViewById(R.id.ivPhoto2).performClick();
        idleUntil(() -> shows(gallery, R.id.ivPhoto1));

        gallery.findViewById(R.id.btnOptions).performClick();
        answer(gallery, ListActivity.class, "Delete");
        answer(gallery, InfoActivity.class, "Yes");

        assertEquals(4, countImages());
        try (Cursor cursor = gallery.getContentResolver().query(uris[4], null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
        idleUntil(() -> shows(gallery, R.id.ivPhoto1));
        assertEquals("Gallery 2/4", text(gallery, R.id.tvHeader));
    }

    @Test
    public void gallerySendsThePhotoAsMmsThroughSendSms() throws Exception {
        Uri[] uris = putFiveImages();
        holdRole(RoleManager.ROLE_SMS);
        GalleryActivity gallery = openGallery();
        gallery.findViewById(R.id.ivPhoto3).performClick();
        idleUntil(() -> shows(gallery, R.id.ivPhoto1));

        gallery.findViewById(R.id.btnOptions).performClick();
        sendTo(gallery, "600100200");

        Intent send = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertEquals("mmsto:600100200", send.getDataString());
        assertEquals(uris[3], send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(uris[3], send.getClipData().getItemAt(0).getUri());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(SendSmsActivity.class.getName(),
                send.resolveActivity(gallery.getPackageManager()).getClassName());
    }

    /**
     * An MMS from 600100200 with two JPEG images, as klinker's library stores one on arrival;
     * returns the images' bytes.
     */
    static byte[][] receiveMmsWithTwoImages() throws Exception {
        RetrieveConf mms = new RetrieveConf();
        mms.setFrom(new EncodedStringValue("600100200"));
        PduBody body = new PduBody();
        byte[][] images = new byte[2][];
        for (int i = 0; i < images.length; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(40 + i, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            images[i] = out.toByteArray();
            PduPart image = new PduPart();
            image.setContentType("image/jpeg".getBytes());
            image.setContentLocation(("image" + i + ".jpg").getBytes());
            image.setData(images[i]);
            body.addPart(image);
        }
        mms.setBody(body);
        Application app = LauncherHost.install();
        PduPersister.getPduPersister(app).persist(mms, Uri.parse("content://mms/inbox"), true, false, null, -1);
        return images;
    }

    @Test
    public void mmsImagesShowAndOneIsSavedToTheGallery() throws Exception {
        mountStorage();
        byte[][] images = receiveMmsWithTwoImages();
        SmsHost.grantSms(LauncherHost.install());
        holdRole(RoleManager.ROLE_SMS);
        // Messages slot, Received, the message's picture.
        SmsActivity sms = click(openHome(), R.id.btnSms, SmsActivity.class);
        SmsListActivity message = click(sms, R.id.btnReceived, SmsListActivity.class);
        idleUntil(() -> message.findViewById(R.id.ivPhoto).isShown());
        GalleryActivity gallery = click(message, R.id.ivPhoto, GalleryActivity.class);
        idleUntil(() -> shows(gallery, R.id.ivPhoto2));
        assertEquals("Photo", text(gallery, R.id.tvHeader));

        gallery.findViewById(R.id.ivPhoto2).performClick();
        idleUntil(() -> shows(gallery, R.id.ivPhoto1));
        assertEquals("Photo 2/2", text(gallery, R.id.tvHeader));
        assertEquals("Save", text(gallery, R.id.btnOptions));
        gallery.findViewById(R.id.btnOptions).performClick();
        answer(gallery, InfoActivity.class, "Yes");
        idleUntil(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));

        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(images[1], Files.readAllBytes(saved[0].toPath()));
        assertEquals(View.GONE, gallery.findViewById(R.id.btnOptions).getVisibility());
    }
}
