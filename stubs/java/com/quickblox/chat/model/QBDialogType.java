// Small replacement of the QuickBlox chat SDK (no registry serves it); its in-process store (ChatStore) stands in for the chat server.
package com.quickblox.chat.model;

public enum QBDialogType {
	/**
	 * Lacks the SDK's PUBLIC_GROUP type.
	 */
	PRIVATE, GROUP
}
