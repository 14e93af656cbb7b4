/*
 * Typed getters over the Push class's columns, each null when its column is unset; setReadStatus
 * only changes the local object until it is saved.
 */
package com.beldero.elseplatform.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Parse "Push" object: a post that the service's operators send to one user.
 */
@ParseClassName("Push")
public class PushObject extends ParseObject {

	public String getPushTitle() {
		return getString("title");
	}

	public String getPushText() {
		return getString("text");
	}

	public String getImageUrl() {
		return getString("image_url");
	}

	public String getVideoUrl() {
		return getString("video_url");
	}

	public String getCreatedByClient() {
		return getString("created_by_client");
	}

	public void setReadStatus(boolean read) {
		put("read_status", read);
	}
}
