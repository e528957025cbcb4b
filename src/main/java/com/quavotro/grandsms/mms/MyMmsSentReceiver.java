package com.quavotro.grandsms.mms;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import com.klinker.android.send_message.MmsSentReceiver;

/**
 * klinker's MMS_SENT receiver (it marks the MMS as sent) that also hands the result code to the
 * ResultReceiver the sender put in the extra "mms_result_receiver".
 */
public class MyMmsSentReceiver extends MmsSentReceiver {
    @Override
    public void onMessageStatusUpdated(Context context, Intent intent, int resultCode) {
        super.onMessageStatusUpdated(context, intent, resultCode);
        ResultReceiver resultReceiver = intent.getParcelableExtra("mms_result_receiver");
        if (resultReceiver != null) {
            resultReceiver.send(resultCode, null);
        }
    }
}
