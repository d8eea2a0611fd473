/*
 * Robolectric shadow of TelephonyManager that joins its logical channel calls to the stand-in SIM (StandInSim);
 * Robolectric's own ShadowTelephonyManager serves the rest. Named under shadows= in robolectric.properties.
 */
package stubs;

import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;

import java.util.HexFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class ShadowSimTelephonyManager extends ShadowTelephonyManager {

	@Implementation
	protected IccOpenLogicalChannelResponse iccOpenLogicalChannel(String aid, int p2) {
		StandInSim card = StandInSim.inserted();
		int channel = card == null ? -1 : card.openChannel();
		if (channel < 0) {
			return new IccOpenLogicalChannelResponse(IccOpenLogicalChannelResponse.INVALID_CHANNEL,
					IccOpenLogicalChannelResponse.STATUS_MISSING_RESOURCE, null);
		}
		// The p2 argument is ignored here: SELECT always goes with P2 00, whereas TelephonyManager
		// sends p2 as the SELECT's P2.
		byte[] answer = card.select(HexFormat.of().parseHex(aid));
		String sw = HexFormat.of().withUpperCase().formatHex(answer, answer.length - 2, answer.length);
		if (sw.equals("9000")) {
			return new IccOpenLogicalChannelResponse(channel, IccOpenLogicalChannelResponse.STATUS_NO_ERROR, answer);
		}
		card.closeChannel(channel);
		return new IccOpenLogicalChannelResponse(IccOpenLogicalChannelResponse.INVALID_CHANNEL,
				sw.equals("6A82") ? IccOpenLogicalChannelResponse.STATUS_NO_SUCH_ELEMENT
						: IccOpenLogicalChannelResponse.STATUS_UNKNOWN_ERROR, answer);
	}

	@Implementation
	protected String iccTransmitApduLogicalChannel(int channel, int cla, int instruction, int p1, int p2, int p3,
			String data) {
		StandInSim card = StandInSim.inserted();
		if (card == null || !card.isOpen(channel)) {
			return null;
		}
		byte[] header = { (byte) cla, (byte) instruction, (byte) p1, (byte) p2, (byte) p3 };
		String command = HexFormat.of().formatHex(header) + (data == null ? "" : data);
		return HexFormat.of().withUpperCase().formatHex(card.transmit(HexFormat.of().parseHex(command)));
	}

	@Implementation
	protected boolean iccCloseLogicalChannel(int channel) {
		StandInSim card = StandInSim.inserted();
		return card != null && card.closeChannel(channel);
	}
}
