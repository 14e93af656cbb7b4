/*
 * The hosting screen fills this adapter with the picked users, then appends the rest through
 * addNotSelectedUsers; each row's invite, profile and block buttons report the row position to the
 * one listener set through setUserProfilesAdapterListener. Row look depends on the user's flags:
 * picked users get the screen background and the last picked one draws a divider line.
 */
package com.beldero.elseplatform.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldero.elseplatform.R;
import com.beldero.elseplatform.model.ElseUser;
import com.beldero.elseplatform.util.Consts;
import com.beldero.elseplatform.util.Typefaces;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * The profiles list of the map: the users of a tapped cluster, then the nearby users that were not
 * picked, each with invite, profile and block buttons.
 */
public class UserProfilesAdapter extends ArrayAdapter<ElseUser> {

	public interface UserProfilesAdapterListener {
		void onInviteClicked(int position);

		void onProfileClicked(int position);

		void onBlockClicked(int position);
	}

	/**
	 * May be null; button taps are then ignored.
	 */
	private UserProfilesAdapterListener mListener;

	public UserProfilesAdapter(Context context, ArrayList<ElseUser> users) {
		super(context, R.layout.profile_cell, users);
	}

	public void setUserProfilesAdapterListener(UserProfilesAdapterListener listener) {
		mListener = listener;
	}

	/**
	 * Removes the first row whose objectId matches and returns at once, so the loop never walks a
	 * shifted list; an unknown id leaves the rows as they are.
	 */
	public void removeUserWithId(String objectId) {
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).getObjectId().equals(objectId)) {
				remove(getItem(i));
				return;
			}
		}
	}

	/**
	 * Appends after the current rows, so calling it after the picked users are in keeps them on
	 * top.
	 */
	public void addNotSelectedUsers(ArrayList<ElseUser> users) {
		addAll(users);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// The bold name font is set only when a row is inflated; recycled rows keep it because
			// nothing else changes that view's typeface.
			view = LayoutInflater.from(getContext()).inflate(R.layout.profile_cell, parent, false);
			((TextView) view.findViewById(R.id.txtName)).setTypeface(Typefaces.get(getContext(), getContext().getString(R.string.font_bold)));
		}
		ElseUser user = getItem(position);
		// Every field is set on every bind, since a recycled view still shows the previous user's
		// data.
		ImageLoader.getInstance().displayImage(user.getPictureUrl(), (ImageView) view.findViewById(R.id.imgUserPicture),
				Consts.UIL_USER_AVATAR_DISPLAY_OPTIONS);
		((TextView) view.findViewById(R.id.txtName)).setText(user.getName());
		((TextView) view.findViewById(R.id.txtDestination)).setText(user.getDestination());
		((TextView) view.findViewById(R.id.txtType)).setText(user.getTravelType());
		// the picked users stand out from the nearby ones, with a line after the last picked one
		view.setBackgroundResource(user.isSelectedProfileUser() ? R.color.screen_background_color : R.color.fields_light_color);
		// GONE rather than INVISIBLE so rows without the line take no space for it.
		view.findViewById(R.id.viewLine).setVisibility(user.isLastProfileUser() ? View.VISIBLE : View.GONE);

		// Listeners are replaced on each bind so a recycled row reports the position it now shows.
		view.findViewById(R.id.btnInvite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onInviteClicked(position);
				}
			}
		});
		view.findViewById(R.id.btnProfile).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onProfileClicked(position);
				}
			}
		});
		view.findViewById(R.id.btnBlock).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onBlockClicked(position);
				}
			}
		});
		return view;
	}
}
