/*
 * Composes and sends a text or picture message from a full-screen on-screen keyboard. Recipient,
 * text and an optional image URI come from the launching intent, and when no number arrives a
 * contact picker is started whose result fills the number. A send press goes through a
 * confirmation question, permission checks and a SIM choice, then branches. Plain text goes to
 * SMSSender, whose listener reports back through runSmsSenderResult. An image goes through a
 * background task that builds a Transaction and later learns the outcome from a ResultReceiver
 * carried in the sent-broadcast intent. Drafts are kept in preferences on pause or on a save
 * answer and removed after a successful send.
 */
package com.quavotro.launcher.grandlauncher.ui.sms;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.quavotro.grandsms.mms.MyMmsSentReceiver;
import com.quavotro.launcher.grandlauncher.core.UtilContacts;
import com.quavotro.launcher.grandlauncher.core.db.DbMessage;
import com.quavotro.launcher.grandlauncher.core.db.DbMessages;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.BaseActivity;
import com.quavotro.launcher.grandlauncher.ui.core.KeyboardBaseActivity;
import com.quavotro.launcher.grandlauncher.ui.photo.Photo;
import com.quavotro.launcher.grandlauncher.ui.photo.SettingsMms;
import com.quavotro.lib.sms.SMSSender;
import com.quavotro.lib.sms.SmsSubscription;
import com.quavotro.lib.utils.android.UtilFileAndroid;
import com.quavotro.lib.utils.android.UtilImage;
import com.quavotro.lib.utils.core.UtilString;
import com.klinker.android.send_message.ApnUtils;
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;

import java.io.File;
import java.io.FileDescriptor;

/**
 * phoneNumber, message, uriMms and type are inherited fields; a non-null uriMms selects the MMS
 * path in parsing, saving and sending.
 */
public class SendSmsActivity extends KeyboardBaseActivity {
    private Button btnSend;
    /**
     * True from the start of sendMmsAsync until onSendMmsFinished; it blocks a second MMS send and
     * gates both the receiver callback and onPostExecute.
     */
    private boolean awaitingMmsResult;
    /**
     * Stays -1 until forwardSimSelected stores the chosen subscription; both send paths read it.
     */
    private int outgoingSubscriptionId = -1;
    private OutgoingSmsSelection smsSelection;
    private SettingsMms settings;
    private SMSSender.SMSSenderListener listenerSmsSender;
    /**
     * Replaced for each MMS send; the callback compares itself with this field, so only the newest
     * receiver acts.
     */
    private android.os.ResultReceiver mmsResultReceiver;
    /**
     * Non-null while an MMS task runs; cleared in onPostExecute or onCancelled.
     */
    private android.os.AsyncTask<Void, Void, Boolean> taskSendMms;

    /**
     * Waits 1200 ms on the main looper so the sent confirmation stays visible; the check skips an
     * activity that is already closing or destroyed.
     */
    private void finishAfterConfirmation() {
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (!isFinishing() && !isDestroyed()) {
                    finish();
                }
            }
        }, 1200);
    }

    /**
     * Clears the three fields first, so a new intent from onNewIntent never keeps the recipient,
     * text or image of the previous one.
     */
    private void getFromIntent(Intent intent) {
        if (intent != null) {
            phoneNumber = null;
            message = null;
            uriMms = null;
            if (Intent.ACTION_SENDTO.equals(intent.getAction())) {
                String dataString = intent.getDataString();
                if (!TextUtils.isEmpty(dataString)) {
                    if (dataString.startsWith("smsto:")) {
                        // Both "smsto:" and "mmsto:" are six characters long, so "smsto:5551234"
                        // yields "5551234".
                        phoneNumber = dataString.substring(6);
                    } else if (dataString.startsWith("mmsto:")) {
                        // For mmsto the EXTRA_STREAM extra is preferred, and the first clip data
                        // item is used only when it is absent.
                        uriMms = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        if (uriMms == null && intent.getClipData() != null && intent.getClipData().getItemCount() > 0) {
                            ClipData clipData = intent.getClipData();
                            ClipData.Item itemAt = clipData.getItemAt(0);
                            Uri uri = itemAt.getUri();
                            uriMms = uri;

                        }
                        phoneNumber = dataString.substring(6);
                    }
                }
            } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
                // For ACTION_SEND the order is reversed: clip data first, then EXTRA_STREAM. This
                // branch reads no number, so a shared item always leads to the contact picker
                // below.
                if (intent.getClipData() != null && intent.getClipData().getItemCount() > 0) {
                    ClipData clipData = intent.getClipData();
                    ClipData.Item itemAt = clipData.getItemAt(0);
                    if (itemAt != null) {
                        uriMms = itemAt.getUri();
                    }
                }
                Uri uri = uriMms;
                if (uri == null) {
                    uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    uriMms = uri;
                }
                // A share without an attachment is rejected: toast, finish and return, which also
                // skips the contact picker.
                if (uri == null) {
                    toast(getStringCustom(R.string.gl_action_failed), true);
                    finish();
                    return;
                }
            } else {
                // Custom extras from inside the app; an empty message extra leaves message null.
                type = intent.getIntExtra("com.quavotro.intent.extra.type", -1);
                phoneNumber = intent.getStringExtra("com.quavotro.intent.extra.phone_number");
                String stringExtra = intent.getStringExtra("com.quavotro.intent.extra.message");
                if (!TextUtils.isEmpty(stringExtra)) {
                    message = stringExtra;
                }
                if (intent.hasExtra("com.quavotro.intent.extra.uri")) {
                    initSettingsMms();
                    uriMms = intent.getParcelableExtra("com.quavotro.intent.extra.uri");
                }
            }
            // Any branch that produced an image URI loads the MMS settings before sending can
            // begin.
            if (uriMms != null) {
                initSettingsMms();
            }
            if (TextUtils.isEmpty(phoneNumber)) {
                // The picked number comes back through onActivityResult.
                startActivityContactsForResult(uriMms != null ? BaseActivity.TypeResult.NewMms : BaseActivity.TypeResult.NewSms, null, null);
            }
        }
    }

    private String getStringSendSmsError(int pCode) {
        // For example, code 5 gives the error text followed by " (5)".
        return getStringCustom(R.string.gl_send_sms_error) + " (" + pCode + ")";
    }

    private void initApns() {
        // Default APNs are set up asynchronously; when they finish, the settings are reloaded with
        // the second argument true.
        ApnUtils.initDefaultApns(this, new ApnUtils.OnApnFinishedListener() {
            public void onFinished() {
                settings = SettingsMms.get(SendSmsActivity.this, true);
            }
        });
    }

    private void initSettingsMms() {
        settings = SettingsMms.get(this);
        // APN setup runs only when the stored settings have no MMSC.
        if (TextUtils.isEmpty(settings.getMmsc())) initApns();
    }

    /**
     * Callback of the SIM chooser. The subscription is stored before branching because
     * sendMmsAsync and runSendSms both read it; an image is wrapped as a Photo named "mms".
     */
    void forwardSimSelected(int subscriptionId, String itemId) {
        outgoingSubscriptionId = subscriptionId;
        if (uriMms != null) {
            sendMmsAsync(phoneNumber, message, new Photo(uriMms, "mms", 1024));
        } else {
            runSendSms();
        }
    }

    private void forwardSimUnavailable() {
        toast(getStringCustom(R.string.gl_sms_sim_unavailable), true);
    }

    /**
     * Reached from the result receiver with its code, or through the Boolean overload with code 0
     * when building the message failed. The send button is enabled again in both cases; only
     * success clears the draft and closes the screen after the delay.
     */
    private void onSendMmsFinished(boolean success, int responseCode) {
        awaitingMmsResult = false;
        hidePleaseWait();
        btnSend.setEnabled(true);
        if (success) {
            removeTmpData();
            phoneNumber = null;
            message = null;
            showSentConfirmation();
            finishAfterConfirmation();
        } else {
            // Code 12 selects the carrier text; any other failure, including 0, gets the generic
            // text.
            int mmsfailTextRes = responseCode == 12
                    ? R.string.gl_mms_disabled_by_carrier
                    : R.string.gl_action_failed;
            toast(getStringCustom(mmsfailTextRes), true);
        }
    }

    private void removeTmpData() {
        pref.removeTmpPhoneNumber();
        pref.removeTmpMessage();
        pref.removeTmpMmsUri();
    }

    /**
     * The text is read from etList rather than from message, so what is on screen is what gets
     * sent. This only starts the send; the outcome arrives later via the SMSSender listener, and
     * the button stays disabled until then.
     */
    private void runSendSms() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    message = etList.getText().toString();
                    if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(message)) {
                        toast(R.string.gl_invalid_value, true);
                        return;
                    }
                    // Any value other than PERMISSION_GRANTED is treated as not granted.
                    if (ContextCompat.checkSelfPermission(SendSmsActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        toast(R.string.gl_no_permissions, true);
                        return;
                    }
                    SMSSender.sendText(getApplicationContext(), phoneNumber, message, false, outgoingSubscriptionId);
                    btnSend.setEnabled(false);
                    canTalkHeaderAfterWindowOpen = false;
                    showPleaseWait(getStringCustom(R.string.gl_please_wait));


                } catch (SecurityException | IllegalStateException e) {
                    toast(getStringCustom(R.string.gl_sms_sim_unavailable), true);
                } catch (Throwable e) {
                    toast(R.string.gl_unexpected_error, true);
                }
            }
        });
    }

    /**
     * pCode comes from the SMSSender listener. On RESULT_OK the message is logged as sent, and
     * clearing the fields makes the later save in onPause remove the stored draft instead of
     * rewriting it. Any other code shows the error with its number and closes at once with
     * RESULT_CANCELED.
     */
    private void runSmsSenderResult(final int pCode) {
        runOnUiThread(new Runnable() {
            public void run() {
                btnSend.setEnabled(true);
                boolean locHasSpeaker = isSpeakerRunning();
                hidePleaseWait();
                if (pCode == Activity.RESULT_OK) {
                    // message still holds the text that runSendSms read from etList.
                    DbMessages.add(SendSmsActivity.this, phoneNumber, SendSmsActivity.this.message, DbMessage.TYPE_SENT, System.currentTimeMillis());
                    phoneNumber = "";
                    SendSmsActivity.this.message = "";
                    removeTmpData();
                    // With the speaker running, the success text is both shown and spoken;
                    // onSpeakerTalkDone can then finish on the matching utterance.
                    if (locHasSpeaker) {
                        showPleaseWait(SendSmsActivity.this.getStringCustom(R.string.gl_sent_success));
                        SendSmsActivity.this.talk(SendSmsActivity.this.getStringCustom(R.string.gl_sent_success), true);
                    } else {
                        SendSmsActivity.this.hidePleaseWait();
                    }
                    showSentConfirmation();
                    setResult(Activity.RESULT_OK);
                    finishAfterConfirmation();
                    return;
                }
                toast(SendSmsActivity.this.getStringSendSmsError(pCode), true);
                hidePleaseWait();
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * A draft is stored only when both number and text are non-empty; otherwise any stored draft
     * is removed.
     */
    private void save() {
        if (UtilString.isEmpty(phoneNumber) || UtilString.isEmpty(message)) {
            removeTmpData();
            return;
        }
        pref.setTmpPhoneNumber(phoneNumber);
        pref.setTmpMessage(message);
        if (uriMms != null) {
            pref.setTmpMms(uriMms.toString());
        }
    }

    private void selectSimAndSend() {
        // Returns without sending when the SMS permission check fails.
        if (!checkPermissionsSms(true)) {
            return;
        }
        // With an image attached and MMS permission missing, the MMS permissions are requested
        // instead of opening the SIM choice.
        if (uriMms != null && !isPermissionMmsGranted()) {
            permissions.checkPermissions(BaseActivity.getPermissionsMms());
        } else {
            // On a choice forwardSimSelected runs with the subscription id; forwardSimUnavailable
            // runs when no SIM can be used.
            smsSelection.select(false, getStringCustom(R.string.gl_sms_sim_card), getStringCustom(R.string.gl_cancel), this::forwardSimSelected, this::forwardSimUnavailable);
        }
    }

    /**
     * Runs on the task's background thread. It copies MMSC, proxy and port from the stored
     * settings into a fresh Settings, decodes the attachment according to its type, and hands a
     * Message to the Transaction. True means only that the message was handed off; the real result
     * arrives through the ResultReceiver. Any throwable, or a missing image, gives false.
     */
    private boolean sendMms(String destination, String text, Object fileObj, int subscriptionId) {
        try {
            // The subscription is checked before any work and again right before the hand-off.
            SmsSubscription.requireActive(this, subscriptionId);
            Settings settings = new Settings();
            settings.setSubscriptionId(subscriptionId);
            settings.setMmsc(this.settings.getMmsc());
            settings.setProxy(this.settings.getMmsProxy());
            settings.setPort(this.settings.getMmsPort());
            settings.setUseSystemSending(true);
            Transaction transaction = new Transaction(this, settings);
            Intent intent = new Intent(this, MyMmsSentReceiver.class);
            // The broadcast fired after the MMS is sent carries the receiver, so MyMmsSentReceiver
            // can report the result back to this activity.
            intent.putExtra("mms_result_receiver", this.mmsResultReceiver);
            transaction.setExplicitBroadcastForSentMms(intent);
            Message message = new Message(text, destination);
            Bitmap bitmap = null;
            FileDescriptor fileDescriptor = null;
            ParcelFileDescriptor pfd = null;
            if (fileObj instanceof File) {
                // Every branch decodes to at most 1024 by 1024.
                bitmap = UtilImage.getBitmap(((File) fileObj).getAbsolutePath(), 1024, 1024);
            } else if (fileObj instanceof DocumentFile) {
                pfd = UtilFileAndroid.getFileDescriptor(this, ((DocumentFile) fileObj).getUri());
                fileDescriptor = pfd.getFileDescriptor();
                bitmap = UtilImage.getBitmap(fileDescriptor, 1024, 1024);
            } else if (fileObj instanceof Photo) {
                Photo photo = (Photo) fileObj;
                try {
                    // A failure to open the descriptor is only logged; the copy fallback below
                    // still gets a chance.
                    pfd = UtilFileAndroid.getFileDescriptor(this, photo.getUri());
                    fileDescriptor = pfd.getFileDescriptor();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (fileDescriptor != null) {
                    Bitmap photoBitmap = UtilImage.getBitmap(fileDescriptor, 1024, 1024);
                    // EXIF orientation is read only when the name does not end in "png"; rotation
                    // is applied only when a bitmap exists and the orientation is non-zero.
                    int orientationFromExif = !photo.getName().endsWith("png") ? UtilImage.getOrientationFromExif(fileDescriptor) : 0;
                    if (!(photoBitmap == null || orientationFromExif == 0)) {
                        photoBitmap = UtilImage.rotateBitmapFromExif(photoBitmap, orientationFromExif);
                    }
                    bitmap = photoBitmap;
                }
                if (bitmap == null) {
                    try {
                        // Fallback when no bitmap was decoded: the URI stream is copied to a
                        // temporary "tempMms" jpg file and decoded from its path.
                        String pathFromInputStreamUri = UtilFileAndroid.getPathFromInputStreamUri(this, photo.getUri(), "tempMms", "jpg");
                        if (pathFromInputStreamUri != null) {
                            bitmap = UtilImage.getBitmap(pathFromInputStreamUri, 1024, 1024);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
            // The image is decoded, so its descriptor is closed.
            if (pfd != null) {
                pfd.close();
            }
            // Without an image nothing is sent, and onPostExecute reports a failure with code 0.
            if (bitmap == null) {
                return false;
            }
            message.setImage(bitmap);
            SmsSubscription.requireActive(this, subscriptionId);
            transaction.sendNewMessage(message, 0L);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    private void showSentConfirmation() {
        toastVisual(R.string.gl_sent_success, true);
    }

    public void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
        super.onActivityResult(pRequestCode, pResultCode, pData);
        // Only the two contact-picker request codes with RESULT_OK set the number; any other
        // result leaves it unchanged.
        if ((pRequestCode == 7437 || pRequestCode == 7438) && pResultCode == RESULT_OK) {
            phoneNumber = pData.getStringExtra("com.quavotro.intent.extra.phone_number");
        }
    }

    /**
     * With text present the user is asked: answer 1 stores the draft, -1 clears the fields and the
     * stored draft, and every answer closes the screen. Without text it closes directly.
     */
    public void onButtonClickCancel() {
        if (!UtilString.isEmpty(message)) {
            showQuestion(getStringCustom(R.string.gl_question_save_sms), new com.quavotro.launcher.grandlauncher.core.Result() {
                public boolean onResult(int result, Object object) {
                    if (result == 1) {
                        save();
                    } else if (result == -1) {
                        phoneNumber = "";
                        message = "";
                        removeTmpData();
                    }
                    finish();
                    return true;
                }
            });

        } else {
            finish();

        }
    }

    /**
     * The base class decides first; an expired trial shows its dialog and returns false. Otherwise
     * a confirmation is shown and only answer 1 leads to SIM selection; true is returned once the
     * question is shown.
     */
    public boolean onButtonClickSend() {
        if (super.onButtonClickSend()) {
            if (isTrialExpired()) {
                showDialogTrial(this, true);
                return false;
            } else {
                showQuestion(getStringCustom(R.string.gl_question_sms_send), new com.quavotro.launcher.grandlauncher.core.Result() {
                    public boolean onResult(int result, Object object) {
                        finishActivity(160);
                        if (result == 1) {
                            selectSimAndSend();
                        }
                        return true;
                    }
                });
            }
            return true;
        }
        return false;
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setMaxTextLen(-1);
        setContentView(R.layout.layout_keyboard_full);
        btnSend = findViewById(R.id.btnSend);
        setTextCustom(btnSend, R.string.gl_send);
        // Created before the intent is parsed, and the listener is registered before any send can
        // start.
        smsSelection = new OutgoingSmsSelection(this);
        getFromIntent(getIntent());
        SMSSender.setListener(listenerSmsSender = new SMSSender.SMSSenderListener() {
            public void onResult(int i) {
                runSmsSenderResult(i);
            }
        });

        createControls();

        // Built after getFromIntent, so the header names the recipient read from the intent.
        String contactName = getStringCustom(R.string.gl_message) + " " + getStringFromTo(false, UtilContacts.getContactNameHumanReadable(pref, phoneNumber, true, true));

        tvHeader.setText(contactName);
        // Six rows of six cells; a repeated id makes one key span several cells, as with space,
        // digits, cancel and send.
        setArrayButtons(new int[][]{
                {R.id.btnA, R.id.btnB, R.id.btnC, R.id.btnD, R.id.btnE, R.id.btnF},
                {R.id.btnG, R.id.btnH, R.id.btnI, R.id.btnJ, R.id.btnK, R.id.btnL},
                {R.id.btnM, R.id.btnN, R.id.btnO, R.id.btnP, R.id.btnQ, R.id.btnR},
                {R.id.btnS, R.id.btnT, R.id.btnU, R.id.btnV, R.id.btnW, R.id.btnX},
                {R.id.btnY, R.id.btnZ, R.id.btnSpace, R.id.btnSpace, R.id.btnDigits, R.id.btnDigits},
                {R.id.btnCancel, R.id.btnCancel, R.id.btnCancel, R.id.btnSend, R.id.btnSend, R.id.btnSend}
        });
        updateControls();
        setKeyboardLang();
    }

    @Override
    public void onDestroy() {
        // Clearing the listener stops SMS results from reaching this activity after it is
        // destroyed.
        listenerSmsSender = null;
        SMSSender.setListener(null);
        super.onDestroy();
    }

    @Override
    public boolean isSentenceCapitalizationEnabled() {
        return true;
    }

    @Override
    public boolean isTextTooLong(String pText) {
        // Never too long; together with setMaxTextLen(-1) the text has no length cap here.
        return false;
    }

    @Override
    public void onKeyboardTextChanged(String pText) {
        super.onKeyboardTextChanged(pText);
        runOnUiThread(new Runnable() {
            public void run() {
                // Mirrors the keyboard text into etList, which runSendSms reads when sending.
                setText(etList, pText, true);
            }
        });
    }

    @Override
    public void onKeyboardTextLimit(final int filteredTextLen, final int maxLen) {
        super.onKeyboardTextLimit(filteredTextLen, maxLen);
        runOnUiThread(new Runnable() {
            public void run() {
                toast(getStringCustom(R.string.gl_text_too_long) + " " + maxLen, false);
            }
        });
    }

    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Re-parses the new intent, which resets the recipient, text and image first.
        getFromIntent(intent);
    }

    public void onPause() {
        super.onPause();
        paused = true;
        // Each pause stores the draft, or removes it when number or text is empty.
        save();
    }

    public void onSendMmsStarted() {
        btnSend.setEnabled(false);
        // Called from onPreExecute on the UI thread before the background work starts.
        showPleaseWait();
    }

    @Override
    public void onSpeakerTalkDone(String pUtteranceId) {
        super.onSpeakerTalkDone(pUtteranceId);
        // The utterance id is compared with the string form of the success text's hashCode; a
        // match hides the dialog and finishes.
        if (pUtteranceId.equals(String.valueOf(getStringCustom(R.string.gl_sent_success).hashCode()))) {
            hidePleaseWait();
            finish();
        }
    }

    @Override
    public void onUpdateCustomLang() {
        super.onUpdateCustomLang();
        setTextCustom(btnSend, R.string.gl_send);
    }

    /**
     * The subscription is captured when the task is created. A call is ignored while a task exists
     * or a result is still awaited.
     */
    public void sendMmsAsync(final String destination, final String text, final Object fileObj) {
        final int subscriptionId = outgoingSubscriptionId;
        if (taskSendMms == null && !awaitingMmsResult) {
            awaitingMmsResult = true;
            // The receiver posts to the main looper, so onSendMmsFinished runs on the UI thread.
            mmsResultReceiver = new android.os.ResultReceiver(new android.os.Handler(android.os.Looper.getMainLooper())) {

                @Override
                protected void onReceiveResult(int resultCode, android.os.Bundle resultData) {
                    // Results for an older receiver, for a closing or destroyed activity, or after
                    // the outcome was already handled are ignored.
                    if (mmsResultReceiver == this && !isFinishing() && !isDestroyed() && awaitingMmsResult) {
                        onSendMmsFinished(resultCode == Activity.RESULT_OK, resultCode);
                    }
                }
            };
            taskSendMms = new android.os.AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return sendMms(destination, text, fileObj, subscriptionId);
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    taskSendMms = null;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    try {
                        super.onPostExecute(result);
                        // Only failures are handled here; a successful hand-off waits for the
                        // receiver, and the awaitingMmsResult check prevents reporting an outcome
                        // twice.
                        if (!result && awaitingMmsResult && !isDestroyed()) {
                            onSendMmsFinished(false);
                        }
                    } finally {
                        // Cleared in finally so a throwing callback still allows the next send.
                        taskSendMms = null;
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    onSendMmsStarted();
                }
            }.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void onSendMmsFinished(Boolean result) {
        // Code 0 never matches the carrier case, so the generic failure text is shown.
        onSendMmsFinished(result.booleanValue(), 0);
    }

    public boolean sendMms(String phoneNumber, String message, Object file) {
        // Uses the subscription stored at the time of the call.
        return sendMms(phoneNumber, message, file, outgoingSubscriptionId);
    }
}
