/*
 * Copies a post's title, text and image URL into a Serializable value, so EChatsActivity can pass
 * it to EMessageActivity as an intent extra.
 */
package com.beldero.elseplatform.ui.chats;

import com.beldero.elseplatform.model.PushObject;

import java.io.Serializable;

/**
 * A post as EMessageActivity shows it: title, text and the URL of its image, if any.
 */
public class EMessage implements Serializable {

	private final String mTitle;
	private final String mDescription;
	private final String mImageUrl;

	/**
	 * Values are read once here; later changes to the post do not reach this copy.
	 */
	public EMessage(PushObject pushObject) {
		mTitle = pushObject.getPushTitle();
		mDescription = pushObject.getPushText();
		mImageUrl = pushObject.getImageUrl();
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getImageUrl() {
		return mImageUrl;
	}
}
