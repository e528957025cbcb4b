/*
 * Routes message storage to one of two back ends chosen by the shared DbCore mode: the local Sugar
 * ORM table of DbMessage rows, or the system SMS/MMS store reached through TelephonyService and
 * MmsUtil. Each method checks the mode and takes one branch. If the mode is neither value, reads
 * return zero or an empty list and writes do nothing.
 */
package com.quavotro.launcher.grandlauncher.core.db;

import android.content.Context;

import com.quavotro.grandsms.mms.MmsUtil;
import com.quavotro.lib.sms.TelephonyService;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DbMessages extends DbCore {
	/**
	 * Returns true when the local row gets a positive id or the system save succeeds. It stays
	 * false if the mode matches neither branch.
	 */
	public static synchronized boolean add(Context context, final String phoneNumber, final String text, final int type,
										   final long time) {

		boolean status = false;
		final DbMessage dbMessage = new DbMessage(phoneNumber, text, type, time);
		if (mode == Mode.DatabaseLocal) {
			// Type -2 is stored locally as type 0
			if (type == DbMessage.TYPE_SYSTEM_UPDATE) {
				dbMessage.type = DbMessage.TYPE_RECEIVED_UNREAD;
			}
			status = dbMessage.save() > 0;
		} else if (mode == Mode.DatabaseSystem) {
			// The flag is true for every type except received-unread and system-update, and the
			// type is passed unchanged, unlike the local branch.
			status = TelephonyService.saveSms(context, phoneNumber, text, type != DbMessage.TYPE_RECEIVED_UNREAD &&
					type != DbMessage.TYPE_SYSTEM_UPDATE, type);
		}
		return status;
	}

	/**
	 * Has no mode check; it deletes through the record itself.
	 */
	public static synchronized void delete(final DbMessage dbMessage) {
		dbMessage.delete();
	}

	public static synchronized void deleteAllByType(final Context context, final int type) {
		if (mode == Mode.DatabaseSystem) {
			TelephonyService.deleteAllSms(context, type);
			MmsUtil.deleteAll(context, type);
		} else if (mode == Mode.DatabaseLocal) {
			SugarRecord.deleteAll(DbMessage.class, "type=?", String.valueOf(type));
		}
	}

	/**
	 * The mode argument overrides the shared mode. Locally only exact type matches are counted, so
	 * unread rows are not added to a received count as getList adds them.
	 */
	public static synchronized long getCount(final Context context, final int type, final Mode mode) {
		long count = 0;
		if (mode == Mode.DatabaseSystem) {
			final int numSms = TelephonyService.getCountMessages(context, type);
			final long numMms = MmsUtil.getCount(context, type);
			count = numSms + numMms;
		} else if (mode == Mode.DatabaseLocal) {
			count = SugarRecord.count(DbMessage.class, "type=?", new String[]{String.valueOf(type)});
		}
		return count;
	}

	/**
	 * Reads the whole local table regardless of mode.
	 */
	public static synchronized List<DbMessage> getList() {
		return SugarRecord.listAll(DbMessage.class);
	}

	public static synchronized List<DbMessage> getList(final Context context, final int type) {
		final List<DbMessage> dbMessages = new ArrayList<>();
		if (mode == Mode.DatabaseSystem) {
			dbMessages.addAll(TelephonyService.readListSms(context, type, 0));

			// Load MMS
			final List<DbMessage> dbMessagesMms = MmsUtil.getList(context, type);
			// Combine two list of SMS and MMS
			if (!dbMessagesMms.isEmpty()) {
				dbMessages.addAll(dbMessagesMms);
			}
			// Sort messages
			Collections.sort(dbMessages, DbMessage.Comparator);

		} else if (mode == Mode.DatabaseLocal) {
			// Asking for received messages also returns unread ones, grouped by type and then
			// newest first.
			if (type == DbMessage.TYPE_RECEIVED) {
				// Include messages of type 0
				dbMessages.addAll(SugarRecord.findWithQuery(DbMessage.class, "" +
						"SELECT * FROM DB_MESSAGE " +
						"WHERE type=? OR type=? ORDER BY type ASC, time DESC", String.valueOf(DbMessage.TYPE_RECEIVED),
						String.valueOf(DbMessage.TYPE_RECEIVED_UNREAD)));
			} else {
				dbMessages.addAll(SugarRecord.findWithQuery(DbMessage.class,
						"SELECT * FROM DB_MESSAGE WHERE type=? ORDER BY time DESC", String.valueOf(type)));
			}
		}
		return dbMessages;
	}

	public static long getCount(final Context context, final int type) {
		return getCount(context, type, mode);
	}
}
