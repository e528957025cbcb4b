/*
 * Handles MMS WAP push broadcasts. onReceive accepts only the two WAP push actions with the MMS
 * content type, then reads the bundled mms_config XML into the static fields of MmsSettings on
 * every push it accepts. It then hands the intent to an MmsReceiveTask on a single-thread
 * executor, so the work runs off the calling thread and each push waits for the one before it. The
 * static helpers query the platform Telephony MMS provider to find a thread id by message id, look
 * up rows by content location, or read the content location of one message.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Telephony;

import com.klinker.android.logger.Log;
import com.klinker.android.send_message.R;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParserException;

public abstract class MmsWapPushReceiver extends BroadcastReceiver {
    static final int COLUMN_CONTENT_LOCATION = 0;
    private static final boolean DEBUG = false;
    private static final boolean LOCAL_LOGV = true;
    private static final String TAG = "Mms";
    /**
     * Static and returned directly by getDownloadedUrls, so every caller reads and changes the
     * same set.
     */
    private static Set<String> downloadedUrls = new HashSet();
    /**
     * Column 0 is ct_l, which is why COLUMN_CONTENT_LOCATION is 0 and getContentLocation reads
     * index 0.
     */
    static final String[] PROJECTION = {"ct_l", "locked"};
    /**
     * One worker thread means the receive tasks run in submission order, one at a time.
     */
    private static final ExecutorService PUSH_RECEIVER_EXECUTOR = Executors.newSingleThreadExecutor();

    public static Set getDownloadedUrls() {
        return downloadedUrls;
    }

    /**
     * i chooses how the pdu is cast: 134 means a DeliveryIndication and any other value a
     * ReadOrigIndication. Header 139 of either is read as the message id in the default charset.
     */
    public static long getThreadId(Context context, PduMessage pdu, int i) {
        String string;
        if (i == 134) {
            DeliveryIndication deliveryIndication = (DeliveryIndication) pdu;
            string = new String(((PduHeaderSet) deliveryIndication.headers).getTextValue(139));
        } else {
            ReadOrigIndication readIndication = (ReadOrigIndication) pdu;
            string = new String(((PduHeaderSet) readIndication.headers).getTextValue(139));
        }
        StringBuilder sb = new StringBuilder(40);
        sb.append("m_id");
        sb.append("=");
        // sqlEscapeString quotes the id, so "abc" yields the selection m_id='abc' AND m_type=128.
        sb.append(DatabaseUtils.sqlEscapeString(string));
        sb.append(" AND ");
        sb.append("m_type");
        sb.append("=");
        sb.append(128);
        Cursor cursor = CompatUtils.query(context, context.getContentResolver(), Telephony.Mms.CONTENT_URI, new String[]{"thread_id"}, sb.toString(), null);
        // A thread id is returned only when exactly one row matches; a null cursor, no match or
        // several matches give -1.
        if (cursor != null) {
            try {
                if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                    long threadId = cursor.getLong(0);
                    cursor.close();
                    return threadId;
                }
            } finally {
                cursor.close();
            }
        }
        return -1L;
    }

    public static void deleteByContentLocation(Context context, PushNotification notification) {
        // With no content location nothing is queried; otherwise the bytes are decoded with the
        // default charset and bound as the ct_l argument.
        byte[] bytes = notification.getContentLocation();
        if (bytes != null) {
            Cursor cursor = CompatUtils.query(context, context.getContentResolver(), Telephony.Mms.CONTENT_URI, new String[]{"_id"}, "ct_l = ?", new String[]{new String(bytes)});
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        cursor.close();
                    }
                } finally {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Succeeds only when the uri yields exactly one row. A null cursor, zero rows or several rows
     * all end in MmsDataException naming the uri.
     */
    public static String getContentLocation(Context context, Uri uri) throws MmsDataException {
        Cursor cursor = CompatUtils.query(context, context.getContentResolver(), uri, PROJECTION, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                    String string = cursor.getString(0);
                    cursor.close();
                    return string;
                }
            } finally {
                cursor.close();
            }
        }
        throw new MmsDataException("Cannot get X-Mms-Content-Location from: " + uri);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("Mms", intent.getAction() + " " + intent.getType());
        // Other broadcast actions and other MIME types are ignored before any config is read.
        if (!intent.getAction().equals("android.provider.Telephony.WAP_PUSH_DELIVER") && !intent.getAction().equals("android.provider.Telephony.WAP_PUSH_RECEIVED")) {
            return;
        }
        if (!"application/vnd.wap.mms-message".equals(intent.getType())) {
            return;
        }
        Log.v("Mms", "Received PUSH Intent: " + intent);
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean("receive_with_stock", false);
        // Assumed missing until the parse shows otherwise.
        String missingSetting = "uaProfUrl";
        XmlResourceParser xml = context.getResources().getXml(R.xml.mms_config);
        try {
            MmsSettings.beginDocument(xml);
            while (true) {
                int next = xml.next();
                // only start tags and the end of the document are of interest
                if (next != 2 && next != 1) {
                    continue;
                }
                // At the end of the document getName returns null, which ends the loop.
                String name = xml.getName();
                if (name == null) {
                    break;
                }
                // Only the first attribute is read, so a setting is applied only when that
                // attribute is "name"; its value picks the setting.
                String attributeName = xml.getAttributeName(0);
                String attributeValue = xml.getAttributeValue(0);
                String text = null;
                // Event 4 is TEXT. This extra next() consumes one event, and for an empty element
                // text stays null.
                if (xml.next() == 4) {
                    text = xml.getText();
                }
                Log.v("MmsConfig", "tag: " + name + " value: " + attributeValue + " - " + text);
                // Setting names match without regard to case, but the tag names bool, int and
                // string must match exactly.
                if ("name".equalsIgnoreCase(attributeName)) {
                    if ("bool".equals(name)) {
                        if ("enabledMMS".equalsIgnoreCase(attributeValue)) {
                            // Among the bool settings, only enabledMMS, enabledTransID and
                            // enabledNotifyWapMMSC are stored.
                            MmsSettings.mmsEnabled = "true".equalsIgnoreCase(text);
                        } else if ("enabledTransID".equalsIgnoreCase(attributeValue)) {
                            MmsSettings.transIdEnabled = "true".equalsIgnoreCase(text);
                        } else if ("enabledNotifyWapMMSC".equalsIgnoreCase(attributeValue)) {
                            MmsSettings.notifyWapMmscEnabled = "true".equalsIgnoreCase(text);
                        } else if ("aliasEnabled".equalsIgnoreCase(attributeValue)) {
                            "true".equalsIgnoreCase(text);
                        } else if ("allowAttachAudio".equalsIgnoreCase(attributeValue)) {
                            "true".equalsIgnoreCase(text);
                        } else if ("enableMultipartSMS".equalsIgnoreCase(attributeValue)) {
                            "true".equalsIgnoreCase(text);
                        } else if ("enableSplitSMS".equalsIgnoreCase(attributeValue)) {
                            "true".equalsIgnoreCase(text);
                        } else if ("enableSlideDuration".equalsIgnoreCase(attributeValue)) {
                            "true".equalsIgnoreCase(text);
                        } else if ("enableMMSReadReports".equalsIgnoreCase(attributeValue)) {
                            "true".equalsIgnoreCase(text);
                        } else if ("enableSMSDeliveryReports".equalsIgnoreCase(attributeValue)) {
                            "true".equalsIgnoreCase(text);
                        } else if ("enableMMSDeliveryReports".equalsIgnoreCase(attributeValue)) {
                            "true".equalsIgnoreCase(text);
                        } else if ("enableGroupMms".equalsIgnoreCase(attributeValue)) {
                            "true".equalsIgnoreCase(text);
                        }
                    } else if ("int".equals(name)) {
                        if ("maxMessageSize".equalsIgnoreCase(attributeValue)) {
                            // A missing or non-numeric value throws NumberFormatException, which
                            // ends the whole parse; settings already stored stay.
                            MmsSettings.maxMessageSize = Integer.parseInt(text);
                        } else if ("maxImageHeight".equalsIgnoreCase(attributeValue)) {
                            Integer.parseInt(text);
                        } else if ("maxImageWidth".equalsIgnoreCase(attributeValue)) {
                            Integer.parseInt(text);
                        } else if ("defaultSMSMessagesPerThread".equalsIgnoreCase(attributeValue)) {
                            Integer.parseInt(text);
                        } else if ("defaultMMSMessagesPerThread".equalsIgnoreCase(attributeValue)) {
                            Integer.parseInt(text);
                        } else if ("minMessageCountPerThread".equalsIgnoreCase(attributeValue)) {
                            Integer.parseInt(text);
                        } else if ("maxMessageCountPerThread".equalsIgnoreCase(attributeValue)) {
                            Integer.parseInt(text);
                        } else if ("recipientLimit".equalsIgnoreCase(attributeValue)) {
                            Integer.parseInt(text);
                        } else if ("httpSocketTimeout".equalsIgnoreCase(attributeValue)) {
                            // Of the int settings, only maxMessageSize and httpSocketTimeout are
                            // stored.
                            MmsSettings.httpSocketTimeout = Integer.parseInt(text);
                        } else if ("minimumSlideElementDuration".equalsIgnoreCase(attributeValue)) {
                            Integer.parseInt(text);
                        } else if ("maxSizeScaleForPendingMmsAllowed".equalsIgnoreCase(attributeValue)) {
                            Integer.parseInt(text);
                        } else if ("aliasMinChars".equalsIgnoreCase(attributeValue)) {
                            Integer.parseInt(text);
                        } else if ("aliasMaxChars".equalsIgnoreCase(attributeValue)) {
                            Integer.parseInt(text);
                        } else if ("smsToMmsTextThreshold".equalsIgnoreCase(attributeValue)) {
                            Integer.parseInt(text);
                        } else if ("maxMessageTextSize".equalsIgnoreCase(attributeValue)) {
                            Integer.parseInt(text);
                        } else if ("maxSubjectLength".equalsIgnoreCase(attributeValue)) {
                            Integer.parseInt(text);
                        }
                    } else if ("string".equals(name)) {
                        if ("userAgent".equalsIgnoreCase(attributeValue)) {
                            // Each recognised string setting stores the element text, which is
                            // null for an empty element.
                            MmsSettings.userAgent = text;
                        } else if ("uaProfTagName".equalsIgnoreCase(attributeValue)) {
                            MmsSettings.uaProfTagName = text;
                        } else if ("uaProfUrl".equalsIgnoreCase(attributeValue)) {
                            MmsSettings.uaProfUrl = text;
                        } else if ("httpParams".equalsIgnoreCase(attributeValue)) {
                            MmsSettings.httpParams = text;
                        } else if ("httpParamsLine1Key".equalsIgnoreCase(attributeValue)) {
                            MmsSettings.httpParamsLine1Key = text;
                        } else {
                            "emailGatewayNumber".equalsIgnoreCase(attributeValue);
                        }
                    }
                }
            }
        } catch (XmlPullParserException e) {
            // Each parse error is logged and the parse stops; the finally block closes the parser
            // on every path.
            Log.e("MmsConfig", "loadMmsSettings caught ", e);
        } catch (NumberFormatException e) {
            Log.e("MmsConfig", "loadMmsSettings caught ", e);
        } catch (IOException e) {
            Log.e("MmsConfig", "loadMmsSettings caught ", e);
        } finally {
            xml.close();
        }
        // The warning is logged only when MMS is enabled and uaProfUrl is still null. The fields
        // are static, so a value set by an earlier receive also counts.
        if (!MmsSettings.mmsEnabled || MmsSettings.uaProfUrl != null) {
            missingSetting = null;
        }
        if (missingSetting != null) {
            Log.e("MmsConfig", "MmsConfig.loadMmsSettings mms_config.xml missing " + missingSetting + " setting");
        }

        MmsReceiveTask mmsReceiveTask = new MmsReceiveTask();
        mmsReceiveTask.context = context;
        // The receiver returns as soon as the task is queued.
        mmsReceiveTask.executeOnExecutor(PUSH_RECEIVER_EXECUTOR, intent);
        Log.v("mms_receiver", context.getPackageName() + " received and aborted");
    }
}
