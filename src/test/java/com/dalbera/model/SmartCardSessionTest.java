/*
 * Checks SmartCardSession on the SIM held in StandInSim, in both its forms: the probe, whose
 * listener gives a state code, and the session opened to an AID, whose listener says whether it is
 * ready. setUp reinserts the card and resets the static CardConfig flags for each test. probe()
 * and open() block in TestCard.await until their listener answers, so assertions follow the
 * asynchronous callbacks.
 */
package com.dalbera.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInSim;

@RunWith(RobolectricTestRunner.class)
public class SmartCardSessionTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final AtomicReference<Boolean> ready = new AtomicReference<Boolean>();

	@Before
	public void setUp() {
		TestCard.insert();
	}

	private int probe() throws InterruptedException {
		// A new reference for each probe, so a later call can't read an earlier answer; the
		// session object itself is dropped and only the state is kept.
		final AtomicReference<Integer> state = new AtomicReference<Integer>();
		new SmartCardSession(context, new SmartCardSession.StateListener() {

			@Override
			public void onState(int s) {
				state.set(s);
			}
		});
		return TestCard.await(state);
	}

	private SmartCardSession open(String aid) throws InterruptedException {
		SmartCardSession session = new SmartCardSession(context, aid, new SmartCardSession.ReadyListener() {

			@Override
			public void onReady(boolean status) {
				ready.set(status);
			}
		});
		TestCard.await(ready);
		return session;
	}

	@Test
	public void probeReportsSimState() throws Exception {
		assertEquals(SmartCardSession.STATE_SUPPORTED, probe());
		// This ATR differs from TestCard.KNOWN_ATR only in its ninth byte (FE for FA), and that
		// alone turns the state to unsupported.
		StandInSim.insert("3B8880018031E073FE211B6742", CardUtil.APPLET_AID);
		assertEquals(SmartCardSession.STATE_UNSUPPORTED, probe());
		// With no card inserted the probe reports no reader.
		StandInSim.remove();
		assertEquals(SmartCardSession.STATE_NO_READER, probe());
	}

	@Test
	public void opensChannelToApplet() throws Exception {
		SmartCardSession session = open(CardUtil.APPLET_AID);
		assertTrue(ready.get());
		assertFalse(session.isChannelClosed());
	}

	@Test
	public void aidTheSimLacksIsNotReady() throws Exception {
		SmartCardSession session = open(TestCard.OTHER_AID);
		assertFalse(ready.get());
		assertTrue(session.isChannelClosed());
	}

	@Test
	public void transmitGivesAppletAnswer() throws Exception {
		SmartCardSession session = open(CardUtil.APPLET_AID);
		byte[] answer = session.transmit(TestCard.COMMAND);
		assertEquals("ABCD9000", CardUtil.toHex(answer));
		assertEquals("ABCD", CardUtil.toHex(session.stripStatusWord(answer)));
		// An answer other than 9000 gives null.
		assertNull(session.stripStatusWord(CardUtil.hexToBytes("6A82")));
	}

	@Test
	public void closeChannelClosesItOnTheSim() throws Exception {
		SmartCardSession session = open(CardUtil.APPLET_AID);
		session.closeChannel();
		assertTrue(session.isChannelClosed());
		assertNull(session.transmit(TestCard.COMMAND));
		// Checks the card itself: channel 1, the one this session opened, is free again.
		assertFalse(StandInSim.inserted().isOpen(1));
	}

	@Test
	public void keptSessionReopensClosedChannelAndClosesAfterListedCommand() throws Exception {
		// With omaKeepSession set, transmit on a closed channel opens it again, as isChannelClosed
		// turns false afterwards.
		CardConfig.omaKeepSession = true;
		SmartCardSession session = open(CardUtil.APPLET_AID);
		session.closeChannel();
		assertTrue(session.isChannelClosed());
		assertEquals("ABCD9000", CardUtil.toHex(session.transmit(TestCard.COMMAND)));
		assertFalse(session.isChannelClosed());

		CardConfig.closeAfterCommand = true;
		CardConfig.closingInstructions = new byte[] { (byte) 0xCA };
		assertEquals("ABCD9000", CardUtil.toHex(session.transmit(TestCard.COMMAND)));
		assertTrue(session.isChannelClosed());
		assertFalse(StandInSim.inserted().isOpen(1));
	}
}
