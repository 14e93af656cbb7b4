/*
 * Keeps a growing in-memory list of ElseUser objects behind one lazily created shared instance.
 * Callers add users to it, then look one up by comparing a string with each user's object id.
 */
package com.beldero.elseplatform.util;

import com.beldero.elseplatform.model.ElseUser;

import java.util.ArrayList;
import java.util.List;

public class ChatParseUtils {

	private final static String TAG = "ChatParseUtils";

	private static ChatParseUtils mInstance = null;
	private ArrayList<ElseUser> mParseUsers  = new ArrayList<ElseUser>();

	public static ChatParseUtils getInstance() {
		if (mInstance == null) {
			mInstance = new ChatParseUtils();
		}
		return mInstance;
	}

	public void addParseUsers(List<ElseUser> parseUsers) {
		for (ElseUser parseUser : parseUsers) {
			addParseUser(parseUser);
		}
	}

	public void addParseUser(ElseUser parseUser) {
		mParseUsers.add(parseUser);
	}

	public ElseUser getParseUserWithLogin(String login) {
		for (ElseUser parseUser : mParseUsers) {
			// The comparison ignores case and the first match in insertion order wins. Adding does
			// not skip duplicates, so a later copy of the same id is never returned. The method
			// returns null when nothing matches.
			if (parseUser.getObjectId().equalsIgnoreCase(login)) {
				return parseUser;
			}
		}
		return null;
	}

}
