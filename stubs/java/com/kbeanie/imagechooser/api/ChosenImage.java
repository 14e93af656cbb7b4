// Small replacement of the image chooser library (no registry serves it): picks an image through the platform and copies it.
package com.kbeanie.imagechooser.api;

/** A picked image, copied into the app's files folder: the path of its small thumbnail. */
public class ChosenImage {
	private final String mFileThumbnailSmall;

	ChosenImage(String fileThumbnailSmall) {
		mFileThumbnailSmall = fileThumbnailSmall;
	}

	public String getFileThumbnailSmall() {
		return mFileThumbnailSmall;
	}
}
