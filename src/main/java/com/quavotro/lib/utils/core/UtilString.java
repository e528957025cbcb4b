/*
 * Static helpers for text: date, duration, distance and file-size formatting, regex validation of
 * user input, and simple conversions of arrays and maps to delimited text or JSON. Several methods
 * come in pairs that must stay in step: createArrayStr/parseArrayStr,
 * createHashMapStr/parseHashMap, createHashMapJson/parseHashMapJson, encodeBase64/decodeBase64 and
 * compressText/decompressText, where compression is GZIP followed by Base64. The class keeps no
 * state between calls beyond read-only tables and patterns. Date formatters are built on each call
 * with the default locale, so output language follows the device.
 */
package com.quavotro.lib.utils.core;

import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class UtilString {

	/**
	 * Parallel to ALPHABET_ASCII: toAscii replaces the character found at index i here with the
	 * character at the same index there, so both arrays must keep the same order and length when
	 * edited.
	 */
	private static final char[] ALPHABET_NON_ASCII = new char[] { '\u0105', '\u00E0', '\u00E1', '\u00E2', '\u00E3', '\u00E4', '\u00AA', '\u0104', '\u00C0', '\u00C1',
			'\u00C2', '\u00C3', '\u00C4', '\u0107', '\u00E7', '\u0106', '\u00C7', '\u0119', '\u00E8', '\u00E9', '\u00EA', '\u00EB', '\u0118', '\u00C8', '\u00C9', '\u00CA',
			'\u00CB', '\u00ED', '\u00EC', '\u00EE', '\u00EF', '\u00CD', '\u00CC', '\u00CE', '\u00CF', '\u0142', '\u0141', '\u0144', '\u00F1', '\u0143', '\u00D1', '\u00F3',
			'\u00F6', '\u00F5', '\u00F4', '\u00F2', '\u00F3', '\u00BA', '\u00D3', '\u00D2', '\u00D4', '\u00D5', '\u00D6', '\u00F9', '\u00FA', '\u00FB', '\u00FC', '\u00D9',
			'\u00DA', '\u00DB', '\u00DC', '\u015B', '\u015A', '\u00A7', '\u017A', '\u0179', '\u017C', '\u017B', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };

	private static final char[] ALPHABET_ASCII = new char[] { 'a', 'a', 'a', 'a', 'a', 'a', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'c', 'c', 'C', 'C', 'e', 'e', 'e', 'e',
			'e', 'E', 'E', 'E', 'E', 'E', 'i', 'i', 'i', 'i', 'I', 'I', 'I', 'I', 'l', 'L', 'n', 'n', 'N', 'N', 'o', 'o', 'o', 'o', 'o', 'o', 'O', 'O', 'O', 'O', 'O', 'O',
			'u', 'u', 'u', 'u', 'U', 'U', 'U', 'U', 's', 'S', 'S', 'z', 'Z', 'z', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };

	/**
	 * Pads to two digits with a leading zero, e.g. 5 gives "05" and 42 gives "42"; larger values
	 * are appended in full.
	 */
	private static void appendElapsedTime(StringBuilder stringBuilder, long value) {
		if (value < 10) {
			stringBuilder.append("0");
		}
		stringBuilder.append(value);
	}

	/**
	 * Ostawia w nr tylko znaki: od 0 do 9 oraz +.
	 * 
	 * @param number
	 * @return
	 */
	public static String cleanPhoneNumberForComparison(String number) {
		// The builder is created lazily at the first character that is neither a digit nor '+',
		// seeded with the prefix kept so far; if no such character exists, the original instance
		// is returned. Example: "+48 600-100" creates the builder at the space with "+48", and the
		// result is "+48600100".
		if (number == null) {
			return null;
		}

		StringBuilder sb = null;

		for (int i = 0; i < number.length(); i++) {
			char ch = number.charAt(i);
			boolean isNumber = ((ch >= '0' && ch <= '9') || ch == '+');
			if (isNumber) {
				if (sb != null) {
					sb.append(ch);
				}
			} else {
				if (sb == null) {
					sb = new StringBuilder(number.length());
					sb.append(number, 0, i);
				}
			}
		}

		if (sb == null) {
			return number;
		} else {
			return sb.toString();
		}
	}

	public static String compressText(String text) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The subclass exists only to reach the protected Deflater so the level can be raised;
		// setLevel must run before the first write to affect the output.
		MyGZIPOutputStream zip = new MyGZIPOutputStream(output);
		zip.setLevel(Deflater.BEST_COMPRESSION);
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.flush();
		// finish writes the GZIP trailer into the byte stream; the bytes are read only after this
		// and close, so the Base64 text holds a complete GZIP stream for decompressText.
		zip.finish();
		zip.close();

		return encodeBase64(output.toByteArray());
	}

	public static String[] createArray(List<String> list) {
		String[] arr = new String[list.size()];

		for (int i = 0; i < arr.length; i++) {
			arr[i] = list.get(i);
		}

		return arr;
	}

	public static String createArrayStr(String[] arr) {
		return createArrayStr(arr, "|");
	}

	/**
	 * A null array gives "", and null elements are appended as "null". parseArrayStr splits on the
	 * same delimiter, so values must not contain it.
	 */
	public static String createArrayStr(String[] arr, String delimiter) {
		StringBuilder sb = new StringBuilder();
		if (arr != null) {
			boolean firstTime = true;
			for (String value : arr) {
				if (!firstTime) {
					sb.append(delimiter);
				}
				firstTime = false;
				sb.append(value);
			}
		}

		return sb.toString();

	}

	public static String createArrayStr(List<String> list) {
		return createArrayStr(list, "|");
	}

	public static String createArrayStr(List<String> list, String delimiter) {
		String[] array = createArray(list);
		return createArrayStr(array, delimiter);
	}

	public static String createHashMapJson(HashMap<String, Object> hashMap) {
		if (hashMap == null) {
			// A null map is treated as empty, giving "{}".
			hashMap = new HashMap<>();
		}

		Iterator<String> it = hashMap.keySet().iterator();
		JSONObject jsonObject = new JSONObject();
		try {
			while (it.hasNext()) {
				String key = it.next();
				jsonObject.put(key, hashMap.get(key));
			}

		} catch (Exception e) {
			// If JSONObject.put throws, the keys already added are still returned.
			e.printStackTrace();

		}

		return jsonObject.toString();
	}

	/**
	 * Produces "key#value" pairs joined by '$', e.g. {a=1, b=2} becomes "a#1$b#2" in the map's
	 * iteration order; keys or values containing '#' or '$' will not parse back through
	 * parseHashMap.
	 */
	public static String createHashMapStr(HashMap<String, Object> hashMap) {
		StringBuilder sb = new StringBuilder();
		Iterator<String> it = hashMap.keySet().iterator();
		while (it.hasNext()) {
			if (sb.length() > 0) {
				sb.append(DELIMITER_DOLLAR);
			}
			String key = it.next();
			sb.append(key);
			sb.append(DELIMITER_NUMBER);
			sb.append(hashMap.get(key));

		}

		return sb.toString();
	}

	/**
	 * Each argument goes through String.valueOf, so null arguments appear as "null"; a null array
	 * yields "".
	 */
	public static String createParams(Object[] args, String delim) {
		StringBuffer sb = new StringBuffer();
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				if (i > 0) {
					sb.append(delim);
				}
				sb.append(String.valueOf(args[i]));
			}
		}
		return sb.toString();
	}

	/**
	 * Only text longer than len is cut, and the suffix is added after the len kept characters, so
	 * the result can be longer than len. Example: cut("abcdef", 3, "...") gives "abc...".
	 */
	public static String cut(String text, int len, String suffix) {
		StringBuffer sb = new StringBuffer(text);
		boolean hasCut = (sb.length() > len);

		if (hasCut) {
			sb.setLength(len);
			if (!isEmpty(suffix)) {
				sb.append(suffix);
			}
		}

		return sb.toString();
	}

	/**
	 * Odkodowanie tekstu z BASE64. Konwersja odbywa się z domyślnym kodowaniem znaków.
	 * 
	 * @param textBase64
	 * @return
	 */
	public static String decodeBase64(String textBase64) {
		// Null or empty input, for which decodeBase64Bytes returns null, is returned unchanged.
		// Bytes are turned into text with the platform default charset.
		byte[] data = decodeBase64Bytes(textBase64);
		if (data == null) {
			return textBase64;
		}
		return new String(data);
	}

	public static byte[] decodeBase64Bytes(byte[] data) {
		byte[] decoded = null;
		if (data != null && data.length > 0) {
			// Both branches decode the standard Base64 alphabet; the Android class serves API
			// levels below O, where java.util.Base64 is not available.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				decoded = Base64.decode(data, Base64.NO_WRAP);

			} else {
				java.util.Base64.Decoder decoder = java.util.Base64.getDecoder();
				decoded = decoder.decode(data);
			}
		}

		return decoded;
	}

	public static byte[] decodeBase64Bytes(String textBase64) {
		if (!isEmpty(textBase64)) {
			return decodeBase64Bytes(textBase64.getBytes());
		}

		return null;
	}

	/**
	 * Dekodowanie tekstu z formatu URL.
	 * 
	 * @param text
	 * @return
	 */
	public static String decodeUrl(String text) {
		try {
			return URLDecoder.decode(text, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		return null;
	}

	public static String decompressText(String text) throws IOException {
		byte[] data = decodeBase64Bytes(text);
		// Requires non-empty Base64 text holding GZIP data, such as compressText's output; for
		// null or empty text data is null here.
		InputStream in = new ByteArrayInputStream(data);
		InputStream gzipInputStream = new GZIPInputStream(in);

		byte[] buffer = new byte[2048];
		int len;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			// Reads in 2048-byte chunks until the GZIP stream reports end of data; closing in
			// finally also closes the wrapped byte stream.
			while ((len = gzipInputStream.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
		} finally {
			gzipInputStream.close();
		}

		byte[] decompressed = output.toByteArray();
		// Decoded as UTF-8 to match the encoding used in compressText.
		return new String(decompressed, StandardCharsets.UTF_8);
	}

	/**
	 * Kodowanie bajtów do postaci {@link Base64}. Dla pustych danych zwraca null.
	 * 
	 * @param data
	 * @return
	 */
	public static String encodeBase64(byte[] data) {
		byte[] encoded = null;
		if (data != null && data.length > 0) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				// NO_WRAP keeps the output on one line, matching the unwrapped output of the
				// java.util encoder.
				encoded = Base64.encode(data, Base64.NO_WRAP);

			} else {
				java.util.Base64.Encoder encoder = java.util.Base64.getEncoder();
				encoded = encoder.encode(data);
			}
			return new String(encoded);
		}

		return null;
	}

	/**
	 * Kodowanie czystego {@link String}a do postaci {@link Base64}. Konwersja przeprowadzana jest za pomocą domyślnego kodowania znaków.
	 * 
	 * @param text
	 * @return
	 */
	public static String encodeBase64(String text) {
		if (!isEmpty(text)) {
			// Converts with the platform default charset; null or "" is returned as given, not
			// turned into null.
			return encodeBase64(text.getBytes());
		}

		return text;
	}

	/**
	 * Kodowanie {@link String}a do formatu URL, zgodnie ze standardem UTF-8
	 * 
	 * @param text
	 * @return
	 */
	public static String encodeUrl(String text) {
		try {
			return URLEncoder.encode(text, "utf-8");
		} catch (UnsupportedEncodingException e) {

		}
		return null;
	}

	public static boolean equalsDigit(String numberStr) {
		// Returns true as soon as any character is a digit, so "ab1" gives true and "" gives
		// false. Character.isDigit also accepts non-ASCII digits.
		char[] data = numberStr.toCharArray();
		boolean isDigit = false;
		for (int i = 0; i < data.length; i++) {
			isDigit = Character.isDigit(data[i]);
			if (isDigit) {
				break;
			}
		}

		return isDigit;

	}

	public static String formatDate(long date, DateFormat dateFormat, boolean displayDayName) {
		StringBuffer sb = new StringBuffer();
		if (displayDayName) {
			// Prepends the full day name, e.g. DayMonthYear becomes "EEEE, dd.MM.yyyy".
			sb.append("EEEE, ");
		}
		sb.append(dateFormat.getPattern());
		SimpleDateFormat sdf = new SimpleDateFormat(sb.toString(), Locale.getDefault());
		return sdf.format(new Date(date));
	}

	public static String formatDateHumanReadable(long date, boolean displayTime) {
		// LLLL is the stand-alone month name, which differs from MMMM in languages that inflect
		// month names.
		String pattern = "EEEE dd. LLLL yyyy";
		if (displayTime) {
			pattern += " HH:mm:ss";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
		return sdf.format(new Date(date));
	}

	public static String formatDateTime(long data, boolean withDate, boolean sec, boolean withMillis, boolean americanDateFormat, boolean show24hr, boolean displayInitals) {
		StringBuffer sb = new StringBuffer();
		// The date part is added only when withDate is true; its order depends on
		// americanDateFormat.
		if (americanDateFormat) {
			if (withDate) {
				sb.append("MM/dd/yyyy ");
			}

		} else {
			if (withDate) {
				sb.append("dd.MM.yyyy "); // europejski format daty
			}
		}

		if (show24hr) {
			sb.append("HH:mm"); // format 24hr
		} else {
			sb.append("h:mm"); // format AM/PM hr
		}

		if (sec) {
			sb.append(":ss");
			// Milliseconds are added only together with seconds and joined with ':', giving e.g.
			// "HH:mm:ss:SSS".
			if (withMillis) {
				sb.append(":SSS");
			}
		}

		if (!show24hr) {
			// The AM/PM marker is only meaningful in 12-hour mode, so it is skipped for the
			// 24-hour pattern.
			if (displayInitals) {
				sb.append(" a");
			}
		}
		SimpleDateFormat sdf = new SimpleDateFormat(sb.toString(), Locale.getDefault());
		return sdf.format(new Date(data));
	}

	public static String formatDistance(int distanceInMeters) {
		StringBuffer sb = new StringBuffer();
		if (distanceInMeters < 1000) {
			// dystans wyrazony w m
			sb.append(distanceInMeters);
			// Each branch ends with a trailing space. Any value below 1000, including negative
			// ones, is shown in metres.
			sb.append(" m ");

		} else if ((distanceInMeters >= 1000) && (distanceInMeters < 10 * 1000)) {
			// dystans pomiedzy 1km - 10km wyrazony w km
			// i male czesci km (jezeli potrzebne)
			if (distanceInMeters % 1000 == 0) {
				// Whole kilometres between 1 and 10 are shown without decimals, e.g. 2000 gives "2
				// km ".
				sb.append(distanceInMeters / 1000);
				sb.append(" km ");

			} else {
				// One decimal place, e.g. 1500 gives "1.5 km "; String.format uses the default
				// locale, so the separator may be a comma.
				sb.append(String.format("%.1f", (double) distanceInMeters / 1000.0));
				sb.append(" km ");
			}

		} else if (distanceInMeters >= 10 * 1000) {
			// dystans od 10km wyrazony w km
			// bez dokladnienia koncowki
			sb.append(distanceInMeters / 1000);
			sb.append(" km ");
		}

		return sb.toString();
	}

	/**
	 * The input is in seconds. Example: 3725 gives hr 1, then 125 seconds left, min 2 and seconds
	 * 5, so "01:02:05"; 65 gives "01:05" because the hour field appears only when non-zero.
	 */
	public static String formatElapsedTime(long pTime) {
		long hr = 0;
		long min = 0;
		long seconds = pTime;

		if (seconds >= 3600) {
			hr = seconds / 3600;
			seconds -= 3600 * hr;
		}

		if (seconds >= 60) {
			min = seconds / 60;
			seconds -= 60 * min;
		}

		StringBuilder sb = new StringBuilder();
		if (hr > 0) {
			appendElapsedTime(sb, hr);
			sb.append(":");
		}
		appendElapsedTime(sb, min);
		sb.append(":");
		appendElapsedTime(sb, seconds);

		return sb.toString();
	}

	public static String formatFileSize(long size) {
		if (size <= 0)
			return "0";

		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		// The power of 1024 is found through logarithms. Example: 1536 gives
		// log10(1536)/log10(1024) of about 1.06, truncated to 1, so 1536/1024 = 1.5 formatted as
		// "1.5 KB".
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	public static String formatTime(long data, boolean show24hr, boolean displayInitals) {
		String pattern;
		if (show24hr) {
			pattern = "HH:mm"; // format 24hr

		} else {
			if (displayInitals)
				pattern = "h:mm a"; // format AM/PM hr

			else
				pattern = "h:mm"; // format AM/PM hr
		}

		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
		return sdf.format(new Date(data));
	}

	public static String formatTime(long diff) {
		// Formats as 12-hour clock time without the AM/PM marker.
		return formatTime(diff, false, false);
	}

	/**
	 * 
	 * @param diff liczba milisekund, o ile dluzej trwal jakis event.
	 * @param verbose jezeli true, to zostanie wyswietlony format (33 d 6 h 33 min), jezeli false, to format (HH:mm)
	 * @param showSeconds jezeli true, w formacie skroconym zostana dolaczone sekundy
	 * @return
	 */
	public static String formatTimeElapsed(long diff, boolean verbose, boolean showSeconds) {
		// Peels off days, hours, minutes and seconds in turn, leftover milliseconds are dropped.
		// Example: 90061000 ms gives 1 d, 1 h, 1 min, 1 s.
		long days = diff / (24 * 60 * 60 * 1000);
		diff -= days * (24 * 60 * 60 * 1000);

		long hours = diff / (60 * 60 * 1000);
		diff -= hours * (60 * 60 * 1000);

		long minutes = diff / (60 * 1000);
		diff -= minutes * (60 * 1000);

		long seconds = diff / 1000;

		StringBuffer sb = new StringBuffer();
		if (verbose) {
			if (days > 0) {
				sb.append(days);
				sb.append(" d ");
			}

			if (hours > 0) {
				sb.append(hours);
				sb.append(" h ");
			}

			if (minutes > 0) {
				sb.append(minutes);
				sb.append(" min ");
			}

			// Seconds are forced when nothing else was written, so 0 ms gives "0 s " rather than
			// "".
			if (seconds > 0 || sb.length() == 0) {
				sb.append(seconds);
				sb.append(" s ");
			}

		} else {
			if (days > 0) {
				// In the short form days are folded into hours, so the example 90061000 ms becomes
				// "25:01", or "25:01:01" with showSeconds. The hour field is omitted when zero.
				hours += days * 24;
			}

			if (hours > 0) {
				if (hours < 10) {
					sb.append("0");
				}
				sb.append(hours);
				sb.append(":");
			}

			if (minutes < 10) {
				sb.append("0");
			}
			sb.append(minutes);

			if (showSeconds) {
				sb.append(":");
				if (seconds < 10) {
					sb.append("0");
				}
				sb.append(seconds);
			}
		}

		return sb.toString();
	}

	public static String getDayOfMonth(long date, boolean useStandByMonthRepresentation) {
		String pattern;
		if (useStandByMonthRepresentation) {
			// LLLL picks the stand-alone month name, MMMM the form used inside a date.
			pattern = "LLLL d";

		} else {
			pattern = "d MMMM";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
		return sdf.format(new Date(date));
	}

	/**
	 * Linear scan that returns the first matching index, or -1 when the character has no ASCII
	 * replacement.
	 */
	private static int getIndexAscii(char c) {
		for (int i = 0; i < ALPHABET_NON_ASCII.length; i++) {
			if (c == ALPHABET_NON_ASCII[i]) {
				return i;
			}
		}

		return -1;
	}

	public static String getNameDayOfWeek(long date) {
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.getDefault());
		return sdf.format(new Date(date));
	}

	/**
	 * Skraca string do zadanych kryteriów.
	 * 
	 * @param txt
	 * @param maxLength
	 * @return
	 */
	public static String getTxtMaxLen(String txt, int maxLength) {
		// A null txt is appended as "null". Longer text is cut to maxLength and ".." is added, so
		// the result can be two characters over maxLength.
		StringBuffer sb = new StringBuffer();
		sb.append(txt);
		if (sb.length() > maxLength) {
			// jest tekst zbyt dlugu.
			// skroc
			sb.setLength(maxLength);
			sb.append("..");
		}

		return sb.toString();
	}

	public static boolean isArrayEquals(String[] arr, String valueToCompare) {
		boolean found = false;
		for (String value : arr) {
			// Calling equals on the argument lets null array elements be compared without failing.
			if (valueToCompare.equals(value)) {
				found = true;
				break;
			}
		}

		return found;
	}

	public static boolean isCompressed(byte[] compressed) {
		// GZIP_MAGIC is stored in the stream low byte first, so byte 0 is compared with its low
		// byte and byte 1 with its high byte. The array must hold at least two bytes. For
		// compressText output, decode the Base64 first.
		return (compressed[0] == (byte) (GZIPInputStream.GZIP_MAGIC)) && (compressed[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8));
	}

	/**
	 * Walidacja na to czy czy text jest pusty. Jesli text jest NULL, rowniez funkcja zwroci
	 * true.
	 * 
	 * @param text
	 * @return
	 *         - true, jesli text jest NULL lub ma zerowa dlugosc; false, jesli text
	 *         zawiera jakiekolwiek znaki (rowniez spacje)
	 */
	public static boolean isEmpty(String text) {
		return ((text == null) || (text.length() == 0));
	}

	public static boolean isEmptyElementOfArray(String[] arr) {
		boolean found = false;
		// True when any element is null or "".
		for (String value : arr) {
			if (isEmpty(value)) {
				found = true;
				break;
			}
		}

		return found;
	}

	private static boolean isPatternMatches(String pattern, String emailField) {
		// The pattern is compiled on every call and matches() requires the whole string to match.
		Pattern patternObject = Pattern.compile(pattern);
		Matcher matcher = patternObject.matcher(emailField);
		return matcher.matches();
	}

	/**
	 * Sprawdzenie, czy oba teksty sa niepuste i rowne.
	 * 
	 * @param message1 - pierwszy tekst
	 * @param message2 - drugi tekst
	 * @return Metoda zwraca true jesli wszystko sa rowne.
	 */
	public static boolean isUuidCorrect(String message1, String message2) {
		boolean answer = false;
		// Two empty or null strings never count as matching, even though they are equal.
		if (!isEmpty(message1) && !isEmpty(message2)) {
			answer = message1.equals(message2);
		}

		return answer;
	}

	/**
	 * Wzorzec dla adresu email: [a-z0-9\+\.\_\%\-\+]{1,256}
	 * \@[a-z0-9][a-z0-9\-]{0,64} (\.[a-z0-9][a-z0-9\-]{0,25})+
	 * 
	 * @param email
	 * @return
	 */
	public static boolean isValidEmail(String email) {
		if (isEmpty(email)) {
			return false;

		} else {
			final String pattern = "[a-z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-z0-9][a-z0-9\\-]{0,64}(\\.[a-z0-9][a-z0-9\\-]{0,25})+";
			return isPatternMatches(pattern, email);
		}
	}

	public static boolean isValidNumber(String number) {
		return isPatternMatches(PATTERN_NUMBER, number);
	}

	/**
	 * Prawidlowe haslo ma od 6 do 12 znakow, w tym co najmniej jedna litere i jedna cyfre.
	 * Dozwolone sa tez znaki specjalne !@#$%.
	 * Jezeli uzywane jest potwierdzenie hasla, trzeba uzyc metody {@link #isUuidCorrect(String, String)}
	 * 
	 * @param password
	 * @return
	 */
	public static boolean isValidPassword(String password) {
		// The lookaheads require at least one digit and one letter, so "abc123" passes and
		// "abcdef" fails.
		return (isEmpty(password)) ? false : isPatternMatches(PATTERN_PASSWORD, password);
	}

	/**
	 * Walidacja na numer telefonu.
	 * 
	 * @param tel
	 * @return
	 */
	public static boolean isValidPhoneNumber(String tel) {
		// Accepts an optional "+code", an optional "(area)" and then at least four digits, spaces,
		// dots or hyphens that start and end with a digit, e.g. "+48 (22) 123-45-67".
		return isPatternMatches(PATTERN_PHONE_NUMBER, tel);
	}

	/**
	 * Prawodłowy format username jest formatem alfanumerycznym, czyli liter (bez znaków
	 * specjalnych) i cyfr.
	 * W wypadku tworzenia konta gościa tylda jest złączona dozwolonym znakiem.
	 * 
	 * @param userName
	 * @param allowUsernameForGuest
	 * @return
	 */
	public static boolean isValidUserName(String userName, boolean allowUsernameForGuest) {
		if (isEmpty(userName)) {
			return false;

		}
		// The guest pattern differs only by also allowing '~'; both require 3 to 25 characters.
		return isPatternMatches((allowUsernameForGuest) ? PATTERN_USERNAME_GUEST : PATTERN_USERNAME_REGISTERED, userName);
	}

	/**
	 * Każdy znak zostaje zastąpiony znakiem podanym jako parametr.
	 */
	public static String mask(String text, char mask) {
		// Length is kept and every character is replaced; null or "" gives null.
		String result = null;
		if (!isEmpty(text)) {
			StringBuffer sb = new StringBuffer(text);
			for (int i = 0; i < sb.length(); i++) {
				sb.setCharAt(i, mask);
			}
			result = sb.toString();
		}

		return result;
	}

	public static String normalizePhoneNumber(String phone) {
		if (!isEmpty(phone)) {
			// Only hyphens and spaces are removed; '+', brackets and dots stay.
			phone = phone.replace("-", "");
			phone = phone.replace(" ", "");
		}

		return phone;
	}

	public static String[] parseArrayStr(String arrStr) {
		return parseArrayStr(arrStr, DELIMITER_VERTICAL_BAR);
	}

	public static String[] parseArrayStr(String arrStr, String delim) {
		if (isEmpty(arrStr)) {
			return new String[] {};
		}

		// The delimiter is quoted so that '|' is matched literally and not as regex alternation.
		// String.split drops trailing empty parts: "a||b" gives three elements but "a||" gives
		// one.
		String regexp = Pattern.quote(delim);
		String[] ar = arrStr.split(regexp);
		return ar;
	}

	public static HashMap<String, Object> parseHashMap(String hashMapStr) {
		// '$' is a regex metacharacter, hence the escape; empty parts from a leading or doubled
		// '$' are skipped.
		String[] pairs = hashMapStr.split("\\" + DELIMITER_DOLLAR);
		HashMap<String, Object> hashMap = new HashMap<>();
		for (String element : pairs) {
			if (element.isEmpty()) {
				continue;
			}
			// The limit -1 keeps an empty value, so "k#" maps k to "". Each non-empty part must
			// contain '#', and values are stored as strings, not as their original types.
			String[] pair = element.split("\\" + DELIMITER_NUMBER, -1);
			hashMap.put(pair[0], pair[1]);
		}

		return hashMap;
	}

	public static HashMap<String, Object> parseHashMapJson(String jsonStr) {
		HashMap<String, Object> hashMap = new HashMap<>();
		try {
			// Invalid JSON is printed and leaves an empty map; values keep the types the JSON
			// parser returns, such as nested objects or numbers.
			JSONObject jsonObj = new JSONObject(jsonStr);

			Iterator<String> it = jsonObj.keys();
			while (it.hasNext()) {
				String key = it.next();
				hashMap.put(key, jsonObj.get(key));

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return hashMap;
	}

	public static String stackToString(String prefix, Throwable e) {
		StringWriter sw = new StringWriter();
		if (!isEmpty(prefix)) {
			// The prefix is written before the PrintWriter is created; both write into the same
			// StringWriter, so the trace follows the prefix line.
			sw.append(prefix).append(":\n");
		}

		PrintWriter pw = new PrintWriter(sw);
		if (e != null) {
			e.printStackTrace(pw);
		} else {
			sw.append("Trowable is NULL!");
		}

		String stacktrace = sw.toString();
		return stacktrace;
	}

	/**
	 * Zwrócenie znaków typowo używanych w ascii w zależności od podanego argumentu wejściowego
	 * 
	 * @param text
	 * @return
	 */
	public static String toAscii(String text) {
		StringBuffer sb = new StringBuffer();
		if (!isEmpty(text)) {
			char[] buff = text.toCharArray();
			for (int i = 0; i < buff.length; i++) {
				// Characters without an entry, including plain ASCII letters, are copied
				// unchanged.
				int indexAscii = getIndexAscii(buff[i]);
				if (indexAscii != -1) {
					sb.append(ALPHABET_ASCII[indexAscii]);
				} else {
					sb.append(buff[i]);
				}
			}
		}

		return sb.toString();

	}

	public static String toUpperCase(String username) {
		if (!isEmpty(username)) {
			username = username.toUpperCase();
		}

		return username;
	}

	public static String toUpperCaseFirstLetter(String text) {
		if (!isEmpty(text)) {
			String firstLetter = text.substring(0, 1);
			// Only the first char is upper-cased with the default locale; the rest is left as is.
			String secondLetter = text.substring(1);
			firstLetter = firstLetter.toUpperCase();
			text = firstLetter + secondLetter;
		}

		return text;
	}

	public static final String DELIMITER_SEMICOLON = ";";
	public static final String DELIMITER_COMMA = ",";
	public static final String DELIMITER_COLON = ":";
	public static final String DELIMITER_VERTICAL_BAR = "|";
	public static final String DELIMITER_DOLLAR = "$";
	public static final String DELIMITER_NUMBER = "#";
	public static final String DELIMITER_AT = "@";
	public static final String PATTERN_EMAIL = "[a-z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-z0-9][a-z0-9\\-]{0,64}(\\.[a-z0-9][a-z0-9\\-]{0,25})+";
	private static final String PATTERN_USERNAME_GUEST = "^[a-zA-Z0-9_~-]{3,25}$";
	private static final String PATTERN_USERNAME_REGISTERED = "^[a-zA-Z0-9_-]{3,25}$";
	/**
	 * Three groups in sequence: optional country prefix, optional bracketed area code, then the
	 * main number.
	 */
	private static final String PATTERN_PHONE_NUMBER = "(\\+[0-9]+[\\- \\.]*)?" + "(\\([0-9]+\\)[\\- \\.]*)?" + "([0-9][0-9\\- \\.][0-9\\- \\.]+[0-9])";
	private static final String PATTERN_PASSWORD = "^(?=.*\\d)(?=.*[A-Za-z])[0-9A-Za-z!@#$%]{6,12}$";
	private static final String PATTERN_NUMBER = "[0-9]+";

	public static String formatDateTime(long data, boolean sec, boolean americanDateFormat, boolean show24hr, boolean displayInitals) {
		// Always includes the date and never milliseconds.
		return formatDateTime(data, true, sec, false, americanDateFormat, show24hr, displayInitals);
	}

	public static String formatDateTime(long data, boolean displaySeconds) {
		// Defaults to the date in dd.MM.yyyy order with a 24-hour clock.
		return formatDateTime(data, displaySeconds, false, true, false);
	}

	/**
	 * Each constant carries a SimpleDateFormat pattern that formatDate appends to the optional day
	 * name.
	 */
	public static enum DateFormat {
		DayMonthYear("dd.MM.yyyy"), // 0
		YearMonthDay("yyyy.MM.dd"), // 1
		MonthDayYear("MM/dd/yyyy"); // 2

		DateFormat(String pattern) {
			this.pattern = pattern;
		}

		private String pattern;

		public String getPattern() {
			return pattern;
		}
	}


	/**
	 * Lets callers change the compression level through the protected Deflater field inherited
	 * from DeflaterOutputStream.
	 */
	static class MyGZIPOutputStream extends GZIPOutputStream {

		public MyGZIPOutputStream(OutputStream out) throws IOException {
			super(out);
		}

		public void setLevel(int level) {
			def.setLevel(level);
		}
	}

}
