/*
 * Asks the user to accept a privacy policy before continuing. Acceptance is normally allowed only
 * after the policy has been opened. The policy button works only online; it records a read flag in
 * the inherited preferences and opens the policy URL. Accept finishes with a result once that flag
 * is set, while a rapid series of accept presses can also accept after a short delay. Exit
 * finishes without setting a result. The press counter and timestamp persist across clicks within
 * the activity instance.
 */
package com.quavotro.launcher.grandlauncher.ui.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.lib.utils.android.UtilNetworkAndroid;
import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.quavotro.lib.utils.core.UtilDate;

public class PrivacyPolicyActivity extends BaseActivity {

  // constants
  public static final String EXTRA_SHOW_AGAIN = "show_again";

  /**
   * Preference key of the flag showing the policy has been opened.
   */
  private static final String PREF_READ_PRIVACY_POLICY = "prpp1";

  // variables
  private CheckBox cbPrivacyPolicy;
  private MyButton btnPrivacyPolicy;
  private Button btnAccept;
  private Button btnExit;

  private Toast toast;

  private int counterModeAcceptLater;
  private long timeMillisModeAcceptLater;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.setContentView(R.layout.layout_privacy_policy);

    this.btnPrivacyPolicy = this.findViewById(R.id.btnPrivacyPolicy);
    this.btnPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (!UtilNetworkAndroid.isOnline(PrivacyPolicyActivity.this)) {
          showToast(PrivacyPolicyActivity.this,
              PrivacyPolicyActivity.this.getStringCustom(R.string.gl_no_internet));
          return;
        }

        // The flag is set before the URL opens and only when online, so an offline press never
        // unlocks Accept.
        PrivacyPolicyActivity.this.pref.setBoolean(PREF_READ_PRIVACY_POLICY, true);

        UtilSystemAndroid.openUrl(
            PrivacyPolicyActivity.this,
            PrivacyPolicyActivity.this.getStringCustom(R.string.gl_privacy_policy),
            PrivacyPolicyActivity.this.getUrlPrivacyPolicy());
      }
    });

    this.cbPrivacyPolicy = this.findViewById(R.id.cbPrivacyPolicy);

    this.btnAccept = this.findViewById(R.id.btnAccept);
    this.btnAccept.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Every press inside a rapid series, except the first, is consumed here; the first falls
        // through to the read check.
        if (isAcceptLaterActive(PrivacyPolicyActivity.this)) {
          return;
        }

        final boolean hasReadPrivacyPolicy = PrivacyPolicyActivity.this.pref.getBoolean(PREF_READ_PRIVACY_POLICY, false);
        if (hasReadPrivacyPolicy) {
          acceptAndFinish(PrivacyPolicyActivity.this);
          return;
        }

        showToast(PrivacyPolicyActivity.this,
            PrivacyPolicyActivity.this.getStringCustom(R.string.gl_read_privacy_policy));
      }
    });

    this.btnExit = this.findViewById(R.id.btnExit);
    this.btnExit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        PrivacyPolicyActivity.this.finish();
      }
    });

    // The reference is kept so the countdown in isModeAcceptLater can cancel it before showing the
    // next message.
    this.toast = this.toast(this.getStringCustom(R.string.gl_read_privacy_policy));
  }

  private void finishWithAcceptResult() {
    final Intent intent = new Intent();
    // The result extra carries the checkbox state.
    intent.putExtra(EXTRA_SHOW_AGAIN, this.cbPrivacyPolicy.isChecked());

    if (this.cbPrivacyPolicy.isChecked()) {
      // When checked, the read flag is cleared, so a later visit needs the policy opened again
      // before Accept works.
      this.pref.setBoolean(PREF_READ_PRIVACY_POLICY, false);
    }

    this.setResult(RESULT_OK, intent);
    this.finish();
  }

  // counts rapid presses of the accept button; ten in a row accept without reading the policy
  private boolean isModeAcceptLater() {
    // more than a second since the last press: reset the counter
    if (this.timeMillisModeAcceptLater != 0
        && UtilDate.isTimeElapsed(this.timeMillisModeAcceptLater, 1_000L)) {
      // The stale press is not recorded, so the next press starts a new series.
      this.counterModeAcceptLater = 0;
      this.timeMillisModeAcceptLater = 0;
      return false;
    }

    // increment counter to indicate how many times accept button is pressed continuously
    if (this.counterModeAcceptLater < 10) {
      this.counterModeAcceptLater++;
    }
    // Presses 7, 8 and 9 show a countdown of 3, 2 and 1.
    if (this.counterModeAcceptLater >= 7 && this.counterModeAcceptLater < 10) {
      this.toast.cancel();
      this.toast = this.toast(String.valueOf(10 - this.counterModeAcceptLater), false);
    }
    if (this.counterModeAcceptLater >= 10) {
      // Disabling the button stops further presses from posting the delayed accept again.
      this.btnAccept.setEnabled(false);

      this.handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          // The counter is cleared before the result is delivered.
          PrivacyPolicyActivity.resetCounterModeAcceptLater(PrivacyPolicyActivity.this);
          PrivacyPolicyActivity.acceptAndFinish(PrivacyPolicyActivity.this);
        }
      }, 1_000L);
    }

    // a press counts as part of a series only if an earlier press was recorded
    boolean ret = this.timeMillisModeAcceptLater != 0;

    // save time
    this.timeMillisModeAcceptLater = System.currentTimeMillis();

    return ret;
  }

  private Toast toast(String message) {
    return this.toast(message, false, false, this.toast);
  }

  /**
   * The static helpers only forward to the instance methods of the activity they are given.
   */
  public static void resetCounterModeAcceptLater(PrivacyPolicyActivity activity) {
    activity.counterModeAcceptLater = 0;
  }

  public static void acceptAndFinish(PrivacyPolicyActivity activity) {
    activity.finishWithAcceptResult();
  }

  public static boolean isAcceptLaterActive(PrivacyPolicyActivity activity) {
    return activity.isModeAcceptLater();
  }

  public static void showToast(PrivacyPolicyActivity activity, String message) {
    activity.toast(message);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onUpdateCustomLang() {
    super.onUpdateCustomLang();

    // Labels are reapplied through the custom-language lookup whenever the language setting
    // changes.
    setTextCustom(this.cbPrivacyPolicy, R.string.dont_show_again);
    setTextCustom(this.btnPrivacyPolicy, R.string.gl_privacy_policy);
    setTextCustom(this.btnAccept, R.string.gl_accept);
    setTextCustom(this.btnExit, R.string.gl_exit);
  }
}
