// Small replacement of the QuickBlox chat SDK (no registry serves it); its in-process store (ChatStore) stands in for the chat server.
package com.quickblox.q_municate_core.qb.commands;

import android.content.Context;
import android.os.Bundle;

import com.quickblox.core.ChatStore;
import com.quickblox.q_municate_core.models.AppSession;
import com.quickblox.q_municate_core.models.User;

/**
 * Opens the private dialog with a user (an existing one is reused):
 * "create_private_chat_success_action" (extra "dialog") or "create_private_chat_fail_action".
 */
public class QBCreatePrivateChatCommand {

	public static void start(Context context, User opponent) {
		if (AppSession.getSession() == null) {
			ChatStore.broadcastError(context, "create_private_chat_fail_action", "Not logged in to the chat");
			return;
		}
		Bundle extras = new Bundle();
		extras.putSerializable("dialog", ChatStore.privateDialog(AppSession.getSession().getUser(), opponent.getUserId()));
		ChatStore.broadcast(context, "create_private_chat_success_action", extras);
	}
}
