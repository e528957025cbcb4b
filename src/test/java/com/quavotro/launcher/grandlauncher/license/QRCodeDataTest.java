package com.quavotro.launcher.grandlauncher.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.quavotro.lib.security.core.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QRCodeDataTest {

    private static final String DATA = "com.quavotro.launcher.grandlauncher.oem;5f2b9c;ABCD-EFGH-IJKL-MNOP";

    private static String json(String keyPublic, String signature, String data) {
        return "{\"k\":\"" + keyPublic + "\",\"s\":\"" + signature + "\",\"d\":\"" + data + "\",\"v\":1}";
    }

    @Test
    public void signedPayloadVerifiesAndTamperedIsRefused() throws Throwable {
        // { private, public, AES }
        String[] keys = Security.generateKeysRsaAes(1024);
        String signature = Security.createSignature(keys[0], DATA);

        QRCodeData qrCode = QRCodeData.fromJson(json(keys[1], signature, DATA));
        assertEquals(DATA, qrCode.getData());
        assertEquals(QRCodeData.VERSION_QRCODE_PROTOCOL, qrCode.getVersion());
        assertTrue(qrCode.isValid());

        assertFalse(QRCodeData.fromJson(json(keys[1], signature, DATA.replace("ABCD", "ABCE"))).isValid());
    }
}
