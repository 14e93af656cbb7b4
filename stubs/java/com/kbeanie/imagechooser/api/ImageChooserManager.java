// Small replacement of the image chooser library (no registry serves it): picks an image through the platform and copies it.
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * choose() asks the platform for an image (ACTION_GET_CONTENT, request code 291); submit() copies
 * the picked image into the app's files folder, writes a small thumbnail and reports to the listener.
 */
public class ImageChooserManager {
	private static final int THUMBNAIL_SMALL_SIZE = 100;

	private final Activity mActivity;
	private final int mChooserType;
	private final String mFolderName;
	private ImageChooserListener mListener;

	/**
	 * shouldCreateThumbnails is ignored and a small thumbnail is always written, whereas the
	 * library makes thumbnails only when it is true.
	 */
	public ImageChooserManager(Activity activity, int chooserType, String folderName, boolean shouldCreateThumbnails) {
		mActivity = activity;
		mChooserType = chooserType;
		mFolderName = folderName;
	}

	public void setImageChooserListener(ImageChooserListener listener) {
		mListener = listener;
	}

	public void reinitialize(String filePath) {
	}

	/** Starts the picker; a picked image has no path before submit, so this returns null. */
	public String choose() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		mActivity.startActivityForResult(intent, mChooserType);
		return null;
	}

	/**
	 * Works and calls the listener on the caller's thread; the library processes the picked image
	 * on a worker thread.
	 */
	public void submit(int requestCode, Intent data) {
		if (data == null || data.getData() == null) {
			mListener.onError("No image was picked");
			return;
		}
		try {
			File folder = new File(mActivity.getFilesDir(), mFolderName);
			folder.mkdirs();
			String name = "image" + System.currentTimeMillis();
			File original = new File(folder, name + ".jpg");
			try (InputStream in = mActivity.getContentResolver().openInputStream(data.getData());
					OutputStream out = new FileOutputStream(original)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			}
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(original.getPath(), bounds);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / THUMBNAIL_SMALL_SIZE);
			Bitmap bitmap = BitmapFactory.decodeFile(original.getPath(), options);
			if (bitmap == null) {
				mListener.onError("The picked file is not an image");
				return;
			}
			File thumbnail = new File(folder, name + "_thumb_small.jpg");
			try (OutputStream out = new FileOutputStream(thumbnail)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			}
			mListener.onImageChosen(new ChosenImage(thumbnail.getPath()));
		} catch (IOException e) {
			mListener.onError(e.getMessage());
		}
	}
}
