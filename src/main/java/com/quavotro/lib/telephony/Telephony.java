package com.quavotro.lib.telephony;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.text.TextUtils;

import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.quavotro.lib.utils.core.UtilString;

import java.util.Locale;

/**
 * Adds Aero2 SIM-slot and APN checks, and mobile data switching that keeps the hotspot running, on
 * top of PhoneInfo.
 */
public class Telephony extends PhoneInfo {

	public static final String APN_AERO2 = "darmowy";
	public static final String OPERATOR_NAME_AERO2_TO_LOWER = "aero2";

	/**
	 * Czy jest uruchomiona karta firmy Aero2 na drugim slocie (karcie SIM) (true) czy
	 * nie (false).
	 */
	protected boolean isAero2OnSim2;

	public Telephony(Context context, boolean cellLocation, boolean signalStrength, boolean serialNumbers,
			boolean phoneNumber) {
		super(context, cellLocation, signalStrength, serialNumbers, phoneNumber);
	}

	public static int getBatteryLevel(Context context) {
		try {
			Intent batteryIntent = UtilSystemAndroid.registerBroadcastReceiver(context, null, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED), true);
			int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			// Integer percentage: level 45 with scale 50 gives 90, and division truncates. A null
			// intent or a zero scale throws and lands in the catch, so -1 means the level is
			// unknown.
			return (level * 100) / scale;
		}
		catch (Throwable t) {
			return -1;
		}
	}

	/**
	 * Zwraca stan połączenia sieciowego. Dodatkowo oznacza, czy karta Aero 2
	 * znajduje się na drugim slocie.
	 */
	@Override
	public int getConnectionState() {
		int connectionState = super.getConnectionState();

		// Nazwa bieżącego operatora nie zawiera "aero2" - karta Aero 2 jest oznaczana
		// jako znajdująca się na drugim slocie.
		if (!TextUtils.isEmpty(operatorName)
				&& operatorName.toLowerCase(Locale.getDefault()).indexOf(OPERATOR_NAME_AERO2_TO_LOWER) == -1) {
			// Nothing in this class clears the flag, so once set it stays set for this object.
			isAero2OnSim2 = true;
		}

		return connectionState;
	}

	/**
	 * Sprawdza czy karta firmy Aero 2 jest na pierwszym slocie karty SIM.
	 * @return true, jeżeli brak drugiej karty SIM lub karta Aero 2 nie została
	 *         oznaczona jako druga. False w każdym innym razie.
	 */
	public boolean isAero2OnSim1() {
		// Without a second IMEI the device counts as single-SIM, so the answer is true whatever
		// the flag says.
		if (!TextUtils.isEmpty(imeiSIM2)) return !isAero2OnSim2;

		return true;
	}

	public boolean isApnAero2() {
		NetworkInfo networkInfo = managerConnectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (networkInfo != null) {
			String extraInfo = networkInfo.getExtraInfo();
			// The mobile network's extra info is lowercased and searched for the lowercase APN
			// constant. No mobile network or empty extra info gives false.
			if (!TextUtils.isEmpty(extraInfo)
					&& extraInfo.toLowerCase(Locale.getDefault()).indexOf(APN_AERO2) != -1) return true;
		}

		return false;
	}

	public boolean isOperatorNameAero2() {
		return !UtilString.isEmpty(operatorName)
				&& operatorName.toLowerCase(Locale.getDefault()).indexOf(OPERATOR_NAME_AERO2_TO_LOWER) != -1;
	}

	public void setDataConnectivity(boolean enabled) throws Throwable {
		TelephonyReflection.setDataConnectivity(managerTelephony, enabled, false);
	}

	public void setMobileDataEnabled(boolean enabled, boolean manageHotspot) throws Throwable {
		// The hotspot goes off before mobile data goes down, and the flag records that it must
		// come back. If the data call below throws, the flag stays true, so a later enable still
		// restores the hotspot.
		if (manageHotspot && !enabled && TelephonyReflection.isWiFiApEnabled(context)) {
			// Uruchom restart <Mobile Hotspot> jeżeli <Mobile Hotspot> jest uruchomiony w tle.
			TelephonyReflection.setWiFiApEnabled(context, false);
			isHotspotRestarting = true;
		}
		TelephonyReflection.setMobileDataEnabled(managerConnectivity, enabled, false);
		// The restore depends only on the flag, not on manageHotspot. The flag is cleared before
		// the restart, so a failed restart is not retried.
		if (isHotspotRestarting && enabled && !TelephonyReflection.isWiFiApEnabled(context)) {
			isHotspotRestarting = false;
			TelephonyReflection.setWiFiApEnabled(context, true);
		}
	}

	/**
	 * Same hotspot handling as setMobileDataEnabled, but data is switched through the
	 * ConnectivityManager method instead of its internal service.
	 */
	public void setMobileDataEnabled1(boolean enabled, boolean manageHotspot) throws Throwable {
		if (manageHotspot && !enabled && TelephonyReflection.isWiFiApEnabled(context)) {
			// Uruchom restart <Mobile Hotspot> jeżeli <Mobile Hotspot> jest uruchomiony w tle.
			TelephonyReflection.setWiFiApEnabled(context, false);
			isHotspotRestarting = true;
		}
		TelephonyReflection.setMobileDataEnabled1(context, enabled, false);
		if (isHotspotRestarting && enabled && !TelephonyReflection.isWiFiApEnabled(context)) {
			isHotspotRestarting = false;
			TelephonyReflection.setWiFiApEnabled(context, true);
		}
	}

	public void setNetworkFeature(boolean enabled) throws Throwable {
		TelephonyReflection.setNetworkFeature(managerConnectivity, enabled, false);
	}

	public void setRadio(boolean enabled) throws Throwable {
		TelephonyReflection.setRadio(managerConnectivity, enabled, false);
	}


}
