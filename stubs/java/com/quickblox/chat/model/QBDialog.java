// Small replacement of the QuickBlox chat SDK (no registry serves it); its in-process store (ChatStore) stands in for the chat server.
package com.quickblox.chat.model;

import java.io.Serializable;
import java.util.ArrayList;

public class QBDialog implements Serializable {
	private String mDialogId;
	private QBDialogType mType;
	private ArrayList<Integer> mOccupants = new ArrayList<Integer>();
	private Integer mUserId;
	private String mName;
	private String mPhoto;
	private String mLastMessage;
	private long mLastMessageDateSent;

	public QBDialog(String dialogId) {
		mDialogId = dialogId;
	}

	public String getDialogId() {
		return mDialogId;
	}

	public QBDialogType getType() {
		return mType;
	}

	public void setType(QBDialogType type) {
		mType = type;
	}

	public ArrayList<Integer> getOccupants() {
		return mOccupants;
	}

	public void setOccupantsIds(ArrayList<Integer> occupants) {
		mOccupants = occupants;
	}

	/** The owner's id. */
	public Integer getUserId() {
		return mUserId;
	}

	public void setUserId(Integer userId) {
		mUserId = userId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getPhoto() {
		return mPhoto;
	}

	public void setPhoto(String photo) {
		mPhoto = photo;
	}

	public String getLastMessage() {
		return mLastMessage;
	}

	public void setLastMessage(String lastMessage) {
		mLastMessage = lastMessage;
	}

	/** Seconds since 1970. */
	public long getLastMessageDateSent() {
		return mLastMessageDateSent;
	}

	public void setLastMessageDateSent(long seconds) {
		mLastMessageDateSent = seconds;
	}
}
