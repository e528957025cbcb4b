/*
 * Wraps one WifiManager, looked up once from the given context (the application context from API
 * 24 when available), and reports the current connection as a list of label/value string pairs,
 * manages a Wi-Fi lock, and toggles Wi-Fi. getWifiInfo clears and refills a single shared list,
 * adding signal, IP, speed, SSID, BSSID, network id, frequency and channel, then DHCP fields
 * through getDhcpInfo. SSID and BSSID are swapped for the messages set by setMessagePermissions
 * and setMessageLocationEnabledNeeded when location permission or location services are missing,
 * so those setters must run before getWifiInfo for the messages to show. lock and unlock share the
 * wifiLock field. Static helpers cover hotspot state by reflection, the broadcast address,
 * frequency-to-channel and RSSI-to-level conversion.
 */
package com.quavotro.lib.utils.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.quavotro.lib.security.android.Permissions;
import com.quavotro.lib.utils.core.UtilNetwork;
import com.quavotro.lib.utils.core.UtilString;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * This utility will help you to use the wifi manager
 * */
public class UtilWifi {

    /**
     * Labels such as this one form the first element of each two-string entry that getWifiInfo and
     * getDhcpInfo add to the list; the second element is the display value.
     */
    public static final String KEY_BSSID = "BSSID";

    public static final String KEY_GATEWAY = "GATEWAY";

    public static final String KEY_NETMASK = "NETMASK";

    public static final String KEY_IP = "IP";

    public static final String KEY_LINK_SPEED = "LINK_SPEED";

    public static final String KEY_SSID = "SSID";

    public static final String KEY_DNS1 = "DNS1";

    public static final String KEY_DNS2 = "DNS2";

    public static final String KEY_SERVER_ADDRESS = "SERVER_ADDRESS";

    public static final String KEY_NETWORK_ID = "NETWORK_ID";

    public static final String KEY_FREQUENCY = "FREQUENCY";

    public static final String KEY_CHANNEL = "CHANNEL";

    public static final String KEY_MAC = "MAC";

    /**
     * Fallback IPv4 address used by getBroadcastAddressHotspot when UtilNetwork returns none.
     */
    public static final String DEFAULT_IP_HOTSPOT = "192.168.43.1";

    /**
     * Paired in getWifiInfo with a percentage string such as "66 %".
     */
    public static final String KEY_SIGNAL_LEVEL = "LEVEL";

    /** Lowest RSSI value handled by calculateSignalLevel */
    private static final int MIN_RSSI = -100;

    /** Highest RSSI value handled by calculateSignalLevel */
    private static final int MAX_RSSI = -55;

    /**
     * Variable to hold all information, ex. to display to screen
     * */
    private ArrayList<String[]> array = new ArrayList<>();

    /**
     * Used by getWifiInfo for the location check; set by createWifiManager.
     */
    private Context context;

    /**
     * Null or empty means the SSID stays empty and is left out when the permission is denied.
     */
    private String messagePermissions;

    private String messageLocationEnabledNeeded;

    /**
     * Overwritten by every isWifiConnected and isWifiConnecting call.
     */
    private NetworkInfo networkInfo;
    /**
     * When null, getWifiInfo skips the permission check and only checks location services.
     */
    private Permissions perms;
    private WifiManager wifiManager;
    /**
     * Created lazily by createLock and set back to null by unlock.
     */
    public volatile WifiManager.WifiLock wifiLock;

    /**
     * With no Permissions, getWifiInfo never reports a permission failure.
     */
    public UtilWifi(Context context) {
        this(context, null);
    }

    public UtilWifi(Context context, Permissions permissions) {
        createWifiManager(context, permissions);
    }

    /**
     * Converts frequency in MHz to channel for Wi-Fi networks.
     *
     * @param frequencyMHz the frequency to convert
     */
    public static int convertFrequencyToChannel(int frequencyMHz) {
        // 2484 MHz is handled alone because it is off the 5 MHz grid; 2412 + 5 * 12 = 2472 is
        // channel 13. Examples: 2437 gives (25 / 5) + 1 = 6; 5180 gives (10 / 5) + 34 = 36;
        // anything outside these ranges gives -1.
        if (frequencyMHz == 2484) {
            return 14;
        } else if (frequencyMHz >= 2412 && frequencyMHz < 2484) {
            return (frequencyMHz - 2412) / 5 + 1;
        } else if (frequencyMHz >= 5170 && frequencyMHz <= 5825) {
            return (frequencyMHz - 5170) / 5 + 34;
        } else {
            return -1;
        }
    }

    private void createLock(String tag) {
        // An existing lock is reused, so the tag of the first lock call is kept until unlock
        // clears the field.
        if (wifiLock == null) {
            try {
                wifiLock = wifiManager.createWifiLock(
                        WifiManager.WIFI_MODE_FULL_HIGH_PERF, tag);
            } catch (Throwable t) {
                // Falls back to the plain full mode if creating the high-performance lock throws.
                wifiLock = wifiManager.createWifiLock(
                        WifiManager.WIFI_MODE_FULL, tag);
            }
        }
    }

    private WifiManager createWifiManager(Context context, Permissions permissions) {
        this.context = context;

        // From API 24 the stored context is replaced by the application context when one is
        // available, so the instance does not keep a reference to the passed context.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context applicationContext = context.getApplicationContext();
            if(applicationContext != null) {
                this.context = applicationContext;
            }
        }

        this.perms = permissions;

        // The manager is fetched only once per instance.
        if(wifiManager == null) {
            wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        }

        return wifiManager;
    }

    public static InetAddress getBroadcastAddressHotspot(Context context) {
        if (isWiFiApEnabled(context)) {
            InetAddress ipv4 = UtilNetwork.getInetAddress(false, false);

            if (ipv4 == null) {
                try {
                    ipv4 = InetAddress.getByName(DEFAULT_IP_HOTSPOT);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }

            if (ipv4 != null) {
                // The broadcast address is derived from whichever IPv4 address was found, either
                // the one from UtilNetwork or the fallback.
                return UtilNetwork.getBroadcast(ipv4);
            }
        }

        return null;
    }

    public static String getCurrentWiFiSsid(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // The SSID is returned as WifiInfo reports it, which for UTF-8 names includes surrounding
        // double quotes.
        if (wifiInfo.isConnected()) {
            WifiManager wifiManager = (WifiManager)context.getSystemService (Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo ();

            if (info != null && !UtilString.isEmpty(info.getSSID ())) {
                return info.getSSID();
            }
        }

        return null;
    }

    private void getDhcpInfo() {

        // Appends to the list without clearing it, so it relies on getWifiInfo having cleared it
        // first; each int holds the address with the first octet in its lowest byte.
        DhcpInfo d = wifiManager.getDhcpInfo();

        int address = d.serverAddress;
        // Only non-zero values are listed, so zero (unset) is left out. The same rule applies to
        // each field below.
        if (address != 0) {
            array.add(new String[]{KEY_SERVER_ADDRESS, getIpAddress(address)});
        }

        address = d.dns1;
        if (address != 0) {
            array.add(new String[]{KEY_DNS1, getIpAddress(address)});
        }

        address = d.dns2;
        if (address != 0) {
            array.add(new String[]{KEY_DNS2, getIpAddress(address)});
        }

        address = d.gateway;
        if (address != 0) {
            array.add(new String[]{KEY_GATEWAY, getIpAddress(address)});
        }

        address = d.netmask;
        if (address != 0) {
            array.add(new String[]{KEY_NETMASK, getIpAddress(address)});
        }
    }

    /**
     * To get WiFi ip address
     *
     * @param ipAddress int
     * @return String
     */
    public static String getIpAddress(int ipAddress) {
        return Formatter.formatIpAddress(ipAddress);
    }

    public static String getWifiInet4Address(int ipAddress) {
        return String.format(Locale.getDefault(), "%d.%d.%d.%d:8080",
                (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
    }

    public static boolean isLocationEnabledForSsid(Context context) {
        // Below API 27 location services are not required, so this reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1)
            return true;

        return UtilSystemAndroid.isLocationEnabled(context);
    }

    /**
     * Returns a boolean indicating whether the device works as an access point.
     *
     * @param context Context
     * @return true if the hotspot is enabled, false otherwise or on error
     */
    public static boolean isWiFiApEnabled(Context context) {
        try {
            // Any failure, including the reflected method being absent, yields false.
            return isWiFiApEnabledReflect(context);
        } catch (Throwable ignored) {
        }

        return false;
    }

    /**
     * Use reflections to get the status of hotspot
     * */
    public static boolean isWiFiApEnabledReflect(Context context) throws Throwable {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The method is looked up on the manager's runtime class because it is not part of the
        // public SDK; a missing method throws NoSuchMethodException to the caller.
        Method method = manager.getClass().getDeclaredMethod("isWifiApEnabled");
        method.setAccessible(true);
        return (Boolean) method.invoke(manager);
    }

    public static boolean isWiFiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        // A null connection info counts as disabled even if Wi-Fi is switched on.
        return wifiManager.getConnectionInfo() != null &&
                wifiManager.isWifiEnabled();
    }

    /**
     * Set Wifi sleep policy
     *
     * @param mode true for WIFI_SLEEP_POLICY_NEVER, false for WIFI_SLEEP_POLICY_DEFAULT
     */
    public static void setWifiPolicy(Context context, boolean mode) {
        try {
            if (mode) {
                // Writing this global setting can fail without system-level permission; the
                // Throwable is swallowed, leaving the setting unchanged.
                Settings.Global.putInt(context.getContentResolver(),
                        Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_NEVER);
            } else {
                Settings.Global.putInt(context
                        .getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_DEFAULT);
            }
        } catch (Throwable t) {
            //Ignore
        }
    }

    public Permissions getPermissions() {
        return perms;
    }

    public ArrayList<String[]> getWifiInfo() {
        if (wifiManager != null) {
            array.clear();

            WifiInfo info = wifiManager.getConnectionInfo();

            // calculateSignalLevel with 101 levels returns 0 to 100, so the value is already a
            // percentage; for RSSI -70 it gives 30 * 100 / 45 = 66.67, truncated to 66, shown as
            // "66 %".
            array.add(new String[] {KEY_SIGNAL_LEVEL,
                    (int) ((((float)(calculateSignalLevel(info.getRssi(), 101))) / 100f) * 100f)
                            + " %"});

            int address = info.getIpAddress();
            // Zero means no address assigned, so no IP entry is added.
            if (address != 0) {
                array.add(new String[]{KEY_IP, getIpAddress(address)});
            }

            //bit rate
            int linkSpeed = info.getLinkSpeed();
            // Only positive speeds are listed; an unknown speed is reported as a negative value.
            if (linkSpeed > 0) {
                array.add(new String[]{KEY_LINK_SPEED, linkSpeed+" Mbps"});
            }

            final boolean bLocationEnabled = isLocationEnabledForSsid(context);

            //SSID
            boolean permissionFailed = false;
            String ssid = "";
            // Missing permission is checked before location services, and only when both pass is
            // the real SSID read.
            if (perms != null && !perms.isGranted(Permissions.Permission.AccessFineLocation)) {
                permissionFailed = true;
                if (!TextUtils.isEmpty(messagePermissions)) {
                    ssid = messagePermissions;
                }
            } else if (!bLocationEnabled) {
                if (!TextUtils.isEmpty(messageLocationEnabledNeeded)) {
                    ssid = messageLocationEnabledNeeded;
                }
            } else {
                ssid = info.getSSID();
            }

            // When the matching message was never set, ssid stays empty and no SSID entry is
            // added.
            if (!UtilString.isEmpty(ssid)) {
                array.add(new String[]{KEY_SSID, ssid});
            }

            //BSSID
            String BSSID = info.getBSSID();
            // An empty BSSID or this fixed value is replaced by the message for the same reason
            // found for SSID; if neither reason applies or the message is unset, the original
            // value is kept and still listed unless empty.
            if (TextUtils.isEmpty(BSSID) || "02:00:00:00:00:00".equals(BSSID)) {
                if (permissionFailed) {
                    if (!TextUtils.isEmpty(messagePermissions)) {
                        BSSID = messagePermissions;
                    }
                } else if (!bLocationEnabled) {
                    if (!TextUtils.isEmpty(messageLocationEnabledNeeded)) {
                        BSSID = messageLocationEnabledNeeded;
                    }
                }
            }
            if (!UtilString.isEmpty(BSSID)) {
                array.add(new String[]{KEY_BSSID, BSSID});
            }

            //network_id
            int networkId = info.getNetworkId();
            // Networks with no configuration id report INVALID_NETWORK_ID and are left out.
            if (networkId != WifiConfiguration.INVALID_NETWORK_ID) {
                array.add(new String[]{KEY_NETWORK_ID, String.valueOf(networkId)});
            }

            //frequency and channel
            int frequencyMHz = info.getFrequency();
            // The channel entry is added only when convertFrequencyToChannel maps the frequency,
            // so bands outside its ranges show a frequency without a channel.
            if (frequencyMHz > 0) {
                array.add(new String[]{KEY_FREQUENCY, frequencyMHz + " MHz"});

                int channel = convertFrequencyToChannel(frequencyMHz);
                if (channel != -1) {
                    array.add(new String[]{KEY_CHANNEL, String.valueOf(channel)});
                }
            }

            // DHCP fields come last in the list.
            getDhcpInfo();
        }

        // The same list instance is returned on every call and is cleared by the next one; with no
        // manager, the previous contents come back unchanged.
        return array;
    }

    /**
     * Returns the IP address of the current Wi-Fi connection
     * */
    public String getWifiIpAddress() {
        String res = null;
        if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            res = getIpAddress(info.getIpAddress());
        }

        return res;
    }

    public int getWifiState() {
        // WIFI_STATE_UNKNOWN stands in when no manager could be obtained.
        return wifiManager != null ? wifiManager.getWifiState() : WifiManager.WIFI_STATE_UNKNOWN;
    }

    /**
     * @return true if Wi-Fi is enabled but the supplicant is scanning, disconnected, inactive
     * or its interface is disabled.
     */
    public boolean isNetworkDisabled() {
        if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            // Reports true only when Wi-Fi is switched on but the supplicant is in one of these
            // four non-associated states; any connected or associating state gives false.
            return wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED &&
                    (info.getSupplicantState() == SupplicantState.SCANNING
                            || info.getSupplicantState() == SupplicantState.DISCONNECTED
                            || info.getSupplicantState() == SupplicantState.INACTIVE
                            || info.getSupplicantState() == SupplicantState.INTERFACE_DISABLED);
        }

        return false;
    }

    public boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Only the active network is checked, so Wi-Fi that is connected while another network is
        // active reports false.
        networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
                networkInfo.isConnected();
    }

    public boolean isWifiConnecting(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
                networkInfo.getState() == NetworkInfo.State.CONNECTING;
    }

    public boolean isWifiEnabled() {
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    public void lock(String tag) {
        createLock(tag);
        // With reference counting off, repeated acquires need only one release; acquire runs only
        // when the lock is not already held.
        if (wifiLock != null && !wifiLock.isHeld()) {
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
        }
    }

    /**
     * Pings the Wi-Fi supplicant.
     *
     * @return true if the supplicant responded, false otherwise or on error
     */
    public boolean pingAccessPoint(Context context) {
        try {
            return wifiManager != null && wifiManager.pingSupplicant();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return false;
    }

    public void setMessageLocationEnabledNeeded(String messageLocationEnabledNeeded) {
        this.messageLocationEnabledNeeded = messageLocationEnabledNeeded;
    }

    /**
     * This is the message to show on the UI when permission is denied
     * */
    public void setMessagePermissions(String messagePermissions) {
        this.messagePermissions = messagePermissions;
    }

    public void setPermissions(Permissions permissions) {
        this.perms = permissions;
    }

    /**
     * This will turn ON/OFF the wifi
     * */
    public boolean setWifi(Context context, boolean enabled, boolean showSettings) {

        boolean ret = false;

        // setWifiEnabled is tried only below API 29, together with the sleep policy; from API 29,
        // or when the call returns false, the Wi-Fi settings screen opens only if showSettings is
        // true.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && wifiManager != null) {
            setWifiPolicy(context, enabled);
            ret = wifiManager.setWifiEnabled(enabled);
        }

        if(!ret && showSettings) {
            ret = UtilSystemAndroid.showSettingsWifi(context);
        }

        return ret;
    }

    public void unlock() {
        // Clearing the field makes the next lock call create a fresh lock with its own tag.
        if (wifiLock != null) {
            if (wifiLock.isHeld())
                wifiLock.release();
            wifiLock = null;
        }
    }

    /**
     * Calculate the signal level of the RSSI number
     * */
    public static int calculateSignalLevel(int rssi, int numLevels) {
        // Values are clamped to 0 at -100 or below and to numLevels - 1 at -55 or above; in
        // between, for 5 levels and RSSI -80, 20 * 4 / 45 = 1.78 truncates to 1.
        if (rssi <= MIN_RSSI) {
            return 0;
        } else if (rssi >= MAX_RSSI) {
            return numLevels - 1;
        } else {
            // The ranges are floats so the division keeps its fraction until the final cast
            // truncates it.
            float inputRange = (MAX_RSSI - MIN_RSSI);
            float outputRange = (numLevels - 1);

            return (int)((float)(rssi - MIN_RSSI) * outputRange / inputRange);
        }
    }
}
