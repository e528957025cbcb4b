package com.quavotro.launcher.grandlauncher.ui.core;

import static com.quavotro.launcher.grandlauncher.LauncherHost.*;
import static com.quavotro.launcher.grandlauncher.ui.core.ContactsTestSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.quavotro.launcher.grandlauncher.core.db.DbContacts;
import com.quavotro.launcher.grandlauncher.oem.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Adding a contact (its number, then its name) and editing its name and number.
 */
@RunWith(RobolectricTestRunner.class)
public class EditContactActivityTest {

    /** Contacts, Add, the number typed on the keypad; the name keyboard comes next. */
    private static void addWithNumber(ContactsListActivity contacts, String number) {
        tap(contacts, R.id.btnCancel);
        enter(contacts, EnterNumberActivity.class, number, R.id.btnCall);
    }

    private static void removeKeys(Activity keyboard, int count) {
        for (int i = 0; i < count; i++) {
            tap(keyboard, R.id.btnRemove);
        }
    }

    @Test
    public void addTakesNumberThenNameAndShowsTheNewContact() throws Exception {
        Application app = install();
        insertContact(app, "Anna Nowak", "600100200");
        ContactsListActivity contacts = openContacts();
        assertEquals("Add", text(contacts, R.id.btnCancel));

        addWithNumber(contacts, "600100202");
        enter(contacts, EnterNameActivity.class, "Ewa Lis", R.id.btnSend);
        idleUntilLoaded();

        assertEquals("EWA LIS\n600100202 2/2", shown(contacts));
        assertEquals("600100202", DbContacts.getByName(app, "EWA LIS").getNumber());
    }

    @Test
    public void editChangesNameThenNumber() throws Exception {
        Application app = install();
        insertContact(app, "Anna Nowak", "600100200");
        insertContact(app, "Jan Kowalski", "600100201");
        ContactsListActivity contacts = openContacts();

        Intent editStarted = edit(contacts);
        EditContactActivity editScreen = start(EditContactActivity.class, editStarted);
        tap(editScreen, R.id.btnEditName);
        Intent started = started(editScreen);
        EnterNameActivity name = start(EnterNameActivity.class, started);
        assertEquals("Anna Nowak", text(name, R.id.etList));
        removeKeys(name, 5);
        typeKeys(name, "Lis");
        tap(name, R.id.btnSend);
        handBack(editScreen, started, name);
        handBack(contacts, editStarted, editScreen);
        idleUntilLoaded();
        assertEquals("Anna LIS\n600100200 1/2", shown(contacts));

        editStarted = edit(contacts);
        editScreen = start(EditContactActivity.class, editStarted);
        tap(editScreen, R.id.btnEditNumber);
        started = started(editScreen);
        EnterNumberActivity keypad = start(EnterNumberActivity.class, started);
        removeKeys(keypad, 1);
        typeKeys(keypad, "9");
        tap(keypad, R.id.btnCall);
        handBack(editScreen, started, keypad);
        handBack(contacts, editStarted, editScreen);
        idleUntilLoaded();

        assertEquals("Anna LIS\n600100209 1/2", shown(contacts));
        assertEquals("600100209", DbContacts.getByName(app, "Anna LIS").getNumber());
    }

    @Test
    public void noNameOrTheNameOfAnotherContactIsRefused() throws Exception {
        Application app = install();
        insertContact(app, "EWA", "600100200");
        ContactsListActivity contacts = openContacts();
        addWithNumber(contacts, "600100202");
        EnterNameActivity name = start(EnterNameActivity.class, started(contacts));

        tap(name, R.id.btnSend);
        assertFalse(name.isFinishing());
        typeKeys(name, "Ewa");
        tap(name, R.id.btnSend);

        assertEquals("This name already exists", ShadowToast.getTextOfLatestToast());
        assertFalse(name.isFinishing());
        assertEquals(1, DbContacts.getCount(app));
    }

    @Test
    public void numberOfAnotherContactIsRefused() throws Exception {
        Application app = install();
        insertContact(app, "Anna Nowak", "600100200");
        ContactsListActivity contacts = openContacts();
        EnterNumberActivity keypad = click(contacts, R.id.btnCancel, EnterNumberActivity.class);

        typeKeys(keypad, "600100200");
        tap(keypad, R.id.btnCall);

        assertEquals("This number already exists", ShadowToast.getTextOfLatestToast());
        assertFalse(keypad.isFinishing());
    }

    /** The typed name stays when the screen goes off and on again before OK. */
    @Test
    public void typedNameOutlivesAPause() throws Exception {
        Application app = install();
        insertContact(app, "Anna Nowak", "600100200");
        ContactsListActivity contacts = openContacts();
        EditContactActivity editScreen = start(EditContactActivity.class, edit(contacts));
        tap(editScreen, R.id.btnEditName);
        ActivityController<EnterNameActivity> name =
                Robolectric.buildActivity(EnterNameActivity.class, started(editScreen)).setup();

        removeKeys(name.get(), 5);
        name.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Anna ", text(name.get(), R.id.etList));
        typeKeys(name.get(), "Lis");
        tap(name.get(), R.id.btnSend);

        assertEquals("Anna LIS", shadowOf(name.get()).getResultIntent()
                .getStringExtra("com.quavotro.intent.extra.name"));
        assertNull(DbContacts.getByName(app, "Anna Nowak"));
    }
}
