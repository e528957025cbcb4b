package com.quavotro.launcher.grandlauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.PrivacyPolicyActivity;
import com.quavotro.stubs.voice.VoiceAssistantService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start command (README, "Start"): the launcher on a fresh install, as Android starts it. The
 * first run's privacy policy is read and accepted as a user would; then it prints what the home
 * screen shows and writes target/start-launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLauncher {

    private static final int[] SLOTS = {R.id.btnPhone, R.id.btnSms, R.id.btnFlashlight, R.id.btnPhotos,
            R.id.btnLock, R.id.btnSilent, R.id.btnBottom1Left, R.id.btnBottom1Right};

    @Test
    public void start() throws IOException {
        LauncherHost.startUpdateServer();
        if (Boolean.getBoolean("start.voice")) {
            LauncherHost.turnVoiceOn(false);
        }
        ActivityController<LauncherActivity> controller = LauncherHost.startLauncher();
        LauncherActivity launcher = controller.get();
        System.out.println("First run: " + PrivacyPolicyActivity.class.getSimpleName() + ": read the policy, then Accept");
        LauncherHost.acceptPrivacyPolicy(controller);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("  toast: " + ShadowToast.getTextOfLatestToast().replace('\n', ' '));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        if (next != null) {
            // left unanswered: the home screen below is what shows behind it
            System.out.println("  then " + next.getComponent().getClassName().replaceAll(".*\\.", "") + " asks: "
                    + next.getStringExtra("com.quavotro.intent.extra.data"));
        }

        System.out.println("Home screen of " + launcher.getString(R.string.app_name));
        print(launcher, "header", R.id.tvHeader);
        print(launcher, "time", R.id.tvTime);
        print(launcher, "date", R.id.tvDate);
        ImageView battery = launcher.findViewById(R.id.ivBattery);
        if (battery.isShown() && battery.getDrawable() != null) {
            // the percentage the battery icon draws
            System.out.println("  battery: " + ReflectionHelpers.getField(battery.getDrawable(), "text") + "%");
        }
        for (int id : SLOTS) {
            print(launcher, "slot", id);
        }
        System.out.println("  asked the voice assistant to say: " + VoiceAssistantService.get().getSaid());

        View decor = launcher.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start-launcher.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getPath() + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
    }

    private static void print(Activity activity, String what, int id) {
        TextView view = activity.findViewById(id);
        if (view.isShown()) {
            System.out.println("  " + what + ": " + view.getText());
        }
    }
}
