// Small replacement of the QuickBlox chat SDK (no registry serves it); its in-process store (ChatStore) stands in for the chat server.
package com.quickblox.q_municate_core.core.command;

import android.os.Bundle;

/** Runs when a broadcast action that it is registered for arrives, with the broadcast's extras. */
public interface Command {
	void execute(Bundle bundle) throws Exception;
}
