package com.quavotro.launcher.grandlauncher.ui.core;

import static com.quavotro.launcher.grandlauncher.LauncherHost.*;
import static com.quavotro.launcher.grandlauncher.ui.core.ContactsTestSteps.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.phone.PhoneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * A choice from a list (BaseActivity.showList): the tapped row's index goes back to the screen
 * that asked.
 */
@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {

    @Test
    public void chosenRowGoesBackAsItsIndex() {
        PhoneActivity phone = startPhone();
        phone.findViewById(R.id.btnContacts).performLongClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        Intent started = started(phone);
        ListActivity list = start(ListActivity.class, started);
        assertEquals("Contacts", text(list, R.id.tvHeader));
        assertEquals("Import data", text(list, 2));
        assertEquals("Cancel", text(list, 3));
        tap(list, 1);
        assertEquals(0, Shadows.shadowOf(list).getResultIntent().getIntExtra("com.quavotro.intent.extra.id", -1));
        handBack(phone, started, list);

        Intent add = started(phone);
        assertEquals(EnterNumberActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(BaseActivity.TypeResult.AddContactName.getValue(),
                add.getIntExtra("com.quavotro.intent.extra.type_result", -1));
    }
}
