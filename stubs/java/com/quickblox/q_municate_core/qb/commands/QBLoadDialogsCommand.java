// Small replacement of the QuickBlox chat SDK (no registry serves it); its in-process store (ChatStore) stands in for the chat server.
package com.quickblox.q_municate_core.qb.commands;

import android.content.Context;
import android.os.Bundle;

import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.ChatStore;
import com.quickblox.q_municate_core.models.AppSession;
import com.quickblox.q_municate_core.models.ParcelableQBDialog;

import java.util.ArrayList;

/** Loads the session user's dialogs: "chats_dialogs_success_action" (extra "chats_dialogs") or "chats_dialogs_fail_action". */
public class QBLoadDialogsCommand {

	public static void start(Context context) {
		if (AppSession.getSession() == null) {
			ChatStore.broadcastError(context, "chats_dialogs_fail_action", "Not logged in to the chat");
			return;
		}
		ArrayList<ParcelableQBDialog> dialogs = new ArrayList<ParcelableQBDialog>();
		for (QBDialog dialog : ChatStore.dialogsOf(AppSession.getSession().getUser().getId())) {
			dialogs.add(new ParcelableQBDialog(dialog));
		}
		Bundle extras = new Bundle();
		extras.putParcelableArrayList("chats_dialogs", dialogs);
		ChatStore.broadcast(context, "chats_dialogs_success_action", extras);
	}
}
