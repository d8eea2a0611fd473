package com.dalbera.model;

public class CardConfig {

	public static boolean probing = true;
	public static boolean simSupported = true;
	public static boolean appletSupported = true;
	public static boolean csReopenChannel = false;
	public static boolean closeAfterCommand = false;
	public static boolean omaKeepSession = false;
	/* INS bytes of the commands after which the channel is closed; a caller lists them */
	public static byte[] closingInstructions = new byte[0];

	public static boolean isClosingCommand(byte[] cmdApdu) {
		for (byte ins : closingInstructions) {
			if (cmdApdu[1] == ins) {
				return true;
			}
		}
		return false;
	}
}
