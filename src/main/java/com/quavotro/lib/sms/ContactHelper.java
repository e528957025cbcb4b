/*
 * Reads and edits the device address book through the ContactsContract provider, using only static
 * methods and no shared state. Deletes, inserts and updates are built as ContentProviderOperation
 * lists and run with applyBatch in one call, and each reports success as a boolean instead of
 * throwing. Lookups return a Cursor that the caller must close, or raw photo bytes. Number lookups
 * first ask the provider's phone filter URI and then fall back to scanning every phone row. When a
 * number is written, an E.164 form derived from the locale's country is stored beside it where one
 * can be made.
 */
package com.quavotro.lib.sms;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.quavotro.launcher.grandlauncher.core.UtilContacts;
import com.quavotro.lib.utils.android.UtilImage;
import com.quavotro.lib.utils.core.UtilFile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import unnamed.PrefKeys;

public final class ContactHelper {

	/**
	 * The selection is only a placeholder bound to "1", so the where clause is a constant true
	 * value and every raw contact row is deleted. Only the two checked batch exceptions are turned
	 * into false; runtime exceptions still reach the caller.
	 */
	public static boolean deleteAllContacts(ContentResolver cr) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
				.withSelection("?", new String[] { "1" }).build());

		try {
			cr.applyBatch(ContactsContract.AUTHORITY, ops);
			return true;
		} catch (RemoteException e1) {
			e1.printStackTrace();
		} catch (OperationApplicationException e2) {
			e2.printStackTrace();
		}

		return false;
	}

	/**
	 * Data.CONTACT_ID is used as the column filter on RawContacts, so every raw contact joined
	 * into that aggregate contact is deleted together.
	 */
	public static boolean deleteContactById(ContentResolver cr,
			final long contactId) {
		String selection = ContactsContract.Data.CONTACT_ID + "=?";
		String[] selectionArgs = new String[] { String.valueOf(contactId) };

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		ops.add(ContentProviderOperation
				.newDelete(ContactsContract.RawContacts.CONTENT_URI)
				.withSelection(selection, selectionArgs).build());
		try {
			cr.applyBatch(ContactsContract.AUTHORITY, ops);
			return true;
		} catch (RemoteException e1) {
			e1.printStackTrace();
		} catch (OperationApplicationException e2) {
			e2.printStackTrace();
		}

		return false;
	}

	public static boolean deleteContactByNumber(ContentResolver cr,
			final String number) {
		// getContactID returns -1 both when no row matches and when the query fails, so both cases
		// end here as false.
		final long id = getContactID(cr, number);
		if (id == -1) {
			return false;
		}
		return deleteContactById(cr, id);
	}

	/**
	 * Returns a cursor already positioned on the first matching row, or null when the number is
	 * empty or nothing matches. The caller owns the cursor and must close it.
	 */
	public static Cursor findByPhoneNumber(Context context, String number,
			boolean search0down) {
		if (TextUtils.isEmpty(number)) {
			return null;
		}

		Uri uri = Uri.withAppendedPath(
				ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
				Uri.encode(number));

		Cursor cursor = findMatchingPhoneCursor(context, number, uri);
		if (cursor != null) {
			return cursor;
		}

		// The filter URI can miss numbers stored in another format, so this full pass over every
		// phone row checks each one with the same comparison.
		cursor = findMatchingPhoneCursor(context, number,
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
		return cursor;
	}

	/**
	 * A row matches when the number equals either the stored NUMBER or NORMALIZED_NUMBER, as
	 * judged by UtilContacts.isEqualPhoneNumber. A cursor with no match is closed here, so only a
	 * positioned, matching cursor ever leaves this method.
	 */
	private static Cursor findMatchingPhoneCursor(final Context context,
			final String number, final Uri inUri) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					inUri,
					new String[] {
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
							ContactsContract.Contacts.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.NUMBER,
							ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER },
					null,
					null,
					ContactsContract.Contacts.DISPLAY_NAME
							+ " ASC");

			if (cursor != null) {
				int numberIndex = cursor
						.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
				int normalizedNumberIndex = cursor
						.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);

				while (cursor.moveToNext()) {
					if (UtilContacts.isEqualPhoneNumber(context, number,
							cursor.getString(numberIndex))
							|| UtilContacts.isEqualPhoneNumber(context, number,
									cursor.getString(normalizedNumberIndex))) {
						// The matching cursor stays open for the caller.
						return cursor;
					}

				}
			}

			if (cursor != null) {
				cursor.close();
			}
			return null;

		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		} catch (Throwable t) {
			if (cursor != null) {
				cursor.close();
			}
			throw t;
		}
	}

	/**
	 * Query phone contacts by display name, all of them if findby is empty.
	 * @param findby display name or its beginning
	 * @param equal true to match the whole display name
	 */
	public static Cursor getContactCursor(ContentResolver cr,
			final String findby, final boolean equal) {
		final String[] PROJECTION = new String[] {
				ContactsContract.Data.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
				ContactsContract.Contacts.LOOKUP_KEY };

		try {
			String where = null;
			String[] whereArgs = null;
			// A null or empty search text leaves the selection null, so every phone row is
			// returned. For example, findby "Ann" with equal false binds "Ann%", which matches
			// "Anna" and "Annette". Any % or _ inside findby also acts as a LIKE wildcard.
			if (findby == null || findby.equals("")) {
				where = null;
			} else if (equal) {
				where = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
						+ "=?";
				whereArgs = new String[] { findby };
			} else {
				where = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
						+ " like ?";
				whereArgs = new String[] { findby + "%" };
			}

			String orderBy = ContactsContract.Contacts.DISPLAY_NAME
					+ " ASC";

			return cr
					.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							PROJECTION, where, whereArgs, orderBy);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Cursor getContactCursorByNumberOrName(
			ContentResolver cr, final String query) {
		final String[] PROJECTION = new String[] {
				ContactsContract.Data.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
				ContactsContract.Contacts.HAS_PHONE_NUMBER };

		// UPPER on both sides makes the name test ignore letter case. The two number columns are
		// compared with a plain LIKE.
		final String selection = "UPPER("
				+ ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
				+ ") LIKE " + "UPPER(?) " + "OR "
				+ ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ? "
				+ "OR "
				+ ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER
				+ " LIKE ?";
		// Each of the three placeholders gets the same argument, built by PrefKeys.join from "%",
		// the query and "%".
		final String[] selectionArgs = new String[] {
				PrefKeys.join("%", query, "%"),
				PrefKeys.join("%", query, "%"),
				PrefKeys.join("%", query, "%") };
		// The row cap rides on the sort order string because query has no separate limit
		// parameter. The provider adds this text after ORDER BY.
		final String sortOrder = ContactsContract.Contacts.DISPLAY_NAME
				+ " ASC " + "LIMIT 100";

		Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				PROJECTION, // Columms
				selection, // Selection
				selectionArgs, // Selection arguments
				sortOrder); // Sort order
		// Moving to the first row lets callers read at once. On an empty result, moveToFirst just
		// returns false, and that result is ignored.
		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}

	private static long getContactID(ContentResolver cr, final String number) {
		Uri uri = Uri
				.withAppendedPath(
						ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
						Uri.encode(number));
		Cursor contact = null;
		String[] projection = { ContactsContract.CommonDataKinds.Phone.CONTACT_ID };
		try {
			// A null cursor makes moveToFirst throw, and the catch below turns that into -1. Only
			// the first matching row's contact id is used.
			contact = cr.query(uri, projection, null, null, null);
			if (contact.moveToFirst()) {
				return contact.getLong(contact
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (contact != null)
				contact.close();
		} finally {
			if (contact != null)
				contact.close();
		}
		return -1;
	}

	public static byte[] getContactPhoto(final Context context,
			final String number) {
		String projection[] = { ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID };
		Uri phoneUri = Uri.withAppendedPath(
				ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
				Uri.encode(number));
		Cursor c = context.getContentResolver().query(phoneUri, projection,
				null, null, null);

		String ContactId = null;
		if (c != null) {
			// Each matching row overwrites ContactId, so the last row's contact is the one whose
			// photo is read.
			while (c.moveToNext()) {
				int columnIndex = c
						.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
				ContactId = c.getString(columnIndex);
			}
			c.close();
		}

		byte[] photo = null;
		// When no contact matched, ContactId is still null and new Long throws. Any failure in
		// this block is printed and leaves photo null. The stream gives the contact's thumbnail
		// photo.
		try {
			// Get the contact photograph...
			Uri myUri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, new Long(ContactId));

			InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
					context.getContentResolver(), myUri);
			if (input != null) {
				photo = UtilFile.readFromInputStream(input);
			}
			input.close();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return photo;
	}

	public static boolean insertContact(final Context context,
			final String name, final String number) {
		int rawContactInsertIndex = 0;
		ArrayList<ContentProviderOperation> contact = new ArrayList<ContentProviderOperation>();

		// Operation 0 inserts a raw contact with no account, so the contact is kept on the device
		// only.
		contact.add(ContentProviderOperation
				.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());

		// The back reference to index 0 fills RAW_CONTACT_ID with the id created by operation 0 in
		// this same batch. rawContactInsertIndex must stay equal to that insert's position in the
		// list.
		contact.add(ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
						rawContactInsertIndex)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(
						ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
						name).build());

		ContentProviderOperation.Builder op = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(
						ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
						rawContactInsertIndex)
				.withValue(
						ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
				.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		// The normalized number is added only when one can be derived; otherwise the column is
		// left unset.
		ContactHelper.setNormalizedNumber(context, op, number);

		contact.add(op.build());
		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
					contact);
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Get E164 representation of provided phone number.
	 *
	 * @param phone
	 * @return Normalised phone number or empty string if the country is unknown
	 */
	private static String normalizePhoneNumber(Context context, String phone) {
		// The country comes from the resource configuration's locale, not from the SIM or network.
		// For example, with country "US", "(650) 555-1234" becomes "+16505551234".
		// formatNumberToE164 returns null when it cannot format the number, and callers test the
		// result with TextUtils.isEmpty, which treats null as empty.
		String currentCountryISO = context.getResources().getConfiguration().locale
				.getCountry();
		if (!TextUtils.isEmpty(currentCountryISO)) {
			return PhoneNumberUtils.formatNumberToE164(phone,
					currentCountryISO);
		}
		return "";
	}

	/**
	 * Stores the result of UtilImage.compress for JPEG at quality 75 as the photo value, and
	 * returns the same builder so it can be chained.
	 */
	private static ContentProviderOperation.Builder setContactPhoto(
			final ContentProviderOperation.Builder op, final Bitmap photo) {
		return op.withValue(
				ContactsContract.CommonDataKinds.Photo.PHOTO,
				UtilImage.compress(photo, Bitmap.CompressFormat.JPEG,
								75));
	}

	private static void setNormalizedNumber(Context context,
			final ContentProviderOperation.Builder op, final String rawNumber) {
		String normalized = normalizePhoneNumber(context, rawNumber);
		if (!TextUtils.isEmpty(normalized)) {
			op.withValue(
					ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
					normalized);
		}
	}

	/**
	 * Both updates match on contact id and mime type together. This way the name goes only into
	 * the structured-name row and the number into every phone row of that contact. The result is
	 * true whenever the batch runs, even if no rows matched.
	 */
	public static boolean updateContact(Context context,
			final long contactId, final String name, final String phone) {

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		ContentProviderOperation.Builder op = ContentProviderOperation
				.newUpdate(ContactsContract.Data.CONTENT_URI);

		String where = ContactsContract.Data.CONTACT_ID + "=? AND "
				+ ContactsContract.Data.MIMETYPE + "=?";
		op.withSelection(where, new String[] { String.valueOf(contactId),
				ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE });
		op.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
						name);

		ops.add(op.build());

		// A new builder is started so the name selection and value do not carry over into the
		// phone update.
		op = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);

		where = ContactsContract.Data.CONTACT_ID + "=? AND "
				+ ContactsContract.Data.MIMETYPE + "=?";
		op.withSelection(where, new String[] {
				String.valueOf(contactId),
				ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE });
		op.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
		setNormalizedNumber(context, op, phone);
		ops.add(op.build());

		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
					ops);
			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean updateContactPhoto(ContentResolver cr,
			long contactId, Bitmap photo) {
		try {

			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			ContentProviderOperation.Builder op = ContentProviderOperation
					.newUpdate(ContactsContract.Data.CONTENT_URI);
			String where = ContactsContract.Data.CONTACT_ID + "=? AND "
					+ ContactsContract.Data.MIMETYPE + "=?";
			op.withSelection(where, new String[] { String.valueOf(contactId),
					ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE });

			setContactPhoto(op, photo);
			ops.add(op.build());

			// Only an existing photo data row is updated and none is inserted. A contact without a
			// photo row gives a count of 0, and so returns false.
			return cr.applyBatch(ContactsContract.AUTHORITY, ops)[0].count > 0;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns false at once for a null bitmap, and, like updateContactPhoto, only changes an
	 * existing photo row. The quality value 75 has no effect for PNG, which is lossless. The row
	 * is also marked super primary.
	 */
	public static boolean updateContactPhoto1(ContentResolver cr,
			long contactId, Bitmap photo) {

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		if (photo != null) {
			photo.compress(Bitmap.CompressFormat.PNG, 75, stream);
			ops.add(ContentProviderOperation
					.newUpdate(ContactsContract.Data.CONTENT_URI)
					.withSelection(
							ContactsContract.Data.CONTACT_ID + "=? AND "
									+ ContactsContract.Data.MIMETYPE + "=?",
							new String[] { String.valueOf(contactId),
									ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE })
					.withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
					.withValue(
							ContactsContract.CommonDataKinds.Photo.PHOTO,
							stream.toByteArray())
					.build());
			try {
				stream.flush();
				return cr.applyBatch(ContactsContract.AUTHORITY, ops)[0].count > 0;
			} catch (Throwable t) {
				t.printStackTrace();
			}

		}
		return false;
	}

	public static byte[] getContactPhoto(Context context, long contactId) {
		Uri contactPhotoUri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, contactId);

		Uri photoUri = Uri.withAppendedPath(contactPhotoUri,
				ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

		// The photo sub-directory of the contact URI holds at most the contact's primary photo
		// row. Column 0 is the only projected column, PHOTO.
		Cursor contact = context.getContentResolver().query(photoUri,
				new String[] { ContactsContract.Contacts.Photo.PHOTO },
				null, null, null);
		if (contact == null) {
			return null;
		}

		try {

			if (contact.moveToFirst()) {
				byte[] b = contact.getBlob(0);
				return b;
			}
		} finally {
			// The finally block closes the cursor after the blob has been copied out, and also on
			// the early return.
			contact.close();
		}
		return null;
	}
	
	/**
	 * Returns every phone row of one contact in provider order, or null if the query throws. The
	 * caller must close the cursor.
	 */
	public static Cursor getContactCursor(ContentResolver cr, long contactId) {
		final String[] PROJECTION = new String[] {
				ContactsContract.Data.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
				ContactsContract.Contacts.LOOKUP_KEY };
		try {

			String where = ContactsContract.Data.CONTACT_ID + "=?";
			String[] selectionArgs = new String[] { String.valueOf(contactId) };
			return cr
					.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							PROJECTION, where, selectionArgs, null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
