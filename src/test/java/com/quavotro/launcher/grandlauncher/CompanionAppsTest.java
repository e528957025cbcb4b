package com.quavotro.launcher.grandlauncher;

import static com.quavotro.launcher.grandlauncher.LauncherHost.click;
import static com.quavotro.launcher.grandlauncher.LauncherHost.started;
import static com.quavotro.launcher.grandlauncher.LauncherHost.tap;
import static com.quavotro.launcher.grandlauncher.LauncherHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Looper;
import android.provider.CallLog;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.quavotro.grandphone.GrandPhone;
import com.quavotro.grandphone.PhoneService;
import com.quavotro.grandsms.GrandSMS;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.CustomColors;
import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;
import com.quavotro.launcher.grandlauncher.ui.phone.PhoneHost;
import com.quavotro.launcher.grandlauncher.ui.settings.SettingsColorsActivity;
import com.quavotro.launcher.grandlauncher.ui.settings.SettingsColorsEditActivity;
import com.quavotro.launcher.grandlauncher.ui.settings.SettingsColorsHeaderActivity;
import com.quavotro.launcher.grandlauncher.ui.settings.SettingsJobsTest;
import com.quavotro.launcher.grandlauncher.ui.settings.SettingsViewActivity;
import com.quavotro.stubs.companion.CompanionHost;
import com.quavotro.stubs.companion.SmsCompanionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CompanionAppsTest {

    @Test
    public void headerColourChangedInSettingsReachesBothCompanions() throws Exception {
        Activity view = click(SettingsJobsTest.openSettings(), R.id.btnWindowsCalls, SettingsViewActivity.class);
        tap(view, R.id.btnColors);
        ActivityController<?> colours = LauncherHost.show(SettingsColorsActivity.class, started(view));
        colours.pause();
        Activity edit = click(colours.get(), R.id.btnEdit, SettingsColorsEditActivity.class);
        Activity header = click(edit, R.id.btnColorHeader, SettingsColorsHeaderActivity.class);

        SettingsJobsTest.pick(header, R.id.btnColorHeaderText, Color.RED);
        tap(header, R.id.btnBack);
        tap(edit, R.id.btnBack);
        colours.resume();
        shadowOf(Looper.getMainLooper()).idle();

        PhoneService phone = CompanionHost.running(PhoneService.class);
        assertEquals(Color.RED, PhoneService.getPreferences(phone).getColorHeaderText());
        SmsCompanionService sms = CompanionHost.running(SmsCompanionService.class);
        assertEquals("ffff0000", new CustomColors((String) sms.received.get("setCustomColors")).getStrings().get("header_text"));
    }

    /** The phone companion is the default dialer; its SIM comes up on the network operator. */
    private static void simOnNetwork(Context companion, String operator) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelecomManager telecom = companion.getSystemService(TelecomManager.class);
        PhoneAccountHandle sim = new PhoneAccountHandle(new ComponentName("com.android.phone", "Sim"), "1");
        telecom.registerPhoneAccount(PhoneAccount.builder(sim, "SIM").addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
                .setCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION | PhoneAccount.CAPABILITY_CALL_PROVIDER).build());
        shadowOf(telecom).enablePhoneAccount(sim, true);
        shadowOf(telecom).setDefaultDialerPackage(companion.getPackageName());
        shadowOf(companion.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo());
        TelephonyManager telephony = companion.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setNetworkOperatorName(operator);
        shadowOf(telephony).setTelephonyManagerForHandle(sim, telephony);
    }

    @Test
    public void companionsCountsAndOperatorShowOnTheHomeScreen() {
        new LocalPreferences(RuntimeEnvironment.getApplication()).setFullScreen(false);
        LauncherActivity launcher = LauncherHost.startHome();
        PhoneService phone = CompanionHost.running(PhoneService.class);
        // Two missed calls come in: the phone companion counts its call log again.
        shadowOf(phone).grantPermissions(Manifest.permission.READ_CALL_LOG);
        PhoneHost.logCall(phone, "601234567", 1000L, CallLog.Calls.MISSED_TYPE);
        PhoneHost.logCall(phone, "602000111", 2000L, CallLog.Calls.MISSED_TYPE);
        phone.onStartCommand(new Intent(GrandPhone.ACTION_COUNT_PHONE_CALLS_UNSEEN), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(" 2 ", text(launcher, R.id.tvCounterPhone));

        CompanionHost.running(SmsCompanionService.class).receive("Hello");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(" 1 ", text(launcher, R.id.tvCounterSms));

        simOnNetwork(phone, "Orange");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("ORANGE", text(launcher, R.id.tvHeader));
    }

    @Test
    public void companionsBelowTheirMinimumVersionsAreNotBound() throws Exception {
        Application app = LauncherHost.install();
        LauncherHost.startHosts(app);
        for (String name : new String[]{GrandPhone.PACKAGE_NAME_GRAND_PHONE, GrandSMS.PACKAGE_NAME_GRAND_SMS}) {
            PackageInfo info = app.getPackageManager().getPackageInfo(name, 0);
            info.versionCode--;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        Robolectric.buildActivity(LauncherActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        for (Intent bind : shadowOf(app).getAllStartedServices()) {
            assertFalse(bind.getComponent().getPackageName().startsWith("com.quavotro.grand"));
        }
        assertTrue(CompanionHost.running(SmsCompanionService.class).received.isEmpty());
    }
}
