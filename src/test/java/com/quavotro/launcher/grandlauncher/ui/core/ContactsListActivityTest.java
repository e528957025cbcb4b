package com.quavotro.launcher.grandlauncher.ui.core;

import static com.quavotro.launcher.grandlauncher.LauncherHost.*;
import static com.quavotro.launcher.grandlauncher.ui.core.ContactsTestSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.quavotro.launcher.grandlauncher.LauncherActivity;
import com.quavotro.launcher.grandlauncher.core.db.DbContacts;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.FeaturesListActivity;
import com.quavotro.launcher.grandlauncher.ui.phone.DialerActivity;
import com.quavotro.launcher.grandlauncher.ui.sms.SendSmsActivity;
import com.quavotro.launcher.grandlauncher.ui.sms.SmsActivity;
import com.quavotro.lib.utils.android.UtilSystemAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The contacts screen: browsing, picking a contact for another screen, the contact's options and
 * the search.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsListActivityTest {

    @Test
    public void browseShowsOneContactAtATimeAndATapCallsIt() throws Exception {
        Application app = install();
        insertContact(app, "Jan Kowalski", "600100201");
        insertContact(app, "Anna Nowak", "600100200");
        ContactsListActivity contacts = openContacts();

        assertEquals("Anna Nowak\n600100200 1/2", shown(contacts));
        tap(contacts, R.id.btnNext);
        assertEquals("Jan Kowalski\n600100201 2/2", shown(contacts));
        assertFalse(contacts.findViewById(R.id.btnNext).isShown());
        tap(contacts, R.id.btnBack);
        tap(contacts, R.id.btnContact);

        Intent call = started(contacts);
        assertEquals(DialerActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:600100200", call.getDataString());
    }

    @Test
    public void newMessagePicksTheRecipientFromContacts() throws Exception {
        Application app = install();
        insertContact(app, "Anna Nowak", "600100200");
        insertContact(app, "Jan Kowalski", "600100201");
        LauncherActivity launcher = startGranted();
        SmsActivity sms = click(launcher, R.id.btnSms, SmsActivity.class);
        tap(sms, R.id.btnSend);
        idleUntilLoaded();

        Intent pick = started(sms);
        ContactsListActivity contacts = start(ContactsListActivity.class, pick);
        idleUntilLoaded();
        tap(contacts, R.id.btnNext);
        assertTrue(text(contacts, R.id.btnContact).contains("Jan Kowalski"));
        tap(contacts, R.id.btnContact);

        Intent result = shadowOf(contacts).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(contacts).getResultCode());
        assertEquals("600100201", result.getStringExtra("com.quavotro.intent.extra.phone_number"));
        assertEquals("Jan Kowalski", result.getStringExtra("com.quavotro.intent.extra.name"));
        assertEquals(DbContacts.getByName(app, "Jan Kowalski").getId().longValue(),
                result.getLongExtra("com.quavotro.intent.extra.id", -1));
        handBack(sms, pick, contacts);
        Intent send = started(sms);
        assertEquals(SendSmsActivity.class.getName(), send.getComponent().getClassName());
        assertEquals("600100201", send.getStringExtra("com.quavotro.intent.extra.phone_number"));
    }

    /**
     * The slot editor's contact shortcut: the picker starts on the slot's contact; the pick is
     * saved with its lookup for the slot's photo.
     */
    @Test
    public void shortcutPickStartsOnTheSlotsContactAndSavesNumberAndLookup() throws Exception {
        Application app = install();
        insertContact(app, "Anna Nowak", "600100200");
        insertContact(app, "Jan Kowalski", "600100201");
        String feature = UtilSystemAndroid.getResourceName(app, R.id.btnShortcutContact);
        LocalPreferences pref = new LocalPreferences(app);
        pref.setMenuValue(0, 2, feature);
        pref.setShortcutContactPhoneNumber("600100201", 0, 2);
        startGranted();
        Intent editSlot = new Intent(app, FeaturesListActivity.class)
                .putExtra("com.quavotro.intent.extra.index_page", 0)
                .putExtra("com.quavotro.intent.extra.position", 2)
                .putExtra("com.quavotro.intent.extra.value", feature);
        FeaturesListActivity features = start(FeaturesListActivity.class, editSlot);
        tap(features, R.id.btnContact);

        Intent pick = started(features);
        ContactsListActivity contacts = start(ContactsListActivity.class, pick);
        idleUntilLoaded();
        assertEquals("Jan Kowalski\n600100201 2/2", shown(contacts));
        tap(contacts, R.id.btnBack);
        tap(contacts, R.id.btnContact);
        handBack(features, pick, contacts);

        assertEquals("600100200", pref.getShortcutContactPhoneNumber(0, 2));
        assertEquals(DbContacts.getByName(app, "Anna Nowak").photoLookup, pref.getShortcutContactLookup(0, 2));
    }

    @Test
    public void optionsAskThePasswordThenDeleteTheContact() throws Exception {
        Application app = install();
        insertContact(app, "Anna Nowak", "600100200");
        insertContact(app, "Jan Kowalski", "600100201");
        new LocalPreferences(app).setPasswordForOptions("1234");
        ContactsListActivity contacts = openContacts();

        tap(contacts, R.id.btnOptions);
        enter(contacts, EnterNumberActivity.class, "1111", R.id.btnCall);
        assertEquals("Invalid value", ShadowToast.getTextOfLatestToast());
        assertNull(started(contacts));

        tap(contacts, R.id.btnOptions);
        enter(contacts, EnterNumberActivity.class, "1234", R.id.btnCall);
        answer(contacts, ListActivity.class, "Delete");
        answer(contacts, InfoActivity.class, "Yes");

        assertEquals("Jan Kowalski\n600100201 1/1", shown(contacts));
        assertNull(DbContacts.getByName(app, "Anna Nowak"));
        assertEquals(1, DbContacts.getCount(app));
    }

    @Test
    public void optionsLeftWithBackChangeNothing() throws Exception {
        Application app = install();
        insertContact(app, "Anna Nowak", "600100200");
        ContactsListActivity contacts = openContacts();

        tap(contacts, R.id.btnOptions);
        Intent started = started(contacts);
        ListActivity list = start(ListActivity.class, started);
        list.getOnBackPressedDispatcher().onBackPressed();
        handBack(contacts, started, list);

        assertFalse(contacts.isFinishing());
        assertEquals("Anna Nowak\n600100200 1/1", shown(contacts));
    }

    @Test
    public void blockHidesTheContactFromTheList() throws Exception {
        Application app = install();
        insertContact(app, "Anna Nowak", "600100200");
        insertContact(app, "Jan Kowalski", "600100201");
        ContactsListActivity contacts = openContacts();

        tap(contacts, R.id.btnOptions);
        answer(contacts, ListActivity.class, "Block");
        idleUntilLoaded();

        assertTrue(new LocalPreferences(app).isPhoneBlocked("600100200"));
        assertEquals("Jan Kowalski\n600100201 1/1", shown(contacts));
    }

    @Test
    public void searchHighlightsTheMatchAndOkSelectsTheContact() throws Exception {
        Application app = install();
        insertContact(app, "Anna Nowak", "600100200");
        insertContact(app, "Ewa Lis", "600100202");
        insertContact(app, "Jan Kowalski", "600100201");
        ContactsListActivity contacts = openContacts();

        tap(contacts, R.id.btnReply);
        Intent started = started(contacts);
        SearchContactActivity search = start(SearchContactActivity.class, started);
        typeKeys(search, "LIS");
        Spanned found = (Spanned) ((TextView) search.findViewById(R.id.etList)).getText();
        assertEquals("Ewa Lis\n600100202", found.toString());
        ForegroundColorSpan mark = found.getSpans(0, found.length(), ForegroundColorSpan.class)[0];
        assertEquals("Lis", found.subSequence(found.getSpanStart(mark), found.getSpanEnd(mark)).toString());
        tap(search, R.id.btnSend);
        handBack(contacts, started, search);

        assertEquals("Ewa Lis\n600100202 2/3", shown(contacts));
    }

    /** On the system keyboard a query that finds nothing is cut back to what it still finds. */
    @Test
    public void searchOnTheSystemKeyboardShortensAQueryWithoutMatches() throws Exception {
        Application app = install();
        insertContact(app, "Anna Nowak", "600100200");
        insertContact(app, "Jan Kowalski", "600100201");
        new LocalPreferences(app).setKeyboardTypeSystem(true);
        ContactsListActivity contacts = openContacts();
        SearchContactActivity search = click(contacts, R.id.btnReply, SearchContactActivity.class);

        ((EditText) search.findViewById(R.id.etList)).setText("Janx");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Jan", text(search, R.id.etList));
        assertEquals("No results", ShadowToast.getTextOfLatestToast());
        tap(search, R.id.btnSend);
        assertEquals("600100201", shadowOf(search).getResultIntent()
                .getStringExtra("com.quavotro.intent.extra.phone_number"));
    }
}
