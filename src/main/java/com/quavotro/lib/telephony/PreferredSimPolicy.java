/*
 * Picks a slot code from those available: main unless noCredit, then default, then main
 * regardless, then a sole entry, else null. E.g. noCredit with both available returns default.
 */
package com.quavotro.lib.telephony;

import java.util.List;

public final class PreferredSimPolicy {
	private PreferredSimPolicy() {
	}

	public static <T> T select(final List<T> availableSlotCodes, final T mainSlotCode, final T defaultSlotCode,
							   final boolean noCredit) {
		if (!noCredit && mainSlotCode != null && availableSlotCodes.contains(mainSlotCode)) {
			return mainSlotCode;
		}
		if (defaultSlotCode != null && availableSlotCodes.contains(defaultSlotCode)) {
			return defaultSlotCode;
		}
		if (mainSlotCode != null && availableSlotCodes.contains(mainSlotCode)) {
			return mainSlotCode;
		}
		if (availableSlotCodes.size() == 1) {
			return availableSlotCodes.get(0);
		}
		return null;
	}
}
