package com.dalbera.model;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import stubs.StandInSim;

/* Test helper: a stand-in SIM with a known ATR and the applet, CardConfig as at start, and the main looper run until a listener answers */
public final class TestCard {

	public static final String KNOWN_ATR = "3B8880018031E073FA211B6742";
	public static final String OTHER_AID = "F0000000000002";
	/* any command: the applet answers its data (ABCD) and 9000 */
	public static final byte[] COMMAND = CardUtil.hexToBytes("80CA000002ABCD");

	public static void insert() {
		StandInSim.insert(KNOWN_ATR, CardUtil.APPLET_AID);
		CardConfig.probing = true;
		CardConfig.simSupported = true;
		CardConfig.appletSupported = true;
		CardConfig.csReopenChannel = false;
		CardConfig.closeAfterCommand = false;
		CardConfig.omaKeepSession = false;
		CardConfig.closingInstructions = new byte[0];
	}

	public static <T> T await(AtomicReference<T> answer) throws InterruptedException {
		for (int i = 0; i < 500 && answer.get() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return answer.get();
	}
}
