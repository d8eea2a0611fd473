/*
 * Opens a logical channel to a SIM applet through the platform TelephonyManager and carries
 * command APDUs over it. The constructor starts the open on a background thread, and the result
 * comes back through a Handler that calls StatusListener.onStatus. The channel number is held in
 * the channel field and copied into default shared preferences under "csChannel", so a channel
 * left open by an earlier run can be closed before a new one is opened. transmit sends commands on
 * that channel and, when CardConfig.csReopenChannel is set, opens it again if it has been closed.
 */
package com.dalbera.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.IccOpenLogicalChannelResponse;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Lint's new-API warnings are suppressed for the whole class; the SDK_INT checks below choose
 * which telephony overloads run.
 */
@SuppressLint("NewApi")
public class SimChannel {

	/**
	 * Receives true once the channel is open and the select APDU got a valid reply, and false on
	 * any failure, including API levels below Lollipop.
	 */
	public interface StatusListener {
		void onStatus(boolean success);
	}

	private Context context;
	private TelephonyManager telephony = null;
	/**
	 * Logical channel number from the last successful open, or -1 when none is open; each failure
	 * path sets it back to -1.
	 */
	private int channel;
	private static final int MSG_FAILURE = 0;
	private static final int MSG_SUCCESS = 1;
	private String aid;
	private StatusListener listener;

	/**
	 * The open starts at once, so the listener must be ready to be called as soon as this returns;
	 * channel stays -1 until the background open finishes.
	 */
	public SimChannel(Context context, String aid, StatusListener listener) {
		this.context = context;
		this.aid = aid;
		this.listener = listener;

		this.channel = -1;
		telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		openChannelAsync(aid);
	}

	/**
	 * This field is initialized before the constructor body runs, so the handler binds to the
	 * looper of the thread building the SimChannel, and listener callbacks run on that thread, not
	 * on OpenChannelThread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				if (listener != null) {
					listener.onStatus(true);
				}
				break;
			case MSG_FAILURE:
				if (listener != null) {
					listener.onStatus(false);
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Below API 21 the logical-channel calls are not available, so a failure is posted at once and
	 * no thread is started.
	 */
	private void openChannelAsync(String aid) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Message.obtain(handler, MSG_FAILURE).sendToTarget();
			return;
		}

		OpenChannelThread osThread = new OpenChannelThread(handler, aid);
		osThread.start();
	}

	/**
	 * Does nothing when no channel is open. A failing close is only logged, and the stored id and
	 * the field are still reset to -1, so the next open does not try to close the same channel
	 * again.
	 */
	public void closeChannel() {
		if (channel != -1) {

			try {
				telephony.iccCloseLogicalChannel(channel);
			} catch (Exception e) {
				CardUtil.logStackTrace(e.getStackTrace());
			}

			saveChannelId(-1);
			channel = -1;
		}
	}

	/**
	 * Runs the blocking privilege check and the open off the caller's thread; the outcome reaches
	 * the listener only through handler.
	 */
	private class OpenChannelThread extends Thread {
		private Handler handler;
		private String aid;

		public OpenChannelThread(Handler handler, String aid) {
			this.handler = handler;
			this.aid = aid;
		}

		@Override
		public void run() {
			checkCarrierPrivileges();
			openChannelSync(handler, aid);
		}
	}

	/**
	 * Finds the privilege check by reflection, trying checkCarrierPrivilegesForPackage first and
	 * hasCarrierPrivileges second, calls it with this app's package name and logs the status by
	 * name. Returns -99 when neither method is found or the call throws one of the caught
	 * reflection exceptions.
	 */
	private int checkCarrierPrivileges() {
		int status = -99; // reflection fail

		try {
			Class<?> telephonyClass = Class.forName("android.telephony.TelephonyManager");
			Method checkCarrierPrivileges = null;

			try {
				checkCarrierPrivileges = telephonyClass.getMethod("checkCarrierPrivilegesForPackage", String.class);
			} catch (NoSuchMethodException e) {
				try {
					checkCarrierPrivileges = telephonyClass.getMethod("hasCarrierPrivileges", String.class);
				} catch (NoSuchMethodException ex) {
				}
			}

			if (checkCarrierPrivileges != null) {
				status = (Integer) checkCarrierPrivileges.invoke(telephony, context.getPackageName());
				CardUtil.log("Carrier Privilege status=" + status);
				switch (status) {
				case -2:
					CardUtil.log("CARRIER_PRIVILEGE_STATUS_ERROR_LOADING_RULES");
					break;
				case -1:
					CardUtil.log("CARRIER_PRIVILEGE_STATUS_RULES_NOT_LOADED");
					break;
				case 1:
					CardUtil.log("CARRIER_PRIVILEGE_STATUS_HAS_ACCESS");
					break;
				case 0:
					CardUtil.log("CARRIER_PRIVILEGE_STATUS_NO_ACCESS");
					break;
				default:
					CardUtil.log("CARRIER_PRIVILEGE_STATUS_UNKNOW_ERROR");
				}
			}

		} catch (ClassNotFoundException e) {
		} catch (IllegalAccessException e) {
		} catch (IllegalArgumentException e) {
		} catch (InvocationTargetException e) {
		}
		return status;
	}

	/**
	 * Status values not listed here log nothing.
	 */
	private void logResponseStatus(int status) {
		switch (status) {
		case IccOpenLogicalChannelResponse.INVALID_CHANNEL:
			CardUtil.log("INVALID_CHANNEL");
			break;
		case IccOpenLogicalChannelResponse.STATUS_NO_ERROR:
			CardUtil.log("STATUS_NO_ERROR");
			break;
		case IccOpenLogicalChannelResponse.STATUS_MISSING_RESOURCE:
			CardUtil.log("STATUS_MISSING_RESOURCE");
			break;
		case IccOpenLogicalChannelResponse.STATUS_NO_SUCH_ELEMENT:
			CardUtil.log("STATUS_NO_SUCH_ELEMENT");
			break;
		case IccOpenLogicalChannelResponse.STATUS_UNKNOWN_ERROR:
			CardUtil.log("STATUS_UNKNOWN_ERROR");
			break;
		}
	}

	/**
	 * Ends by saving channel and sending exactly one message: MSG_SUCCESS only when the open
	 * reports STATUS_NO_ERROR and the select APDU gets a valid reply, otherwise MSG_FAILURE.
	 */
	private void openChannelSync(Handler handler, String aid) {
		CardUtil.log("CS Open AID=" + aid);
		CardUtil.log("CS Open Channel");
		// Starting with a failure message means any exception thrown below still leaves a failure
		// to send.
		Message message = Message.obtain(handler, MSG_FAILURE);

		try {
			IccOpenLogicalChannelResponse response = null;

			// A stored id of 0 or more is a channel left open earlier; it is closed first so the
			// new open does not find that channel still in use.
			int prvChannel = loadChannelId();
			if (prvChannel >= 0) {
				CardUtil.log("CS prv no close channel=" + prvChannel);
				telephony.iccCloseLogicalChannel(prvChannel);
			}

			// From Android O the overload that also takes P2 is used, here with 0x00.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				response = telephony.iccOpenLogicalChannel(aid, 0x00);
			} else {
				response = telephony.iccOpenLogicalChannel(aid);
			}

			if (response != null) {
				CardUtil.log("Carrier Response Status=" + response.getStatus());
				logResponseStatus(response.getStatus());
				CardUtil.log("CS select response=" + CardUtil.toHex(response.getSelectResponse()));

				if (response.getStatus() == IccOpenLogicalChannelResponse.STATUS_NO_ERROR) {
					channel = response.getChannel();
					CardUtil.log("CS Channel=" + channel);

					if (sendSelectApdu()) {
						// Ending probing here stops later NO_SUCH_ELEMENT results and ATR checks
						// from clearing simSupported and appletSupported.
						CardConfig.probing = false;
						message = Message.obtain(handler, MSG_SUCCESS);
					} else {
						// The channel opened but the applet did not answer the select properly, so
						// it is released and the open counts as a failure.
						telephony.iccCloseLogicalChannel(channel);
						channel = -1;
					}

				} else {

					// While probing, NO_SUCH_ELEMENT marks both the SIM and the applet as
					// unsupported.
					if (response.getStatus() == IccOpenLogicalChannelResponse.STATUS_NO_SUCH_ELEMENT) {
						if (CardConfig.probing) {
							CardConfig.simSupported = false;
							CardConfig.appletSupported = false;
						}
					}

					CardUtil.log("CS Response=" + response.getStatus());
					telephony.iccCloseLogicalChannel(response.getChannel());
					channel = -1;
				}
			} else {
				CardUtil.log("Carrier Response Status is NULL");
				channel = -1;
			}
		} catch (Exception e) {
			CardUtil.logStackTrace(e.getStackTrace());
			channel = -1;
		}

		// Saving every outcome, -1 included, keeps the stored id in step with the field.
		saveChannelId(channel);
		message.sendToTarget();
	}

	/**
	 * Returns the reply without its last two bytes only when the status word is 9000; any other
	 * status word, or null input, gives null. Example: 01 02 90 00 gives 01 02.
	 */
	public byte[] stripStatusWord(byte[] rApdu) {
		if (rApdu == null) {
			return null;
		}

		byte[] dest = null;
		CardUtil.log("CS Duocard:" + CardUtil.toHex(rApdu));

		if (CardUtil.getStatusWord(rApdu).equals("9000")) {
			dest = new byte[rApdu.length - 2];
			System.arraycopy(rApdu, 0, dest, 0, dest.length);
		}

		return dest;
	}

	/**
	 * Runs on the newly opened channel; success needs a non-null reply that
	 * CardUtil.isValidResponse accepts.
	 */
	private boolean sendSelectApdu() {
		CardUtil.log("CS Send Apdu=" + CardUtil.toHex(CardUtil.SELECT_APDU));
		byte[] rApdu = transmit(CardUtil.SELECT_APDU);
		if (rApdu != null && CardUtil.isValidResponse(rApdu)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Needs at least the five header bytes CLA, INS, P1, P2 and P3; a shorter command returns null
	 * without touching the channel. Otherwise returns the reply as bytes from CardUtil.hexToBytes,
	 * or null when reopening or sending fails.
	 */
	public byte[] transmit(byte[] cmdApdu) {
		if (cmdApdu.length < 5) {
			return null;
		}

		// A channel closed after an earlier command is opened again here, without the privilege
		// check or select step used at start-up.
		if (CardConfig.csReopenChannel && channel == -1) {

			try {
				IccOpenLogicalChannelResponse response = null;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					response = telephony.iccOpenLogicalChannel(aid, 0x00);
				} else {
					response = telephony.iccOpenLogicalChannel(aid);
				}

				if (response != null && response.getStatus() == IccOpenLogicalChannelResponse.STATUS_NO_ERROR) {
					channel = response.getChannel();
					saveChannelId(channel);

				} else {
					channel = -1;
					saveChannelId(-1);
					return null;
				}

			} catch (Exception e) {
				CardUtil.logStackTrace(e.getStackTrace());
				channel = -1;
				saveChannelId(-1);
				return null;
			}
		}

		// Masking with 0xFF turns the signed bytes into 0..255 for the telephony call; for
		// example, byte -128 becomes 128 (0x80).
		int cla = cmdApdu[0] & 0xFF;
		int ins = cmdApdu[1] & 0xFF;
		int p1 = cmdApdu[2] & 0xFF;
		int p2 = cmdApdu[3] & 0xFF;
		int p3 = cmdApdu[4] & 0xFF;
		String data = null;

		// Bytes after the header are passed as a hex string, and a header-only command leaves data
		// null. Example: 00 A4 04 00 02 3F 00 gives p3 = 2 and data "3F00".
		if (cmdApdu.length > 5) {
			byte[] buf = new byte[cmdApdu.length - 5];
			System.arraycopy(cmdApdu, 5, buf, 0, buf.length);
			data = CardUtil.toHex(buf);
		}

		String response = null;
		try {
			CardUtil.log("APDU >> " + CardUtil.toHex(cmdApdu));
			response = telephony.iccTransmitApduLogicalChannel(channel, cla, ins, p1, p2, p3, data);
			if (response != null && response.equals("0000")) { // retry with the channel bits of CLA cleared
				response = telephony.iccTransmitApduLogicalChannel(channel, cla & 0x8F, ins, p1, p2, p3, data);
			}
			CardUtil.log("APDU << " + response);

			if (CardConfig.csReopenChannel && CardConfig.closeAfterCommand) { // close the channel after commands that require it
				if (CardConfig.isClosingCommand(cmdApdu)) {
					closeChannel();
				}
			}
		} catch (Exception e) {
			CardUtil.logStackTrace(e.getStackTrace());
			response = null;
		}

		return CardUtil.hexToBytes(response);
	}

	/**
	 * commit writes synchronously; this is called from the open thread and from whichever thread
	 * calls transmit or closeChannel.
	 */
	private void saveChannelId(int channelId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putInt("csChannel", channelId).commit();
	}

	/**
	 * Returns -1 when nothing is stored, which is the same value used for no open channel.
	 */
	public int loadChannelId() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt("csChannel", -1);
	}
}
