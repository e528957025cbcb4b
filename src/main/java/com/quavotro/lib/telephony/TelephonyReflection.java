/*
 * Reaches hidden Android telephony, connectivity and Wi-Fi methods by reflection to read and
 * switch mobile data, radio, hotspot and per-slot SIM values, and can dump a class's public
 * members as text. Most setters take a test flag: when true they still resolve the method and make
 * it accessible but skip the invoke, so a missing method surfaces as a thrown Throwable without
 * changing device state. checkSupportMethods relies on that to fill the static isExists flags. The
 * connectivity setters share one path: read ConnectivityManager's private mService field, find the
 * method on the runtime class of the object it holds, then invoke it.
 */
package com.quavotro.lib.telephony;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Klasa umożliwiająca użycie refleksji do metod i funkcjonalności systemowych
 * sterujących telefonem, które nie są dostępne z poziomu API.
 */
public class TelephonyReflection {

	/**
	 * Each flag stays false until checkSupportMethods sees the matching lookup succeed; they are
	 * static, so every caller in the process shares them, and nothing here resets them to false.
	 */
	public static boolean isExistsMethodIsWiFiApEnabled;
	public static boolean isExistsMethodSetDataConnectivity;
	public static boolean isExistsMethodSetMobileDataEnabled;
	public static boolean isExistsMethodSetMobileDataEnabled1;
	public static boolean isExistsMethodSetNetworkFeature;
	public static boolean isExistsMethodSetRadio;

	/**
	 * Every probe sits in its own try block, so one failure never skips the rest, and any
	 * Throwable just leaves that flag false. isWiFiApEnabled has no test mode, so its probe really
	 * queries hotspot state; setConnectionSIM and setPowerSIM have no flag and are not probed.
	 */
	public static void checkSupportMethods(Context context, ConnectivityManager managerConnectivity,
			TelephonyManager managerTelephony) {
		try {
			TelephonyReflection.isWiFiApEnabled(context);
			isExistsMethodIsWiFiApEnabled = true;
		}
		catch (Throwable t) { }
		try {
			TelephonyReflection.setMobileDataEnabled(managerConnectivity, true, true);
			isExistsMethodSetMobileDataEnabled = true;
		}
		catch (Throwable t) { }
		try {
			TelephonyReflection.setMobileDataEnabled1(context, true, true);
			isExistsMethodSetMobileDataEnabled1 = true;
		}
		catch (Throwable t) { }
		try {
			TelephonyReflection.setDataConnectivity(managerTelephony, true, true);
			isExistsMethodSetDataConnectivity = true;
		}
		catch (Throwable t) { }
		try {
			TelephonyReflection.setRadio(managerConnectivity, true, true);
			isExistsMethodSetRadio = true;
		}
		catch (Throwable t) { }
		try {
			TelephonyReflection.setNetworkFeature(managerConnectivity, true, true);
			isExistsMethodSetNetworkFeature = true;
		}
		catch (Throwable t) { }
	}

	public static boolean getSIMStateBySlot(TelephonyManager telephonyManager, String methodName, int slot) throws GeminiMethodNotFoundException {
		try {
			// Class.forName on the runtime class name gives the class of the actual instance, so
			// getMethod also finds public methods that exist only on a subclass of
			// TelephonyManager.
			Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
			Class<?>[] parameter = new Class[1];
			parameter[0] = int.class;
			Method getSimStateGeminiMethod = telephonyClass.getMethod(methodName, parameter);
			Object[] obParameter = new Object[1];
			obParameter[0] = slot;
			Object ob_phone = getSimStateGeminiMethod.invoke(telephonyManager, obParameter);
			if (ob_phone != null) {
				// The result is read through toString and parseInt, so it must print as an
				// integer; a non-numeric value throws and is reported like a missing method. For
				// example, a result equal to SIM_STATE_READY gives true; any other state gives
				// false.
				int simState = Integer.parseInt(ob_phone.toString());
				return simState == TelephonyManager.SIM_STATE_READY;
			}
		} catch (Throwable t) {
			// Lookup failures, invocation errors and parse errors all become
			// GeminiMethodNotFoundException carrying only the method name.
			throw new GeminiMethodNotFoundException(methodName);
		}

		// Reached only when the method exists but returned null.
		return false;
	}

	/**
	 * Pobiera stan przełącznika Dane komórkowe / Dane mobilne (ang. 'Mobile data').
	 * @return Stan <Mobile Data>. True (włączony) / false (wyłączony).
	 */
	public static boolean getStateMobileData(TelephonyManager telephonyManager) throws Throwable {
		// getDeclaredMethod sees only methods declared on that exact runtime class, not inherited
		// ones; setAccessible lets a non-public one be called, and a null result would fail when
		// unboxed.
		Method method = Class.forName(telephonyManager.getClass().getName()).getDeclaredMethod("getMobileDataEnabled");
		method.setAccessible(true);
		return (Boolean) method.invoke(telephonyManager);
	}

	/**
	 * Same lookup as getSIMStateBySlot, but the result is returned as text without checking it; a
	 * null result gives null.
	 */
	public static String getValueBySlot(TelephonyManager telephonyManager, String methodName, int slot) throws GeminiMethodNotFoundException {
		try {
			Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
			Class<?>[] parameter = new Class[1];
			parameter[0] = int.class;
			Method getSimStateGeminiMethod = telephonyClass.getMethod(methodName, parameter);
			Object[] obParameter = new Object[1];
			obParameter[0] = slot;
			Object ob_phone = getSimStateGeminiMethod.invoke(telephonyManager, obParameter);
			if (ob_phone != null) {
				return ob_phone.toString();
			}
		} catch (Throwable t) {
			throw new GeminiMethodNotFoundException(methodName);
		}

		return null;
	}

	public static boolean isWiFiApEnabled(Context context) throws Throwable {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// The lookup is on the runtime class of the Wi-Fi service, and the call runs for real
		// every time, so callers must handle the thrown Throwable when the method is absent.
		Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
		method.setAccessible(true);
		return (Boolean) method.invoke(wifiManager);
	}

	public static String printClass(String classNameQualified) {
		StringBuffer sb = new StringBuffer();
		// The headers are appended only after Class.forName succeeds, so an unknown class name
		// yields an empty string rather than an exception.
		try {
			Class<?> c = Class.forName(classNameQualified);
			sb.append("\nFIELDS:\n");
			Field[] fs = c.getFields();
			for (int i = 0; i < fs.length; i++) {
				sb.append("\n");
				sb.append(fs[i]);
			}
			sb.append("\nMETHODS:\n");
			Method[] ms = c.getMethods();
			for (int i = 0; i < ms.length; i++) {
				sb.append("\n");
				sb.append(ms[i]);
			}
		} catch (ClassNotFoundException e) {
		}
		return sb.toString();
	}

	public static String printClassTelephony() {
		return printClass("android.telephony.TelephonyManager");
	}

	public static String printTelephonyManagerMethodNames(Context context) {
		StringBuffer sb = new StringBuffer();
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Each public method, inherited ones included, is printed together with the class that
		// declares it, which shows whether a method is vendor-specific or inherited.
		try {
			Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
			Method[] allMethods = telephonyClass.getMethods();
			for (int i = 0; i < allMethods.length; i++) {
				sb.append("\n");
				sb.append(allMethods[i]);
				sb.append(" declared by ");		//$NON-NLS-1$
				sb.append(allMethods[i].getDeclaringClass());
			}

		} catch (ClassNotFoundException e) {
		}
		return sb.toString();
	}

	public static int setConnectionSIM(TelephonyManager telephonyManager, int slot, boolean connect, boolean test)
			throws Throwable {
		Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
		Class<?> btSimapOperResponseClass = Class.forName("android.telephony.BtSimapOperResponse");
		Class<?>[] parameter = new Class[] { int.class, btSimapOperResponseClass };
		// Connecting calls the two-argument method with a BtSimapOperResponse built through its
		// public no-argument constructor; disconnecting calls a no-argument method and ignores
		// slot.
		if (connect) {
			Method method = telephonyClass.getDeclaredMethod("btSimapConnectSIM", parameter);
			method.setAccessible(true);
			Object[] obParameter = new Object[] { slot, parameter[1].getConstructor().newInstance() };
			// In test mode no call is made and Integer.MIN_VALUE comes back as a marker; a lookup
			// failure still throws first.
			return !test ? (Integer) method.invoke(telephonyManager, obParameter) : Integer.MIN_VALUE;
		}
		else {
			Method method = telephonyClass.getDeclaredMethod("btSimapDisconnectSIM");
			method.setAccessible(true);
			return !test ? (Integer) method.invoke(telephonyManager) : Integer.MIN_VALUE;
		}
	}

	/**
	 * Połącz lub rozłącz sieciową sesję komórkową poprzez ITelephony.
	 * @throws Throwable
	 */
	public static void setDataConnectivity(TelephonyManager telephonyManager, boolean enabled, boolean test)
			throws Throwable {
		// The internal ITelephony object comes from the private getITelephony method, and the
		// enable or disable method is then found on that object's own runtime class.
		Method method = Class.forName(telephonyManager.getClass().getName()).getDeclaredMethod("getITelephony");
		method.setAccessible(true);
		Object ITelephony = method.invoke(telephonyManager);

		Class<?> telephonyClass = Class.forName(ITelephony.getClass().getName());
		if (enabled) {
			Method enableDataConnectivityMethod = telephonyClass.getDeclaredMethod("enableDataConnectivity");
			enableDataConnectivityMethod.setAccessible(true);
			if (!test) {
				enableDataConnectivityMethod.invoke(ITelephony);
			}
		} else {
			Method disableDataConnectivityMethod = telephonyClass.getDeclaredMethod("disableDataConnectivity");
			disableDataConnectivityMethod.setAccessible(true);
			if (!test) {
				disableDataConnectivityMethod.invoke(ITelephony);
			}
		}

	}

	public static void setMobileDataEnabled(ConnectivityManager connectivityManager, boolean enabled, boolean test)
			throws Throwable {
		Class<?> conmanClass = Class.forName(connectivityManager.getClass().getName());
		// The private mService field holds the service object behind ConnectivityManager; the
		// method is looked up on that object's class, not on ConnectivityManager itself.
		Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
		iConnectivityManagerField.setAccessible(true);
		Object iConnectivityManager = iConnectivityManagerField.get(connectivityManager);
		Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
		Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled",
				boolean.class);
		setMobileDataEnabledMethod.setAccessible(true);
		if (!test) {
			setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
		}
	}

	public static void setMobileDataEnabled1(Context context, boolean enabled, boolean test)
			throws Throwable {
		ConnectivityManager connectivityManager = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Unlike setMobileDataEnabled, this looks the method up directly on ConnectivityManager
		// and uses the service taken from the context rather than a passed-in manager.
		Method dataConnSwitchmethod = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled",
				boolean.class);
		dataConnSwitchmethod.setAccessible(true);
		if (!test) {
			dataConnSwitchmethod.invoke(connectivityManager, enabled);
		}
	}

	public static void setNetworkFeature(ConnectivityManager connectivityManager, boolean enabled, boolean test)
			throws Throwable {
		Class<?> conmanClass = Class.forName(connectivityManager.getClass().getName());
		Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
		iConnectivityManagerField.setAccessible(true);
		Object iConnectivityManager = iConnectivityManagerField.get(connectivityManager);
		Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
		// Both branches pass TYPE_MOBILE and the feature string "enableHIPRI"; only the method
		// name, start or stop, differs.
		if (enabled) {
			Method setNetworkFeaturesMethod = iConnectivityManagerClass.getDeclaredMethod("startUsingNetworkFeature",
					int.class, String.class);
			setNetworkFeaturesMethod.setAccessible(true);
			if (!test) {
				setNetworkFeaturesMethod.invoke(iConnectivityManager, ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
			}
		} else {
			Method setNetworkFeaturesMethod = iConnectivityManagerClass.getDeclaredMethod("stopUsingNetworkFeature",
					int.class, String.class);
			setNetworkFeaturesMethod.setAccessible(true);
			if (!test) {
				setNetworkFeaturesMethod.invoke(iConnectivityManager, ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
			}
		}
	}

	public static int setPowerSIM(TelephonyManager telephonyManager, int slot, boolean powerOn, boolean test)
			throws Throwable {
		Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
		Class<?> btSimapOperResponseClass = Class.forName("android.telephony.BtSimapOperResponse");
		Class<?>[] parameter = new Class[] { int.class, btSimapOperResponseClass };
		if (powerOn) {
			Method method = telephonyClass.getDeclaredMethod("btSimapPowerOnSIM", parameter);
			method.setAccessible(true);
			// Powering on passes null as the response argument, while setConnectionSIM builds an
			// instance; powering off uses a no-argument method and ignores slot.
			Object[] obParameter = new Object[] { slot, null };
			return !test ? (Integer) method.invoke(telephonyManager, obParameter) : Integer.MIN_VALUE;
		}
		else {
			Method method = telephonyClass.getDeclaredMethod("btSimapPowerOffSIM");
			method.setAccessible(true);
			return !test ? (Integer) method.invoke(telephonyManager) : Integer.MIN_VALUE;
		}
	}

	public static void setRadio(ConnectivityManager connectivityManager, boolean turnOn, boolean test)
			throws Throwable {
		Class<?> conmanClass = Class.forName(connectivityManager.getClass().getName());
		Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
		iConnectivityManagerField.setAccessible(true);
		Object iConnectivityManager = iConnectivityManagerField.get(connectivityManager);
		Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
		// The radio is switched only for the TYPE_MOBILE network type, with turnOn passed straight
		// through.
		Method setRadioMethod = iConnectivityManagerClass.getDeclaredMethod("setRadio", int.class, boolean.class);
		setRadioMethod.setAccessible(true);
		if (!test) {
			setRadioMethod.invoke(iConnectivityManager, ConnectivityManager.TYPE_MOBILE, turnOn);
		}
	}

	/**
	 * Uruchamia lub wyłącza Mobile Hotspot (Połączenie hotspot).
	 * @param turnOn true - Uruchomi. False - Wyłączy.
	 * @throws Throwable
	 */
	public static void setWiFiApEnabled(Context context, boolean turnOn) throws Throwable {
		// getMethod finds only public methods, inherited ones included; there is no test mode, so
		// every call really switches the hotspot, and checkSupportMethods never probes this
		// method.
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
				.invoke(wifiManager, null, turnOn);
	}
}
