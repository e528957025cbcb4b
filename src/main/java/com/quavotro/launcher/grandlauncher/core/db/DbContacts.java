/*
 * Routes contact adds, edits, deletes and lookups either to the local DbContact table through
 * Sugar ORM or to the system contacts through TelephonyService, chosen by the shared DbCore.mode.
 * The lookups serve two callers: add, which refuses a contact whose number or name is already
 * present, and the search, which merges query results and drops duplicates. runLoadContacts
 * rebuilds a caller's list from SIM contacts and the system contacts cursor, skipping numbers
 * already taken. Most lookup and delete methods are static synchronized, so they share one class
 * lock.
 */
package com.quavotro.launcher.grandlauncher.core.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.quavotro.launcher.grandlauncher.core.UtilContacts;
import com.quavotro.lib.sms.TelephonyService;
import com.quavotro.lib.utils.core.PhoneNumberCandidates;
import com.quavotro.lib.utils.core.UtilString;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Database access for user contacts
 */
public final class DbContacts extends DbCore {
    private static final String TAG = "DbContact";

    /**
     * Returns the new contact, or null when number or name is empty, when a duplicate exists, or
     * when no mode matches. In local mode three checks must all pass: no row with this exact
     * number, none with this exact name, and, when a country code is given, no match from
     * getByPhoneNumber. In system mode this method makes no duplicate check and returns what
     * TelephonyService gives.
     */
    public static DbContact add(Context context, String number, String name, String countryCode) {
        if (UtilString.isEmpty(number)) {
            return null;
        }
        if (UtilString.isEmpty(name))
            return null;
        String nameAscii = UtilString.toAscii(name);
        if (DbCore.mode == Mode.DatabaseLocal) {
            nameAscii = nameAscii.toUpperCase(Locale.getDefault());
            if (!isExists(context, number)
                    && !isExistsName(context, name)
                    && (countryCode == null ? null : getByPhoneNumber(context, number, countryCode)) == null) {
                DbContact contact = new DbContact(number, name, nameAscii);
                contact.save();
                return contact;
            }
        } else if (DbCore.mode == Mode.DatabaseSystem) {
            return TelephonyService.addContact(context, name, number);
        }
        return null;
    }

    private static DbContact addContact(Context context, String number, String name) {
        return add(context, number, name, UtilContacts.getCountryCode(context));
    }

    /**
     * Append Contacts and prevent duplication
     */
    private static void append(List<DbContact> contactsFrom, List<DbContact> contactsTo) {
        for (int i = 0; i < contactsTo.size(); i++) {
            DbContact contact = contactsTo.get(i);
            if (!equalsContactNameAsciAndPhoneNumber(contactsFrom, contact)) {
                contactsFrom.add(contact);
            }
        }
    }

    /**
     * Delete contact
     */
    public static synchronized boolean delete(Context context, DbContact contact) {
        if (contact != null) {
            try {
                if (DbCore.mode == DbCore.Mode.DatabaseLocal) {
                    return contact.delete();
                } else if (DbCore.mode == Mode.DatabaseSystem) {
                    // System contacts are deleted by their id, which runLoadContacts sets from the
                    // cursor's CONTACT_ID.
                    return TelephonyService.deleteContact(context, contact.getId());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Takes the mode as a parameter instead of reading DbCore.mode, so either store can be cleared
     * whatever the current setting.
     */
    public static synchronized void deleteAll(Context context, Mode mode) {
        if (mode == Mode.DatabaseLocal) {
            SugarRecord.deleteAll(DbContact.class);
        } else if (mode == Mode.DatabaseSystem) {
            TelephonyService.deleteAllContacts(context);
        }
    }

    private static boolean equalsContactNameAsciAndPhoneNumber(List<DbContact> list, DbContact contact) {
        for (DbContact item : list) {
            if (item.nameascii.equals(contact.nameascii) && item.number.equals(contact.getNumber())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Find contact by phone number or name
     */
    public static synchronized List<DbContact> findByNameOrPhone(Context context, String name) {
        // In local mode three queries run in order of closeness: exact match, prefix match sorted
        // by name, then substring match. Each later result is appended only where not already
        // present, so closer hits come first. Example for "AN": "AN" comes before "ANNA", which
        // comes before "JOAN". The same text is compared against both nameascii and number.
        List<DbContact> contacts = new ArrayList<>();
        if (DbCore.mode == Mode.DatabaseLocal) {
            String[] args = new String[]{name + "%", name + "%"};
            String[] args1 = new String[]{name, name};
            contacts = DbContact.find(DbContact.class, "nameascii=? OR number=?", args1);
            List<DbContact> contacts2 = DbContact.find(DbContact.class, "nameascii LIKE ? OR number LIKE ? ORDER BY name ASC", args);
            append(contacts, contacts2);
            String[] args2 = new String[]{"%" + name + "%", "%" + name + "%"};
            List<DbContact> contacts3 = DbContact.find(DbContact.class, "nameascii LIKE ? OR number LIKE ?", args2);
            append(contacts, contacts3);
        } else if (DbCore.mode == DbCore.Mode.DatabaseSystem) {
            List<DbContact> list = TelephonyService.findContactByPhoneNumberOrName(context, name);
            append(contacts, list);
        }
        return contacts;
    }

    /**
     * Find contact by phone number
     */
    public static synchronized DbContact get(Context context, String number) {
        List<DbContact> contacts = new ArrayList<>();
        // In local mode, a row matches when its number equals the given value.
        // In system mode, the value is searched as a number or a name. The first hit is returned.
        if (DbCore.mode == DbCore.Mode.DatabaseLocal) {
            String[] args = new String[]{number};
            contacts = DbContact.find(DbContact.class, "number=?", args);
        } else if (DbCore.mode == DbCore.Mode.DatabaseSystem) {
            contacts = TelephonyService.findContactByPhoneNumberOrName(context, number);
        }
        if (contacts.size() > 0) {
            return contacts.get(0);
        }
        return null;
    }

    /**
     * Find contact by name
     */
    public static synchronized DbContact getByName(Context context, String name) {
        List<DbContact> contacts = new ArrayList<>();
        if (DbCore.mode == DbCore.Mode.DatabaseLocal) {
            String[] args = new String[]{name};
            contacts = DbContact.find(DbContact.class, "name=?", args);
        } else if (DbCore.mode == DbCore.Mode.DatabaseSystem) {
            // The single result is added even when it is null. The list then has one item, and a
            // null result comes back as null.
            contacts.add(TelephonyService.findContactByName(context, name, true));
        }
        if (contacts.size() > 0) {
            return contacts.get(0);
        }
        return null;
    }

    /**
     * Find contact by Phone number
     */
    public static DbContact getByPhoneNumber(Context context, String number, String countryCode) {
        if (TextUtils.isEmpty(number))
            return null;
        if (DbCore.mode == Mode.DatabaseSystem) {
            return TelephonyService.findContactByPhoneNumber(context, number);
        } else {
            return getLocalByPhoneNumber(context, number, countryCode);
        }
    }

    /**
     * Get Contact Items count
     */
    public static synchronized long getCount(Context context, Mode mode) {
        long valueToReturn = 0;
        if (mode == DbCore.Mode.DatabaseLocal) {
            try {
                valueToReturn = SugarRecord.count(DbContact.class);
            } catch (Throwable e) {
            }
        } else if (mode == DbCore.Mode.DatabaseSystem) {
            valueToReturn = TelephonyService.getCountContacts(context);
        }
        return valueToReturn;
    }

    public static synchronized List<DbContact> getList(Mode mode) {
        return DbContact.getListOrderByName();
    }

    /**
     * Find contact by Phone number
     */
    private static synchronized DbContact getLocalByPhoneNumber(Context context, String number, String countryCode) {
        // Scans every local row first with UtilContacts.isEqualPhoneNumber and returns the first
        // equal one. The SQL fallbacks below run only when that scan finds nothing or throws, and
        // the first row they give is returned.
        ArrayList<DbContact> result = new ArrayList<>();
        if (!TextUtils.isEmpty(number)) {
            if (DbCore.mode == Mode.DatabaseLocal) {
                try {
                    List<DbContact> records = SugarRecord.listAll(DbContact.class);
                    for (DbContact record : records) {
                        if (record != null) {
                            if (UtilContacts.isEqualPhoneNumber(context, number, record.number)) {
                                return record;
                            }
                        }
                    }
                } catch (Throwable e) {
                }
                if (UtilString.isEmpty(countryCode)) {
                    String[] args = new String[]{number};
                    result = (ArrayList<DbContact>) DbContact.find(DbContact.class, "number=?", args);
                } else {
                    // With a country code, the number is tried both with and without it. Example
                    // with "+44": "+447700" also matches any stored number ending in "7700"
                    // through the LIKE pattern. "7700" matches a stored "7700" or "+447700".
                    if (number.startsWith(countryCode)) {
                        String shortNumber = number.substring(countryCode.length());
                        String[] args = new String[]{number, "%" + shortNumber};
                        result = (ArrayList<DbContact>) DbContact.find(DbContact.class, "number=? OR number LIKE ?", args);
                    } else {
                        String fullNumberWithCounryCode = countryCode + number;
                        String[] args = new String[]{number, fullNumberWithCounryCode};
                        result = (ArrayList<DbContact>) DbContact.find(DbContact.class, "number=? OR number=?", args);
                    }
                }
            }
            if (result.size() > 0) {
                return result.get(0);
            }
        }
        return null;
    }

    /**
     * Check existence of contact
     */
    public static synchronized boolean isExists(Context context, String number) {
        return get(context, number) != null;
    }

    /**
     * A candidate matches if UtilContacts.isEqualPhoneNumber says so. It also matches if both
     * numbers are equal after each gets countryCode prefixed, where it does not already start with
     * it. Example with "+44": phone "7700" and candidate "+447700" both become "+447700" and
     * match. An empty phone never matches, and null candidates are skipped.
     */
    private static boolean isExistsContactOnList(Iterable<DbContact> candidates, String phone, String countryCode) {
        if (TextUtils.isEmpty(phone))
            return false;
        for (DbContact candidate : candidates) {
            if (candidate == null)
                continue;
            if (UtilContacts.isEqualPhoneNumber(null, phone, candidate.number))
                return true;
            String candidateNumber = candidate.number;
            if (!TextUtils.isEmpty(candidateNumber) && !TextUtils.isEmpty(countryCode)) {
                if (!candidate.number.startsWith(countryCode))
                    candidateNumber = countryCode + candidateNumber;
            }
            String phoneWithCountryCode = phone;
            if (!TextUtils.isEmpty(countryCode)) {
                if (!phone.startsWith(countryCode))
                    phoneWithCountryCode = countryCode + phone;
            }
            if (phoneWithCountryCode.equals(candidateNumber))
                return true;
        }
        return false;
    }

    /**
     * Check existence of contact by name
     */
    public static boolean isExistsName(Context context, String name) {
        return getByName(context, name) != null;
    }

    private static boolean isValidContact(DbContact contact) {
        return contact != null && !TextUtils.isEmpty(contact.number)
                && !TextUtils.isEmpty(contact.name);
    }

    /**
     * SIM contacts, when requested, are first checked by number against what tempList already
     * holds. In local mode they are saved through addContact, and new ones outside excludePhones
     * are appended. tempList is then cleared and rebuilt from the system contacts cursor. Its
     * final content is therefore the cursor's valid contacts, deduplicated by number, with
     * excluded numbers left out, sorted by TelephonyService.sortContacts.
     */
    public static void runLoadContacts(Context context, ArrayList<DbContact> tempList, String countryCode, boolean loadSimContactsIfEnabled, List<String> excludePhones) {
        // Index of contacts already in the list. It is queried by number for the candidates that
        // the duplicate check compares against.
        PhoneNumberCandidates<DbContact> currentContacts = new PhoneNumberCandidates<DbContact>();
        for (DbContact contact : tempList) {
            if (contact != null)
                currentContacts.add(contact.number, contact);
        }
        Cursor cur = null;

        boolean loadContactsFromSim = loadSimContactsIfEnabled;
        if (loadContactsFromSim) {
            // loading contacts from SIM
            ArrayList<DbContact> simContacts = TelephonyService.loadContactsFromSim(context);
            for (DbContact simContact : simContacts) {
                if (!isValidContact(simContact))
                    continue;
                Iterable<DbContact> candidates = currentContacts.get(simContact.getNumber());
                if (!isExistsContactOnList(candidates, simContact.getNumber(), countryCode)) {
                    DbContact contact = null;
                    if (DbCore.mode == Mode.DatabaseLocal) {
                        // In local mode a SIM contact enters the list only if addContact saves it,
                        // and add refuses a number or name already stored.
                        contact = addContact(context, simContact.getNumber(), simContact.getName());
                    } else {
                        contact = simContact;
                    }
                    if (contact == null)
                        continue;
                    if (excludePhones.contains(contact.number))
                        continue;
                    tempList.add(contact);
                    currentContacts.add(contact.number, contact);

                    addContact(context, simContact.getNumber(), simContact.getName());
                }
            }
        }
        tempList.clear();
        // Reset together with tempList, so duplicates are judged only against contacts taken from
        // the cursor.
        currentContacts = new PhoneNumberCandidates<DbContact>();
        // The loop reads a row before its first moveToNext, so the cursor must already be
        // positioned on its first row.
        cur = TelephonyService.getContactCursorByName(context.getContentResolver(), "");
        if (cur != null) {
            try {
                while (cur.isAfterLast() == false) {
                    long id = cur.getLong(cur.getColumnIndexOrThrow(ContactsContract.Data.CONTACT_ID));
                    String name = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME));
                    String number = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String normalizedNumber = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                    // NORMALIZED_NUMBER is used only when the plain NUMBER column is empty.
                    if (TextUtils.isEmpty(number) && !TextUtils.isEmpty(normalizedNumber)) {
                        number = normalizedNumber;
                    }
                    DbContact importedContact = null;
                    if (DbCore.mode == Mode.DatabaseLocal) {
                        // In local mode an existing stored contact for this number is reused;
                        // otherwise the row is saved through addContact. A null from add, for
                        // example on a duplicate name, keeps the row out of the list. In system
                        // mode a DbContact is built from the row without saving.
                        importedContact = UtilContacts.getContactByNumber(context, number);
                        if (importedContact == null) {
                            importedContact = addContact(context, number, name);
                        }
                    } else {
                        importedContact = new DbContact(number, name, UtilString.toAscii(name));
                    }

                    //existing contact
                    if (isValidContact(importedContact)) {
                        Iterable<DbContact> candidates = currentContacts.get(number);
                        if (!isExistsContactOnList(candidates, number, countryCode)) {
                            // The id becomes the system CONTACT_ID. delete and the edit methods
                            // pass this id to TelephonyService in system mode.
                            importedContact.setId(id);
                            int colLookup = cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);

                            // getColumnIndex returns -1 when the cursor has no LOOKUP_KEY column,
                            // so the photo URI is set only when the column exists and holds a
                            // value.
                            if (colLookup >= 0 && !cur.isNull(colLookup)) {
                                Uri uri = ContactsContract.Contacts.getLookupUri(id, cur.getString(colLookup));
                                importedContact.photoLookup = uri == null ? null : uri.toString();
                            }
                            if (!excludePhones.contains(importedContact.number)) {
                                tempList.add(importedContact);
                                currentContacts.add(importedContact.number, importedContact);
                            }
                        }
                    }
                    cur.moveToNext();
                }
            } finally {
                // Closed in finally, so the cursor is released even when getColumnIndexOrThrow
                // throws on a missing column.
                cur.close();
            }
        }
        TelephonyService.sortContacts(tempList);
    }

    /**
     * Change contact name
     */
    public static boolean setContactName(Context context, DbContact contact, String name) {
        // The object is changed before the store is updated, so in system mode it keeps the new
        // name even when editContact returns false. In local mode nameascii is upper-cased as in
        // add, so searches keep matching.
        contact.name = name;
        contact.nameascii = UtilString.toAscii(name);
        if (DbCore.mode == DbCore.Mode.DatabaseLocal) {
            contact.nameascii = contact.nameascii.toUpperCase(Locale.getDefault());
            contact.save();
        } else if (DbCore.mode == Mode.DatabaseSystem) {
            return TelephonyService.editContact(context, contact.getId(), name, contact.getNumber());
        }
        return true;
    }

    public static boolean setPhoneNumber(Context context, DbContact contact, String number) {
        contact.number = number;
        if (DbCore.mode == DbCore.Mode.DatabaseLocal) {
            contact.save();
        } else if (DbCore.mode == Mode.DatabaseSystem) {
            return TelephonyService.editContact(context, contact.getId(), contact.getName(), number);
        }
        return true;
    }

    /**
     * Get whole Contact Items count
     */
    public static synchronized long getCount(Context context) {
        return getCount(context, DbCore.mode);
    }
}
