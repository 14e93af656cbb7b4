/*
 * Common FragmentActivity base; screens call setupHeader after setContentView, with a layout that
 * contains txtHeader and btnHeaderBack.
 */
package com.beldero.elseplatform.ui.base;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.beldero.elseplatform.R;
import com.beldero.elseplatform.util.Typefaces;

/**
 * Base of every screen of the app.
 */
public class EBaseActivity extends FragmentActivity {

	/**
	 * The header of a screen with its own: the header font, and a back button that closes the screen.
	 */
	protected void setupHeader() {
		// Called before setContentView, or with a layout lacking these ids, this gives a
		// NullPointerException.
		TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
		txtHeader.setTypeface(Typefaces.get(this, getResources().getString(R.string.header_font)));
		findViewById(R.id.btnHeaderBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
