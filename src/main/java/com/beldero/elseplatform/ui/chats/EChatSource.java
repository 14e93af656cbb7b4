/*
 * Wraps either a chat dialog or a post behind one type, so the chats list can hold both and order
 * them by getLastMessageDate. The constructor chosen fixes the type and which getter returns the
 * wrapped object; the other getter returns null.
 */
package com.beldero.elseplatform.ui.chats;

import com.beldero.elseplatform.model.PushObject;
import com.quickblox.chat.model.QBDialog;

import java.util.Date;

/**
 * One row of the chats list: a chat dialog or a post.
 */
public class EChatSource {

	public enum EChatSourceType {
		EChatSourceTypeDialog, EChatSourceTypePush
	}

	private final EChatSourceType mChatSourceType;
	private QBDialog mDialog;
	private PushObject mPushObject;

	public EChatSource(QBDialog dialog) {
		mChatSourceType = EChatSourceType.EChatSourceTypeDialog;
		mDialog = dialog;
	}

	public EChatSource(PushObject pushObject) {
		mChatSourceType = EChatSourceType.EChatSourceTypePush;
		mPushObject = pushObject;
	}

	public EChatSourceType getChatSourceType() {
		return mChatSourceType;
	}

	public QBDialog getDialog() {
		return mDialog;
	}

	public PushObject getPushObject() {
		return mPushObject;
	}

	/**
	 * A dialog's last message date, or a post's creation date.
	 */
	public Date getLastMessageDate() {
		// Date takes milliseconds, so the dialog's sent time in seconds is multiplied by 1000: a
		// value of 60 becomes 60000 ms.
		return mChatSourceType == EChatSourceType.EChatSourceTypeDialog
				? new Date(mDialog.getLastMessageDateSent() * 1000) : mPushObject.getCreatedAt();
	}
}
