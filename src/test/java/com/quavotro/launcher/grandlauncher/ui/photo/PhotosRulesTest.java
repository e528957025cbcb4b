package com.quavotro.launcher.grandlauncher.ui.photo;

import static com.quavotro.launcher.grandlauncher.LauncherHost.answer;
import static com.quavotro.launcher.grandlauncher.LauncherHost.click;
import static com.quavotro.launcher.grandlauncher.LauncherHost.holdRole;
import static com.quavotro.launcher.grandlauncher.LauncherHost.idleUntil;
import static com.quavotro.launcher.grandlauncher.ui.photo.PhotosJobsTest.countImages;
import static com.quavotro.launcher.grandlauncher.ui.photo.PhotosJobsTest.openGallery;
import static com.quavotro.launcher.grandlauncher.ui.photo.PhotosJobsTest.putFiveImages;
import static com.quavotro.launcher.grandlauncher.ui.photo.PhotosJobsTest.putImage;
import static com.quavotro.launcher.grandlauncher.ui.photo.PhotosJobsTest.sendTo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Intent;
import android.net.Uri;

import com.quavotro.grandsms.mms.MmsAttachment;
import com.quavotro.grandsms.mms.MmsUtil;
import com.quavotro.launcher.grandlauncher.LauncherHost;
import com.quavotro.launcher.grandlauncher.core.db.DbMessage;
import com.quavotro.launcher.grandlauncher.core.db.DbMessages;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.InfoActivity;
import com.quavotro.launcher.grandlauncher.ui.core.ListActivity;
import com.quavotro.lib.utils.android.UtilImage;
import com.quavotro.stubs.providers.SystemProviders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The rules the photos jobs rest on: which photo a long press acts on, leaving a list or a
 * system dialog, another app's photos, a cancelled capture, an MMS image not yet loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotosRulesTest {

    @Test
    public void longPressDeletesThePressedPhotoOnce() throws Exception {
        Uri[] uris = putFiveImages();
        GalleryActivity gallery = openGallery();

        gallery.findViewById(R.id.ivPhoto3).performLongClick();
        answer(gallery, ListActivity.class, "Delete");
        answer(gallery, InfoActivity.class, "Yes");

        assertEquals(4, countImages());
        assertFalse(gallery.list.stream().anyMatch(photo -> ((Photo) photo).getUri().equals(uris[3])));
        assertEquals(4, gallery.list.size());
    }

    @Test
    public void longPressSendsThePressedPhoto() throws Exception {
        Uri[] uris = putFiveImages();
        holdRole(RoleManager.ROLE_SMS);
        GalleryActivity gallery = openGallery();

        gallery.findViewById(R.id.ivPhoto3).performLongClick();
        sendTo(gallery, "600100200");

        assertEquals(uris[3], shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void optionsLeftWithBackDoNothing() throws Exception {
        putFiveImages();
        GalleryActivity gallery = openGallery();

        gallery.findViewById(R.id.ivPhoto1).performLongClick();
        ShadowActivity.IntentForResult list = shadowOf(gallery).getNextStartedActivityForResult();
        shadowOf(gallery).getNextStartedActivity();
        ListActivity screen = Robolectric.buildActivity(ListActivity.class, list.intent).setup().get();
        screen.onBackPressed();
        shadowOf(gallery).receiveResult(list.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        assertFalse(gallery.isFinishing());
        assertNull(shadowOf(gallery).getNextStartedActivity());
        assertEquals(5, countImages());
    }

    @Test
    public void anotherAppsPhotoIsDeletedOnlyWhenTheUserAllows() throws Exception {
        putImage("own.png", 1001, null);
        Uri camera = putImage("camera.png", 1002, "com.android.camera2");
        GalleryActivity gallery = openGallery();
        SystemProviders media = (SystemProviders) ShadowContentResolver.getProvider(camera);

        for (int allow = 0; allow < 2; allow++) {
            gallery.findViewById(R.id.ivPhoto1).performLongClick();
            answer(gallery, ListActivity.class, "Delete");
            answer(gallery, InfoActivity.class, "Yes");
            // Android 11+: the system asks the user (MediaStore.createDeleteRequest).
            ShadowActivity.IntentSenderRequest request = shadowOf(gallery).getLastIntentSenderRequest();
            Intent confirm = shadowOf(gallery).getNextStartedActivity();
            assertEquals(SystemProviders.ACTION_DELETE_REQUEST, confirm.getAction());
            assertEquals(camera, confirm.getClipData().getItemAt(0).getUri());
            if (allow == 1) {
                media.allowDeleteRequest(confirm);
            }
            shadowOf(gallery).callOnActivityResult(request.requestCode,
                    allow == 1 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            assertEquals(2 - allow, countImages());
            assertEquals(2 - allow, gallery.list.size());
        }
    }

    @Test
    public void cancelledCaptureScansNothing() throws Exception {
        PhotosJobsTest.mountStorage();
        PhotosActivity photos = PhotosJobsTest.openPhotos();

        photos.findViewById(R.id.btnTakePhoto).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(photos).getNextStartedActivityForResult();
        shadowOf(photos).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);

        assertFalse(shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())));
    }

    @Test
    public void galleryWithoutPhotosSaysSoAndCloses() throws Exception {
        GalleryActivity gallery = click(PhotosJobsTest.openPhotos(), R.id.btnGallery, GalleryActivity.class);

        idleUntil(gallery::isFinishing);
        assertEquals("No photos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savingAnMmsImageReadsItsBytesWhenNotLoadedYet() throws Exception {
        PhotosJobsTest.mountStorage();
        byte[][] images = PhotosJobsTest.receiveMmsWithTwoImages();
        Application app = LauncherHost.install();
        DbMessage message = DbMessages.getList(app, DbMessage.TYPE_RECEIVED).get(0);
        ArrayList<MmsAttachment> attachments = new ArrayList<>(MmsUtil.getAttachments(app, message, false));
        Intent intent = new Intent(app, GalleryActivity.class)
                .putExtra("com.quavotro.intent.extra.type", PhotoBaseActivity.SourceType.Mms.name())
                .putExtra("com.quavotro.launcher.grandlauncher.extra.list", attachments);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        MmsAttachment notShown = MmsUtil.getAttachments(app, message, false).get(0);

        assertNull(PhotoBaseActivity.saveMmsToGalleryFromActivity(gallery, notShown));

        File[] saved = ((File) UtilImage.createPathToDirGallery(gallery, true)).listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(images[0], Files.readAllBytes(saved[0].toPath()));
    }
}
