package com.dalbera.model;

import android.util.Log;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TripleDes {

	// DES in ECB mode without padding
	public static final String ALGORITHM_ECB = "DES/ECB/NoPadding";
	/* DES in CBC mode without padding */
	public static final String ALGORITHM_CBC = "DES/CBC/NoPadding";

	/**
	 * Encryption function<br>
	 * <p>
	 * Parameters: psk key data as 16 hex characters (64 bit), data plaintext as hex string whose length is a multiple of 8 bytes, iv initial vector for CBC as 16 hex characters (default 8 bytes 0x00), instance cipher transformation DES/CBC/NoPadding or DES/ECB/NoPadding
	 * </p>
	 * 
	 * @throws Exception
	 */
	public static String encrypt(String psk, String data, String iv, String instance) throws Exception {

		byte[] iniVector = new byte[8];
		if (!"".equals(iv) && iv != null) {
			iniVector = hexToBytes(iv);
		}

		AlgorithmParameterSpec aps = new IvParameterSpec(iniVector);

		SecretKeySpec desKey = new SecretKeySpec(hexToBytes(psk), "DES");

		Cipher instanceCipher = Cipher.getInstance(instance);
		if (instance.equals(ALGORITHM_CBC))
			instanceCipher.init(Cipher.ENCRYPT_MODE, desKey, aps);
		else
			instanceCipher.init(Cipher.ENCRYPT_MODE, desKey);
		byte[] rst = instanceCipher.doFinal(hexToBytes(data));

		return bytesToHex(rst);
	}

	/**
	 * Decryption function. Parameters: psk key data as 16 hex characters (64 bit), data encrypted data as hex string whose length is a multiple of 8 bytes, iv initial vector for CBC as 16 hex characters (default 8 bytes 0x00), instance cipher transformation DES/CBC/NoPadding or DES/ECB/NoPadding
	 * 
	 * @throws Exception
	 */
	public static String decrypt(String psk, String data, String iv, String instance) throws Exception {

		byte[] iniVector = new byte[8];
		if (!"".equals(iv) && iv != null) {
			iniVector = hexToBytes(iv);
		}

		AlgorithmParameterSpec aps = new IvParameterSpec(iniVector);

		SecretKeySpec desKey = new SecretKeySpec(hexToBytes(psk), "DES");

		Cipher instanceCipher = Cipher.getInstance(instance);
		if (instance.equals(ALGORITHM_CBC))
			instanceCipher.init(Cipher.DECRYPT_MODE, desKey, aps);
		else
			instanceCipher.init(Cipher.DECRYPT_MODE, desKey);
		byte[] rst = instanceCipher.doFinal(hexToBytes(data));

		return bytesToHex(rst);
	}

	/**
	 * 3DES ECB mode encryption. Parameters: psk key as 32 hex characters (128 bits), data hex data whose length is a multiple of 8 bytes
	 * 
	 * @throws Exception
	 */
	public static String encryptTripleDesEcb(String psk, String data) throws Exception {
		try {
			String temp = encrypt(psk.substring(0, 16), data, "0000000000000000", ALGORITHM_ECB);
			temp = decrypt(psk.substring(16, 32), temp, "0000000000000000", ALGORITHM_ECB);
			temp = encrypt(psk.substring(0, 16), temp, "0000000000000000", ALGORITHM_ECB);
			return temp;
		} catch (Exception e) {
			Log.e("SIMKIT", "encryptTripleDESEcb error!");
			return null;
		}

	}

	/**
	 * Hexadecimal string to byte array conversion
	 */
	public static byte[] hexToBytes(String hex) {
		if (hex == null) {
			return null;
		}
		byte rst[];
		int len = hex.length();
		if (len % 2 == 1)
			return null;
		rst = new byte[len / 2];
		for (int i = 0; i != len / 2; i++) {
			rst[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return rst;
	}

	/**
	 * Convert byte array to hexadecimal string
	 */
	public static String bytesToHex(byte b[]) {
		String result = "";
		String hex = "";
		for (int i = 0; i < b.length; i++) {
			hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			result = result + hex;
		}
		return result.toUpperCase();
	}
}
