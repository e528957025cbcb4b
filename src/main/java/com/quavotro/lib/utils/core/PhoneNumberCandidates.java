/*
 * Indexes values by a seven-digit key taken from the end of each phone number, so lookups ignore
 * formatting and leading prefixes. Values with a key go into per-key lists; values without one go
 * into a short list that is added to every keyed lookup.
 */
package com.quavotro.lib.utils.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups values by the last seven digits of their phone numbers; values whose numbers
 * have fewer digits are always returned as candidates.
 */
public final class PhoneNumberCandidates<T> {

  private static final int SUFFIX_DIGITS = 7;

  private final Map<String, List<T>> bySuffix = new HashMap<>();
  private final List<T> shortNumbers = new ArrayList<>();
  private final List<T> all = new ArrayList<>();


  /**
   * Collects digits from right to left and skips other characters, so the key comes out reversed:
   * "+1 (555) 123-4567" gives "7654321". A null number, or one with fewer than seven digits, gives
   * null.
   */
  private static String suffix(String phoneNumber) {
    if (phoneNumber == null) {
      return null;
    }

    StringBuilder result = new StringBuilder(SUFFIX_DIGITS);
    for (int index = phoneNumber.length() - 1; index >= 0 && result.length() < SUFFIX_DIGITS; index--) {
      char character = phoneNumber.charAt(index);
      if (character >= '0' && character <= '9') {
        result.append(character);
      }
    }

    return result.length() == SUFFIX_DIGITS ? result.toString() : null;
  }


  public void add(String phoneNumber, T value) {
    all.add(value);
    String key = suffix(phoneNumber);
    if (key == null) {
      shortNumbers.add(value);
      return;
    }

    List<T> values = bySuffix.get(key);
    if (values == null) {
      values = new ArrayList<>();
      bySuffix.put(key, values);
    }
    values.add(value);
  }

  /**
   * A query with no key returns every value. When no merge is needed, the internal list itself is
   * returned, so later add calls show up in it.
   */
  public Iterable<T> get(String phoneNumber) {
    String key = suffix(phoneNumber);
    if (key == null) {
      return all;
    }

    List<T> values = bySuffix.get(key);
    if (values == null) {
      return shortNumbers;
    }
    if (shortNumbers.isEmpty()) {
      return values;
    }

    List<T> result = new ArrayList<>(values);
    result.addAll(shortNumbers);
    return result;
  }
}
