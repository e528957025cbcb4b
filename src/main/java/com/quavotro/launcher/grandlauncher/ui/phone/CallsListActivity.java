/*
 * Shows the phone call log one entry at a time and speaks the current entry aloud. loadListCalls
 * hands the read to a single-thread executor, and loadCallsInBackground posts the result back to
 * the UI thread, which calls onListLoadingFinished. That method clamps the index and routes
 * through updateControls to updateCallView, which starts a contact-name lookup on a second
 * single-thread executor. applyContactResultOnUi accepts a result only if it carries the latest
 * contactRequest value. Speech waits in talkCall until contactReady is true, and an empty loaded
 * list closes the screen with a count result.
 */
package com.quavotro.launcher.grandlauncher.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;

import com.quavotro.launcher.grandlauncher.core.UtilContacts;
import com.quavotro.launcher.grandlauncher.core.db.DbCore;
import com.quavotro.launcher.grandlauncher.core.db.DbPhoneCall;
import com.quavotro.launcher.grandlauncher.core.db.DbPhoneCalls;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.BaseActivity;
import com.quavotro.launcher.grandlauncher.ui.core.ListBaseActivity;
import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.quavotro.lib.utils.core.UtilString;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CallsListActivity extends ListBaseActivity {
  private TableRow trCancel, trReplyRemove;
  private DbPhoneCall call;
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * One worker with an unbounded queue; keeping it typed as ThreadPoolExecutor exposes getQueue(),
   * so clear() drops lookups that have not started yet, while a running one still finishes.
   */
  private final ThreadPoolExecutor contactExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
  private boolean contactReady, screenResumed, callsLoaded, pendingTalk, pendingTalkAdd, loadingCalls, reloadCallsAfterDeletion;
  /**
   * Generation counter: each increment makes every lookup already in flight stale, because
   * applyContactResultOnUi compares its captured id against this value.
   */
  private int contactRequest;
  private String contactLabel;

  private void finishWithResultNoCalls() {
    final Intent intent = new Intent();
    // Both callers check list.isEmpty() first, so the returned count is 0.
    intent.putExtra("com.quavotro.intent.extra.count", list.size());
    setResult(RESULT_OK, intent);

    finish();
  }

  private boolean isIncomingCall() {
    // Seen and unseen missed calls both count as incoming for the from/to wording of the title and
    // the spoken text.
    return type == DbCore.TYPE_INCOMING || type == DbCore.TYPE_MISSED || type == DbCore.TYPE_MISSED_UNSEEN;
  }

  private void loadCallsInBackground(final List<String> phones) {
    ArrayList<DbPhoneCall> loadedCalls;
    long loadedMissedCount = 0L;

    try {
      // If either read throws, loadedCalls stays null, the previous list is kept and the UI
      // callback reports failure.
      loadedMissedCount = getCountPhoneCallsMissed();
      loadedCalls = new ArrayList<>(DbPhoneCalls.getList(this, false, phones));
    }
    catch (final Exception exception) {
      Log.e("CallsListActivity", "Cannot load call history", exception);
      loadedCalls = null;
    }

    final ArrayList<DbPhoneCall> resultCalls = loadedCalls;
    final long resultMissedCount = loadedMissedCount;
    runOnUiThread(() -> {
      loadingCalls = false;
      // loadingCalls is cleared before the early returns so a later loadListCalls is not blocked.
      if (isFinishing() || isDestroyed() || isWaitingForCallDeletion()) {
        return;
      }

      // Calls were deleted while this load ran, so its result is stale; start a fresh load
      // instead.
      if (reloadCallsAfterDeletion) {
        reloadCallsAfterDeletion = false;
        loadListCalls();
        return;
      }

      if (resultCalls != null) {
        callsLoaded = true;
        list = resultCalls;
        count = resultCalls.size();
        countPhoneCallsMissed = resultMissedCount;
      }

      // While paused, the result is stored but not shown; onResume loads again anyway.
      if (screenResumed) {
        onListLoadingFinished(5, resultCalls != null);
      }
    });
  }

  private void updateCallView() {
    if (isWaitingForCallDeletion() || !screenResumed || isFinishing() || isDestroyed()) {
      return;
    }

    super.updateControls();
    if (list.isEmpty()) {
      // An empty list closes the screen only after a load has finished and none is running, so an
      // empty list before the first load does not finish the activity.
      if (callsLoaded && !loadingCalls) {
        contactRequest++;
        pendingTalk = false;
        contactExecutor.getQueue().clear();
        finishWithResultNoCalls();
      }
      return;
    }

    // Clamps the index after the list shrank, e.g. index 2 with a reload of 2 entries becomes 1.
    if (index >= list.size()) {
      index = list.size() - 1;
    }

    // A deferred talk survives only when nothing was shown yet or the same object is still at this
    // index; since the comparison is by reference, a reload drops it.
    boolean resume = pendingTalk && (this.call == null || this.call == list.get(this.index));

    call = (DbPhoneCall)list.get(index);
    id = call.getId();
    type = call.type;
    phoneNumber = call.number;
    timeMillis = call.time;
    // Until the lookup returns, the title shows the formatted number and contactReady blocks
    // speech.
    name = "";
    contactLabel = UtilContacts.formatPhoneNumberHumanReadable(pref, phoneNumber);
    contactReady = false;
    pendingTalk = resume;

    tvTitle.setText(getStringFromTo(isIncomingCall(), contactLabel));
    btnContact.setText(getStringCallTo(false));
    updateBackNext(list);
    tvLabel.setText(UtilString.formatDateTime(timeMillis, true, isCountryUsa, is24HourFormat, true));

    // The captured id tags this lookup so an older result cannot overwrite a newer entry.
    final int lookupRequest = ++contactRequest;
    final String lookupNumber = phoneNumber;
    final String contactLookupLabel = contactLabel;
    final String unknownLabel = getStringCustom(R.string.gl_unknown);
    contactExecutor.getQueue().clear();
    contactExecutor.execute(() -> resolveContactNameInBackground(unknownLabel, lookupNumber, lookupRequest, contactLookupLabel));
  }

  private void resolveContactNameInBackground(final String unknownLabel, final String number, final int requestId, final String fallbackLabel) {
    // On an exception the unknown label is kept, which applyContactResultOnUi turns back into the
    // formatted number.
    String resolvedName = unknownLabel;
    try {
      resolvedName = UtilContacts.getContactNameHumanReadable(pref, number, false, true);
    }
    catch (final Exception exception) {
      Log.e("CallsListActivity", "Cannot resolve call contact", exception);
    }

    final String contactName = resolvedName;
    runOnUiThread(() -> applyContactResultOnUi(requestId, unknownLabel, contactName, fallbackLabel));
  }

  private void applyContactResultOnUi(final int requestId, final String unknownLabel, final String contactName, final String fallbackLabel) {
    // Drops results from an older entry, or from a lookup that outlived a pause or destroy, since
    // those paths bump contactRequest.
    if (requestId != contactRequest || !screenResumed || isFinishing() || isDestroyed()) {
      return;
    }

    // An unknown contact shows the formatted number, but name still receives the unknown label.
    contactLabel = unknownLabel.equals(contactName) ? fallbackLabel : contactName;
    name = contactName;
    contactReady = true;
    tvTitle.setText(getStringFromTo(isIncomingCall(), contactLabel));
    btnContact.setText(getStringCallTo(false));

    // pendingTalk is cleared before talking so a deferred request is replayed once, with the
    // resume flag saved by talkCall.
    final boolean playPendingTalk = pendingTalk;
    final boolean pendingTalkResume = pendingTalkAdd;
    pendingTalk = false;
    if (playPendingTalk) {
      talkCall(pendingTalkResume);
    }
  }

  private void setCurrentCallLogAsSeen() {
    // The index can be out of range after a reload, so it is checked before reading.
    if (list.isEmpty() || index < 0 || index >= list.size()) {
      return;
    }

    final DbPhoneCall call = (DbPhoneCall)this.list.get(index);
    // Only unseen missed calls get unread styling and are marked seen; other entries get the
    // header colours back.
    if (call.type == DbCore.TYPE_MISSED_UNSEEN) {
      setTextViewUnread();
      call.setSeen(this);
    }
    else {
      tvLabel.setTextColor(pref.getColorHeaderText());
      tvLabel.setBackgroundColor(pref.getColorHeaderBackground());
    }
  }

  private void talkCall(final boolean resume) {
    if (isWaitingForCallDeletion() || !screenResumed || isFinishing() || isDestroyed()) {
      return;
    }

    // Speech waits for the contact name; applyContactResultOnUi replays it with the same resume
    // flag.
    if (!contactReady) {
      pendingTalk = true;
      pendingTalkAdd = resume;
      return;
    }

    final StringBuffer sb = new StringBuffer();
    appendDateTimeInfo(sb, R.string.gl_call);
    // The label goes on its own line after the date and time text.
    sb.append(getStringFromTo(isIncomingCall(), "\n" + contactLabel));
    sb.append(" \n");
    talk(sb.toString(), resume);
  }

  @Override
  public void back() {
    if (isWaitingForCallDeletion()) {
      return;
    }
    super.back();
    // Speaks whichever entry is current after super.back().
    talkCall(false);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    tvHeader.setText(getStringCustom(R.string.gl_calls));

    // Initial missed count from the caller; it is replaced by the value read in the background
    // load.
    countPhoneCallsMissed = getIntent().getLongExtra("com.quavotro.intent.extra.count", 0L);

    trReplyRemove = findViewById(R.id.trReplyRemove);
    trCancel = findViewById(R.id.trCancel);

    etList.setVisibility(View.GONE);

    trReplyRemove.setVisibility(View.GONE);
    trCancel.setVisibility(View.VISIBLE);
    btnContact.setVisibility(View.VISIBLE);

    btnReply.setText(getStringCustom(R.string.gl_call));

    setOnLongClickListener(btnContact);
  }

  @Override
  public void onDestroy() {
    // Bumping the counter before shutdown makes a lookup that is still running post a result that
    // is ignored.
    contactRequest++;
    contactExecutor.getQueue().clear();
    contactExecutor.shutdown();
    executor.shutdown();
    super.onDestroy();
  }

  @Override
  public void onListLoadingFinished(final int what, final boolean success) {
    if (isWaitingForCallDeletion()) {
      return;
    }

    super.onListLoadingFinished(what, success);
    // On failure the earlier list and index stay untouched.
    if (!success) {
      hidePleaseWait();
      toast(R.string.gl_action_failed, false);
      return;
    }

    if (list.isEmpty()) {
      finishWithResultNoCalls();
      return;
    }

    if (index >= list.size()) {
      index = list.size() - 1;
    }

    updateControls();
    setCurrentCallLogAsSeen();
    hidePleaseWait();
  }

  @Override
  public void onPasswordCorrect(final int id) {
    if (id == BaseActivity.TypeResult.EnterPasswordEditCall.getValue()) {
      showOptionsCall(this, true);
    }
  }

  @Override
  public void onPause() {
    // Pausing invalidates pending lookups and deferred speech, and a talk before the next lookup
    // finishes is deferred.
    screenResumed = false;
    contactRequest++;
    pendingTalk = false;
    contactReady = false;
    contactExecutor.getQueue().clear();
    super.onPause();
  }

  @Override
  public void onPermissionsPhoneGranted() {
    super.onPermissionsPhoneGranted();
    // onResume loads only when checkPermissionsPhone() returns true, so the load starts here once
    // phone permission is granted.
    loadListAsync(5);
  }

  @Override
  public void onResume() {
    // Set before super.onResume() so callbacks running during resume already see the screen as
    // resumed.
    screenResumed = true;
    super.onResume();

    if (checkPermissionsPhone()) {
      loadListAsync(5);
    }

    // Cancel any previous 'missed calls' notifications:
    UtilSystemAndroid.cancelNotification(this, 5533, "");
  }

  @Override
  public void onSpeakerTalkDone(final String utteranceId) {
    super.onSpeakerTalkDone(utteranceId);
  }

  @Override
  public void onAllCallsDeleted(final boolean success) {
    super.onAllCallsDeleted(success);
    if (isFinishing() || isDestroyed()) {
      return;
    }

    // A load already running is flagged so its result is discarded and replaced by a new load;
    // otherwise reload now.
    reloadCallsAfterDeletion = loadingCalls;
    showPleaseWait();
    if (!loadingCalls) {
      loadListCalls();
    }
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == 7439) {
      if (resultCode == RESULT_OK) {
        // Contacts are reloaded and the view refreshed so the entry picks up a contact that may
        // have changed.
        loadContacts(true);
        updateControls();
      }
    }
    else if (requestCode == 7440) {
      if (resultCode == RESULT_OK) {
        finish();
      }
    }
  }

  @Override
  public void onSpeechServiceConnected() {
    super.onSpeechServiceConnected();
    // The current entry is spoken once the speech service connects, passing true for resume.
    talkCall(true);

  }

  @Override
  public boolean onButtonClick(final Button button) {
    if (isWaitingForCallDeletion()) {
      return false;
    }
    return super.onButtonClick(button);
  }

  @Override
  public boolean onButtonLongClick(final Button button) {
    if (isWaitingForCallDeletion()) {
      // Returning true consumes the long click while a deletion is pending.
      return true;
    }
    if (button.getId() == R.id.btnContact) {
      showOptionsCall(this, false);
    }
    return super.onButtonLongClick(button);
  }

  @Override
  public void onClickButtonContact() {
    // phoneNumber keeps the last shown entry's number, so it is ignored when the list is empty.
    if (!isWaitingForCallDeletion() && !list.isEmpty()) {
      callTo(phoneNumber, false);
    }
  }

  @Override
  public void onClickButtonOptions() {
    if (isWaitingForCallDeletion()) {
      return;
    }
    super.onClickButtonOptions();
    showOptionsCall(this, false);
  }

  @Override
  public void loadListAsync(final int page) {
    // The page argument is ignored; the whole call log is reloaded.
    loadListCalls();
  }

  @Override
  public void updateControls() {
    // Posts to the UI thread, so it may be called from any thread; the work is in updateCallView.
    runOnUiThread(() -> updateCallView());
  }

  public void loadListCalls() {
    // loadingCalls rejects overlapping loads; only the deletion path queues a reload through
    // reloadCallsAfterDeletion.
    if (isWaitingForCallDeletion() || loadingCalls || isFinishing() || isDestroyed()) {
      return;
    }

    loadingCalls = true;
    // Clearing callsLoaded stops updateCallView from closing the screen on the empty list shown
    // during loading.
    callsLoaded = false;
    onListLoadingStarted(5);
    showPleaseWait();

    // Run the loading in the background:
    final ArrayList<String> listBlockedPhones = new ArrayList<>(pref.getListPhonesBlocked());
    // The blocked numbers are copied on the calling thread, so the worker reads a fixed snapshot.
    executor.execute(() -> loadCallsInBackground(listBlockedPhones));
  }

  @Override
  public void next(final long delay) {
    if (isWaitingForCallDeletion()) {
      return;
    }
    super.next(delay);

    // The entry that is current after super.next() is marked seen, then spoken.
    setCurrentCallLogAsSeen();

    talkCall(false);
  }
}
