// Small replacement of the QuickBlox chat SDK (no registry serves it); its in-process store (ChatStore) stands in for the chat server.
package com.quickblox.core;

import android.os.Bundle;

import java.util.List;

public interface QBEntityCallback<T> {
	void onSuccess(T result, Bundle params);

	void onSuccess();

	void onError(List<String> errors);
}
