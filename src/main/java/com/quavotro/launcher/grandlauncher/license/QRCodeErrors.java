/*
 * Holds one error code, 600, for an invalid QR code version.
 */
package com.quavotro.launcher.grandlauncher.license;

public class QRCodeErrors {
	public static final int ERROR_QRCODE_INVALID_VERSION = 600;
}
