package com.quavotro.launcher.grandlauncher.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocationFormatTest {

    @Test
    public void gpsFixRoundTrip() throws Exception {
        LocationFormat location = new LocationFormat();
        location.setRadioType(LocationFormat.RADIO_TYPE_GPS);
        location.setCountSatellites(7);
        location.setLatitude(52.25);
        location.setLongitude(21.5);
        location.setAccuracy(25);
        location.setImei("356938035643809");
        location.setBatteryLevel(87);

        LocationFormat decoded = LocationFormat.decode(location.encode());

        assertTrue(decoded.isValidCheckSum());
        assertEquals(location.getTimeStamp(), decoded.getTimeStamp());
        assertEquals(7, decoded.getCountSatellites());
        assertEquals(52.25, decoded.getLatitude(), 0);
        assertEquals(21.5, decoded.getLongitude(), 0);
        assertEquals(25, decoded.getAccuracy());
        assertEquals("356938035643809", decoded.getImei());
        assertEquals(87, decoded.getBatteryLevel());
    }

    @Test
    public void southWestGpsFixRoundTrip() throws Exception {
        LocationFormat location = new LocationFormat();
        location.setRadioType(LocationFormat.RADIO_TYPE_GPS);
        location.setLatitude(-33.5);
        location.setLongitude(-70.25);
        location.setAccuracy(25);

        LocationFormat decoded = LocationFormat.decode(location.encode());

        assertEquals(-33.5, decoded.getLatitude(), 0);
        assertEquals(-70.25, decoded.getLongitude(), 0);
    }

    @Test
    public void cellAndWiFiRoundTrip() throws Exception {
        LocationFormat location = new LocationFormat();
        location.setRadioType(LocationFormat.RADIO_TYPE_GSM);
        location.setRadioType(LocationFormat.RADIO_TYPE_WIFI);
        location.setCellId(0x1a2b3c);
        location.setLocationAreaCode(5021);
        location.setMobileCountryCode(260);
        location.setMobileNetworkCode(1);
        location.addWiFiMacAddress("a1:b2:c3:d4:e5:f6");
        location.addWiFiMacAddress("00:11:22:33:44:55");
        location.setMacAddressWiFi("0a:1b:2c:3d:4e:5f");
        location.setBatteryLevel(5);

        LocationFormat decoded = LocationFormat.decode(location.encode());

        assertTrue(decoded.isValidCheckSum());
        assertEquals(0x1a2b3c, decoded.getCellId());
        assertEquals(5021, decoded.getLocationAreaCode());
        assertEquals(260, decoded.getMobileCountryCode());
        assertEquals(1, decoded.getMobileNetworkCode());
        assertEquals(Arrays.asList("a1:b2:c3:d4:e5:f6", "00:11:22:33:44:55"), decoded.getWifiMacAddresses());
        assertEquals("0a:1b:2c:3d:4e:5f", decoded.getMacAddressWiFi());
        assertEquals(5, decoded.getBatteryLevel());
    }
}
