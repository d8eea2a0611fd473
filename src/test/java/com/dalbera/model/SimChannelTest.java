/*
 * Checks SimChannel against the SIM held in StandInSim. setUp reinserts the card and resets the
 * static CardConfig flags before each test, so one test's flags and open channels don't carry into
 * the next. open() builds a channel and blocks in TestCard.await until its listener answers, so
 * every assertion runs after the asynchronous open. Channel numbers are checked both through
 * loadChannelId and on the card itself.
 */
package com.dalbera.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInSim;

@RunWith(RobolectricTestRunner.class)
public class SimChannelTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Fresh for each test, since JUnit makes one instance per test; null means the listener hasn't
	 * answered yet.
	 */
	private final AtomicReference<Boolean> status = new AtomicReference<Boolean>();

	@Before
	public void setUp() {
		TestCard.insert();
	}

	private SimChannel open(String aid) throws InterruptedException {
		SimChannel channel = new SimChannel(context, aid, new SimChannel.StatusListener() {

			@Override
			public void onStatus(boolean success) {
				status.set(success);
			}
		});
		TestCard.await(status);
		return channel;
	}

	@Test
	public void opensChannelToApplet() throws Exception {
		SimChannel channel = open(CardUtil.APPLET_AID);
		assertTrue(status.get());
		// 1 because the new card has no open channel and StandInSim gives out the lowest free
		// number from 1.
		assertEquals(1, channel.loadChannelId());
		assertFalse(CardConfig.probing);
	}

	@Test
	public void aidTheSimLacksFailsAndMarksSimUnsupportedWhileProbing() throws Exception {
		SimChannel channel = open(TestCard.OTHER_AID);
		assertFalse(status.get());
		assertEquals(-1, channel.loadChannelId());
		assertFalse(CardConfig.simSupported);
		assertFalse(CardConfig.appletSupported);
	}

	@Test
	public void channelLeftInPreferencesIsClosedFirst() throws Exception {
		// The leftover takes channel 1; the new channel also gets 1 only if the one stored under
		// csChannel is closed first, otherwise it would get 2.
		int left = StandInSim.inserted().openChannel();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("csChannel", left).commit();
		assertEquals(left, open(CardUtil.APPLET_AID).loadChannelId());
	}

	@Test
	public void transmitGivesAppletAnswer() throws Exception {
		SimChannel channel = open(CardUtil.APPLET_AID);
		byte[] answer = channel.transmit(TestCard.COMMAND);
		assertEquals("ABCD9000", CardUtil.toHex(answer));
		assertEquals("ABCD", CardUtil.toHex(channel.stripStatusWord(answer)));
		assertNull(channel.stripStatusWord(CardUtil.hexToBytes("6A82")));
		// Three bytes, shorter than a command header.
		assertNull(channel.transmit(CardUtil.hexToBytes("80CA00")));
	}

	@Test
	public void closeChannelClosesItOnTheSim() throws Exception {
		SimChannel channel = open(CardUtil.APPLET_AID);
		channel.closeChannel();
		assertEquals(-1, channel.loadChannelId());
		assertFalse(StandInSim.inserted().isOpen(1));
		assertNull(channel.transmit(TestCard.COMMAND));
	}

	@Test
	public void reopensClosedChannelAndClosesAfterListedCommand() throws Exception {
		CardConfig.csReopenChannel = true;
		SimChannel channel = open(CardUtil.APPLET_AID);
		channel.closeChannel();
		assertEquals("ABCD9000", CardUtil.toHex(channel.transmit(TestCard.COMMAND)));
		assertEquals(1, channel.loadChannelId());

		CardConfig.closeAfterCommand = true;
		// 0xCA is the INS byte of COMMAND, so isClosingCommand matches and the channel is closed
		// right after the answer.
		CardConfig.closingInstructions = new byte[] { (byte) 0xCA };
		assertEquals("ABCD9000", CardUtil.toHex(channel.transmit(TestCard.COMMAND)));
		assertEquals(-1, channel.loadChannelId());
		assertFalse(StandInSim.inserted().isOpen(1));
	}
}
