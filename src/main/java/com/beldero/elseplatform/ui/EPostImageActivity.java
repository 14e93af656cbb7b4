/*
 * Loads the image at the caller's URL with Picasso into one ImageView under the common header.
 */
package com.beldero.elseplatform.ui;

import android.os.Bundle;
import android.widget.ImageView;

import com.beldero.elseplatform.R;
import com.beldero.elseplatform.ui.base.EBaseActivity;
import com.squareup.picasso.Picasso;

/**
 * Shows the image of a post, from the "imageUrl" extra, over the whole screen.
 */
public class EPostImageActivity extends EBaseActivity {

	public static final String IMAGE_URL = "imageUrl";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_image);

		setupHeader();

		ImageView postImageView = (ImageView) findViewById(R.id.postImageView);
		// Picasso loads off the main thread and sets the image when it is ready; callers must put
		// IMAGE_URL in the intent.
		Picasso.with(this).load(getIntent().getStringExtra(IMAGE_URL)).into(postImageView);
	}
}
