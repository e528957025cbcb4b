// Stand-in for the Grand SMS companion app's service (com.quavotro.grandsms/.SmsService, AIDL
// ISMS), whose server is not in this tree, for runs under Robolectric. It keeps what its client
// sends and answers from that; its unread count is the messages it received that are still
// unread, pushed to the client's result receiver as they arrive.
package com.quavotro.stubs.companion;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.quavotro.grandsms.ISMS;
import com.quavotro.launcher.grandlauncher.core.CustomLang;
import com.quavotro.launcher.grandlauncher.ui.core.CustomColors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmsCompanionService extends Service {

    /** What the client sent, by the ISMS method that sent it, e.g. "setCustomColors" → its JSON. */
    public final Map<String, Object> received = new HashMap<>();
    private final List<String> unread = new ArrayList<>();
    private long timeMillisBlockedNumbers;
    private ResultReceiver client;

    /**
     * A message comes in (the companion is the device's SMS app): it stays unread, and the client
     * hears the new count ("count_messages", result 1).
     */
    public void receive(String message) {
        unread.add(message);
        if (client != null) {
            Bundle result = new Bundle();
            result.putInt("count_messages", unread.size());
            client.send(1, result);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        client = intent.getParcelableExtra("android.intent.extra.RESULT_RECEIVER");
        return new ISMS.Stub() {
            @Override
            public void enableSpeaker(boolean enabled) {
                received.put("enableSpeaker", enabled);
            }

            @Override
            public void enableSpeakerUI(boolean enabled) {
                received.put("enableSpeakerUI", enabled);
            }

            @Override
            public void enableVolumeSystem(boolean enabled) {
                received.put("enableVolumeSystem", enabled);
            }

            @Override
            public String getBlockedNumbers() {
                return (String) received.getOrDefault("setBlockedNumbers", "");
            }

            @Override
            public int getCountUnread() {
                return unread.size();
            }

            @Override
            public long getTimeMillisBlockedNumbers() {
                return timeMillisBlockedNumbers;
            }

            @Override
            public long getVersionCustomColors() {
                String json = (String) received.get("setCustomColors");
                try {
                    return json == null || json.isEmpty() ? 0 : new CustomColors(json).getVersion();
                } catch (IOException e) {
                    return 0;
                }
            }

            @Override
            public long getVersionCustomLang() {
                String json = (String) received.get("setCustomLang");
                try {
                    return json == null || json.isEmpty() ? 0 : new CustomLang(json).getVersion();
                } catch (IOException e) {
                    return 0;
                }
            }

            @Override
            public void reset() {
                received.clear();
                unread.clear();
                timeMillisBlockedNumbers = 0;
            }

            @Override
            public void sendMms(String value) {
                received.put("sendMms", value);
            }

            @Override
            public void setBlockedNumbers(String phoneNumbers, long timeMillis) {
                received.put("setBlockedNumbers", phoneNumbers);
                timeMillisBlockedNumbers = timeMillis;
            }

            @Override
            public void setCustomColors(String value) {
                received.put("setCustomColors", value);
            }

            @Override
            public void setCustomLang(String value) {
                received.put("setCustomLang", value);
            }

            @Override
            public void setFontScale(float scale) {
                received.put("setFontScale", scale);
            }

            @Override
            public void setPassword(String password) {
                received.put("setPassword", password);
            }

            @Override
            public void setShowOptions(boolean showOptions) {
                received.put("setShowOptions", showOptions);
            }

            @Override
            public void setTrialExpired(boolean expired) {
                received.put("setTrialExpired", expired);
            }

            @Override
            public void setVolumeLevel(int level) {
                received.put("setVolumeLevel", level);
            }
        };
    }
}
