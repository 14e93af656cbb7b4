// Small replacement of the image chooser library (no registry serves it): picks an image through the platform and copies it.
package com.kbeanie.imagechooser.api;

public interface ImageChooserListener {
	void onImageChosen(ChosenImage image);

	void onError(String reason);
}
