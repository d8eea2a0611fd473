/*
 * Reaches a SIM applet through the Open Mobile API SEService in one of two modes chosen by the
 * constructor. With an AID and a ReadyListener, it opens a logical channel to that AID on the
 * first reader that allows one, checks the select reply and reports onReady. With a StateListener,
 * it only opens reader sessions and reports a STATE_ code based on the SIM reader's ATR. Both
 * modes do their work on OmaOpenThread, started from serviceConnected, and post results to
 * handler. The session and channel are kept in holder for transmit, and CardConfig.omaKeepSession
 * decides whether closeChannel also drops the session and the service.
 */
package com.dalbera.model;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

public class SmartCardSession implements SEService.CallBack {

	private static final String TAG = "SIMKIT";
	/**
	 * These message codes share handler with the STATE_ values, so all five numbers must stay
	 * distinct.
	 */
	public static final int MSG_CHANNEL_OPENED = 0;
	public static final int MSG_OPEN_FAILED = 1;
	public static final int STATE_NO_READER = 99;
	public static final int STATE_UNSUPPORTED = 100;
	public static final int STATE_SUPPORTED = 101;

	/**
	 * Set only by handler when a channel opens; null means there is no session to transmit on.
	 */
	private SessionHolder holder = null;
	private SEService seService = null;
	private String aid;
	private ReadyListener listener;
	private Context context;
	private StateListener stateListener;

	/**
	 * Pairs a reader session with the logical channel opened on it, so the thread can pass both to
	 * the handler in one Message.obj.
	 */
	private class SessionHolder {
		Session session;
		Channel channel;

		public SessionHolder() {
			session = null;
			channel = null;
		}
	}

	public interface ReadyListener {
		public void onReady(boolean status);
	}

	public interface StateListener {
		public void onState(int state);
	}

	/**
	 * Only connects the service, and serviceConnected then classifies readers. If the service
	 * cannot be created, the error is logged and no message is posted.
	 */
	public SmartCardSession(Context context, StateListener l) {
		this.context = context;
		this.stateListener = l;
		holder = null;
		seService = null;

		try {
			seService = new SEService(context, this);
		} catch (SecurityException e) {
			CardUtil.logStackTrace(e.getStackTrace());
		} catch (Exception e) {
			CardUtil.logStackTrace(e.getStackTrace());
		}
	}

	/**
	 * Unlike the state constructor, a failure to create the service is reported to the listener as
	 * onReady(false) through notifyFailure.
	 */
	public SmartCardSession(Context context, String aid, ReadyListener listener) {
		this.context = context;
		this.aid = aid;
		this.listener = listener;
		this.stateListener = null;

		holder = null;
		seService = null;
		initService();
	}

	private void initService() {
		CardUtil.log("init Smartcard Service");
		boolean success = false;

		try {
			seService = new SEService(context, this);
			success = true;
		} catch (SecurityException e) {
			CardUtil.logStackTrace(e.getStackTrace());
		} catch (Exception e) {
			CardUtil.logStackTrace(e.getStackTrace());
		}

		if (!success) {
			notifyFailure();
		}
	}

	/**
	 * MSG_OPEN_FAILED runs closeChannel before telling the listener, so with omaKeepSession false
	 * the service is shut down and its fields are cleared first.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CHANNEL_OPENED:
				// holder is assigned on the handler thread, and the select check runs there too,
				// because isAidSelected transmits synchronously.
				holder = (SessionHolder) msg.obj;
				if (listener != null) {
					listener.onReady(isAidSelected());
				}
				break;

			case MSG_OPEN_FAILED:
				closeChannel();
				if (listener != null) {
					listener.onReady(false);
				}
				break;
				
			case STATE_NO_READER:
				if (stateListener != null) {
					stateListener.onState(STATE_NO_READER);
				}
				break;
			case STATE_UNSUPPORTED:
				if (stateListener != null) {
					stateListener.onState(STATE_UNSUPPORTED);
				}
				break;
			case STATE_SUPPORTED:
				if (stateListener != null) {
					stateListener.onState(STATE_SUPPORTED);
				}
				break;
			default:
				break;
			}
		}

	};

	private void notifyFailure() {
		Message.obtain(handler, MSG_OPEN_FAILED).sendToTarget();
	}

	/**
	 * Called once SEService is bound; the thread gets the AID, which is null in state mode, where
	 * it is only logged.
	 */
	@Override
	public void serviceConnected(SEService service) {
		seService = service;

		if (seService != null) {
			OmaOpenThread osThread = new OmaOpenThread(handler, seService, aid);
			osThread.start();
		} else {
			notifyFailure();
		}
	}

	/**
	 * A missing holder or channel counts as closed.
	 */
	public boolean isChannelClosed() {
		return (holder == null || holder.channel == null) ? true : holder.channel.isClosed();
	}

	/**
	 * With omaKeepSession, only the channel is closed and cleared, so holder.session and seService
	 * stay for transmit to open a new channel. Without it, the session, the service and both
	 * fields are dropped. Service errors are logged, and the field reset still runs.
	 */
	public void closeChannel() {
		try {
			if (seService != null && seService.isConnected()) {
				if (holder != null) {
					if (!isChannelClosed()) {
						holder.channel.close(); // close channel action
					}

					if (CardConfig.omaKeepSession == false) {
						holder.session = null;
					}

					holder.channel = null;
				}

				if (CardConfig.omaKeepSession == false) {
					seService.shutdown();
				}

			}
		} catch (Exception e) {
			CardUtil.logStackTrace(e.getStackTrace());
		}

		if (CardConfig.omaKeepSession == false) {
			holder = null;
			seService = null;
		}
	}

	/**
	 * Stops at the first reader whose name contains SIM in any case and whose session gives a
	 * non-null ATR. An ATR starting with 3B posts STATE_SUPPORTED or STATE_UNSUPPORTED according
	 * to isKnownAtr. Any other ATR, or no such reader, leaves STATE_NO_READER.
	 */
	public void openSessions(Reader[] readers) {
		SessionHolder sh = null;
		Message message = Message.obtain(handler, STATE_NO_READER);

		if (readers != null && readers.length > 0) {

			for (Reader reader : readers) {
				sh = new SessionHolder();
				String name = reader.getName();

				try {
					CardUtil.log(reader.getName() + " open session");
					sh.session = reader.openSession();

					if (sh.session != null) {
						String atr = CardUtil.toHex(sh.session.getATR());
						if (atr != null && name.toUpperCase().indexOf("SIM") >= 0) { // we find SIM session
							CardUtil.log(name + " ATR: " + atr);
							if (atr.startsWith("3B")) {
								if (!isKnownAtr(atr)) {
									message = Message.obtain(handler, STATE_UNSUPPORTED, sh);
									break;
								} else {
									message = Message.obtain(handler, STATE_SUPPORTED, sh);
								}
							}
							break;

						}
					}
				} catch (Exception e) {
					CardUtil.logStackTrace(e.getStackTrace());
				}
			}
		}

		message.sendToTarget();
	}

	/**
	 * Closes the existing sessions on each reader so that opening starts with none; an error on
	 * one reader is ignored so the others are still closed.
	 */
	private void closeSessions(Reader[] readers) {
		if (readers != null) {
			CardUtil.log("OMA close session");
			for (Reader reader : readers) {
				try {
					reader.closeSessions();
				} catch (Exception e) {
				}
			}
		}
	}

	private class OmaOpenThread extends Thread {
		private Handler handler;
		private SEService service;
		private String aid;

		public OmaOpenThread(Handler handler, SEService service, String aid) {
			this.handler = handler;
			this.service = service;
			this.aid = aid;
		}

		@Override
		public void run() {
			SessionHolder sh = null;
			// Starting as a failure means that no readers, no session or no channel all end in
			// MSG_OPEN_FAILED.
			Message message = Message.obtain(handler, MSG_OPEN_FAILED);
			CardUtil.log("OMA Open AID=" + aid);
			Reader[] readers = null;

			try {
				readers = service.getReaders();
			} catch (NullPointerException npe) {
				CardUtil.logStackTrace(npe.getStackTrace());
			} catch (IllegalArgumentException iae) {
				CardUtil.logStackTrace(iae.getStackTrace());
			} catch (Exception e) {
				CardUtil.logStackTrace(e.getStackTrace());
			}

			closeSessions(readers);

			// In state mode, classifying the readers replaces the channel open, and openSessions
			// posts its own message.
			if (stateListener != null) {
				openSessions(readers);
				return;
			}

			if (readers != null && readers.length > 0) {
				// Tries the readers in order and keeps the first that opens a logical channel to
				// the AID; a reader that fails has its channel and session closed before the next
				// is tried.
				for (Reader reader : readers) {
					sh = new SessionHolder();
					String name = reader.getName();

					try {
						CardUtil.log(reader.getName() + " open session");
						sh.session = reader.openSession();

						if (sh.session != null) {
							CardUtil.log(name + " open logic channel");
							String atr = CardUtil.toHex(sh.session.getATR());
							CardUtil.log("ATR=" + atr);
							sh.channel = sh.session.openLogicalChannel(CardUtil.hexToBytes(aid));
							if (sh.channel != null) {
								CardUtil.log(name + " open logic channel success");
								message = Message.obtain(handler, MSG_CHANNEL_OPENED, sh);
								break;
							} else {
								CardUtil.log(name + " logic channel closed!!");
								sh.channel = null;
								// The ATR of a reader that gave no channel decides whether probing
								// marks the SIM unsupported.
								logAtr(sh, name);
								sh.session.close();
							}
						}
					} catch (Exception e) {
						logAtr(sh, name);

						CardUtil.log(name + " open fail");

						if (sh.channel != null) {
							sh.channel.close();
							sh.channel = null;
						}

						if (sh.session != null) {
							sh.session.close();
							sh.session = null;
						}

						CardUtil.logStackTrace(e.getStackTrace());
					}
				}
			}

			message.sendToTarget();
		}

	}

	/**
	 * Same rule as SimChannel.stripStatusWord, without logging: the last two bytes are removed
	 * only under status word 9000.
	 */
	public byte[] stripStatusWord(byte[] apdu) {
		if (apdu == null) {
			return null;
		}

		byte[] dest = null;

		if (CardUtil.getStatusWord(apdu).equals("9000")) {
			dest = new byte[apdu.length - 2];
			System.arraycopy(apdu, 0, dest, 0, dest.length);
		}

		return dest;
	}

	/**
	 * Needs both a 9000 status word, shown by a non-null result from stripStatusWord, and
	 * CardUtil.isValidResponse accepting the full reply.
	 */
	private boolean isAidSelected() {
		byte[] rApdu = transmit(CardUtil.SELECT_APDU);

		if (stripStatusWord(rApdu) != null && CardUtil.isValidResponse(rApdu)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * With omaKeepSession, a channel cleared by closeChannel is reopened on the kept session
	 * first. Returns null when that reopen fails, when there is no channel or when the send
	 * throws.
	 */
	public byte[] transmit(byte[] cmdApdu) {
		byte[] rApdu = null;

		try {
			if (CardConfig.omaKeepSession && holder != null && holder.channel == null) {
				holder.channel = holder.session.openLogicalChannel(CardUtil.hexToBytes(aid));
				if (holder.channel == null) {
					return null;
				}
			}

			if (holder != null && holder.channel != null) {
				rApdu = holder.channel.transmit(cmdApdu);

				if (CardConfig.omaKeepSession && CardConfig.closeAfterCommand) { // close the channel after commands that require it
					if (CardConfig.isClosingCommand(cmdApdu)) {
						closeChannel();
					}
				}

			}
		} catch (IOException e) {
			CardUtil.logStackTrace(e.getStackTrace());
		} catch (IllegalArgumentException e) {
			CardUtil.logStackTrace(e.getStackTrace());
		} catch (Exception e) {
			CardUtil.logStackTrace(e.getStackTrace());
		}

		return rApdu;
	}

	/**
	 * Acts only for readers whose name contains SIM. While probing, an ATR starting with 3B that
	 * isKnownAtr rejects clears simSupported and appletSupported; any other ATR ends probing. A
	 * failure to read the ATR is logged and ignored.
	 */
	private void logAtr(SessionHolder sh, String name) {
		try {
			String atr = CardUtil.toHex(sh.session.getATR());

			if (atr != null && name.toUpperCase().indexOf("SIM") >= 0) {
				if (atr.startsWith("3B") && !isKnownAtr(atr)) {
					if (CardConfig.probing) {
						CardConfig.simSupported = false;
						CardConfig.appletSupported = false;
					}
				} else {
					CardConfig.probing = false;
				}

				CardUtil.log(name + " ATR: " + atr);
			}
		} catch (Exception ee) {
			CardUtil.log(name + " get ATR fail");
		}

	}

	/**
	 * Matches when the ATR hex contains any of three fixed sequences anywhere in it, not only at a
	 * set offset.
	 */
	private boolean isKnownAtr(String atr) {
		if (atr.indexOf("8031E073FA211B67") >= 0 || atr.indexOf("8031E073FA210067") >= 0
				|| atr.indexOf("008558444A414A57") >= 0) {
			return true;
		} else {
			return false;
		}
	}
}
