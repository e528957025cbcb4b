/*
 * SMS or MMS message that lives either in a local Sugar ORM table or, when flagged system, in the
 * phone's SMS/MMS storage. The system and isMms flags, set by callers, steer delete and setRead.
 * System messages go through MmsUtil or TelephonyService, while local ones use Sugar ORM's own
 * delete and save. Fields marked @Ignore, including the attachments and thread id, exist only in
 * memory.
 */
package com.quavotro.launcher.grandlauncher.core.db;

import android.content.Context;

import com.quavotro.grandsms.mms.MmsAttachment;
import com.quavotro.grandsms.mms.MmsUtil;
import com.quavotro.launcher.grandlauncher.ui.core.MyApplication;
import com.quavotro.launcher.grandlauncher.ui.sms.LocalSmsReceiver;
import com.quavotro.lib.sms.TelephonyService;
import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Database table for stored SMS
 */
public class DbMessage extends SugarRecord implements Comparable<DbMessage> {
    /**
     * All messages
     */
    public final static int TYPE_ALL = -1;
    /**
     * Unread message
     */
    public final static int TYPE_RECEIVED_UNREAD = 0;
    /**
     * Received message
     */
    public final static int TYPE_RECEIVED = 1;
    /**
     * Sent message
     */
    public final static int TYPE_SENT = 2;
    public final static int TYPE_SYSTEM_UPDATE = -2;
    /**
     * Groups by type ascending, so unread (0) comes before received (1) and sent (2). Within one
     * type the newest comes first, because o1 and o2 are swapped in the time comparison. Example:
     * times 100 and 200 of the same type give 200 first.
     */
    public final static Comparator<DbMessage> Comparator = new Comparator<DbMessage>() {
        @Override
        public int compare(DbMessage o1, DbMessage o2) {
            if (o1.getType() != o2.getType())
                return Integer.compare(o1.getType(), o2.getType());
            return Long.compare(o2.getTime(), o1.getTime());
        }
    };
    public String number;
    public String text;
    public int type;
    public long time;
    @Ignore
    private boolean system;
    @Ignore
    private boolean isMms;
    @Ignore
    private int threadId = -1;
    private String contentType;
    @Ignore
    private Context context;
    private int counterImages;
    @Ignore
    private List<MmsAttachment> attachments = new ArrayList<>();

    public DbMessage() {

    }

    public DbMessage(String number, String text, int type, long time) {
        this.number = number;
        this.text = text;
        this.type = type;
        this.time = time;
    }

    @Override
    public int compareTo(DbMessage another) {
        // Orders by time ascending, the reverse of Comparator's newest-first order. A null
        // argument compares as equal.
        if (another != null) {
            if (getTime() > another.getTime())
                return 1;
            else if (getTime() < another.getTime())
                return -1;
        }
        return 0;
    }

    @Override
    public boolean delete() {
        if (system) {
            if (isMms)
                return MmsUtil.delete(context, this) > 0;
            else
                return TelephonyService.deleteSms(context, this) > 0;
        }
        return super.delete();
    }

    /**
     *  Get message attachments
     */
    public List<MmsAttachment> getAttachments() {
        return attachments;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * get count of images
     */
    public int getCountImages() {
        return counterImages;
    }

    /**
     * Get phone number of the message
     */
    public String getNumber() {
        return number;
    }

    /**
     * Get message unicode text
     */
    public String getText() {
        return text;
    }

    public int getThreadId() {
        return threadId;
    }

    /**
     * Get time of message
     */
    public long getTime() {
        return time;
    }

    /**
     * Get type of message
     * @see DbMessage#TYPE_RECEIVED
     * @see DbMessage#TYPE_ALL
     * @see DbMessage#TYPE_RECEIVED_UNREAD
     */
    public int getType() {
        return type;
    }

    /**
     * Check if images exists
     */
    public boolean isExistsImage() {
        return counterImages > 0;
    }

    /**
     * Check whether message is MMS or not
     */
    public boolean isMms() {
        return isMms;
    }

    /**
     * Check whether message is stored in the system SMS/MMS storage, or not
     */
    public boolean isSystem() {
        return system;
    }

    /**
     * Load message attachments
     */
    public void loadAttachments(Context context, boolean bitmap) {
        attachments = MmsUtil.getAttachments(context, this, bitmap);
    }

    /**
     *  Set message attachments
     */
    public void setAttachments(List<MmsAttachment> attachments) {
        this.attachments = attachments;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setCounterImages(int counterImages) {
        this.counterImages = counterImages;
    }

    /**
     * Change Message flag to MMS
     */
    public void setMms(boolean isMms) {
        this.isMms = isMms;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Set message as read
     */
    public void setRead(Context context) {
        // The in-memory type changes for every message, but only local messages are saved. System
        // messages update their read flag in the provider by id instead.
        this.type = TYPE_RECEIVED;
        if (system) {
            if (isMms) {
                MmsUtil.updateMmsRead(context, getId());
            } else {
                TelephonyService.updateSystemSmsRead(context, getId());
                // Only the plain SMS branch clears the SMS notification.
                UtilSystemAndroid.cancelNotification(context, LocalSmsReceiver.ID_NOTIFICATION_SMS, MyApplication.CHANNEL_ID_MESSAGES);
            }
        } else {
            save();
        }
    }

    /**
     * Set flag for messages stored in the system SMS/MMS storage
     */
    public void setSystem(boolean system) {
        this.system = system;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setType(int type) {
        this.type = type;
    }

    public enum Status {
        None(-1),
        Pending(0),
        Failed(1),
        Complete(2);

        private int value;

        Status(int value) {
            this.value = value;
        }

        /**
         * Maps a stored int back to a Status. Any value outside 0 to 2, including -1, gives None.
         */
        public static Status valueOf(int value) {
            switch (value) {
                case 0:
                    return Pending;
                case 1:
                    return Failed;
                case 2:
                    return Complete;
                default:
                    return None;
            }
        }

        public int value() {
            return value;
        }
    }
}
