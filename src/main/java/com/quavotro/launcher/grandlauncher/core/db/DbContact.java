/*
 * Contact row stored through Sugar ORM, holding a phone number, a display name and an ASCII form
 * of the name that searches match against. photoLookup is kept only in memory. Contacts sort
 * case-insensitively by name in three places: compareTo, the nested comparator that delegates to
 * it, and the query in getListOrderByName.
 */
package com.quavotro.launcher.grandlauncher.core.db;

import android.text.TextUtils;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.query.Select;

import java.util.Comparator;
import java.util.List;

public class DbContact extends SugarRecord implements Comparable<DbContact> {
    public String number;
    public String name;
    /**
     * DbContacts upper-cases this in local mode before saving, and its search queries compare
     * against this column rather than name.
     */
    public String nameascii;
    @Ignore
    public String photoLookup;

    public DbContact() {

    }

    public DbContact(String number, String name, String nameascii) {
        this.number = number;
        this.name = name;
        this.nameascii = nameascii;
    }

    public String getName() {
        return name;
    }

    public String getNameascii() {
        return nameascii;
    }

    public String getNumber() {
        return number;
    }

    public static List<DbContact> getListOrderByName() {
        return Select.from(DbContact.class).orderBy("name COLLATE NOCASE ASC").list();
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("{number:");
        buffer.append(number);
        buffer.append(", name:");
        buffer.append(name);
        buffer.append(", nameascii:");
        buffer.append(nameascii);
        buffer.append("}");
        return buffer.toString();
    }

    @Override
    public int compareTo(DbContact another) {
        // Returns 0, meaning equal, when another is null. A null or empty name is treated as an
        // empty string, so such contacts sort before named ones.
        if (another == null) {
            return 0;
        }
        String thisName = TextUtils.isEmpty(getName()) ? "" : getName();
        String otherName = TextUtils.isEmpty(another.getName()) ? "" : another.getName();
        return thisName.compareToIgnoreCase(otherName);
    }

    public static class DbContactComparator implements Comparator<DbContact> {
        @Override
        public int compare(DbContact arg0, DbContact arg1) {
            return arg0.compareTo(arg1);
        }
    }

}
