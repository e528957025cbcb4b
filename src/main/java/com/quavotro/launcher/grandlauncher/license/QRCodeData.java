/*
 * Models the JSON payload of a license QR code, mapping the one-letter keys k, s, d, p and v to
 * fields through Gson. fromJson parses a scanned string into an instance. isValid then verifies
 * the signature over the data field, using either the key embedded in the code or a key the caller
 * supplies.
 */
package com.quavotro.launcher.grandlauncher.license;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.quavotro.lib.security.core.Security;

import java.io.StringReader;

import unnamed.ErrorReporter;

public class QRCodeData {
	/**
	 * RSA public key for QRCode
	 */
	public static final String KEY_PUBLIC_RSA_QRCODE = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDywfrhGB999/sSOvv3fVCd" +
			"8BcaTm/nASVhs9g+G6n+z3a7HK9jLi/zv4BkIQdBBIw/5ZWAeTew60lq7C13PoYcF5lwR2pe+cCtB+6UXmZ1uXZUbXsjQCUAg696/Yl0U4" +
			"thVGnr1H47/N/hxiO8g4VSjerAhl7zF9C6V0wnW33stQIDAQAB";

	/**
	 * This is also the default for version: Gson builds the class through its implicit no-argument
	 * constructor, so JSON without a "v" key parses as version 1.
	 */
	public static final int VERSION_QRCODE_PROTOCOL = 1;

	/**
	 * RSA public key
	 */
	@SerializedName("k")
	private String keyPublic;
	@SerializedName("s")
	private String signature;
	/**
	 * Data, AES-encrypted with {@link #password} if a password is set
	 */
	@SerializedName("d")
	private String data;
	/**
	 * AES key (ciphertext, encrypted by server RSA public key)
	 */
	@SerializedName("p")
	private String password;
	/**
	 * @see #VERSION_QRCODE_PROTOCOL
	 */
	@SerializedName("v")
	private int    version = VERSION_QRCODE_PROTOCOL;

	/**
	 * Returns null for null input; malformed JSON makes Gson throw instead.
	 */
	public static QRCodeData fromJson(final String json) {
		final Gson mapper = new Gson();
		final TypeToken<QRCodeData> type = TypeToken.get(QRCodeData.class);
		return json == null ? null : mapper.fromJson(new StringReader(json), type);
	}

	public String getData() {
		return data;
	}

	public String getKeyPublic() {
		return keyPublic;
	}

	public String getPassword() {
		return password;
	}

	public String getSignature() {
		return signature;
	}

	public int getVersion() {
		return version;
	}

	/**
	 * Whether this QRCode has {@link #keyPublic}
	 */
	public boolean hasKeyPublic() {
		return !TextUtils.isEmpty(keyPublic);
	}

	public boolean isEncrypted() {
		return !TextUtils.isEmpty(password);
	}

	/**
	 * Verifies with the key carried inside the QR code itself.
	 */
	public boolean isValid() {
		return isValid(keyPublic);
	}

	/**
	 * Checks the key, the signature and the data in that order, and the first empty one is
	 * reported and yields false. A verification exception is printed and also yields false.
	 */
	public boolean isValid(final String keyPublicServer) {
		if (!TextUtils.isEmpty(keyPublicServer)) {
			if (!TextUtils.isEmpty(signature)) {
				if (!TextUtils.isEmpty(data)) {
					try {
						return Security.verifySignature(keyPublicServer, data, signature);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				} else {
					ErrorReporter.report("Data not exists!");
				}
			} else {
				ErrorReporter.report("Signature not exists!");
			}
		} else {
			ErrorReporter.report("Public key not exists!");
		}
		return false;
	}

	public void setData(final String data) {
		this.data = data;
	}

	public void setKeyPublic(final String keyPublic) {
		this.keyPublic = keyPublic;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public void setSignature(final String signature) {
		this.signature = signature;
	}

	public void setVersion(final int version) {
		this.version = version;
	}
}
