/*
 * Stand-in for the SIM card, a device that is not here: not a real card. A caller inserts one with its ATR and
 * its applet's AID, or leaves it out. SELECT by AID (INS A4, P1 04) answers 9000 for its applet's AID and 6A82
 * for any other; any other command answers its own data followed by 9000. It keeps which of its logical channels
 * 1 to 19 are open. The Open Mobile API replacement and the TelephonyManager shadow both reach the card here.
 */
package stubs;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HexFormat;

public class StandInSim {

	private static StandInSim inserted = null;
	private final byte[] atr;
	private final byte[] aid;
	private final BitSet openChannels = new BitSet();

	private StandInSim(byte[] atr, byte[] aid) {
		this.atr = atr;
		this.aid = aid;
	}

	public static void insert(String atr, String aid) {
		inserted = new StandInSim(HexFormat.of().parseHex(atr), HexFormat.of().parseHex(aid));
	}

	public static void remove() {
		inserted = null;
	}

	public static StandInSim inserted() {
		return inserted;
	}

	public byte[] getAtr() {
		return atr.clone();
	}

	/**
	 * Opens the lowest free logical channel; -1 when none is free
	 */
	public synchronized int openChannel() {
		int channel = openChannels.nextClearBit(1);
		if (channel > 19) {
			return -1;
		}
		openChannels.set(channel);
		return channel;
	}

	/**
	 * Closes a logical channel and says whether it was open
	 */
	public synchronized boolean closeChannel(int channel) {
		boolean open = isOpen(channel);
		if (open) {
			openChannels.clear(channel);
		}
		return open;
	}

	public synchronized boolean isOpen(int channel) {
		return channel > 0 && openChannels.get(channel);
	}

	/**
	 * Sends SELECT by AID (00 A4 04 00 Lc AID) and gives the card's answer
	 */
	public byte[] select(byte[] aid) {
		byte[] command = new byte[aid.length + 5];
		command[1] = (byte) 0xA4;
		command[2] = 0x04;
		command[4] = (byte) aid.length;
		System.arraycopy(aid, 0, command, 5, aid.length);
		return transmit(command);
	}

	public byte[] transmit(byte[] command) {
		byte[] data = command.length > 5 ? Arrays.copyOfRange(command, 5, command.length) : new byte[0];
		if (command[1] == (byte) 0xA4 && command[2] == 0x04) {
			return Arrays.equals(data, aid) ? new byte[] { (byte) 0x90, 0x00 } : new byte[] { 0x6A, (byte) 0x82 };
		}
		byte[] answer = Arrays.copyOf(data, data.length + 2);
		answer[data.length] = (byte) 0x90;
		return answer;
	}
}
