// Small replacement of the QuickBlox chat SDK (no registry serves it); its in-process store (ChatStore) stands in for the chat server.
package com.quickblox.q_municate_core.db;

import android.content.Context;

import com.quickblox.q_municate_core.models.User;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** The chat users that this device knows, by id. */
public class DatabaseManager {
	/**
	 * A static map instead of a database: the Context arguments go unused.
	 */
	private static final Map<Integer, User> sUsers = new HashMap<Integer, User>();

	public static void saveUser(Context context, User user) {
		sUsers.put(user.getUserId(), user);
	}

	public static void saveUsers(Context context, Collection<User> users) {
		for (User user : users) {
			saveUser(context, user);
		}
	}

	public static User getUserById(Context context, int userId) {
		return sUsers.get(userId);
	}
}
