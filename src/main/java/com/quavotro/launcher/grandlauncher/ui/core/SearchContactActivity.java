/*
 * Contact picker on the search screen. It looks up contacts by name or phone, shows the selected
 * contact's name and number, and on send returns its id, number and name as extras with RESULT_OK.
 */
package com.quavotro.launcher.grandlauncher.ui.core;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.quavotro.launcher.grandlauncher.core.db.DbContact;
import com.quavotro.launcher.grandlauncher.core.db.DbContacts;

import java.util.List;
import java.util.Locale;

public class SearchContactActivity extends SearchActivity {

    @Override
    public String[] getCharsVisible(Object value) {
        String name;
        String[] charsVisible;

        // Polish uses the stored name and other languages the ASCII name; the result is uppercased
        // and paired with the number.
        name = isLangPoland ? ((DbContact) value).name : ((DbContact) value).nameascii;
        name = name.toUpperCase();
        charsVisible = new String[]{name, ((DbContact) value).number};

        return charsVisible;
    }

    @Override
    public String[] getTextAsciiAndForSpeaker() {
        DbContact obj;
        String message, msgForSpeaker, msgAscii;

        // Copies the selected contact into the id, phoneNumber, name and nameAscii fields that
        // onButtonClickSend later returns.
        obj = (DbContact) listItemsFound.get(indexSearch);
        id = obj.getId();
        phoneNumber = obj.number;
        name = obj.name;
        nameAscii = obj.nameascii;
        message = this.name + "\n" + this.phoneNumber;
        msgForSpeaker = this.name + "\n" + formatPhoneNumberForSpeaker(this.phoneNumber);
        msgAscii = isLangPoland ? this.name : this.nameAscii;
        msgAscii = msgAscii.toUpperCase(Locale.getDefault());
        // With an empty name the highlight text stays empty, so nothing is highlighted.
        if (!TextUtils.isEmpty(msgAscii)) {
            msgAscii = msgAscii + '\n' + this.phoneNumber;
        }
        return new String[] {message, msgAscii, msgForSpeaker};
    }

    @Override
    public boolean onButtonClickSend() {
        Intent intent = new Intent();
        intent.putExtra("com.quavotro.intent.extra.id", id);
        intent.putExtra("com.quavotro.intent.extra.phone_number", phoneNumber);
        intent.putExtra("com.quavotro.intent.extra.name", name);
        setResult(Activity.RESULT_OK, intent);
        finish();
        return true;
    }

    @Override
    public List<?> search(String text) {
        super.search(text);
        // The super call resets the index and navigation before the contacts are queried.
        return DbContacts.findByNameOrPhone(this, text);
    }
}
