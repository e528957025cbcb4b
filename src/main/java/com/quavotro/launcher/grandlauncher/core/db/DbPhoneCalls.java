/*
 * Stores and queries the call log in one of two back ends picked by the shared DbCore mode:
 * DbPhoneCall rows in the local Sugar ORM table, or the system call log through TelephonyService.
 * System reads are capped at DEFAULT_LIMIT and can hide listed numbers, while local reads are
 * plain SQL over DB_PHONE_CALL. deleteAllByLimit reads the newest entries through getListByLimit;
 * both lock the class, so the nested call re-enters the same lock.
 */
package com.quavotro.launcher.grandlauncher.core.db;

import android.content.Context;
import android.util.Log;

import com.quavotro.lib.sms.TelephonyService;
import com.quavotro.lib.utils.core.UtilString;
import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

public final class DbPhoneCalls extends DbCore {
	/**
	 * Caps system call log reads in getList and getListByType; their local branch has no cap.
	 */
	private static final int    DEFAULT_LIMIT      = 50;
	private static final String TABLE_DB_PHONE_CALL = "DB_PHONE_CALL";

	/**
	 * isNew reaches only the system call log.
	 */
	public static void add(final Context context, final int type, final String phoneNumber, final long timeMillis,
						   final boolean isNew) {

		Log.d("DbPhoneCalls", "add: type=" + type + ", phoneNumber=" + phoneNumber);
		if (DbCore.mode == DbCore.Mode.DatabaseLocal) {
			// Do not store calls with an empty number
			if (!UtilString.isEmpty(phoneNumber)) {
				new DbPhoneCall(type, phoneNumber, timeMillis).save();
			}
		} else if (DbCore.mode == DbCore.Mode.DatabaseSystem) {
			TelephonyService.addCallLog(context, phoneNumber, timeMillis, type, isNew);
		}
	}

	/**
	 * In local mode, success means the table holds no rows after the delete. The count is taken
	 * under the class lock because this method is not synchronized.
	 */
	public static boolean deleteAll(final Context context) {
		boolean status = false;
		if (DbCore.mode == DbCore.Mode.DatabaseSystem) {
			status = TelephonyService.deleteAllCallLog(context);
		} else if (DbCore.mode == DbCore.Mode.DatabaseLocal) {
			synchronized (DbPhoneCalls.class) {
				SugarRecord.deleteAll(DbPhoneCall.class);
				status = SugarRecord.count(DbPhoneCall.class) == 0;
			}
		}
		return status;
	}

	/**
	 * Keeps only the newest limit entries. For example, with limit 3 and newest times 50, 40, 30,
	 * the minimum is 30 and every entry with time below 30 is removed. Entries that share time 30
	 * stay. Nothing is deleted when the limit is not positive or when fewer than limit entries
	 * exist.
	 */
	public static synchronized void deleteAllByLimit(final Context context, final int limit) {
		if (limit > 0) {
			List<DbPhoneCall> dbPhoneCalls = DbPhoneCalls.getListByLimit(context, limit, false);
			final long timeMillisMin;
			if (dbPhoneCalls.size() == limit) {
				// The local query orders by time DESC, so the last element is the oldest kept
				// entry.
				timeMillisMin = dbPhoneCalls.get(limit - 1).time;
			} else {
				timeMillisMin = 0;
			}

			if (timeMillisMin > 0) {
				if (DbCore.mode == DbCore.Mode.DatabaseLocal) {
					SugarRecord.deleteAll(DbPhoneCall.class, "time<?", String.valueOf(timeMillisMin));
				} else if (DbCore.mode == DbCore.Mode.DatabaseSystem) {
					TelephonyService.deleteCallLogByTime(context, timeMillisMin);
				}
			}
		}
	}

	/**
	 * Local mode returns false when no row has this id.
	 */
	public static synchronized boolean deleteById(final Context context, final long id) {
		if (DbCore.mode == DbCore.Mode.DatabaseLocal) {
			final DbPhoneCall dbPhoneCall = SugarRecord.findById(DbPhoneCall.class, id);
			if (dbPhoneCall != null) {
				dbPhoneCall.delete();
				return true;
			}
		} else if (DbCore.mode == DbCore.Mode.DatabaseSystem) {
			return TelephonyService.deleteCallLogById(context, id);
		}
		return false;
	}

	/**
	 * Acts on the local table regardless of mode.
	 */
	public static synchronized void deleteByPhoneNumber(final String phoneNumber) {
		SugarRecord.deleteAll(DbPhoneCall.class, "number=?", phoneNumber);
	}

	/**
	 * Returns the first local row whose number matches exactly, or null. The query sets no order.
	 */
	public static DbPhoneCall get(final String phoneNumber) {
		final List<DbPhoneCall> dbPhoneCalls = SugarRecord.find(DbPhoneCall.class, "number=?", phoneNumber);
		if (dbPhoneCalls.size() > 0) {
			return dbPhoneCalls.get(0);
		} else {
			return null;
		}
	}

	/**
	 * @param type Call log type, e.g. ({@link CallLog.Calls#MISSED_TYPE})
	 */
	public static synchronized long getCount(final Context context, final int type) {
		if (DbCore.mode == DbCore.Mode.DatabaseLocal) {
			return SugarRecord.count(DbPhoneCall.class, "type=?", new String[]{String.valueOf(type)});
		} else if (DbCore.mode == DbCore.Mode.DatabaseSystem) {
			return TelephonyService.getCountCallLog(context, type);
		}
		return 0;
	}

	/**
	 * In local mode the blacklist is ignored and there is no cap. With the flag set, the query
	 * becomes ORDER BY type ASC, time DESC.
	 */
	public static synchronized List<DbPhoneCall> getList(final Context context,
														 final boolean showMissedCallsOnesFirst,
														 final List<String> phoneNumbersBlacklist) {
		if (DbCore.mode == DbCore.Mode.DatabaseLocal) {
			final StringBuffer sbQuery = new StringBuffer("SELECT * FROM DB_PHONE_CALL ORDER BY ");
			if (showMissedCallsOnesFirst) {
				sbQuery.append("type ASC,");
			}
			sbQuery.append(" time DESC");
			return SugarRecord.findWithQuery(DbPhoneCall.class, sbQuery.toString());
		} else if (DbCore.mode == DbCore.Mode.DatabaseSystem) {
			return TelephonyService.getListCallLog(context, DbCore.TYPE_ALL, showMissedCallsOnesFirst,
					DEFAULT_LIMIT, phoneNumbersBlacklist);
		}
		return new ArrayList<>();
	}

	/**
	 * @param limit Use zero ({@code 0}) for all
	 */
	public static synchronized List<DbPhoneCall> getListByLimit(final Context context, final int limit,
																final boolean ASC) {
		final List<DbPhoneCall> dbPhoneCalls = new ArrayList<>();
		if (DbCore.mode == DbCore.Mode.DatabaseLocal) {
			final StringBuffer sbQuery = new StringBuffer("SELECT * FROM DB_PHONE_CALL ORDER BY time ");
			sbQuery.append(ASC ? "ASC" : "DESC");
			// A limit of zero or less adds no LIMIT clause. ASC affects only this local query.
			if (limit > 0) {
				sbQuery.append(" LIMIT ").append(limit);
			}
			dbPhoneCalls.addAll(SugarRecord.findWithQuery(DbPhoneCall.class, sbQuery.toString()));
		} else if (DbCore.mode == DbCore.Mode.DatabaseSystem) {
			dbPhoneCalls.addAll(TelephonyService.getListCallLog(context, DbCore.TYPE_ALL, false, limit, new ArrayList<String>()));
		}
		return dbPhoneCalls;
	}

	/**
	 * @param type               Call log type, e.g. ({@link CallLog.Calls#MISSED_TYPE})
	 * @param phoneNumbersFilter Phone numbers blacklist for hiding
	 */
	public static synchronized List<DbPhoneCall> getListByType(final Context context, final int type,
															   final List<String> phoneNumbersFilter) {
		final List<DbPhoneCall> dbPhoneCalls = new ArrayList<>();
		// The filter list is used only by the system branch.
		if (DbCore.mode == DbCore.Mode.DatabaseLocal) {
			dbPhoneCalls.addAll(SugarRecord.findWithQuery(DbPhoneCall.class, "SELECT * FROM DB_PHONE_CALL WHERE " +
					"type=? ORDER BY time DESC", String.valueOf(type)));
		} else if (DbCore.mode == DbCore.Mode.DatabaseSystem) {
			dbPhoneCalls.addAll(TelephonyService.getListCallLog(context, type, false, DEFAULT_LIMIT,
					phoneNumbersFilter));
		}
		return dbPhoneCalls;
	}

	public static long getCount(final Context context) {
		long count = 0;
		// The explicit class lock gives the same mutual exclusion as the synchronized methods.
		synchronized (DbPhoneCalls.class) {
			if (DbCore.mode == DbCore.Mode.DatabaseLocal) {
				count = SugarRecord.count(DbPhoneCall.class);
			} else if (DbCore.mode == DbCore.Mode.DatabaseSystem) {
				count = TelephonyService.getCountCallLog(context, DbCore.TYPE_ALL);
			}
		}
		return count;
	}
}
