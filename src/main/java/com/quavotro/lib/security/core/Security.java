package com.quavotro.lib.security.core;

import com.quavotro.lib.utils.core.UtilString;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import unnamed.ErrorReporter;

public class Security {
	private static final String AES_ALGORITM_NAME = "AES";
	public static final  int ENCRYPTION_TYPE_NONE = 0;
	public static final  int ENCRYPTION_TYPE_RSA = 1;
	public static final  int ENCRYPTION_TYPE_AES = 2;
	public static final  int ENCRYPTION_TYPE_CUSTOM = 3;
	private SecretKeySpec keyPrivateAES;
	private PrivateKey keyPrivateRSA;
	private PublicKey keyPublicRSA;
	
	private String keyCustomEncryption;
	public String keyBase64;
	private int encryptionType = ENCRYPTION_TYPE_NONE;
	
	
	public static int generateCode(int minValue, int maxValue)   
	{  
		return new Random().nextInt(maxValue-minValue) + minValue;
	}
	
	public static byte[] hexToBytes(String encoded) {
		if ((encoded.length() % 2) == 1) {
			ErrorReporter.report("Invalid hexadecimal String supplied.");
			return null;
		}
		
		byte[] bytes = new byte[encoded.length() / 2];
		for (int i = 0; i < encoded.length(); i += 2) {
			bytes[i / 2] = (byte) hexToByte(encoded.substring(i, i + 2));
		}
		return bytes;
	}
	
	private static byte hexToByte(String hexString) {
		int firstDigit = toDigit(hexString.charAt(0));
		int secondDigit = toDigit(hexString.charAt(1));
		return (byte) ((firstDigit << 4) + secondDigit);
	}
	
	
	private static int toDigit(char hexChar) {
		int digit = Character.digit(hexChar, 16);
		if(digit == -1) {
			throw new IllegalArgumentException("Invalid Hexadecimal Character: "+ hexChar);
		}
		return digit;
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuffer stringBuffer = new StringBuffer();

		for (int i = 0; i < bytes.length; i++) {
			for (int j = 0; j < 2; j++) {
				int nibble;
				if (j == 0)
					nibble = (bytes[i] >>> 4) & 15;
				else {
					nibble = bytes[i] & 15;
				}

				if ((nibble >= 0) && (nibble <= 9)) {
					stringBuffer.append((char) (48 + nibble));
				} else {
					stringBuffer.append((char) (87 + nibble));
				}
			}
		}

		return stringBuffer.toString();
	}
	
	public static String generateKeyAESStr() {
		try {
			return generateKeyAes(16);
		} catch (Throwable e) {
			return null;
		}
	}
	
	public static String generateKeyAes(int length) {
		String result;
		Random rand = new SecureRandom();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			int randNum = rand.nextInt(62);
		    String tempStr = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".substring(randNum, randNum + 1);
		    sb.append(tempStr);
		}
		result = sb.toString();
		return result;
	}
	
	public static String[] generateKeysRsaAes(int keysize) {
	    String[] result = null;
		try {
	        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
	        keyPairGenerator.initialize(keysize, new SecureRandom());
	        KeyPair keyPair = keyPairGenerator.generateKeyPair();
	        Key publicKey = keyPair.getPublic();
	        Key privateKey = keyPair.getPrivate();
	        String publicKeyBase64 = UtilString.encodeBase64(publicKey
					.getEncoded());
	        String privateKeyBase64 = UtilString.encodeBase64(privateKey.getEncoded());
	        String keyAES = generateKeyAESStr();
	        result= new String[] { privateKeyBase64, publicKeyBase64, keyAES };
	    } catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
	    } catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public int getEncryptionType() {
		return encryptionType;
	}
	
	public static boolean isEmpty(String string){
		if (string == null || string.length() == 0) {
			return true;
		}
		return false;
	}
	
	/** 
	 * Create a new AES key based on the string.
	 */
	private static SecretKeySpec createKeyAES(String key) {
		return createKeyAES(key.getBytes());
	}
	/** 
	 * Create a new AES key based on the byte array.
	 * The bytes are repeated or cut to get a 128 bits key.
	 */
	private static SecretKeySpec createKeyAES(byte[] keyEncoded) {
		byte[] validKey = getValidAESKey(keyEncoded);
		return new SecretKeySpec(validKey, AES_ALGORITM_NAME);
	}

	private static byte[] getValidAESKey(byte[] key) {
		ArrayList<Byte> validKey = new ArrayList<Byte>();

		for (int i = 0; i < 128; i += 8) {
			int indexKey = i / 8 % key.length;
			validKey.add(key[indexKey]);
		}

		byte[] validKeyArray = new byte[validKey.size()];
		for (int i = 0; i < validKey.size(); i++) {
			validKeyArray[i] = validKey.get(i);
		}
		return validKeyArray;
	}

	/** 
	 * Create a new RSA Private Key based on the string.
	 * @throws Exception 
	 */
	private static PrivateKey createKeyPrivateRSA(String privateKeyBase64) throws Exception{
		byte[] privateKeyBytes = UtilString.decodeBase64Bytes(privateKeyBase64);
		PKCS8EncodedKeySpec keySpec =  new PKCS8EncodedKeySpec(privateKeyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		return keyFactory.generatePrivate(keySpec);
	}
	/** 
	 * Create a new RSA Public Key based on the string.
	 * @throws Exception 
	 */
	private static PublicKey createKeyPublicRSA(String publicKeyBase64) throws Exception{
		byte[] keyBytes = UtilString.decodeBase64Bytes(publicKeyBase64);
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		return keyFactory.generatePublic(keySpec);
	}

	private static byte[] decryptAES(SecretKeySpec sks, byte[] encoded) throws Exception {
		Cipher cipher = Cipher.getInstance(AES_ALGORITM_NAME);

		// "AES" is ECB, which takes no initialization vector, as in encryptAES.
		byte[] byteEncrypted = UtilString.decodeBase64Bytes(encoded);
		cipher.init(Cipher.DECRYPT_MODE, sks);
		return cipher.doFinal(byteEncrypted);
	}
	
	public static String decryptCustom(String customKey, String encrypted) throws Exception {
		String decodeBase64 = UtilString.decodeBase64(encrypted);
		String result = encryptDecryptCustom(customKey, decodeBase64);
		return result;
	}
	
	private static byte[] decryptRSA(PrivateKey keyPriv, String encoded) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		byte[] byteEncrypted = UtilString.decodeBase64Bytes(encoded);
		cipher.init(Cipher.DECRYPT_MODE, keyPriv);
		return cipher.doFinal(byteEncrypted);
	}
	
	/**
	 * Encode a string to base64 in a form that will be compatible
	 * with url.
	 * */
	public static String encodeBase64Url(String base64) {
		base64 = UtilString.encodeBase64(base64);
		return base64.replaceAll("\\+", "-").replaceAll("\\/", "~")
				.replaceAll("\\=", "_");
	}
	
	/**
	 * Encrypt using AES security and encoded base64
	 * */
	private static String encryptAES(SecretKey key, String text) throws Exception {
		Cipher cipher = Cipher.getInstance(AES_ALGORITM_NAME);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] encrypted = cipher.doFinal(text.getBytes());
		String base64 = UtilString.encodeBase64(encrypted);
		return base64;
	}
	public static String encryptCustom(String customKey, String normalText) {
		String result = UtilString.encodeBase64(encryptDecryptCustom(customKey, normalText));
		return result;
	}

	private static String encryptDecryptCustom(String customKey, String normalText) {
		StringBuilder result = new StringBuilder();
		int indexKey = 0;

		for (int i = 0; i < normalText.length(); i++) {
			if (indexKey >= customKey.length()) {
				indexKey = 0;
			}
			char dataNormal = normalText.charAt(i);
			char keyEnc = customKey.charAt(indexKey);
			result.append((char) (dataNormal ^ keyEnc));
			indexKey++;
		}
		return result.toString();
	}
	
	private static String encryptRSA(PublicKey keyPub, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keyPub);
		byte[] encrypted = cipher.doFinal(text.getBytes());
		String base64 = UtilString.encodeBase64(encrypted);
		return base64;
	}
	
	public static String md5(String s) throws NoSuchAlgorithmException {
		MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
		digest.update(s.getBytes());
		return bytesToHex(digest.digest());
	}
	
	/**
	 * Create digital signature for incoming data.
	 * @param key String format of private key.
	 * @param data
	 * @return String Base64 format signature data.
	 * */
	public static String createSignature(String key, String data)
			throws Throwable {
		byte[] dataUtf8 = data.getBytes();
		Signature signature = Signature.getInstance("SHA1WithRSA");
		PrivateKey privateKey = createKeyPrivateRSA(key);
		signature.initSign(privateKey);
		signature.update(dataUtf8);
		byte[] signBytes = signature.sign();
		return UtilString.encodeBase64(signBytes);
	}
	
	/**
	 * Convert a base64 string in url compatible format back to
	 * normal base64 and decode it.
	 * */
	public static String decodeBase64Url(String base64) {
		base64 = new String(base64);
		base64 = base64.replaceAll("\\-", "+").replaceAll("\\~", "/")
				.replaceAll("\\_", "=");
		return UtilString.decodeBase64(base64);
	}
	
	/**
	 * Verify digital signature.
	 * @param key String format of public key.
	 * @return true if the data is authentic.
	 * */
	public static boolean verifySignature(String key, String data,
			String signatureBase64)throws Throwable {
		Signature sig = Signature.getInstance("SHA1WithRSA");
		PublicKey publicKey;
			publicKey = createKeyPublicRSA(key);
		sig.initVerify(publicKey);
		sig.update(data.getBytes());
		byte[] signBytes = UtilString.decodeBase64Bytes(signatureBase64);
		return sig.verify(signBytes);
	}
	
	/**
	 * Create a security object.
	 * @param secretKey 
	 * secretKey is publicKey if encryptionType is ENCRYPTION_TYPE_RSA. 
	 * secretKey is aesKey if encryptionType is ENCRYPTION_TYPE_AES.
	 * @param encryptionType can be ENCRYPTION_TYPE_NONE, ENCRYPTION_TYPE_RSA, 
	 * ENCRYPTION_TYPE_AES or ENCRYPTION_TYPE_CUSTOM.
	 * */
	public Security(String secretKey, int encryptionType) {
		this.keyBase64 = secretKey;
		this.keyCustomEncryption = generateKeyAes(16);
		this.loadKey(secretKey, encryptionType);
	}
	
	/**
	 * Create an empty security object. The object will NOT encrypt any data.
	 * */
	public Security() {
	}
	
	private void loadKey(String keyStr, int encryptionType) {
		try {
			switch (encryptionType) {
			case ENCRYPTION_TYPE_AES:
				this.keyPrivateAES = createKeyAES(keyStr);
				this.encryptionType = ENCRYPTION_TYPE_AES;
				break;
			case ENCRYPTION_TYPE_RSA:
				this.keyPublicRSA = createKeyPublicRSA(keyStr);
				this.encryptionType = ENCRYPTION_TYPE_RSA;
				break;
			case ENCRYPTION_TYPE_CUSTOM:
				this.encryptionType = ENCRYPTION_TYPE_CUSTOM;
				break;
			default:
				this.encryptionType = ENCRYPTION_TYPE_NONE;
				break;
			}
		} catch (Exception e) {
			this.encryptionType = ENCRYPTION_TYPE_NONE;
			ErrorReporter.report("Failed to load encryption key: " + e);
		}
	}
	
	public void setPublicKeyRSA(String publicKeyBase64){
		try {
			boolean newKey = !this.isEmpty(publicKeyBase64) && 
					(this.keyBase64 == null || !this.keyBase64.equals(publicKeyBase64));
			if (newKey){
				this.keyPublicRSA = createKeyPublicRSA(publicKeyBase64);
				this.keyBase64 = publicKeyBase64;
				this.encryptionType = ENCRYPTION_TYPE_RSA;
			}
		} catch (Exception e) {
			this.encryptionType = Security.ENCRYPTION_TYPE_NONE;
		}
	}
	
	/**
	 * Encrypt a normal text.
	 * @param normalText the text that will be encrypted.
	 * @param encryptionType encryption type to be used. 
	 * null : if the encryption type is not supported
	 * @return result String format (base64) of encrypted data.
	 * @throws Exception
	 */
	public String encrypt(String normalText, int encryptionType) throws Exception {
		switch (encryptionType) {
		case ENCRYPTION_TYPE_AES:{
			return encryptAES(keyPrivateAES, normalText);
		} case ENCRYPTION_TYPE_RSA:{
			return encryptRSA(keyPublicRSA, normalText);
		} case ENCRYPTION_TYPE_CUSTOM: {
			String encryptCustom = encryptCustom(keyCustomEncryption, normalText);
			return encryptCustom;
		} default:
			return null;
		}
	}
	
	/**
	 * Encrypt a normal text.
	 * @param normalText the text that will be encrypted.
	 * @return result String format (base64) of encrypted data.
	 * @throws Exception
	 */
	public String encrypt(String normalText) throws Exception {
		return encrypt(normalText, encryptionType);
	}
	
	public static String encryptAES(String key, String text) throws Exception {
		return encryptAES(createKeyAES(key), text);
	}
	
	public static String encryptRSA(String publicKeyBase64, String text) throws Exception {
		return encryptRSA(createKeyPublicRSA(publicKeyBase64), text);
	}
	
	
	/**
	 * Decrypt an encrypted data.
	 * @param encrypted Base64 of encrypted data that will be decrypted.
	 * @param encryptionType encryption type to be used.
	 * @return result byte array data format of decrypted data.
	 * @throws Exception
	 */
	public byte[] decrypt(String encrypted, int encryptionType) throws Exception {
		switch (encryptionType) {
		case ENCRYPTION_TYPE_AES: {
			return decryptAES(keyPrivateAES, encrypted.getBytes());
		} case ENCRYPTION_TYPE_RSA: {
			return decryptRSA(keyPrivateRSA, encrypted);
		} case ENCRYPTION_TYPE_CUSTOM: {
			String result = decryptCustom(keyCustomEncryption, encrypted);
			return result.getBytes();
		} default:
			return null;
		}
	}
	
	public String decryptRSA(String encrypted) throws Exception {
		byte[] result = decrypt(encrypted, ENCRYPTION_TYPE_RSA);
		return new String(result);
	}
	
	public static String decryptRSA(String privateKeyBase64, String encrypted) throws Exception {
		PrivateKey privateKeyRSA = createKeyPrivateRSA(privateKeyBase64);
		byte[] result = decryptRSA(privateKeyRSA, encrypted);
		return new String(result);
	}
	
	public static String decryptAES(byte[] key, byte[] encrypted) throws Exception {
		byte[] result = decryptAES(createKeyAES(key), encrypted);
		return new String(result);
	}
	
	public byte[] getBytesEnd(byte[] bytes, int size) {
		if (size >= 0 && size <= bytes.length) {
			byte[] result = new byte[size];
			System.arraycopy(bytes, bytes.length - size, result, 0, size);
			return result;
		}
		return null;
	}
}
