// Small replacement of the QuickBlox chat SDK (no registry serves it); its in-process store (ChatStore) stands in for the chat server.
package com.quickblox.q_municate_core.qb.commands;

import android.content.Context;
import android.os.Bundle;

import com.quickblox.core.ChatStore;
import com.quickblox.q_municate_core.models.AppSession;
import com.quickblox.users.model.QBUser;

/** Logs the user in to the chat: "login_success_action" or "login_fail_action". */
public class QBLoginCommand {

	public static void start(Context context, QBUser user) {
		QBUser loggedIn = ChatStore.logIn(user.getLogin(), user.getPassword());
		if (loggedIn == null) {
			ChatStore.broadcastError(context, "login_fail_action", "Unauthorized");
		} else {
			AppSession.startSession(loggedIn);
			ChatStore.broadcast(context, "login_success_action", new Bundle());
		}
	}
}
