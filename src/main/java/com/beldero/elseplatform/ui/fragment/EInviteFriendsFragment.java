/*
 * Shows a share button and a done button. Share hands a plain-text message, the invite body and
 * link joined by a space, to whatever app the person picks from a chooser. Done closes the host
 * activity. When the arguments hold NAVIGATE_MAIN as true, done first starts EMainActivity, so the
 * person lands on the main screen instead of going back.
 */
package com.beldero.elseplatform.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beldero.elseplatform.R;
import com.beldero.elseplatform.ui.EMainActivity;
import com.beldero.elseplatform.util.Typefaces;

/**
 * Asks the person to tell their friends about the app. With NAVIGATE_MAIN (after login and sign-up)
 * "done" goes on to the main screen.
 */
public class EInviteFriendsFragment extends Fragment {

	/**
	 * Argument key; when the key or the arguments are missing it counts as false, and done then
	 * only finishes the activity.
	 */
	public static final String NAVIGATE_MAIN = "navigate_main";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_invitefriends, container, false);
		((TextView) view.findViewById(R.id.txtHeader)).setTypeface(Typefaces.get(getActivity(), getString(R.string.header_font)));

		Button btnShare = (Button) view.findViewById(R.id.btnShare);
		btnShare.setTypeface(Typefaces.get(getActivity(), getString(R.string.font_regular)));
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, getString(R.string.InviteBody) + " " + getString(R.string.InviteLink));
				// Wrapping the intent in a chooser lets the person pick the app each time.
				startActivity(Intent.createChooser(share, getString(R.string.tell_your_friends_about_else)));
			}
		});

		Button btnDone = (Button) view.findViewById(R.id.btnSkip);
		btnDone.setTypeface(Typefaces.get(getActivity(), getString(R.string.font_regular)));
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getArguments() != null && getArguments().getBoolean(NAVIGATE_MAIN)) {
					startActivity(new Intent(getActivity(), EMainActivity.class));
				}
				// Finishing after starting EMainActivity takes this screen off the back stack, so
				// back doesn't return to it.
				getActivity().finish();
			}
		});
		return view;
	}
}
