package com.dalbera.model;

import android.util.Log;

import java.util.Arrays;

public class CardUtil {

	private static final String TAG = "SIMKIT";
	/* Placeholder AID of the applet: the real one is not in the sources */
	public static final String APPLET_AID = "F0000000000001";
	/* SELECT by AID of the applet: CLA INS P1 P2 Lc AID */
	public static final byte[] SELECT_APDU = hexToBytes("00A40400" + String.format("%02X", APPLET_AID.length() / 2) + APPLET_AID);

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	public static void logStackTrace(StackTraceElement[] trace) {
		for (StackTraceElement element : trace) {
			Log.e(TAG, element.toString());
		}
	}

	public static String toHex(byte[] bytes) {
		return bytes == null ? null : TripleDes.bytesToHex(bytes);
	}

	public static byte[] hexToBytes(String hex) {
		return TripleDes.hexToBytes(hex);
	}

	/**
	 * Status word (last two bytes) of a response as four upper-case hex characters, e.g. 9000
	 */
	public static String getStatusWord(byte[] rApdu) {
		return toHex(Arrays.copyOfRange(rApdu, Math.max(0, rApdu.length - 2), rApdu.length));
	}

	public static boolean isValidResponse(byte[] rApdu) {
		return getStatusWord(rApdu).equals("9000");
	}
}
