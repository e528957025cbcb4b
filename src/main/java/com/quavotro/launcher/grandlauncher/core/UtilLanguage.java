/*
 * Builds the list of editable translation entries for the launcher's own strings. It reflects over
 * the R.string fields and keeps only names that start with "gl_" and are not on the ignore list.
 * Each kept resource's default text is paired with the user's custom text from LocalPreferences. A
 * non-empty query keeps only entries whose default or custom text contains it, ignoring case. The
 * result is sorted through UtilArray.sort.
 */
package com.quavotro.launcher.grandlauncher.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;
import com.quavotro.lib.utils.core.UtilArray;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.PrefKeys;

public class UtilLanguage {
    private static final List<String> listIgnoreLangItems = Arrays.asList(
            "about_content", "about_copywrite",
            "app_name", "app_name_grandsms");

    public static List<LangItem> getFieldsFromRes(Context context, LocalPreferences preferences, String query, boolean clearEditXML) {
        List<LangItem> items = new ArrayList<>();

        Field[] items2 = R.string.class.getFields();
        for (int i = 0; i < items2.length; i++) {
            String fieldName = items2[i].getName();
            if (TextUtils.isEmpty(fieldName)
                    || fieldName.startsWith("abc_")
                    || listIgnoreLangItems.contains(fieldName)
                    || !fieldName.startsWith("gl_")) {
                Log.d(UtilLanguage.class.getSimpleName(), "getFieldsFromRes: ignored: " + fieldName);
                continue;
            }
            // Resolves the resource id from the field name at run time.
            int name = context.getResources().getIdentifier(fieldName, "string", context.getPackageName());
            Log.d(UtilLanguage.class.getSimpleName(), PrefKeys.joinToBuilder("getFieldsFromRes: ", fieldName, "=").append(context.getString(name)).toString());
            String defaultVal = context.getString(name);
            // A null custom value is treated as empty, so the filter and the value choice below
            // always work on a string.
            String setVal = preferences.getStringCustom(name);
            if (setVal == null)
                setVal = "";
            if (!TextUtils.isEmpty(query)) {
                // For example, the query "call" keeps an entry whose default is "Call history" or
                // whose custom text contains "CALL".
                if (defaultVal.toLowerCase().indexOf(query.toLowerCase()) == -1 && setVal.toLowerCase().indexOf(query.toLowerCase()) == -1)
                    continue;
            }
            LangItem item = new LangItem();
            item.setName(fieldName);
            item.setResourceId(name);
            // With clearEditXML set, an entry without custom text gets a blank value; otherwise it
            // shows the default text.
            if (TextUtils.isEmpty(setVal) && clearEditXML) {
                setVal = "";
            } else if (TextUtils.isEmpty(setVal)) {
                setVal = defaultVal;
            }
            item.setValue(setVal);
            items.add(item);
        }
        UtilArray.sort(items, false);
        return items;
    }
}
