package com.quavotro.launcher.grandlauncher.core.db;

import android.content.Context;

import com.quavotro.lib.sms.TelephonyService;
import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.orm.SugarRecord;

public class DbPhoneCall extends SugarRecord {
	/**
	 * Call type
	 */
	public int    type;
	public String number;
	/**
	 * Time in milliseconds
	 */
	public long   time;

	public DbPhoneCall() {
	}

	public DbPhoneCall(final int type, final String number, final long time) {
		this.type = type;
		this.number = number;
		this.time = time;
	}

	/**
	 * Set call log as seen
	 */
	public void setSeen(final Context context) {
		// TYPE_MISSED marks the call as seen. Only local mode saves this change.
		type = DbCore.TYPE_MISSED;

		if (DbCore.mode == DbCore.Mode.DatabaseLocal) {
			// Update in database
			save();
		} else if (DbCore.mode == DbCore.Mode.DatabaseSystem) {
			// getId() is used as a system call-log id, so this only makes sense for objects read
			// from the system log.
			TelephonyService.setCallLogAsSeen(context, getId());
			// Cancel notification (for calls)
			UtilSystemAndroid.cancelMissedCallsNotifications(context);
		}
	}
}
