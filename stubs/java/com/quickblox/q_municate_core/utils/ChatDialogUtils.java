// Small replacement of the QuickBlox chat SDK (no registry serves it); its in-process store (ChatStore) stands in for the chat server.
package com.quickblox.q_municate_core.utils;

import com.quickblox.chat.model.QBDialog;
import com.quickblox.q_municate_core.models.ParcelableQBDialog;

import java.util.ArrayList;
import java.util.List;

public class ChatDialogUtils {

	public static List<QBDialog> parcelableDialogsToDialogs(List<ParcelableQBDialog> parcelableDialogs) {
		List<QBDialog> dialogs = new ArrayList<QBDialog>();
		for (ParcelableQBDialog parcelableDialog : parcelableDialogs) {
			dialogs.add(parcelableDialog.getDialog());
		}
		return dialogs;
	}
}
