package com.quavotro.launcher.grandlauncher;

import static com.quavotro.launcher.grandlauncher.LauncherHost.tap;
import static com.quavotro.launcher.grandlauncher.LauncherHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.ApplicationsActivity;
import com.quavotro.launcher.grandlauncher.ui.OptionsActivity;
import com.quavotro.launcher.grandlauncher.ui.core.BaseActivity;
import com.quavotro.launcher.grandlauncher.ui.core.InfoActivity;
import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;
import com.quavotro.launcher.grandlauncher.ui.phone.PhoneActivity;
import com.quavotro.launcher.grandlauncher.ui.photo.PhotosActivity;
import com.quavotro.launcher.grandlauncher.ui.sms.SmsActivity;
import com.quavotro.launcher.grandlauncher.ui.sms.SmsHost;
import com.quavotro.lib.utils.android.UtilSystemAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /** A slot's function as the slot editor (FeaturesListActivity) stores it. */
    private static void setSlot(int page, int position, int functionId) {
        Application app = RuntimeEnvironment.getApplication();
        new LocalPreferences(app).setMenuValue(page, position, UtilSystemAndroid.getResourceName(app, functionId));
    }

    @Test
    public void firstStartShowsSlotsTimeDateAndBattery() {
        LauncherActivity launcher = LauncherHost.startLauncher().get();

        assertEquals("Phone", text(launcher, R.id.btnPhone));
        assertEquals("Messages", text(launcher, R.id.btnSms));
        assertEquals("Flashlight", text(launcher, R.id.btnFlashlight));
        assertEquals("Photos", text(launcher, R.id.btnPhotos));
        assertEquals("Options", text(launcher, R.id.btnLock));
        assertEquals("Silent", text(launcher, R.id.btnSilent));
        assertTrue(launcher.findViewById(R.id.btnPhone).isShown());
        assertFalse(launcher.findViewById(R.id.btnBottom1Left).isShown());

        assertTrue(launcher.findViewById(R.id.tvTime).isShown());
        assertTrue(text(launcher, R.id.tvTime).matches("\\d{1,2}:\\d{2}.*"));
        assertTrue(text(launcher, R.id.tvDate).contains(
                LocalDate.now().getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault())));
        tap(launcher, R.id.ivBattery);
        assertEquals("Battery 80%", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextAndPrevMoveBetweenPages() {
        setSlot(0, 5, R.id.btnNext);
        setSlot(1, 4, R.id.btnPrev);
        setSlot(1, 0, R.id.btnApplications);
        LauncherActivity launcher = LauncherHost.startLauncher().get();
        assertEquals("Next", text(launcher, R.id.btnSilent));

        tap(launcher, R.id.btnSilent);
        assertEquals("Applications", text(launcher, R.id.btnPhone));
        assertEquals("Back", text(launcher, R.id.btnLock));

        tap(launcher, R.id.btnLock);
        assertEquals("Phone", text(launcher, R.id.btnPhone));
        assertEquals("Next", text(launcher, R.id.btnSilent));
    }

    @Test
    public void lockThenTwoTapsUnlock() {
        setSlot(0, 4, R.id.btnLock);
        LauncherActivity launcher = LauncherHost.startLauncher().get();

        tap(launcher, R.id.btnLock);
        assertTrue(launcher.isLocked());
        assertFalse(launcher.findViewById(R.id.btnPhone).isShown());

        tap(launcher, R.id.btnUnlock1);
        assertTrue(launcher.isLocked());
        tap(launcher, R.id.btnUnlock2);
        assertFalse(launcher.isLocked());
        assertTrue(launcher.findViewById(R.id.btnPhone).isShown());
    }

    @Test
    public void firstRunAcceptsPrivacyPolicyThenStartsTrialAndDefaultsInfo() {
        // The user made this launcher the home app when Android asked.
        LauncherHost.holdRole(RoleManager.ROLE_HOME);
        ActivityController<LauncherActivity> controller = LauncherHost.startLauncher();
        LauncherActivity launcher = controller.get();

        LauncherHost.acceptPrivacyPolicy(controller);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No licence"));
        Intent info = shadowOf(launcher).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("Set the default apps", info.getStringExtra("com.quavotro.intent.extra.data"));
    }

    @Test
    public void phoneSlotOffersTheSettingsOfAnotherDefaultDialer() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(BaseActivity.PERMISSIONS_PHONE);
        // The user once chose another dialer as "always" for dialling.
        app.getPackageManager().addPreferredActivity(new IntentFilter(Intent.ACTION_DIAL), IntentFilter.MATCH_CATEGORY_EMPTY,
                null, new ComponentName("com.android.dialer", "com.android.dialer.DialtactsActivity"));
        LauncherActivity launcher = LauncherHost.startLauncher().get();

        tap(launcher, R.id.btnPhone);
        Intent question = shadowOf(launcher).getNextStartedActivity();
        InfoActivity info = LauncherHost.start(InfoActivity.class, question);
        tap(LauncherHost.button(info, "OK"));
        LauncherHost.handBack(launcher, question, info);

        assertEquals("package:com.android.dialer", shadowOf(launcher).getNextStartedActivity().getDataString());
    }

    @Test
    public void slotsStartTheScreensTheyName() {
        setSlot(0, 2, R.id.btnApplications);
        // What the user granted when Android asked: permissions and the SMS role.
        shadowOf(SmsHost.smsApp()).grantPermissions(Manifest.permission.CAMERA);
        LauncherActivity launcher = LauncherHost.startLauncher().get();
        int[] slots = {R.id.btnPhone, R.id.btnSms, R.id.btnPhotos, R.id.btnFlashlight, R.id.btnLock};
        List<Class<? extends Activity>> screens = List.of(PhoneActivity.class, SmsActivity.class,
                PhotosActivity.class, ApplicationsActivity.class, OptionsActivity.class);
        for (int i = 0; i < slots.length; i++) {
            LauncherHost.click(launcher, slots[i], screens.get(i));
        }
    }
}
