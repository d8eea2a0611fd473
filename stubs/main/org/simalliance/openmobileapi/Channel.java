/*
 * Small working replacement of the Open Mobile API's Channel (see SEService): a logical channel to the stand-in SIM.
 */
package org.simalliance.openmobileapi;

import stubs.StandInSim;

public class Channel {

	private final StandInSim card;
	private final int number;
	private boolean closed = false;

	Channel(StandInSim card, int number) {
		this.card = card;
		this.number = number;
	}

	public synchronized byte[] transmit(byte[] command) {
		if (closed) {
			throw new IllegalStateException("channel is closed");
		}
		return card.transmit(command);
	}

	public synchronized void close() {
		if (!closed) {
			closed = true;
			card.closeChannel(number);
		}
	}

	public synchronized boolean isClosed() {
		return closed;
	}
}
