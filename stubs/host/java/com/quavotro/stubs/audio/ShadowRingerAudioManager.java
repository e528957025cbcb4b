// Stand-in for Android's rule on the ringer (AudioService.setRingerModeExternal): an app without
// notification policy access may not switch the ringer into or out of silent, as that turns Do Not
// Disturb on or off; Android throws SecurityException. Robolectric's ShadowAudioManager lets every
// change through. Tests that need the rule name it in @Config(shadows = ...).
package com.quavotro.stubs.audio;

import android.app.NotificationManager;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class ShadowRingerAudioManager extends ShadowAudioManager {

    @Implementation
    @Override
    protected void setRingerMode(int ringerMode) {
        boolean togglesDoNotDisturb = (ringerMode == AudioManager.RINGER_MODE_SILENT)
                != (getRingerMode() == AudioManager.RINGER_MODE_SILENT);
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        if (togglesDoNotDisturb && !notifications.isNotificationPolicyAccessGranted()) {
            throw new SecurityException("Not allowed to change Do Not Disturb state");
        }
        super.setRingerMode(ringerMode);
    }
}
