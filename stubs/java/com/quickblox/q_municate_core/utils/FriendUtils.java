// Small replacement of the QuickBlox chat SDK (no registry serves it); its in-process store (ChatStore) stands in for the chat server.
package com.quickblox.q_municate_core.utils;

import com.quickblox.q_municate_core.models.User;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FriendUtils {

	public static User createUser(QBUser qbUser) {
		User user = new User();
		user.setUserId(qbUser.getId());
		user.setLogin(qbUser.getLogin());
		user.setFullName(qbUser.getFullName());
		user.setEmail(qbUser.getEmail());
		return user;
	}

	public static List<User> createUsersList(Collection<QBUser> qbUsers) {
		List<User> users = new ArrayList<User>();
		for (QBUser qbUser : qbUsers) {
			users.add(createUser(qbUser));
		}
		return users;
	}
}
