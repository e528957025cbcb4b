package com.quavotro.grandsms.mms;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduPart;
import com.google.android.mms.pdu_alt.PduPersister;
import com.google.android.mms.pdu_alt.RetrieveConf;
import com.quavotro.launcher.grandlauncher.LauncherHost;
import com.quavotro.launcher.grandlauncher.core.db.DbMessage;
import com.quavotro.launcher.grandlauncher.core.db.DbMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An MMS that klinker's library stores on arrival is what the app counts and lists.
 */
@RunWith(RobolectricTestRunner.class)
public class MmsUtilSystemProvidersTest {

    @Test
    public void storedIncomingMmsIsUnreadWithItsSenderAndText() throws Exception {
        Application app = LauncherHost.install();
        RetrieveConf mms = new RetrieveConf();
        mms.setFrom(new EncodedStringValue("600100200"));
        PduPart text = new PduPart();
        text.setContentType("text/plain".getBytes());
        text.setCharset(106);
        text.setContentLocation("text.txt".getBytes());
        text.setData("Zdjęcia z wakacji".getBytes("UTF-8"));
        PduBody body = new PduBody();
        body.addPart(text);
        mms.setBody(body);

        PduPersister.getPduPersister(app).persist(mms, Uri.parse("content://mms/inbox"), true, false, null, -1);

        assertEquals(1, DbMessages.getCount(app, DbMessage.TYPE_RECEIVED_UNREAD));
        DbMessage message = DbMessages.getList(app, DbMessage.TYPE_RECEIVED).get(0);
        assertEquals("600100200", message.getNumber());
        assertEquals("Zdjęcia z wakacji", message.getText());
    }
}
