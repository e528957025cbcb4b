/*
 * Abstract screen for editing, importing, exporting and resetting a configuration kept in one
 * file. Subclasses supply the config, the file path, the header text, the edit screen, and how
 * imports and resets are applied. Import asks before continuing, reloads the file through
 * loadFromFile, hands the result to applyImportFromFile, and reports success with the author if
 * one is set. Export refuses an empty config, asks before overwriting an existing file and writes
 * through saveToFile. Outcomes are reported with a toast or dialog, and permission results rerun
 * the import or export that needed them.
 */
package com.quavotro.launcher.grandlauncher.ui.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.MalformedJsonException;
import android.view.View;
import android.widget.Button;

import com.quavotro.launcher.grandlauncher.core.CustomConfig;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.SpeechBaseActivity;
import com.quavotro.lib.security.android.Permissions;

import java.io.File;

public abstract class SettingsImportExportActivity extends SpeechBaseActivity {

    private Button btnEdit;
    private Button btnImport;
    private Button btnExport;
    private Button btnDefaults;
    private Button btnBack;

    /**
     * Receives the config loadFromFile read; a failed load has already been reported there.
     */
    public abstract boolean applyImportFromFile(CustomConfig config);

    /**
     * Called only after the user confirms the defaults question in onClick.
     */
    public abstract void applyResetToDefaults();

    /**
     * Called once to check for data before export and again in saveToFile to get the config that
     * is written.
     */
    public abstract CustomConfig getCustomConfig();

    public abstract String getHeaderText();

    /**
     * Read anew on each import, export and load, and wrapped each time in a new File.
     */
    public abstract String getPathToFile();

    public abstract void startActivityEdit();

    private void init() {
        btnEdit = findViewById(R.id.btnEdit);
        btnImport = findViewById(R.id.btnImport);
        btnExport = findViewById(R.id.btnExport);
        btnDefaults = findViewById(R.id.btnDefaults);
        btnBack = findViewById(R.id.btnBack);

        // The header comes from the subclass here and again in onUpdateCustomLang.
        tvHeader.setText(getHeaderText());

        setOnClickListener(btnEdit);
        setOnClickListener(btnImport);
        setOnClickListener(btnExport);
        setOnClickListener(btnDefaults);
        setOnClickListener(btnBack);
    }

    private CustomConfig loadFromFile() {
        File file = new File(getPathToFile());

        // A missing file is reported with its name and yields null.
        if (file.exists()) {
            CustomConfig config = new CustomConfig(file);
            // Starts as failed, so an exception thrown by load, which skips the assignment, still
            // counts as a failed import.
            boolean bImportFailed = true;
            boolean bInvalidJson = false;

            try {
                bImportFailed = !config.load();
            } catch (Throwable e) {
                // Only a MalformedJsonException selects the invalid-file message; any other
                // exception, or a false return from load, gives the generic failure message.
                bInvalidJson = e instanceof MalformedJsonException;
                Log.e(getClass().getSimpleName(), "loadFromFile: ", e);
            }

            if (!bImportFailed) {
                return config;
            }

            String message = getStringCustom(bInvalidJson ? R.string.gl_invalid_file : R.string.gl_action_failed);
            toast(message, true);
        } else {
            String message = getStringCustom(R.string.gl_file_not_exists) + " (" + file.getName() + ")";
            toast(message, true);
        }

        return null;
    }

    private void runExport() {
        File file = new File(getPathToFile());

        if (file.exists()) {
            String message = getStringCustom(R.string.gl_file_exists)
                    + " (" + file.getName() + ")"
                    + ". " + getStringCustom(R.string.gl_question_overwrite);
            // A result code of 1 is taken as consent to overwrite; any other code leaves the file
            // untouched.
            showQuestion(message, new com.quavotro.launcher.grandlauncher.core.Result() {
                @Override
                public boolean onResult(int code, Object data) {
                    if (code == 1) {
                        saveToFile(file);
                    }

                    return true;
                }
            });
        } else {
            saveToFile(file);
        }
    }

    /**
     * Checks existence on a throwaway config; the file is read only inside the dialog callback,
     * through loadFromFile.
     */
    private void runImport() {
        File file = new File(getPathToFile());
        CustomConfig config = new CustomConfig(file);

        if (config.exists()) {
            String message = getStringCustom(R.string.gl_file_exists)
                    + " (" + file.getName() + ")"
                    + ". " + getStringCustom(R.string.gl_question_continue);
            showQuestion(message, new com.quavotro.launcher.grandlauncher.core.Result() {
                @Override
                public boolean onResult(int code, Object data) {
                    if (code == 1) {
                        // This inner config shadows the outer one and is the one actually loaded
                        // from disk.
                        CustomConfig config = loadFromFile();

                        // A null from loadFromFile and a false from applyImportFromFile both lead
                        // to the failure toast.
                        if (config != null && applyImportFromFile(config)) {
                            StringBuilder sbMessage = new StringBuilder();
                            sbMessage.append(getStringCustom(R.string.gl_action_success));

                            // With an author, the success text becomes a dialog that shows the
                            // author, using code 157; without one, the text is shown as a toast.
                            if (!TextUtils.isEmpty(config.getAuthor())) {
                                sbMessage.append("\n\n")
                                        .append(getStringCustom(R.string.gl_author)).append(" : ").append(config.getAuthor());
                                showInfo(getStringCustom(R.string.gl_info), sbMessage.toString(), 157);
                            } else {
                                toast(sbMessage.toString(), true);
                            }
                        } else {
                            toast(getStringCustom(R.string.gl_action_failed), true);
                        }
                    }

                    return true;
                }
            });
        } else {
            String message = getStringCustom(R.string.gl_file_not_exists) + " (" + file.getName() + ")";
            toast(message, true);
        }
    }

    private void saveToFile(File file) {
        try {
            CustomConfig customConfig = getCustomConfig();
            // Points the subclass config at the target file before saving.
            customConfig.setFile(file);

            // An empty config is not written and counts as a failure.
            if (!customConfig.isEmpty()) {
                if (customConfig.save()) {
                    toast(getStringCustom(R.string.gl_action_success), true);
                } else {
                    toast(getStringCustom(R.string.gl_action_failed), true);
                }
            } else {
                toast(getStringCustom(R.string.gl_action_failed), true);
            }
        } catch (Throwable e) {
            Log.e(getClass().getSimpleName(), "onResult: ", e);
            toast(getStringCustom(R.string.gl_action_failed), true);
        }
    }

    private void startExport() {
        CustomConfig config = getCustomConfig();

        // The emptiness check happens here, before any file is touched or any question asked.
        if (!config.isEmpty()) {
            runExport();
        } else {
            toast(getStringCustom(R.string.gl_no_data), true);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        int id = view.getId();
        if (id == R.id.btnEdit) {
            startActivityEdit();
        } else if (id == R.id.btnImport) {
            runImport();
        } else if (id == R.id.btnExport) {
            startExport();
        } else if (id == R.id.btnDefaults) {
            // A code of 1 confirms the reset; any other code does nothing.
            showQuestion(getStringCustom(R.string.gl_question_defaults), new com.quavotro.launcher.grandlauncher.core.Result() {
                @Override
                public boolean onResult(int code, Object data) {
                    if (code == 1) {
                        applyResetToDefaults();
                    }

                    return false;
                }
            });
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_settings_import_export);

        init();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A granted read permission restarts the import flow from the beginning, including its
        // confirmation question.
        if (requestCode == Permissions.Permission.ReadExternalStorage.getValue()) {
            if (Permissions.isPermissionsResultsGranted(grantResults)) {
                runImport();
            }
        } else if (requestCode == Permissions.Permission.WriteExternalStorage.getValue()) {
            // A granted write permission goes straight to runExport, so the empty-config check in
            // startExport is not repeated.
            if (Permissions.isPermissionsResultsGranted(grantResults)) {
                runExport();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onUpdateCustomLang() {
        setTextCustom(btnEdit, R.string.gl_edit);
        setTextCustom(btnImport, R.string.gl_import_data);
        setTextCustom(btnExport, R.string.gl_export_data);
        setTextCustom(btnDefaults, R.string.gl_defaults);
        setTextCustom(btnBack, R.string.gl_back);

        // The header is reset as well, so it follows the subclass text after a language change.
        tvHeader.setText(getHeaderText());
    }
}
