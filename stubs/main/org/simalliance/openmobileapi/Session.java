/*
 * Small working replacement of the Open Mobile API's Session (see SEService): a session on the stand-in SIM.
 */
package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.NoSuchElementException;

import stubs.StandInSim;

public class Session {

	private final StandInSim card;
	private final List<Channel> channels = new ArrayList<Channel>();

	Session(StandInSim card) {
		this.card = card;
	}

	public byte[] getATR() {
		return card.getAtr();
	}

	/**
	 * Opens a logical channel and selects the applet on it: NoSuchElementException when the card has no such applet (6A82)
	 */
	public synchronized Channel openLogicalChannel(byte[] aid) throws IOException {
		int number = card.openChannel();
		if (number < 0) {
			throw new IOException("no free logical channel");
		}
		byte[] answer = card.select(aid);
		String sw = HexFormat.of().withUpperCase().formatHex(answer, answer.length - 2, answer.length);
		if (!sw.equals("9000")) {
			card.closeChannel(number);
			if (sw.equals("6A82")) {
				throw new NoSuchElementException("applet not found");
			}
			throw new IOException("SELECT answered " + sw);
		}
		Channel channel = new Channel(card, number);
		channels.add(channel);
		return channel;
	}

	public synchronized void close() {
		for (Channel channel : channels) {
			channel.close();
		}
		channels.clear();
	}
}
