/*
 * Screen shown for error reporting that lets the user send an optional description together with
 * the saved crash log, or go back to the launcher. Each creation raises a persisted counter in the
 * "pref_log" preferences. From the second opening on, cancel asks whether to change the default
 * launcher instead of reopening this one. Sending checks connectivity, builds the report text, and
 * starts a single UpdateTask whose callbacks run on the UI thread, clear the task and show success
 * or an error dialog. Static wrappers let the anonymous listeners call the private methods.
 */
package com.quavotro.launcher.grandlauncher.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quavotro.installer.core.License;
import com.quavotro.installer.core.UpdateTask;
import com.quavotro.launcher.grandlauncher.LauncherActivity;
import com.quavotro.launcher.grandlauncher.UtilUncaughtException;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.LocalPreferences;
import com.quavotro.lib.ui.OnDialogResult;
import com.quavotro.lib.ui.UtilUI;
import com.quavotro.lib.utils.android.UtilDeviceInfo;
import com.quavotro.lib.utils.android.UtilNetworkAndroid;
import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.quavotro.lib.utils.core.UtilString;

import androidx.appcompat.app.AppCompatActivity;

public class ReportErrorActivity extends AppCompatActivity {

    private static final String PREF_KEY_ERROR_COUNTER = "pkec1";
    private static final String TAG = "ReportErrorActivity";
    private SharedPreferences pref;
    private LocalPreferences prefLocal;
    private Button btnSend, btnCancel;
    private EditText etReportDescription;
    /**
     * Number of times this screen has been created since the last reset, including the current
     * one.
     */
    private int counterError;
    private UtilUI ui;
    /**
     * Non-null only while a feedback send is in progress; each callback sets it back to null.
     */
    private UpdateTask updateTask;

    private String getDeviceIdLocal() {
        try {
            UtilDeviceInfo info = new UtilDeviceInfo(prefLocal);
            final String[] ids = info.getId();
            // Returns the second id from the device-info array; any exception, such as a short
            // array, yields an empty string.
            return ids[1];
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return "";
    }

    private String getKeyLicense() {
        return License.getKeySerial(this);
    }

    private void init() {
        etReportDescription = findViewById(R.id.etReportDescription);

        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Counter reaches 2 on the second opening without a reset, e.g. stored 1 becomes 2
                // in onCreate, so the change-launcher question is asked.
                if (counterError >= 2) {
                    showChangeLauncherQuestion(ReportErrorActivity.this);
                } else {
                    openLauncher(ReportErrorActivity.this);
                }
            }
        });

        btnSend = findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendReport(ReportErrorActivity.this);
            }
        });

        ui = new UtilUI(this);
    }

    private boolean initUpdateTask() {
        if (updateTask != null) {
            // Returns false while a send is running so a second tap cannot start another request.
            return false;
        }

        updateTask = new UpdateTask(ReportErrorActivity.this, getPackageName(), prefLocal);
        updateTask.setListener(new UpdateTask.FeedbackListener() {
            @Override
            public void onUpdateFeedbackSuccess(final String message) {
                // The listener's result is applied on the UI thread because it changes views and
                // shows dialogs.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTask = null;

                        btnSend.setVisibility(View.GONE);
                        btnCancel.setText(prefLocal.getStringCustom(R.string.gl_close));

                        // An empty server message means plain success: toast and return to the
                        // launcher; otherwise the message is shown first and the launcher opens
                        // when the dialog is closed.
                        if (TextUtils.isEmpty(message)) {
                            ui.showToastLong(R.string.gl_sent_success);
                            openLauncher(ReportErrorActivity.this);
                        } else {
                            ui.showDialog(prefLocal.getStringCustom(R.string.gl_info), message, prefLocal.getStringCustom(R.string.gl_ok), false, new OnDialogResult() {
                                @Override
                                public boolean onResult(Type res, Object data) {
                                    ReportErrorActivity.openLauncher(ReportErrorActivity.this);
                                    return false;
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onUpdateError(final int responseCode, final String responseMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTask = null;
                        // Re-enables sending so the user can retry after an error.
                        btnSend.setEnabled(true);

                        String additionalInfo = "code:" + responseCode + ",info:" + responseMsg;
                        showSendErrorDialog(ReportErrorActivity.this, additionalInfo);
                    }
                });
            }

            @Override
            public void onSimpleHttpError(final int code, final String info) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTask = null;
                        btnSend.setEnabled(true);

                        String additionalInfo = "code:" + code + ",info:" + info;
                        showSendErrorDialog(ReportErrorActivity.this, additionalInfo);
                    }
                });
            }
        });

        return true;
    }

    /**
     * Static wrappers let the anonymous listener classes call this activity's private methods.
     */
    public static void sendReport(ReportErrorActivity activity) {
        activity.runSendReport();
    }

    public static void resetCounter(ReportErrorActivity activity) {
        activity.setCounter(0);
    }

    public static void showSendErrorDialog(ReportErrorActivity activity, String additionalInfo) {
        activity.showDialogErrorSend(additionalInfo);
    }

    public static void showChangeLauncherQuestion(ReportErrorActivity activity) {
        activity.showQuestionChangeLauncher();
    }

    public static void openLauncher(ReportErrorActivity activity) {
        activity.startLauncher();
    }

    private void runSendReport() {
        // When offline, nothing is sent and the send button stays enabled.
        if (!UtilNetworkAndroid.isOnline(this)) {
            ui.showToastLong(prefLocal.getStringCustom(R.string.gl_no_internet).toLowerCase());
            return;
        }
        // Disabled until a callback re-enables it or the report succeeds and the button is hidden.
        btnSend.setEnabled(false);

        StringBuilder logBuilder = new StringBuilder();
        final String report = etReportDescription.getText().toString();

        // The user's description, when present, comes first, wrapped in newlines, followed by the
        // stored uncaught-exception log.
        if (!TextUtils.isEmpty(report)) {
            logBuilder.append("\n").append(report).append("\n");
        }

        logBuilder.append(UtilUncaughtException.loadLog(this));
        boolean started = initUpdateTask();

        if (started) {
            // Sent only when initUpdateTask created a new task, never while one is already
            // running.
            updateTask.sendFeedback("https://launcher.example/pobierz/", logBuilder.toString(), getDeviceIdLocal(), "", getKeyLicense());
        }
    }

    private void setCounter(int counter) {
        // apply writes asynchronously; the in-memory counterError is not changed here.
        pref.edit().putInt(PREF_KEY_ERROR_COUNTER, counter).apply();
    }

    private void showDialogErrorSend(final String additionalInfo) {
        String msg = prefLocal.getStringCustom(R.string.gl_error_send_feedback) + " launcher.example";
        // Lowercases the whole message, then capitalises only its first letter.
        msg = String.valueOf(UtilString.toUpperCaseFirstLetter(msg.toLowerCase()));

        if (!TextUtils.isEmpty(additionalInfo)) {
            Log.e(TAG, "showDialogErrorSend: " + additionalInfo);
        }

        ui.showDialogInfo(prefLocal.getStringCustom(R.string.gl_error), msg, prefLocal.getStringCustom(R.string.gl_ok), new OnDialogResult() {
            @Override
            public boolean onResult(Type type, Object data) {
                return true;
            }
        });
    }

    private void showQuestionChangeLauncher() {
        int resYes = R.string.gl_yes;
        int resNo = R.string.gl_no;
        ui.showDialogQuestion(R.string.gl_warning, resYes, resNo, prefLocal.getStringCustom(R.string.gl_question_change_launcher), false, new OnDialogResult() {
            @Override
            public boolean onResult(Type res, Object data) {
                // Yes opens the system default-launcher settings; No resets the stored counter to
                // 0 and opens the launcher.
                if (res == Type.Positive) {
                    UtilSystemAndroid.showSettingsDefaultLauncher(ReportErrorActivity.this);
                } else {
                    resetCounter(ReportErrorActivity.this);
                    ReportErrorActivity.openLauncher(ReportErrorActivity.this);
                }
                return true;
            }
        });
    }

    private void startLauncher() {
        Intent intent = new Intent();
        intent.setClass(this, LauncherActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences must be loaded before the counter is read, and the counter before init,
        // since the cancel handler reads counterError.
        pref = this.getSharedPreferences("pref_log", MODE_PRIVATE);
        prefLocal = new LocalPreferences(this);
        counterError = pref.getInt(PREF_KEY_ERROR_COUNTER, 0) + 1;
        setCounter(counterError);

        setContentView(R.layout.layout_report_error);
        init();
    }
}
