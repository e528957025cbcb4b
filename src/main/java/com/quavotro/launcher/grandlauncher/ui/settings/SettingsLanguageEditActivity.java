/*
 * Lets the user rename language labels one at a time. A ListView backed by LangAdapter shows the
 * fields from UtilLanguage.getFieldsFromRes, reloaded with the SearchView text as filter on every
 * change. Tapping a row records its index and item, then hides the list and buttons behind the
 * rename editor. Saving writes the text through pref.setCustomLangLabel, updates the row in place
 * and restores the controls. pref.finishCustomLang runs in both onStop and onDestroy.
 */
package com.quavotro.launcher.grandlauncher.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;

import com.quavotro.launcher.grandlauncher.core.LangItem;
import com.quavotro.launcher.grandlauncher.core.UtilLanguage;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.SpeechBaseActivity;
import com.quavotro.lib.utils.android.UtilSystemAndroid;

import java.util.ArrayList;
import java.util.List;

public class SettingsLanguageEditActivity extends SpeechBaseActivity {
    @SuppressWarnings("unused")
    private static final String TAG = "SettingsLanguageEditActivity";
    private Button btnBack;
    private Button btnSearch;
    private LinearLayout llButtons;
    private SearchView svLang;
    private ListView lvLang;
    private LangAdapter adapter;
    /**
     * selectedItem and position are set together on a row tap and read by onEditTextRenameChanged;
     * position indexes the list as it was filtered at tap time.
     */
    private LangItem selectedItem;
    private int position;
    private List<LangItem> items = new ArrayList<>();

    private void hideSearchView() {
        svLang.setVisibility(View.GONE);
        UtilSystemAndroid.hideKeyboard(this, svLang);
    }

    private void init() {
        setEditTextRename();

        llButtons = findViewById(R.id.llButtons);

        svLang = findViewById(R.id.svLang);
        svLang.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Every text change reloads the fields synchronously, using the text as the
                // filter; returning false leaves SearchView's default handling in place.
                loadItemsSync(s);

                return false;
            }
        });

        lvLang = findViewById(R.id.lvLang);
        lvLang.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                position = i;

                selectedItem = adapter.getItem(i);
                // The row label comes from the item's resource id through getString, while the
                // editor starts with the item's current value.
                String label = getString(selectedItem.getResourceId());
                showEditTextRename(label, selectedItem.getValue());
            }
        });

        btnBack = findViewById(R.id.btnBack);

        // Changes reported by the adapter itself go through runOnLangItemChanged, which stores
        // them by resource id just as the rename editor does.
        adapter = new LangAdapter(this, R.layout.layout_lang_item) {
            @Override
            public void onItemChanged(LangItem item) {
                runOnLangItemChanged(item);
            }
        };
        adapter.setList(items);
        lvLang.setAdapter(adapter);

        btnSearch = findViewById(R.id.btnSearch);
        setOnClickListener(btnSearch);
        setOnClickListener(btnBack);

        // Must run after the adapter is created, because loadItemsSync calls adapter.setList.
        loadItemsSync("");
    }

    private void loadItemsSync(String filter) {
        items = UtilLanguage.getFieldsFromRes(this, pref, filter, false);
        adapter.setList(items);
    }

    @Override
    public boolean hideEditTextRename() {
        boolean result = super.hideEditTextRename();
        return result;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        final int id = view.getId();
        if (id == R.id.btnSearch) {
            showSearchView();

        } else if (id == R.id.btnBack) {
            finish();

        } else if (id == R.id.btnCancelRename) {
            onEditTextRenameCancelled();

        } else if (id == R.id.btnSaveRename) {
            onEditTextRenameChanged(etRename.getText().toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_settings_language_edit);

        init();
    }

    @Override
    public void onDestroy() {
        // finishCustomLang also runs in onStop, so it is called whether the screen only stops or
        // is destroyed.
        pref.finishCustomLang();

        super.onDestroy();
    }

    @Override
    public void onEditTextRenameCancelled() {
        super.onEditTextRenameCancelled();
        showControlsAfterRename();
    }

    @Override
    public void onEditTextRenameChanged(String newText) {
        super.onEditTextRenameChanged(newText);
        showControlsAfterRename();

        // The new value is set on the item and stored by resource id. The item is then written
        // back at the saved position, so notifyDataSetChanged shows the new text without reloading
        // the list.
        selectedItem.setValue(newText);
        pref.setCustomLangLabel(selectedItem.getResourceId(), newText);

        onUpdateCustomLang();

        items.set(position, selectedItem);

        svLang.setQuery("", false);
        adapter.notifyDataSetChanged();
        UtilSystemAndroid.hideKeyboard(this, etRename);
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {
        connectToGrandPhoneAndGrandSms();

        super.onResume();
    }

    @Override
    public void onStop() {
        pref.finishCustomLang();

        super.onStop();
    }

    @Override
    public void onUpdateCustomLang() {
        // Rewrites this screen's button texts from the custom language, so a label edited here
        // shows on these buttons at once.
        setTextCustom(btnCancelRename, R.string.gl_cancel);
        setTextCustom(btnSaveRename, R.string.gl_save);

        setTextCustom(btnBack, R.string.gl_back);
        setTextCustom(btnSearch, R.string.gl_search);
    }

    private void runOnLangItemChanged(LangItem item) {
        pref.setCustomLangLabel(item.getResourceId(), item.getValue());
        onUpdateCustomLang();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showEditTextRename(String label, String text) {
        super.showEditTextRename(label, text);
        // While editing, the search field, button row and list are all hidden;
        // showControlsAfterRename brings back the row and list but not the search field.
        hideSearchView();
        llButtons.setVisibility(View.GONE);
        lvLang.setVisibility(View.GONE);
    }

    private void showControlsAfterRename() {
        llButtons.setVisibility(View.VISIBLE);
        lvLang.setVisibility(View.VISIBLE);
    }

    private void showSearchView() {
        svLang.setVisibility(View.VISIBLE);
        // Focus and the keyboard are requested through handler 500 ms after the field is made
        // visible, not at the moment it appears.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                svLang.requestFocusFromTouch();
                svLang.requestFocus();
                UtilSystemAndroid.showKeyboard(SettingsLanguageEditActivity.this, svLang);
            }
        }, 500);
    }
}
