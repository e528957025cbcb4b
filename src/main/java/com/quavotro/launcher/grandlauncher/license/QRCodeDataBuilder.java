package com.quavotro.launcher.grandlauncher.license;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quavotro.lib.pref.Preferences;
import com.quavotro.lib.security.core.Security;

/**
 * toJson overwrites password, data and signature. With flagEncryptAes set, a second call would
 * encrypt the already encrypted values.
 */
public class QRCodeDataBuilder {
	private String keyPrivateRSA;
	private String keyPublicRSA;
	private String keyPublicRSAServer;
	private String signature;
	/**
	 * AES key; RSA-encrypted with the server public key in {@link #toJson()} if {@link #flagEncryptAes} is set
	 */
	private String password;
	/**
	 * If this data encrypted with AES-{@link #password}
	 */
	private boolean flagEncryptAes;
	/**
	 * If local public key should be added in Json
	 */
	private boolean flagAddPublicKey;
	/**
	 * Data; AES-encrypted with {@link #password} in {@link #toJson()} if {@link #flagEncryptAes} is set
	 */
	private String data;

	public QRCodeDataBuilder(final Preferences pref, final String serverPublicRSA,
							 final String plainData) {
		// Load local RSA and AES keys
		pref.loadKeysRsaAes();

		this.keyPublicRSAServer = serverPublicRSA;
		this.keyPublicRSA = Preferences.keyRsaPublicLocal;
		this.keyPrivateRSA = Preferences.keyRsaPrivateLocal;
		this.password = pref.getKeyAesLocal();

		this.data = plainData;
	}

	/**
	 * Convert this QRCode data to JSON
	 */
	public String toJson() throws Throwable {
		// The password is RSA-encrypted first, and that ciphertext becomes the AES key. A reader
		// decrypts data with the p field exactly as sent. The signature covers data followed by p.
		if (flagEncryptAes) {
			// Encrypt password (AES key) with server's public key (RSA key)
			password = Security.encryptRSA(keyPublicRSAServer, password);
			// Data is encrypted with the encrypted password
			data = Security.encryptAES(password, data);
			// Signature: sign data + encrypted password with local private key
			signature = Security.createSignature(keyPrivateRSA, data + password);
		} else if (flagAddPublicKey) {
			// Sign plain data with local private key
			signature = Security.createSignature(keyPrivateRSA, data);
		}

		// Create data object
		final QRCodeData qrData = new QRCodeData();
		// Set data
		qrData.setData(data);
		// Add local public key and signature
		if (flagAddPublicKey) {
			// The public key and signature are written only with flagAddPublicKey. With AES alone,
			// the signature is computed but not emitted.
			qrData.setKeyPublic(keyPublicRSA);
			qrData.setSignature(signature);
		}
		// Add password
		if (flagEncryptAes) {
			// Set password
			qrData.setPassword(password);
		}

		final GsonBuilder jsonOptions = new GsonBuilder();
		// Unset fields (k, s, p) are left out of the JSON rather than written as null (GsonBuilder's
		// default).
		final Gson mapper = jsonOptions.create();
		return mapper.toJson(qrData);
	}
}
