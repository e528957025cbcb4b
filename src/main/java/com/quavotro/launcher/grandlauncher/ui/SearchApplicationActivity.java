/*
 * Finds installed applications whose label matches the typed input and returns the chosen
 * application's id to the caller. Matching reads the static app list held by ApplicationsActivity
 * and compares against each label converted to ASCII and uppercased. Prefix matches are tried
 * first and substring matches only when none exist. getTextAsciiAndForSpeaker sets the inherited
 * index to the current result's id, and onButtonClickSend returns that index as the result extra.
 */
package com.quavotro.launcher.grandlauncher.ui;

import android.content.Intent;
import android.text.TextUtils;

import com.quavotro.launcher.grandlauncher.AppModel;
import com.quavotro.launcher.grandlauncher.ui.core.SearchActivity;
import com.quavotro.lib.utils.core.UtilString;

import java.util.ArrayList;
import java.util.List;

public class SearchApplicationActivity extends SearchActivity {

    /**
     * Falls back to substring matching only when no label starts with the input, e.g. "MAP"
     * matches "MAPS" by prefix, or "CAR MAPS" only if nothing starts with "MAP".
     */
    private List<AppModel> searchApp(String input) {
        final List<AppModel> apps = new ArrayList<>();

        if (ApplicationsActivity.listApps == null || ApplicationsActivity.listApps.isEmpty()) {
            return apps;
        }
        apps.addAll(searchAppByStartWithOrIndexOf(input, true));

        if (apps.isEmpty()) {
            apps.addAll(searchAppByStartWithOrIndexOf(input, false));
        }

        return apps;
    }

    private List<AppModel> searchAppByStartWithOrIndexOf(String input, boolean byStartWith) {
        final List<AppModel> apps = new ArrayList<>();

        for (int i = 0; i < ApplicationsActivity.listApps.size(); i++) {
            final AppModel app = ApplicationsActivity.listApps.get(i);
            String label = app.getLabel();
            if (TextUtils.isEmpty(label)) {
                continue;
            }

            String labelAscii = UtilString.toAscii(label).toUpperCase();

            if (byStartWith) {
                // The input is compared as given against an uppercase ASCII label, so lowercase or
                // accented input finds no match here.
                if (labelAscii.startsWith(input)) {
                    apps.add(app);
                }
            } else {
                if (labelAscii.indexOf(input) != -1) {
                    apps.add(app);
                }
            }
        }

        return apps;
    }

    @Override
    public String[] getCharsVisible(Object object) {
        final AppModel app = (AppModel) object;
        String label = app.getLabel();

        if (!TextUtils.isEmpty(label)) {
            // Polish keeps accented letters; other languages show the ASCII form.
            label = isLangPoland ? label.toUpperCase() : UtilString.toAscii(label).toUpperCase();
        }

        return new String[]{label, ""};
    }

    @Override
    public String[] getTextAsciiAndForSpeaker() {
        final AppModel app = (AppModel) listItemsFound.get(indexSearch);
        String label = app.getLabel();
        String labelNonAscii = "";
        String labelAscii = "";

        if (!TextUtils.isEmpty(label)) {
            // Records the current result's app id, which onButtonClickSend later returns.
            index = app.getId();

            label = label.toUpperCase();
            labelNonAscii = label;
            labelAscii = isLangPoland ? label : UtilString.toAscii(label);
        }

        return new String[]{label, labelAscii, labelNonAscii};
    }

    @Override
    public boolean onButtonClickSend() {
        Intent intent = new Intent();
        intent.putExtra("com.quavotro.intent.extra.index", index);
        setResult(RESULT_OK, intent);
        finish();
        return true;
    }

    @Override
    public List<?> search(String input) {
        super.search(input);

        return searchApp(input);
    }
}
