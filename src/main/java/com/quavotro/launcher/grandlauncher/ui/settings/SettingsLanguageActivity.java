/*
 * Connects the custom-language settings to the shared import/export screen. It supplies the
 * header, the config file "lang.json", the edit screen to open, and what import, reset and export
 * do. Import and reset both change the stored custom language through pref, then call
 * onUpdateCustomLang and reset the header so the new labels appear at once.
 */
package com.quavotro.launcher.grandlauncher.ui.settings;

import android.content.Intent;

import com.quavotro.launcher.grandlauncher.core.CustomConfig;
import com.quavotro.launcher.grandlauncher.core.CustomLang;
import com.quavotro.launcher.grandlauncher.core.LangItem;
import com.quavotro.launcher.grandlauncher.core.UtilLanguage;
import com.quavotro.launcher.grandlauncher.oem.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsLanguageActivity extends SettingsImportExportActivity {

    @Override
    public boolean applyImportFromFile(CustomConfig customConfig) {
        // The current custom language is finished before the imported one replaces it, and the
        // value returned by setCustomLang becomes this method's result.
        pref.finishCustomLang();
        boolean result = pref.setCustomLang(new CustomLang(customConfig));

        onUpdateCustomLang();

        String title = getStringCustom(R.string.gl_language);
        tvHeader.setText(title);

        return result;
    }

    @Override
    public void applyResetToDefaults() {
        pref.resetCustomLang();
        onUpdateCustomLang();

        String title = getStringCustom(R.string.gl_language);
        tvHeader.setText(title);
    }

    @Override
    public CustomConfig getCustomConfig() {
        List<LangItem> items = UtilLanguage.getFieldsFromRes(this, pref, null, false);
        HashMap<String, String> strings = new HashMap<>();
        for (LangItem item : items) {
            strings.put(item.getName(), item.getValue());
        }

        CustomConfig customConfig = pref.getCustomLang();

        // Stored labels are written after the resource values, so for a key present in both, the
        // stored text wins. For example, a field valued "Back" with a stored "Return" exports as
        // "Return".
        Map<String, String> labels = customConfig.getStrings();
        for (String key : labels.keySet()) {
            strings.put(key, labels.get(key));
        }
        return new CustomConfig(customConfig.getVersion(), customConfig.getAuthor(), strings);
    }

    @Override
    public String getHeaderText() {
        return getStringCustom(R.string.gl_language);
    }

    @Override
    public String getPathToFile() {
        return getPathToConfigFile("lang.json");
    }

    @Override
    public void startActivityEdit() {
        startActivity(new Intent(getApplicationContext(), SettingsLanguageEditActivity.class));
    }
}
