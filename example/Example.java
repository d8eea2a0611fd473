/*
 * Example of a caller of the library, run under Robolectric (its Android host) with the stand-in SIM inserted:
 *   mvn -q test -Dtest=Example
 * It prints what each step gives back. Not part of the default test run.
 */
import android.content.Context;

import com.dalbera.model.CardUtil;
import com.dalbera.model.SimChannel;
import com.dalbera.model.SmartCardSession;
import com.dalbera.model.TestCard;
import com.dalbera.model.TripleDes;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// CLA 80, INS CA, P1 P2 00 00, Lc 02, data ABCD: the inserted SIM answers any command
		// other than SELECT with its data and 9000, so both transmits below should print ABCD9000.
		byte[] command = CardUtil.hexToBytes("80CA000002ABCD");
		// Inserts the SIM with the applet and resets every CardConfig flag; it has to come before
		// the channels open, since they use that card and those flags.
		TestCard.insert();

		// The listener may only run once the main looper runs, so its answer goes through a
		// reference that TestCard.await polls; await gives null if nothing arrives within 500
		// rounds of 10 ms.
		final AtomicReference<Boolean> opened = new AtomicReference<Boolean>();
		SimChannel simChannel = new SimChannel(context, CardUtil.APPLET_AID, new SimChannel.StatusListener() {

			@Override
			public void onStatus(boolean success) {
				opened.set(success);
			}
		});
		System.out.println("SimChannel opened: " + TestCard.await(opened));
		System.out.println("SimChannel " + CardUtil.toHex(command) + " answers " + CardUtil.toHex(simChannel.transmit(command)));
		simChannel.closeChannel();
		// The tests expect -1 here once the channel is closed.
		System.out.println("SimChannel closed, channel id " + simChannel.loadChannelId());

		final AtomicReference<Integer> state = new AtomicReference<Integer>();
		// Built without an AID, the session reports a state code for the card through its
		// listener.
		new SmartCardSession(context, new SmartCardSession.StateListener() {

			@Override
			public void onState(int s) {
				state.set(s);
			}
		});
		System.out.println("SmartCardSession probe state: " + TestCard.await(state) + " (101 supported, 100 unsupported, 99 no reader)");

		final AtomicReference<Boolean> ready = new AtomicReference<Boolean>();
		SmartCardSession session = new SmartCardSession(context, CardUtil.APPLET_AID, new SmartCardSession.ReadyListener() {

			@Override
			public void onReady(boolean status) {
				ready.set(status);
			}
		});
		System.out.println("SmartCardSession ready: " + TestCard.await(ready));
		System.out.println("SmartCardSession " + CardUtil.toHex(command) + " answers " + CardUtil.toHex(session.transmit(command)));
		session.closeChannel();
		System.out.println("SmartCardSession channel closed: " + session.isChannelClosed());

		// The key is 32 hex characters (16 bytes); TripleDesTest expects 1A4D672DCA6CB335 here and
		// null for a 16-character key.
		System.out.println("3DES ECB of 0123456789ABCDEF under 0123456789ABCDEFFEDCBA9876543210: "
				+ TripleDes.encryptTripleDesEcb("0123456789ABCDEFFEDCBA9876543210", "0123456789ABCDEF"));
	}
}
