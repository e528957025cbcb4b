/*
 * Gathers telephony and connectivity facts for the device and turns phone-state callbacks into
 * calls on a PhoneListener. The constructor works in order: it checks that the telephony class
 * loads, obtains the system managers and up to two per-subscription managers, and registers for
 * cell location and signal strength events. It then reads the operator, country, phone number,
 * MCC/MNC, device IDs, SIM states and serial numbers into fields, several of them static and so
 * shared by every instance. Callbacks update cid, lac and coordinates, or compute a signal
 * percentage, and forward the result to the listener. destroy and removeListener stop the events.
 */
package com.quavotro.lib.telephony;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.quavotro.lib.utils.core.UtilString;

import java.util.List;
import java.util.Locale;

public class PhoneInfo extends PhoneStateListener {

	/**
	 * Set by checkSupport and cleared when the constructor throws. It gates registration in
	 * addListener, destroy and requestLocationUpdate. Because it is static, one instance's failure
	 * affects every other instance until isSupported runs the check again.
	 */
	protected static boolean supported = false;

	/**
	 * These static values are overwritten by each constructor run that passes the support check,
	 * so the last constructed instance wins. getConnectionState can also replace operatorName.
	 */
	public static String countryCode;
	public static String operatorName = "";
	public static String imeiSIM1;
	public static String sim1SerialNumber;
	public static String imeiSIM2;
	public static String sim2SerialNumber;
	public static String phoneNumber;

	public static final int STATE_NOT_CONNECTED = 0;
	public static final int STATE_MOBILE_CONNECTED = 1;
	public static final int STATE_WIFI_CONNECTED = 2;
	public static final int STATE_UNKNOWN = -1;

	protected ConnectivityManager managerConnectivity;
	protected TelephonyManager managerTelephony;
	protected TelephonyManager telephonyManager1;
	protected TelephonyManager telephonyManager2;
	protected Context context;
	protected NetMonSignalStrength netMonSignalStrength;

	/**
	 * Cached copy of the last getConnectionState result; it stays STATE_UNKNOWN until that method
	 * runs.
	 */
	public static int connectionState = STATE_UNKNOWN;

	protected double latitude;
	protected double longitude;
	/**
	 * Both stay -1 until a cell location arrives. CDMA updates set cid but leave lac unchanged.
	 */
	protected int cid = -1;
	protected int lac = -1;
	/**
	 * Parsed from the network operator string in the constructor. A later CDMA cell update can
	 * replace mnc with its network ID.
	 */
	protected int mcc;
	protected int mnc;
	protected boolean isHotspotRestarting;
	protected PhoneListener listener;
	protected boolean dualSim;
	protected boolean isSIM1Ready;
	protected boolean isSIM2Ready;
	/**
	 * Built as "cid/lac" on each cell update, e.g. "1234/-1" for a CDMA cell; null until the first
	 * update.
	 */
	protected String cidLac;
	/**
	 * Kept so refreshSignalStrength can replay the latest reading; null before the first callback.
	 */
	private SignalStrength lastSignalStrength;

	public PhoneInfo(Context context, boolean cellLocation, boolean signalStrength, boolean serialNumbers,
					 boolean phoneNumber) {
		// No listener is set, so events reach no callback until addListener is called.
		this(context, cellLocation, signalStrength, serialNumbers, phoneNumber, null);
	}

	public PhoneInfo(Context context, boolean cellLocation, boolean signalStrength, boolean serialNumbers,
					 boolean phoneNumber, PhoneListener listener) {

		// Only the application context is stored; later permission checks and SIM-state reads use
		// it.
		this.context = context.getApplicationContext();
		try {
			// Any Throwable during setup falls to the outer catch, which marks telephony
			// unsupported. Fields set before the failure keep their values.
			checkSupport();
			if(supported){

				managerConnectivity = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
				// Must come before setPhoneStateListener and readPhoneNumber, which both use the
				// per-subscription managers created here.
				initTelephonyManager();
				setPhoneStateListener(cellLocation, signalStrength);

				// The name is cleaned of null fragments. An empty name stores an empty string
				// rather than null.
				String networkOperatorName = managerTelephony.getNetworkOperatorName();
				if (UtilString.isEmpty(networkOperatorName)) {
					operatorName = "";
				} else {
					operatorName = getOperatorName(networkOperatorName);
				}

				countryCode = managerTelephony.getNetworkCountryIso();

				if(phoneNumber){
					readPhoneNumber();
				}

				// Assumes the first three characters are the MCC and the rest the MNC, so "26001"
				// gives mnc 1 and mcc 260. A parse failure leaves mcc and mnc at their previous
				// values.
				try{
					String operator = managerTelephony.getNetworkOperator();
					if(!TextUtils.isEmpty(operator)){
						int mccLength = 3;
						mnc = Integer.parseInt(operator.substring(mccLength, operator.length()));
						mcc = Integer.parseInt(operator.substring(0, mccLength));
					}
				}catch(Throwable t){
					Log.e(getClass().getSimpleName(), "network info error");
					t.printStackTrace();
				}

				// Must run before the serial numbers are read, because readSimSerialNumbers uses
				// isDualSIM to decide whether to query per slot.
				checkDualSim();
				if(serialNumbers){
					checkSimSerialNumber();
				}

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
					TelephonyReflection.checkSupportMethods(this.context, managerConnectivity, managerTelephony);
				}
			}
		}catch(Throwable t){
			supported = false;
			t.printStackTrace();
		}

		// A non-null listener re-registers for signal strengths, plus cell location when requested.
		// Without a listener the events registered above are kept.
		if (listener != null) {
			addListener(listener, cellLocation, true);
		}
	}

	/**
	 * Reads device IDs and SIM readiness, trying the Gemini slot methods first and the plain
	 * slot-indexed methods second. A value is replaced only when a call returns; a failure
	 * anywhere in a block silently keeps what was set so far. Dual SIM is decided solely by a
	 * non-empty second ID, so a device whose slot calls fail counts as single SIM.
	 */
	private void checkDualSim() {
		try{
			imeiSIM1 = null;
			imeiSIM2 = null;
			// This plain ID remains only if the slot lookups below throw before assigning.
			imeiSIM1 = managerTelephony.getDeviceId();
			// If the Gemini call for slot 0 succeeds but slot 1 throws, the plain methods are
			// tried for both slots. In that case slot 0 is overwritten again.
			try {
				// Urządzenie dwukartowe
				imeiSIM1 = TelephonyReflection.getValueBySlot(managerTelephony, "getDeviceIdGemini", 0);
				imeiSIM2 = TelephonyReflection.getValueBySlot(managerTelephony, "getDeviceIdGemini", 1);
			} catch (GeminiMethodNotFoundException e) {
				//Brak metod Gemini, próba standardowych metod z numerem slotu
				try {
					imeiSIM1 = TelephonyReflection.getValueBySlot(managerTelephony, "getDeviceId", 0);
					imeiSIM2 = TelephonyReflection.getValueBySlot(managerTelephony, "getDeviceId", 1);
				} catch (GeminiMethodNotFoundException e1) {
				}
			}
		}catch(Throwable t){

		}
		try{
			//SIM1
			isSIM1Ready = managerTelephony.getSimState() == TelephonyManager.SIM_STATE_READY;
			//SIM2
			isSIM2Ready = false;
			try {
				isSIM1Ready = TelephonyReflection.getSIMStateBySlot(managerTelephony, "getSimStateGemini", 0);
				isSIM2Ready = TelephonyReflection.getSIMStateBySlot(managerTelephony, "getSimStateGemini", 1);
			}catch (GeminiMethodNotFoundException e) {
				try {
					isSIM1Ready = TelephonyReflection.getSIMStateBySlot(managerTelephony, "getSimState", 0);
					isSIM2Ready = TelephonyReflection.getSIMStateBySlot(managerTelephony, "getSimState", 1);
				} catch (GeminiMethodNotFoundException e1) {
				}
			}
		}catch(Throwable t){

		}
		// For example, slot 1 returning "" or null yields false.
		dualSim = !TextUtils.isEmpty(imeiSIM2);
	}

	/**
	 * Both serial numbers are reset before reading. A SecurityException leaves both null, even if
	 * one was read before the throw.
	 */
	private void checkSimSerialNumber() {
		sim1SerialNumber = null;
		sim2SerialNumber = null;

		try {
			readSimSerialNumbers();
		} catch (SecurityException e) {
			sim1SerialNumber = null;
			sim2SerialNumber = null;
			return;
		}
	}

	/**
	 * Computes a starting percentage before any signal callback. It uses level -1, the same value
	 * used when no reading exists, together with the current SIM states.
	 */
	public static int getInitialSignalPercentage(Context context) {
		final int level = -1;
		return NetMonSignalStrength.getPercentage(level, readSimStates(context));
	}

	/**
	 * These counters come from TrafficStats and count since device boot. TrafficStats returns
	 * UNSUPPORTED when the device does not track them.
	 */
	public static long getMobileBytesReceived(){
		return TrafficStats.getMobileRxBytes();
	}

	public static long getMobileBytesSent(){
		return TrafficStats.getMobileTxBytes();
	}

	/**
	 * Removes literal null fragments next to commas. For example, "Op,null" and "null,Op" both
	 * become "Op", and "A, null" becomes "A". A null argument throws NullPointerException.
	 */
	private static String getOperatorName(String name) {
		name = name.replaceAll(",null", "");
		name = name.replaceAll(",NULL", "");
		name = name.replaceAll(", null", "");
		name = name.replaceAll(", NULL", "");
		name = name.replaceAll("null,", "");
		name = name.replaceAll("NULL,", "");
		return name;
	}

	public static long getTotalBytesReceived(){
		return TrafficStats.getTotalRxBytes();
	}

	public static long getTotalBytesSent(){
		return TrafficStats.getTotalTxBytes();
	}

	/**
	 * Only confirms that the TelephonyManager class can be loaded; it does not query hardware.
	 */
	private static void checkSupport() {
		try {
			Class.forName("android.telephony.TelephonyManager");
			supported = true;
		} catch (Throwable t) {
			supported = false;
		}
	}

	/**
	 * The first two active subscriptions, in list order, become telephonyManager1 and
	 * telephonyManager2, and any further ones are ignored. A missing permission for the
	 * subscription list leaves both null. Any other failure here reaches the
	 * constructor's catch and leaves netMonSignalStrength null.
	 */
	private void initTelephonyManager() {
		managerTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		TelephonyManager telephony = managerTelephony;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && telephony != null) {
			SubscriptionManager subscriptionManager = (SubscriptionManager) context
					.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
			List<SubscriptionInfo> subscriptions = null;
			try {
				subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
			} catch (SecurityException e) {
				Log.w(getClass().getSimpleName(), "subscription list not available", e);
			}
			if(subscriptions != null) {
				for (SubscriptionInfo subscriptionInfo : subscriptions) {
					int subscriptionId = subscriptionInfo.getSubscriptionId();
					if (telephonyManager1 == null) {
						telephonyManager1 = managerTelephony.createForSubscriptionId(subscriptionId);
					} else if (telephonyManager2 == null) {
						telephonyManager2 = managerTelephony.createForSubscriptionId(subscriptionId);
					}
				}
			}
		}
		// Created last, so any failure above leaves it null. runOnSignalStrengthsChanged then
		// reports level -1.
		netMonSignalStrength = new NetMonSignalStrength();
	}

	/**
	 * Retries the class check when the flag is false, so a flag cleared by a failed constructor
	 * can become true again here.
	 */
	public static boolean isSupported(){
		if(!supported){
			checkSupport();
		}
		return supported;
	}

	/**
	 * READ_SMS is enough, and so is READ_PHONE_NUMBERS from Android O. READ_PHONE_STATE counts
	 * only below Android R or when the app targets Q or lower. For example, an app targeting R on
	 * an R device with only READ_PHONE_STATE gets false.
	 */
	private boolean hasPhoneNumberPermission() {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
				|| context.getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.Q) {
			return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
		} else return false;
	}

	/**
	 * Starting from "" means a missing permission or a SecurityException leaves an empty string
	 * rather than a stale number. The default manager is asked first, then each subscription
	 * manager in turn while the result is empty.
	 */
	private void readPhoneNumber() {
		phoneNumber = "";
		if (!hasPhoneNumberPermission()) {
			return;
		}

		try {
			phoneNumber = managerTelephony.getLine1Number();
			if (TextUtils.isEmpty(phoneNumber) && telephonyManager1 != null) {
				phoneNumber = telephonyManager1.getLine1Number();
			}
			if (TextUtils.isEmpty(phoneNumber) && telephonyManager2 != null) {
				phoneNumber = telephonyManager2.getLine1Number();
			}
		} catch (SecurityException e) {
			phoneNumber = "";
		}
	}

	/**
	 * Starts from the plain serial number. When that is empty or the device is dual SIM, it asks
	 * per slot, Gemini methods first. A non-empty slot value replaces the stored one. Empty slot
	 * results keep the plain value for SIM1 and leave SIM2 as checkSimSerialNumber set it.
	 */
	private void readSimSerialNumbers() {
		sim1SerialNumber = managerTelephony.getSimSerialNumber();

		String snSIM1 = null;
		String snSIM2 = null;

		if (UtilString.isEmpty(sim1SerialNumber) || isDualSIM()) {
			try {
				snSIM1 = TelephonyReflection.getValueBySlot(managerTelephony, "getSimSerialNumberGemini", 0);
				snSIM2 = TelephonyReflection.getValueBySlot(managerTelephony, "getSimSerialNumberGemini", 1);
			} catch (GeminiMethodNotFoundException e1) {
				try {
					snSIM1 = TelephonyReflection.getValueBySlot(managerTelephony, "getSimSerialNumber", 0);
					snSIM2 = TelephonyReflection.getValueBySlot(managerTelephony, "getSimSerialNumber", 1);
				} catch (GeminiMethodNotFoundException e2) {
					//Can't get value
				}
			}
		}

		if (!UtilString.isEmpty(snSIM1)) {
			sim1SerialNumber = snSIM1;
		}

		if (!UtilString.isEmpty(snSIM2)) {
			sim2SerialNumber = snSIM2;
		}
	}

	/**
	 * From Android O, returns one state per slot, using getActiveModemCount from R and
	 * getPhoneCount before that; a zero count gives an empty array. On N and N_MR1 multi-slot
	 * devices with READ_PHONE_STATE, the default state comes first, then one entry per active
	 * subscription, so two subscriptions give three entries. Otherwise, or on any
	 * RuntimeException, it returns a single-element array.
	 */
	private static int[] readSimStates(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm == null) {
				return new int[]{TelephonyManager.SIM_STATE_UNKNOWN};
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				int slotCount;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					slotCount = tm.getActiveModemCount();
				} else {
					slotCount = tm.getPhoneCount();
				}
				int[] simStates = new int[slotCount];
				for (int i = 0; i < slotCount; i++) {
					simStates[i] = tm.getSimState(i);
				}
				return simStates;
			}

			int telephonySimState = tm.getSimState();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
					&& tm.getPhoneCount() > 1
					&& ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
				if (subscriptionManager != null) {
					List<SubscriptionInfo> activeSubscriptions = subscriptionManager.getActiveSubscriptionInfoList();
					if (activeSubscriptions != null && !activeSubscriptions.isEmpty()) {
						int[] simStates = new int[activeSubscriptions.size() + 1];
						simStates[0] = telephonySimState;
						for (int i = 0; i < activeSubscriptions.size(); i++) {
							simStates[i + 1] = tm.createForSubscriptionId(activeSubscriptions.get(i).getSubscriptionId()).getSimState();
						}
						return simStates;
					}
				}
			}
			return new int[]{telephonySimState};
		} catch (RuntimeException e) {
			Log.w("PhoneInfo", "Nie można odczytać aktualnego stanu kart SIM", e);
			return new int[]{TelephonyManager.SIM_STATE_UNKNOWN};
		}
	}

	/**
	 *Wywoływać tylko wtedy, gdy zmieni się komórka
	 */
	private void runCellLocationChanged(CellLocation location) {
		try {
			// For CDMA, the raw base station coordinates are stored without conversion, and only
			// when they are not Integer.MAX_VALUE. A network ID other than -1 replaces mnc.
			if(location instanceof CdmaCellLocation) {
				CdmaCellLocation cdmacell = (CdmaCellLocation)location;
				cid = cdmacell.getBaseStationId();
				int lat = cdmacell.getBaseStationLatitude();
				if(lat != Integer.MAX_VALUE){
					latitude = lat;
				}
				int longi = cdmacell.getBaseStationLongitude();
				if(longi != Integer.MAX_VALUE ){
					longitude = longi;
				}
				int networkId = cdmacell.getNetworkId();
				if(networkId != -1){
					mnc = networkId;
				}
			}else if(location instanceof GsmCellLocation) {
				GsmCellLocation gsmcell = (GsmCellLocation)location;
				cid = gsmcell.getCid();
				lac = gsmcell.getLac();
			}

			// The listener is notified even for other CellLocation types, in which case it gets
			// the previous values.
			if(listener != null){
				listener.onPhoneCellLocationChanged(cid, lac, latitude, longitude);
			}

			// Updated after the callback, so a listener that calls getCidLac during the callback
			// sees the old pair.
			cidLac = cid + "/" + lac;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers this object with the default manager and, from Android N, with each
	 * per-subscription manager, using one event mask for all of them. Both flags true give
	 * LISTEN_CELL_LOCATION | LISTEN_SIGNAL_STRENGTHS, and both false unregister with LISTEN_NONE.
	 * Each call replaces the earlier mask; exceptions are printed and swallowed.
	 */
	private void setPhoneStateListener(boolean cellLocation, boolean signalStrength) {
		try {
			if(cellLocation || signalStrength){
				int listenEvent = LISTEN_NONE;
				if(cellLocation){
					listenEvent = listenEvent | LISTEN_CELL_LOCATION;
				}
				if(signalStrength){
					listenEvent = listenEvent | LISTEN_SIGNAL_STRENGTHS;
				}

				managerTelephony.listen(this, listenEvent);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					//Dual SIM
					if(telephonyManager1 != null){
						telephonyManager1.listen(this, listenEvent);
					}
					if(telephonyManager2 != null){
						telephonyManager2.listen(this, listenEvent);
					}
				}

				if(cellLocation){
					//Spowoduje wywołanie funkcji zwrotnej onCellLocationChanged
					CellLocation.requestLocationUpdate();
				}
			}else{
				if(managerTelephony != null){
					managerTelephony.listen(this, LISTEN_NONE);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						//Dual SIM
						if(telephonyManager1 != null){
							telephonyManager1.listen(this, LISTEN_NONE);
						}
						if(telephonyManager2 != null){
							telephonyManager2.listen(this, LISTEN_NONE);
						}
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * The listener is stored even when telephony is unsupported, and null unregisters all events.
	 * With listenSignal, the last stored reading is replayed at once, so a new listener gets a
	 * percentage immediately, based on level -1 if no reading has arrived yet.
	 */
	public void addListener(PhoneListener listener, boolean listenCell, boolean listenSignal){
		this.listener = listener;
		if(listener == null){
			removeListener();
		}else {
			if(supported){
				setPhoneStateListener(listenCell, listenSignal);
			}
			if(listenSignal){
				refreshSignalStrength();
			}
		}
	}

	/**
	 * Odłącza słuchacza zdarzeń telefonicznych
	 */
	public void destroy(){
		// When unsupported or without a manager, nothing changes, and the listener also stays set.
		if(supported && managerTelephony != null){
			setPhoneStateListener(false,false);
			listener = null;
		}
	}

	public int getCid() {
		return cid;
	}

	public String getCidLac() {
		return cidLac;
	}

	/**
	 * Zwraca stan połączenia z siecią.
	 * @return Jeden ze statycznych STATE_NOT_CONNECTED, STATE_MOBILE_CONNECTED, STATE_WIFI_CONNECTED, STATE_UNKNOWN
	 */
	public int getConnectionState() {
		// Wi-Fi wins only when it is the active network and is connected. Otherwise the mobile
		// network decides: available and connected gives MOBILE, available but not connected gives
		// NOT_CONNECTED, and no mobile info gives UNKNOWN. Each result is also stored in
		// connectionState.
		NetworkInfo info = managerConnectivity.getActiveNetworkInfo();
		if (info != null) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
				connectionState = STATE_WIFI_CONNECTED;
				return STATE_WIFI_CONNECTED;
			}
		}

		// Also reached when another network type is active, so that case reports the mobile state.
		// An available mobile network refreshes operatorName as well.
		NetworkInfo infoMobile = managerConnectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (infoMobile != null && infoMobile.isAvailable()) {
			operatorName = getOperatorName(managerTelephony.getNetworkOperatorName());
			if (infoMobile.isConnected()) {
				connectionState = STATE_MOBILE_CONNECTED;
				return STATE_MOBILE_CONNECTED;
			}
			connectionState = STATE_NOT_CONNECTED;
			return STATE_NOT_CONNECTED;
		}
		connectionState = STATE_UNKNOWN;
		return STATE_UNKNOWN;
	}
	public TelephonyManager getTelephonyManager() {
		return this.managerTelephony;
	}

	/**
	 * Tries the default manager, then the first and second subscription managers, until one gives
	 * a non-empty ID. It returns null when all are empty or absent.
	 */
	public String getDeviceId() {
		String deviceId = null;
		if(managerTelephony != null){
			deviceId = managerTelephony.getDeviceId();
		}
		if (TextUtils.isEmpty(deviceId) && telephonyManager1 != null) {
			deviceId = telephonyManager1.getDeviceId();
		}
		if (TextUtils.isEmpty(deviceId) && telephonyManager2 != null) {
			deviceId = telephonyManager2.getDeviceId();
		}
		return deviceId;
	}

	public String getSubscriberId() {
		if (managerTelephony != null) {
			return managerTelephony.getSubscriberId();
		}
		return null;
	}

	/**
	 * The first non-null manager, the default one first, decides the answer; false when none
	 * exists.
	 */
	public boolean hasCarrierPrivileges() {
		if (managerTelephony != null) {
			return managerTelephony.hasCarrierPrivileges();
		}
		if (telephonyManager1 != null) {
			return telephonyManager1.hasCarrierPrivileges();
		}
		if (telephonyManager2 != null) {
			return telephonyManager2.hasCarrierPrivileges();
		}
		return false;
	}

	public int getLac() {
		return lac;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getMcc() {
		return mcc;
	}

	public int getMnc() {
		return mnc;
	}

	/**
	 * Returns the mobile subtype name, but "" when it is empty or equals "unknown" in any case.
	 */
	public String getMobileNetworkSubtypeName() {
		if (managerConnectivity != null) {
			NetworkInfo infoMobile = managerConnectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (infoMobile != null) {
				String subTypeName = infoMobile.getSubtypeName();
				if (!TextUtils.isEmpty(subTypeName)
						&& !subTypeName.toLowerCase(Locale.getDefault()).equals("unknown")) {
					return subTypeName;
				}
			}
		}
		return "";
	}

	/**
	 * SIM1's serial wins unless it is empty; then SIM2's is returned, which may be null.
	 */
	public String getSimSerialNumber() {
		return UtilString.isEmpty(sim1SerialNumber) ? sim2SerialNumber : sim1SerialNumber;
	}

	public boolean isDualSIM() {
		return this.dualSim;
	}

	/**
	 * Goes through getConnectionState, so it also updates connectionState and operatorName.
	 */
	public boolean isMobileConnection() {
		return getConnectionState() == STATE_MOBILE_CONNECTED;
	}

	/**
	 * Looks only at the active network; no active network yields false.
	 * isNetworkConnectedOrConnecting below does the same.
	 */
	public boolean isNetworkAvailable() {
		NetworkInfo info = managerConnectivity.getActiveNetworkInfo();
		if(info != null){
			return info.isAvailable();
		}
		return false;
	}

	public boolean isNetworkConnectedOrConnecting() {
		NetworkInfo info = managerConnectivity.getActiveNetworkInfo();
		if(info != null){
			return info.isConnectedOrConnecting();
		}
		return false;
	}

	public boolean isSIM1Ready() {
		return this.isSIM1Ready;
	}

	public boolean isSIM2Ready() {
		return this.isSIM2Ready;
	}

	@Override
	public void onCellLocationChanged(CellLocation location) {
		super.onCellLocationChanged(location);
		// This object is registered on up to three managers, so cell events from every
		// subscription land here and overwrite the same fields.
		runCellLocationChanged(location);
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		super.onSignalStrengthsChanged(signalStrength);
		// Signal events from every registered manager arrive here, and each replaces
		// lastSignalStrength.
		runOnSignalStrengthsChanged(signalStrength);
	}

	/**
	 * Ponowne wywołanie zdarzenia onSignalStrengthsChanged.
	 * Ponowne wywołanie zdarzenia aktualizacji siły pola i wysłanie go do funkcji zwrotnej.
	 */
	public void refreshSignalStrength() {
		// Replays the stored reading; a null one produces level -1.
		runOnSignalStrengthsChanged(lastSignalStrength);
	}

	/**
	 * Odłącz bieżącego słuchacza telefonu.
	 */
	public void removeListener() {
		// Unregisters events but leaves this.listener set, whereas destroy also clears it.
		setPhoneStateListener(false, false);
	}
	/**
	 * Zapytaj system o bieżącą lokalizację komórki.
	 */
	public void requestLocationUpdate() {
		if(supported)
			CellLocation.requestLocationUpdate();
	}

	/**
	 *wywołane, gdy zmieni się siła sygnału
	 */
	public void runOnSignalStrengthsChanged(SignalStrength signalStrength) {
		// The reading is stored before any check, so refreshSignalStrength replays even a null
		// one. Level stays -1 when the reading or the level helper is absent, or when getLevel
		// throws. SIM states are read fresh on each call to compute the percentage.
		lastSignalStrength = signalStrength;
		int level = -1;
		if (signalStrength != null && netMonSignalStrength != null) {
			try {
				level = netMonSignalStrength.getLevel(signalStrength);
			} catch (RuntimeException e) {
				Log.w(getClass().getSimpleName(), "Nie można odczytać publicznego poziomu sygnału", e);
			}
		}
		int percentage = NetMonSignalStrength.getPercentage(level, readSimStates(context));
		if(listener != null){
			listener.onPhoneSignalStrengthChanged(percentage);
		}
	}

}
