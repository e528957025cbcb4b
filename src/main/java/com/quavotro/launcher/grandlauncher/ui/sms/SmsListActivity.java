/*
 * Shows one SMS or MMS at a time from a list loaded for a single message type (received unread,
 * received or sent), marks it read, shows its first MMS image with text, and can speak it aloud.
 * updateControls picks the message at index, fills the shared fields and starts a contact lookup
 * through contactLookup; the result comes back on the UI thread to applyContactName, which sets
 * the title and runs any talk request deferred while the name was unknown. screenResumed,
 * contactReady, pendingTalk and displayedMessage tie these steps together: onPause clears them,
 * onResume empties the name cache and reloads with action 2, and onListLoadingFinished clamps
 * index, refreshes the controls and may resume speech. Deleting a message or receiving an SMS
 * reloads the list.
 */
package com.quavotro.launcher.grandlauncher.ui.sms;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.quavotro.grandsms.mms.MmsAttachment;
import com.quavotro.grandsms.mms.MmsUtil;
import com.quavotro.launcher.grandlauncher.core.Result;
import com.quavotro.launcher.grandlauncher.core.UtilContacts;
import com.quavotro.launcher.grandlauncher.core.db.DbMessage;
import com.quavotro.launcher.grandlauncher.core.db.DbMessages;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.ListBaseActivity;
import com.quavotro.launcher.grandlauncher.ui.photo.Photos;
import com.quavotro.lib.utils.android.UtilImage;
import com.quavotro.lib.utils.android.UtilNetworkAndroid;
import com.quavotro.lib.utils.core.LatestTaskRunner;
import com.quavotro.lib.utils.core.UtilString;

import java.util.ArrayList;
import java.util.List;

public class SmsListActivity extends ListBaseActivity {

  /** Resolves asynchronously the contact name for the currently displayed message. */
  private final LatestTaskRunner<String> contactLookup =
      new LatestTaskRunner<>(task -> postToUiThread(this, task));

  /** Caches resolved contact names by phone number. */
  private final LruCache<String, String> contactNames = new LruCache<>(64);

  private ImageView ivPhoto;
  private TextView tvPhotosCounter;
  private TextView tvTextMMS;
  private TableRow trCancel;
  /**
   * The message whose fields updateControls last filled, or null when the list is empty; talkSms
   * does nothing while it is null, and its id decides whether a deferred talk survives a refresh.
   */
  private DbMessage displayedMessage;
  private boolean showDownloadMms;
  private boolean showSaveMms;
  /**
   * True between onResume and onPause; lookup callbacks, talkSms, updateControls and
   * onListLoadingFinished return early while it is false.
   */
  private boolean screenResumed;
  /**
   * Set only by applyContactName for the current message; updateControls and onPause reset it, so
   * talkSms defers until the name for this message is known.
   */
  private boolean contactReady;
  /**
   * A talk request waiting for the contact name; pendingTalkAdd keeps the added flag that talkSms
   * was called with.
   */
  private boolean pendingTalk;
  private boolean pendingTalkAdd;

  /**
   * Replaces the top 8 bits of the ARGB color with alpha, e.g. color 0xFF336699 with alpha 128
   * gives 0x80336699; alpha above 255 has its extra bits shifted out of the int.
   */
  public static int applyAlpha(int color, int alpha) {

    return (alpha << 24) | (color & 0x00FFFFFF);
  } // applyAlpha()

  private void applyContactName(String displayedName) {

    // pendingTalk is cleared before talkSms runs, so a deferred request is spoken once;
    // contactReady is already true, so talkSms will not defer it again.
    name = displayedName;
    contactReady = true;

    if (isModeListHorizontal())
      tvTitle.setText(getStringFromTo(type != DbMessage.TYPE_SENT, name));

    if (pendingTalk) {
      pendingTalk = false;
      talkSms(pendingTalkAdd);
    }
  } // applyContactName(...)

  /**
   * Runs as the lookup task; any throwable is rethrown unwrapped through sneakyThrow, so the
   * caller sees the original exception type instead of a wrapper.
   */
  public static String resolveContactName(SmsListActivity self, String sourceNumber) {

    try {
      return UtilContacts.getContactNameHumanReadable(self.pref, sourceNumber, true, true);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    } // catch
  } // resolveContactName(...)

  public static void postToUiThread(SmsListActivity self, Runnable task) {

    self.runOnUiThread(task);
  } // postToUiThread(...)

  /** Rethrows any throwable, checked or not, without wrapping it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {

    // The cast to T is unchecked and erased, so checked exceptions pass without a throws clause;
    // the declared return type only lets callers write throw sneakyThrow(t), as the method never
    // returns.
    throw (T) thrown;
  } // sneakyThrow(...)

  /**
   * Drops the raw bytes of every attachment once the drawable exists; saveMms calls loadData again
   * before it needs the bytes.
   */
  private void freePhotosRaw(DbMessage sms) {

    List<MmsAttachment> photos = sms.getAttachments();

    for (int i = 0; i < photos.size(); i++)
      photos.get(i).setData(null);
  } // freePhotosRaw(...)

  private void loadContactName(String sourceNumber, String fallbackName) {

    // LruCache rejects null keys, so a missing number is cached under the empty key.
    final String contactKey = sourceNumber == null ? "" : sourceNumber;
    String cachedName = contactNames.get(contactKey);

    if (cachedName != null) {
      applyContactName(cachedName);
      return;
    } // else

    contactLookup.submit(
        () -> resolveContactName(this, sourceNumber),
        (resolvedName, error) -> {
          // Results arriving after pause, finish or destroy are ignored. An empty or missing name
          // falls back to the number, e.g. an unknown sender keeps showing the number; failed
          // lookups are logged and not cached, so the next display tries again.
          if (!screenResumed || isFinishing() || isDestroyed())
            return;

          String displayedName = TextUtils.isEmpty(resolvedName) ? fallbackName : resolvedName;

          if (error != null)
            Log.e("SmsListActivity", "Cannot resolve message contact", error);
          else
            contactNames.put(contactKey, displayedName);

          applyContactName(displayedName);
        });
  } // loadContactName(...)

  private void recyclePhoto() {

    // Recycles only when a drawable is set, then requests a garbage collection to release the
    // bitmap memory.
    if ((ivPhoto != null) && (ivPhoto.getDrawable() != null)) {
      UtilImage.recycle(ivPhoto);
      System.gc();
    }
  } // recyclePhoto()

  private void setCurrentMessageAsRead() {

    List<DbMessage> messages = this.messages;

    // An index outside the list, such as 0 on an empty list, leaves everything unchanged.
    if ((index < 0) || (index >= messages.size()))
      return;
    else {
      DbMessage sms = messages.get(index);

      // An unread message is styled as unread and marked read in storage; a SecurityException
      // there shows the SMS permissions dialog. Any other type gets the normal header colors.
      if (sms.type == DbMessage.TYPE_RECEIVED_UNREAD) {
        setTextViewUnread();

        try {
          sms.setRead(this);
        } catch (SecurityException e) {
          showDialogPermissionsSms();
        } // catch
      } else {
        tvLabel.setTextColor(pref.getColorHeaderText());
        tvLabel.setBackgroundColor(pref.getColorHeaderBackground());
      } // else
    } // else
  } // setCurrentMessageAsRead()

  private void setImageAndTextFromMMS(DbMessage sms) {

    recyclePhoto();

    // For MMS the body text is rebuilt from the stored text. When an image is expected but none is
    // stored, a download starts on mobile data; otherwise a one-time hint is shown and its flag
    // cleared until next() or finish() sets it again.
    if (sms.isMms()) {
      message = "";

      List<MmsAttachment> photos = MmsUtil.getAttachments(this, sms, true);

      if (sms.isExistsImage())
        if (photos.isEmpty()) {
          if (UtilNetworkAndroid.isMobileConnected(this))
            startMmsDownload();
          else if (pref.isFlagShowDownloadMms()) {
            pref.setFlagShowDownloadMms(false);
            toast(getStringCustom(R.string.gl_download_mms_mobile_connection).toUpperCase(), true);
          } // else
        } else
          sms.setAttachments(photos);

      if (!TextUtils.isEmpty(sms.getText()))
        message = sms.getText();
    } // isMMS()

    List<MmsAttachment> photos = sms.getAttachments();

    // With no attachment the plain text field is shown; otherwise the first image is shown with
    // the text laid over it, and the counter appears only for two or more images, e.g. "1/3" for
    // three.
    if (photos.isEmpty()) { // no image
      ivPhoto.setVisibility(View.GONE);
      tvPhotosCounter.setVisibility(View.GONE);
      tvTextMMS.setVisibility(View.GONE);
      etList.setVisibility(View.VISIBLE);
    } else { // with image
      etList.setVisibility(View.INVISIBLE);
      tvPhotosCounter.setVisibility(sms.getCountImages() > 1 ? View.VISIBLE : View.GONE);
      tvPhotosCounter.setText("1" + '/' + sms.getCountImages());
      ivPhoto.setVisibility(View.VISIBLE);
      MmsAttachment attachment = photos.get(0);
      attachment.loadData(this);

      if (attachment.getData() != null) {
        byte[] image = attachment.getData();
        // The image is decoded to a square of half the screen width, e.g. 540 by 540 px on a 1080
        // px wide screen.
        int sizeInPx = screenWidthPx / 2;
        ivPhoto.setImageDrawable(UtilImage.getDrawable(this, image, sizeInPx, sizeInPx));
        freePhotosRaw(sms);
      } // if

      tvTextMMS.setText(message);
      tvTextMMS.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    } // else
  } // setImageAndTextFromMMS()

  private void showQuestionDeleteSms() {

    showQuestion(
        getStringQuestionDelete(getStringCustom(R.string.gl_message)),
        new Result() {

          @Override
          public boolean onResult(int resultCode, Object data) {

            // Result code 1 means the user confirmed; the message at the current index is deleted
            // and the list reloaded with action 4.
            if (resultCode == 1)
              try {
                DbMessage sms = messages.get(index);
                sms.setContext(SmsListActivity.this);
                DbMessages.delete(sms);
                loadListAsync(4);
              } catch (SecurityException e) {
                showDialogPermissionsSms();
              } // catch

            return true;
          } // onResult(int resultCode, Object data)
        });
  } // showQuestionDeleteSms()

  private void talkSms() {

    talkSms(false);
  } // talkSms()

  private void talkSms(boolean added) {

    // Nothing is spoken when the screen is not active or no message is shown.
    if (!screenResumed || isFinishing() || isDestroyed() || (displayedMessage == null))
      return;
    // If the contact is still being resolved, defer speaking until its name is known.
    if (!contactReady) {
      pendingTalk = true;
      pendingTalkAdd = added;
      return;
    } // if
    // Spoken text is the date and time info, the from/to line with the contact name, the text
    // label and the message body.
    StringBuffer sbText = new StringBuffer();
    appendDateTimeInfo(sbText, R.string.gl_message);
    sbText
        .append(getStringFromTo(type != DbMessage.TYPE_SENT, '\n' + name))
        .append(" \n")
        .append(getStringCustom(R.string.gl_text))
        .append('\n')
        .append(message);
    talk(sbText.toString(), added);
  } // talkSms()

  private void updateHeader() {

    StringBuffer sbText = new StringBuffer();

    // Both received types share one header; an unrecognised type leaves the header empty.
    switch (type) {
      case DbMessage.TYPE_RECEIVED_UNREAD:
      case DbMessage.TYPE_RECEIVED:
        sbText.append(getStringCustom(R.string.gl_received));
        break;
      case DbMessage.TYPE_SENT:
        sbText.append(getStringCustom(R.string.gl_sent));
    } // switch

    tvHeader.setText(sbText.toString());
  } // updateHeader()

  @Override
  public void back() {

    // Speaks the message shown after the base class handles the back action.
    super.back();
    talkSms();
  } // back()

  @Override
  public void finish() {

    // The lookup is invalidated and the deferred talk dropped before finishing, so a late name
    // cannot trigger speech; the download hint flag is reset for the next visit.
    contactLookup.invalidate();
    pendingTalk = false;

    super.finish();
    recyclePhoto();
    pref.setFlagShowDownloadMms(true);
  } // finish()

  @Override
  public boolean loadList() {

    // Each case loads the list of the screen's own type; an unrecognised type leaves messages
    // unchanged. The cast requires getList to return an ArrayList.
    switch (type) {
      case DbMessage.TYPE_RECEIVED_UNREAD:
        messages = (ArrayList<DbMessage>) DbMessages.getList(this, DbMessage.TYPE_RECEIVED_UNREAD);
        break;
      case DbMessage.TYPE_RECEIVED:
        messages = (ArrayList<DbMessage>) DbMessages.getList(this, DbMessage.TYPE_RECEIVED);
        break;
      case DbMessage.TYPE_SENT:
        messages = (ArrayList<DbMessage>) DbMessages.getList(this, DbMessage.TYPE_SENT);
    } // switch

    return true;
  } // loadList()

  @Override
  public void next(long id) {

    // Resetting the flag lets the download hint appear again for the next MMS shown; the message
    // is then marked read and spoken.
    pref.setFlagShowDownloadMms(true);

    super.next(id);
    setCurrentMessageAsRead();
    talkSms();
  } // next(long)

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    super.onActivityResult(requestCode, resultCode, data);

    // A successful result with request code 7437 carries a number and text from the intent extras
    // and opens the send screen with them; result code 157 turns the download hint off.
    if (requestCode == 7437) {
      if (resultCode == RESULT_OK) {
        phoneNumber = data.getStringExtra("com.quavotro.intent.extra.phone_number");
        message = data.getStringExtra("com.quavotro.intent.extra.message");
        startActivitySendSms(phoneNumber, message);
      } else if (resultCode == 157)
        pref.setFlagShowDownloadMms(false);
    } // if
  } // onActivityResult(int, int, Intent)

  @Override
  public void onClickButtonDelete() {

    showQuestionDeleteSms();
  } // onClickButtonDelete()

  @Override
  public void onClickButtonOptions() {

    super.onClickButtonOptions();

    // The delete-all question matches the list type; selectedResId is kept so onPasswordCorrect
    // can reopen the same options.
    if ((type == DbMessage.TYPE_RECEIVED_UNREAD) || (type == DbMessage.TYPE_RECEIVED))
      selectedResId = R.string.gl_question_delete_all_sms_received;
    else
      selectedResId = R.string.gl_question_delete_all_sms_sent;

    DbMessage sms = messages.get(index);
    showSaveMms = false;

    // The download option is offered for an MMS that should have an image but has no drawable
    // shown; the save option appears when any attachment is not yet in the gallery.
    if (sms.isMms()) {

      if (sms.isExistsImage()) {
        if (ivPhoto.getDrawable() == null)
          showDownloadMms = true;
        else
          showDownloadMms = false;
      } else
        showDownloadMms = false;

      for (MmsAttachment attachment : sms.getAttachments())
        if (!UtilImage.isMmsExistsInGallery(this, attachment)) {
          showSaveMms = true;
          break;
        } // if
    } // if

    showOptionsSms(selectedResId, false, showDownloadMms, showSaveMms);
  } // onClickButtonOptions()

  @Override
  public void onClickButtonReply() {

    // The app update number starts an update; received messages open a reply, sent ones open
    // contact selection to forward. Unread messages get no action here.
    if (UtilContacts.NUMBER_APP_UPDATE.equals(phoneNumber))
      initUpdate(getLicenseKey(), false);
    else if (type == DbMessage.TYPE_RECEIVED)
      startActivitySendSms(phoneNumber, "");
    else if (type == DbMessage.TYPE_SENT)
      startActivityContactsForResult(TypeResult.SmsForward, phoneNumber, message);
  } // onClickButtonReply()

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // Horizontal mode binds the single-message views, gives the counter and overlay text the
    // edit-text background at half opacity (alpha 128), and reads the type from the intent with -1
    // as default; vertical mode only sets up the list adapter.
    if (isModeListHorizontal()) {
      ivPhoto = findViewById(R.id.ivPhoto);

      ivPhoto.setBackground(
          createShape(
              R.dimen.radius_textview,
              R.dimen.stroke_width_button,
              pref.getColorEditTextEdge(),
              pref.getColorEditTextBackground()));

      setOnClickListener(ivPhoto);
      int colorBackground = applyAlpha(pref.getColorEditTextBackground(), 128);
      tvPhotosCounter = findViewById(R.id.tvPhotosCounter);
      tvPhotosCounter.setTextColor(pref.getColorEditTextText());
      tvPhotosCounter.setBackgroundColor(colorBackground);
      tvTextMMS = findViewById(R.id.tvTextMMS);
      tvTextMMS.setTextColor(pref.getColorEditTextText());
      tvTextMMS.setBackgroundColor(colorBackground);
      trCancel = findViewById(R.id.trCancel);
      Intent intent = getIntent();
      type = intent.getIntExtra("com.quavotro.intent.extra.type", -1);
    } // if
    else {
      initAdapterListVertical(DbMessage.class, messages);
    } // else
  } // onCreate(Bundle)

  @Override
  public void onDestroy() {

    // The lookup is closed before the base class tears the activity down.
    contactLookup.close();
    recyclePhoto();
    super.onDestroy();
  } // onDestroy()

  @Override
  public boolean onImageViewClick(ImageView view) {

    // Only the photo view opens the MMS photo viewer; returning false is passed back to the base
    // class unchanged.
    if (view.getId() == ivPhoto.getId())
      showPhotoFromMms();

    return false;
  } // onImageViewClick(ImageView)

  @Override
  public void onLicenseError(int error, String message) {

    super.onLicenseError(error, message);

    // Error codes 504 and 506 are shown as a no-updates toast after the base class handles the
    // error.
    switch (error) {
      case 504:
      case 506:
        toast(getStringCustom(R.string.gl_no_updates), true);
        break;
    } // switch
  } // onLicenseError(int, String)

  @Override
  public void onListLoadingFinished(int actionAfterLoading, boolean success) {

    super.onListLoadingFinished(actionAfterLoading, success);
    hidePleaseWait();
    // After pause or finish the result is ignored. An empty list closes the screen; otherwise
    // index is clamped, e.g. 5 with three messages becomes 2.
    if (!screenResumed || isFinishing() || isDestroyed())
      return;
    if (messages.isEmpty()) {
      finish();
    } else {
      index = Math.max(0, Math.min(index, messages.size() - 1));
      // When the reload came from onResume (action 2) and isSpeakerRunning reports true, the
      // deferred talk is dropped first, so updateControls keeps none, and the message is spoken
      // once with added set to true.
      boolean resume = (actionAfterLoading == 2) && isSpeakerRunning();
      if (resume) pendingTalk = false;
      updateControls();
      setCurrentMessageAsRead();
      if (resume) talkSms(true);
    } // else
  } // onListLoadingFinished(int, boolean)

  @Override
  public void onListLoadingStarted(int actionAfterLoading) {

    super.onListLoadingStarted(actionAfterLoading);
    showPleaseWait();
  } // onListLoadingStarted(int)

  @Override
  public void onPasswordCorrect(int calledBy) {

    if (calledBy == TypeResult.EnterPasswordOptionsSms.getValue())
      showOptionsSms(selectedResId, true, showDownloadMms, showSaveMms);
    else if (calledBy == TypeResult.EnterPasswordEditBlocked.getValue())
      runButtonBlocked();
  } // onPasswordCorrect(int)

  @Override
  public void onPause() {

    // screenResumed is cleared first so callbacks already queued on the UI thread see the paused
    // state, then the lookup and deferred talk are discarded.
    screenResumed = false;
    contactLookup.invalidate();
    contactReady = false;
    pendingTalk = false;
    super.onPause();
  } // onPause()

  @Override
  public void onResume() {

    screenResumed = true;
    // Cached names are dropped and the list reloaded with action 2, which onListLoadingFinished
    // uses to decide whether to resume speech.
    contactNames.evictAll();
    loadListAsync(2);

    registerReceivers();
    registerReceiverSms();

    super.onResume();
  } // onResume()

  @Override
  public void onSmsReceived(final String number, final String message) {

    // The reload is posted to the UI thread and uses action 1.
    runOnUiThread(
        new Runnable() {

          @Override
          public void run() {

            loadListAsync(1);
          } // run()
        });
  } // onSmsReceived(String, String)

  @Override
  public void onSpeakerTalkDone(String text) {

    super.onSpeakerTalkDone(text);
  } // onSpeakerTalkDone(String)

  @Override
  public void onSpeechServiceConnected() {

    super.onSpeechServiceConnected();
  } // onSpeechServiceConnected()

  @Override
  public void onStart() {

    super.onStart();

    // The button and header changes are posted to the handler, so they run after onStart and the
    // base class setup finish.
    handler.post(
        new Runnable() {

          @Override
          public void run() {

            btnContact.setVisibility(View.INVISIBLE);
            trCancel.setVisibility(View.VISIBLE);
            btnCancel.setText(getStringCustom(R.string.gl_delete));
            etList.setVisibility(View.VISIBLE);
            updateHeader();
          } // run()
        });
  } // onStart()

  @Override
  public void saveMms() {

    super.saveMms();

    // Only the first attachment of an MMS is saved; its bytes are loaded again because
    // freePhotosRaw may have dropped them. A non-null return from saveImage counts as success.
    if (messages.isEmpty())
      return;
    else {
      DbMessage sms = messages.get(index);

      if (sms.isMms()) {
        MmsAttachment attachment;
        List<MmsAttachment> photos = sms.getAttachments();

        if (photos.isEmpty())
          return;
        else
          attachment = photos.get(0);

        Photos pht = new Photos(this, false);
        attachment.loadData(this);

        if (pht.saveImage(UtilImage.createFileNameMms(attachment), attachment.getData())
            != null)
          toast(getStringCustom(R.string.gl_action_success), true);
        else
          toast(getStringCustom(R.string.gl_action_failed), false);
      } // if
    } // else
  } // saveMms()

  @Override
  public void setArraysButtonsList(boolean isEdit) {

    // Each row pairs two button ids; in edit mode the second row starts with Back instead of Next.
    setArrayButtons(
        new int[][] {
          {R.id.btnContact, R.id.btnContact},
          {isEdit ? R.id.btnBack : R.id.btnNext, R.id.btnNext},
          {R.id.btnCancel, R.id.btnReply},
          {R.id.btnCancelRow, R.id.btnOptions}
        });
  } // setArraysButtonsList(boolean)

  @Override
  public void updateControls() {

    // Invalidating first means a lookup started for the previous message cannot apply its name to
    // this one.
    if (!screenResumed || isFinishing() || isDestroyed())
      return;
    contactLookup.invalidate();
    super.updateControls();

    // An empty list clears the displayed message and any deferred talk, so talkSms stays silent.
    if (messages.isEmpty()) {
      displayedMessage = null;
      contactReady = false;
      pendingTalk = false;
      return;
    } // if

    // Clamps index into the list, e.g. -1 becomes 0.
    index = Math.max(index, 0);
    index = Math.min(index, messages.size() - 1);
    DbMessage sms = messages.get(index);
    // A pending talk request is kept only while the same message stays displayed.
    boolean sameDisplayedMessage =
        pendingTalk
            && (displayedMessage != null)
            && displayedMessage.getId().equals(sms.getId())
            && (displayedMessage.isMms() == sms.isMms());
    displayedMessage = sms;
    contactReady = false;
    pendingTalk = sameDisplayedMessage;

    id = sms.getId();
    phoneNumber = sms.number;
    message = sms.text;
    timeMillis = sms.time;

    // An MMS with no stored number gets its sender from the MMS storage.
    if (sms.isMms() && TextUtils.isEmpty(phoneNumber) && TextUtils.isEmpty(sms.getNumber()))
      phoneNumber = MmsUtil.getNumberSender(this, sms.getId(), sms.getType());

    // The title starts with the number, or empty when there is none, until the contact lookup
    // replaces it.
    name = TextUtils.isEmpty(phoneNumber) ? "" : phoneNumber;

    if (isModeListHorizontal()) {
      tvTitle.setText(getStringFromTo(type != DbMessage.TYPE_SENT, name));
      tvLabel.setText(
          UtilString.formatDateTime(
              timeMillis, true, isCountryUsa, is24HourFormat, isCountryUsa));
      setImageAndTextFromMMS(sms);
      setText(etList, message, false);
      updateBackNext(messages);

      if (type == DbMessage.TYPE_SENT)
        btnReply.setText(getStringCustom(R.string.gl_send));
      else {
        boolean isAppUpdateNumber = UtilContacts.NUMBER_APP_UPDATE.equals(phoneNumber);

        if (isAppUpdateNumber) {
          btnReply.setText(getStringCustom(R.string.gl_install));
          btnOptions.setVisibility(View.GONE);
        } else {
          btnReply.setText(getStringCustom(R.string.gl_reply));
          btnOptions.setVisibility(isShowOptions ? View.VISIBLE : View.GONE);
        } // else
      } // else
    } // if
    else
      setListViewVertical(messages);

    // Started last, after the fields are filled; a cached name is applied at once, otherwise the
    // name arrives later through the lookup callback.
    loadContactName(phoneNumber, name);
  } // updateControls()
} // class SmsListActivity
