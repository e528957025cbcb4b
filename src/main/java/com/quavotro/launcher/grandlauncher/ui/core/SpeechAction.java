/*
 * Holds one speech-related action: its type, a start time, a delay, whether it repeats, an update
 * flag and an optional payload. The static factories set the start to the current time plus a
 * preset delay, and every setter returns this so calls can be chained. hasDelay reports only a
 * positive delay, and toString lists every field for logging.
 */
package com.quavotro.launcher.grandlauncher.ui.core;

import androidx.annotation.NonNull;

public class SpeechAction {
    public enum Type {
        NONE,
        RINGER_OFF,
        RINGER_ON,
        TALK_INCOMING_CALL,
        STOP_SPEAKER,
        STOP_RECOGNIZER,
        STOP_SPEAKER_AND_RECOGNIZER
    }

    /**
     * Starts as NONE until the constructor overwrites it.
     */
    private Type type = Type.NONE;
    /**
     * Milliseconds from System.currentTimeMillis in every factory.
     */
    private long timeMillisStart;
    private long timeMillisDelay;
    private boolean periodic;
    /**
     * Set to true only by the ringer factories.
     */
    private boolean update;
    private Object value;

    public SpeechAction(Type type) {
        super();
        this.type = type;
    }

    /**
     * Periodic, update-flagged action with a delay of 3000.
     */
    public static SpeechAction ringerOff() {
        SpeechAction speechAction = new SpeechAction(Type.RINGER_OFF);
        speechAction.setTimeMillisStart(System.currentTimeMillis());
        speechAction.setTimeMillisDelay(3000);
        speechAction.setUpdate(true);
        speechAction.setPeriodic(true);
        return speechAction;
    }

    /**
     * Same as ringerOff but with type RINGER_ON and a delay of 8000.
     */
    public static SpeechAction ringerOn() {
        SpeechAction speechAction = new SpeechAction(Type.RINGER_ON);
        speechAction.setTimeMillisStart(System.currentTimeMillis());
        speechAction.setTimeMillisDelay(8000);
        speechAction.setUpdate(true);
        speechAction.setPeriodic(true);
        return speechAction;
    }

    /**
     * The stop factories leave periodic and update false and set a delay of 10000.
     */
    public static SpeechAction stopRecognizer() {
        return new SpeechAction(Type.STOP_RECOGNIZER)
                .setTimeMillisDelay(10000)
                .setTimeMillisStart(System.currentTimeMillis());
    }

    public static SpeechAction stopSpeaker() {
        return new SpeechAction(Type.STOP_SPEAKER)
                .setTimeMillisDelay(10000)
                .setTimeMillisStart(System.currentTimeMillis());
    }

    public static SpeechAction stopSpeakerAndRecognizer() {
        return new SpeechAction(Type.STOP_SPEAKER_AND_RECOGNIZER)
                .setTimeMillisDelay(10000)
                .setTimeMillisStart(System.currentTimeMillis());
    }

    /**
     * Carries the text to speak as its value and repeats. Its start is set back by 1000, so start
     * plus delay falls 3000 after creation rather than 4000.
     */
    public static SpeechAction talkIncomingCall(String text) {
        return new SpeechAction(Type.TALK_INCOMING_CALL)
                .setValue(text)
                .setPeriodic(true)
                .setTimeMillisStart(System.currentTimeMillis() - 1000)
                .setTimeMillisDelay(4000);
    }

    public long getTimeMillisDelay() {
        return timeMillisDelay;
    }

    public long getTimeMillisStart() {
        return timeMillisStart;
    }

    public Type getType() {
        return this.type;
    }

    public Object getValue() {
        return value;
    }

    /**
     * A delay of zero or less counts as no delay.
     */
    public boolean hasDelay() {
        return this.timeMillisDelay > 0;
    }

    public boolean isPeriodic() {
        return periodic;
    }

    public boolean isUpdate() {
        return update;
    }

    public SpeechAction setPeriodic(boolean isPeriodic) {
        periodic = isPeriodic;
        return this;
    }

    public SpeechAction setTimeMillisDelay(long millisDelay) {
        timeMillisDelay = millisDelay;
        return this;
    }

    public SpeechAction setTimeMillisStart(long millisStart) {
        timeMillisStart = millisStart;
        return this;
    }

    public SpeechAction setType(Type type) {
        this.type = type;
        return this;
    }

    public SpeechAction setUpdate(boolean isUpdate) {
        this.update = isUpdate;
        return this;
    }

    public SpeechAction setValue(Object value) {
        this.value = value;
        return this;
    }

    @NonNull
    @Override
    public String toString() {
        // Each field goes on its own line that begins with a newline, and a null value prints as
        // "null".
        return new StringBuffer()
                .append("\ntype: ").append(this.type.name())
                .append("\ntimeMillisStart: ").append(this.timeMillisStart)
                .append("\ntimeMillisDelay: ").append(this.timeMillisDelay)
                .append("\nperiodic: ").append(this.periodic)
                .append("\nupdate: ").append(this.update)
                .append("\nvalue: ").append(this.value)
                .toString();
    }
}
