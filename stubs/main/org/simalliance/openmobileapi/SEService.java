/*
 * Small working replacement of the SIMalliance Open Mobile API (no registry serves org.simalliance.openmobileapi),
 * with the members that this library calls: the service connects on the main thread, as a service binding does,
 * and its one reader, "SIM1", is the stand-in SIM (stubs.StandInSim) while one is inserted.
 */
package org.simalliance.openmobileapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import stubs.StandInSim;

public class SEService {

	public interface CallBack {
		void serviceConnected(SEService service);
	}

	private volatile boolean connected = false;
	private Reader reader = null;

	public SEService(Context context, final CallBack listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				connected = true;
				listener.serviceConnected(SEService.this);
			}
		});
	}

	public boolean isConnected() {
		return connected;
	}

	public synchronized Reader[] getReaders() {
		StandInSim card = StandInSim.inserted();
		if (card == null) {
			return new Reader[0];
		}
		if (reader == null) {
			reader = new Reader("SIM1", card);
		}
		return new Reader[] { reader };
	}

	public synchronized void shutdown() {
		if (reader != null) {
			reader.closeSessions();
		}
		connected = false;
	}
}
