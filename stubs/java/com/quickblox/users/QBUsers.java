// Small replacement of the QuickBlox chat SDK (no registry serves it); its in-process store (ChatStore) stands in for the chat server.
package com.quickblox.users;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.core.ChatStore;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/** The chat server's user calls; each answers on the main thread. */
public class QBUsers {

	public static void signUp(QBUser user, QBEntityCallback<QBUser> callback) {
		QBUser created = ChatStore.signUp(user);
		answer(callback, created, created == null ? "login has already been taken" : null);
	}

	public static void getUserByLogin(String login, QBEntityCallback<QBUser> callback) {
		QBUser user = ChatStore.userByLogin(login);
		answer(callback, user, user == null ? "Entity you are looking for was not found" : null);
	}

	public static void getUsersByIDs(Collection<Integer> ids, QBPagedRequestBuilder builder,
			QBEntityCallback<ArrayList<QBUser>> callback) {
		ArrayList<QBUser> users = new ArrayList<QBUser>();
		for (Integer id : ids) {
			QBUser user = ChatStore.userById(id);
			if (user != null && !users.contains(user)) {
				users.add(user);
			}
		}
		int from = Math.min(users.size(), (builder.getPage() - 1) * builder.getPerPage());
		int to = Math.min(users.size(), from + builder.getPerPage());
		answer(callback, new ArrayList<QBUser>(users.subList(from, to)), null);
	}

	private static <T> void answer(final QBEntityCallback<T> callback, final T result, final String error) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (error == null) {
					callback.onSuccess(result, new Bundle());
				} else {
					callback.onError(Collections.singletonList(error));
				}
			}
		});
	}
}
