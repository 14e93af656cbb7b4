// Small replacement of the QuickBlox chat SDK (no registry serves it); its in-process store (ChatStore) stands in for the chat server.
package com.quickblox.q_municate_core.models;

import com.quickblox.users.model.QBUser;

/** The chat session of this device: the logged-in chat user. */
public class AppSession {
	private static AppSession sSession;
	private final QBUser mUser;

	private AppSession(QBUser user) {
		mUser = user;
	}

	public static void startSession(QBUser user) {
		sSession = new AppSession(user);
	}

	public static AppSession getSession() {
		return sSession;
	}

	public QBUser getUser() {
		return mUser;
	}
}
