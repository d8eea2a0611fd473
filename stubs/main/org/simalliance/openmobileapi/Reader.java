/*
 * Small working replacement of the Open Mobile API's Reader (see SEService): a reader of the stand-in SIM.
 */
package org.simalliance.openmobileapi;

import java.util.ArrayList;
import java.util.List;

import stubs.StandInSim;

public class Reader {

	private final String name;
	private final StandInSim card;
	private final List<Session> sessions = new ArrayList<Session>();

	Reader(String name, StandInSim card) {
		this.name = name;
		this.card = card;
	}

	public String getName() {
		return name;
	}

	public synchronized Session openSession() {
		Session session = new Session(card);
		sessions.add(session);
		return session;
	}

	public synchronized void closeSessions() {
		for (Session session : sessions) {
			session.close();
		}
		sessions.clear();
	}
}
