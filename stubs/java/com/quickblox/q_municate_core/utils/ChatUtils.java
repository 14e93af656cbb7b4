// Small replacement of the QuickBlox chat SDK (no registry serves it); its in-process store (ChatStore) stands in for the chat server.
package com.quickblox.q_municate_core.utils;

import com.quickblox.q_municate_core.models.AppSession;

import java.util.List;

public class ChatUtils {

	/** The first occupant that is not the session's user. */
	public static int getOccupantIdFromList(List<Integer> occupantsIds) {
		int ownId = AppSession.getSession().getUser().getId();
		for (int occupantId : occupantsIds) {
			if (occupantId != ownId) {
				return occupantId;
			}
		}
		return ownId;
	}
}
