// Small replacement of the QuickBlox chat SDK (no registry serves it); its in-process store (ChatStore) stands in for the chat server.
package com.quickblox.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The chat server's data, kept in this process: its users and dialogs. */
public final class ChatStore {
	/**
	 * Users and dialogs live only in these static lists, so unlike a chat server they vanish when
	 * the process ends.
	 */
	private static final List<QBUser> sUsers = new ArrayList<QBUser>();
	private static final List<QBDialog> sDialogs = new ArrayList<QBDialog>();

	/** The new user with its id, or null when the login exists. */
	public static synchronized QBUser signUp(QBUser user) {
		if (userByLogin(user.getLogin()) != null) {
			return null;
		}
		QBUser created = new QBUser(user.getLogin(), user.getPassword());
		created.setId(sUsers.size() + 1);
		created.setFullName(user.getFullName());
		created.setEmail(user.getEmail());
		sUsers.add(created);
		return created;
	}

	public static synchronized QBUser userByLogin(String login) {
		for (QBUser user : sUsers) {
			if (user.getLogin().equals(login)) {
				return user;
			}
		}
		return null;
	}

	public static synchronized QBUser userById(Integer id) {
		return id != null && id >= 1 && id <= sUsers.size() ? sUsers.get(id - 1) : null;
	}

	/** The user whose login and password match, or null. */
	public static synchronized QBUser logIn(String login, String password) {
		QBUser user = userByLogin(login);
		return user != null && user.getPassword().equals(password) ? user : null;
	}

	public static synchronized ArrayList<QBDialog> dialogsOf(int userId) {
		ArrayList<QBDialog> dialogs = new ArrayList<QBDialog>();
		for (QBDialog dialog : sDialogs) {
			if (dialog.getOccupants().contains(userId)) {
				dialogs.add(dialog);
			}
		}
		return dialogs;
	}

	/** The private dialog of the two users; made when they have none. */
	public static synchronized QBDialog privateDialog(QBUser owner, int opponentId) {
		for (QBDialog dialog : dialogsOf(owner.getId())) {
			if (dialog.getType() == QBDialogType.PRIVATE && dialog.getOccupants().contains(opponentId)) {
				return dialog;
			}
		}
		QBDialog dialog = new QBDialog("dialog" + (sDialogs.size() + 1));
		dialog.setType(QBDialogType.PRIVATE);
		dialog.setOccupantsIds(new ArrayList<Integer>(Arrays.asList(owner.getId(), opponentId)));
		dialog.setUserId(owner.getId());
		dialog.setLastMessageDateSent(System.currentTimeMillis() / 1000);
		sDialogs.add(dialog);
		return dialog;
	}

	/** Reports a command's outcome to the app's local receivers. */
	public static void broadcast(Context context, String action, Bundle extras) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action).putExtras(extras));
	}

	/** Reports a failed command, with its reason in the extra "error". */
	public static void broadcastError(Context context, String action, String error) {
		Bundle extras = new Bundle();
		extras.putString("error", error);
		broadcast(context, action, extras);
	}
}
