package com.quavotro.launcher.grandlauncher.ui.sms;

import com.quavotro.launcher.grandlauncher.ui.core.SpeechBaseActivity;

/**
 * Forwards the selected SIM slot to {@link SendSmsActivity} when {@code target} is 0,
 * otherwise to {@link SmsActivity}.
 */
public final class SmsSelectionRouter implements OutgoingSmsSelection.Selected {
  /**
   * 0 routes to SendSmsActivity; any other value routes to SmsActivity.
   */
  public final byte target;
  public final SpeechBaseActivity activity;

  public SmsSelectionRouter(SpeechBaseActivity activity, byte target) {
    this.target = target;
    this.activity = activity;
  } // SmsSelectionRouter(...)

  @Override
  public final void onSelected(int slotIndex, String number) {

    // The activity must be of the type matching target, or the cast throws ClassCastException.
    switch (target) {
      case 0:
        ((SendSmsActivity) activity).forwardSimSelected(slotIndex, number);
        return;
      default:
        SmsActivity.showSimSelectedInfo((SmsActivity) activity, slotIndex, number);
        return;
    } // switch
  } // onSelected(...)
} // class SmsSelectionRouter
