/*
 * Shows one user from an ordered list of user ids given as arguments, fetched by id in the
 * background. The activity moves through the list with navigateToNextUser and
 * navigateToPreviousUser. Every load clears the current user and shows a loading view. An answer
 * is shown only if it is still for the id at the current position, so fast moves drop stale
 * answers. Invite and block pass the shown user to OnUserProfileListener and do nothing while a
 * load is pending, while close always calls the activity.
 */
package com.beldero.elseplatform.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldero.elseplatform.R;
import com.beldero.elseplatform.model.ElseUser;
import com.beldero.elseplatform.ui.base.BaseFragment;
import com.beldero.elseplatform.util.Consts;
import com.beldero.elseplatform.util.Typefaces;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows the profile of one user of a list of user ids; the person can move to the next or the
 * previous user of the list. Its buttons call the activity's OnUserProfileListener.
 */
public class UserProfileFragment extends BaseFragment {

	private static final String TAG = "UserProfileFragment";
	private static final String ARG_POSITION = "position";
	private static final String ARG_USER_IDS = "userIds";

	public interface OnUserProfileListener {
		void onSelectUser(ElseUser user);

		void onBlockUser(ElseUser user);

		void onCloseProfile();
	}

	private OnUserProfileListener mListener;
	/**
	 * Filled from the arguments in onCreateView; mPosition indexes into it and must stay within
	 * its size.
	 */
	private ArrayList<String> mUserIds;
	private int mPosition;
	/**
	 * Null while a user is loading or after a load failed; the invite and block buttons check it.
	 */
	private ElseUser mUser;
	/**
	 * Kept so that loadUser and showUser can reach the views; the navigation methods need it, so
	 * they are to be called only after onCreateView.
	 */
	private View mView;

	/**
	 * Puts the starting position and the id list into the arguments, which onCreateView reads and
	 * which stay with the fragment when the system recreates it.
	 */
	public static UserProfileFragment getInstance(int position, ArrayList<String> userIds) {
		UserProfileFragment fragment = new UserProfileFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_POSITION, position);
		args.putStringArrayList(ARG_USER_IDS, userIds);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = (OnUserProfileListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_user_profile, container, false);
		mUserIds = getArguments().getStringArrayList(ARG_USER_IDS);
		mPosition = getArguments().getInt(ARG_POSITION);

		int[] texts = {R.id.txtName, R.id.txtHometown, R.id.txtDestination, R.id.txtType, R.id.txtTravelDate, R.id.txtWho, R.id.txtCustom};
		for (int text : texts) {
			((TextView) mView.findViewById(text)).setTypeface(Typefaces.get(getActivity(), getString(R.string.font_regular)));
		}
		Button btnInvite = (Button) mView.findViewById(R.id.btnInvite);
		btnInvite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUser != null) {
					mListener.onSelectUser(mUser);
				}
			}
		});
		Button btnBlock = (Button) mView.findViewById(R.id.btnBlock);
		btnBlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUser != null) {
					mListener.onBlockUser(mUser);
				}
			}
		});
		Button btnClose = (Button) mView.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onCloseProfile();
			}
		});

		loadUser();
		return mView;
	}

	/**
	 * Stays put at the last id; for example, with three ids and position 2 nothing happens.
	 */
	public void navigateToNextUser() {
		if (mPosition < mUserIds.size() - 1) {
			mPosition++;
			loadUser();
		}
	}

	/**
	 * Stays put at position 0.
	 */
	public void navigateToPreviousUser() {
		if (mPosition > 0) {
			mPosition--;
			loadUser();
		}
	}

	private void loadUser() {
		// Cleared first, so invite and block are ignored until the new user arrives.
		mUser = null;
		mView.findViewById(R.id.userProfileLoading).setVisibility(View.VISIBLE);
		final String userId = mUserIds.get(mPosition);
		ParseQuery<ElseUser> query = ParseQuery.getQuery(ElseUser.class);
		query.getInBackground(userId, new GetCallback<ElseUser>() {
			@Override
			public void done(ElseUser user, ParseException e) {
				// For example, if the person moves from position 0 to 1 before user 0 arrives, the
				// answer for 0 no longer matches the id at position 1. It is dropped, and the
				// loading view stays for user 1's answer.
				if (getActivity() == null || !userId.equals(mUserIds.get(mPosition))) {
					return;
				}
				mView.findViewById(R.id.userProfileLoading).setVisibility(View.GONE);
				// On failure the loading view is hidden and the error is logged. The fields keep
				// the previous user's text while mUser stays null.
				if (e != null) {
					Log.e(TAG, "user " + userId + " not loaded: " + e.getMessage());
					return;
				}
				showUser(user);
			}
		});
	}

	private void showUser(ElseUser user) {
		mUser = user;
		ImageLoader.getInstance().displayImage(user.getPictureUrl(), (ImageView) mView.findViewById(R.id.imgUserPicture),
				Consts.UIL_USER_AVATAR_DISPLAY_OPTIONS);
		setText(R.id.txtName, user.getName());
		setText(R.id.txtHometown, user.getHomeTown());
		setText(R.id.txtDestination, user.getDestination());
		setText(R.id.txtType, user.getTravelType());
		setText(R.id.txtWho, user.getNationality());
		setText(R.id.txtCustom, user.getCustomText());
		// The travel period shows only when both dates are set, as "start - end" in
		// year-month-day; otherwise the field is emptied.
		String period = null;
		if (user.getTravelStartDate() != null && user.getTravelEndDate() != null) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			period = formatter.format(user.getTravelStartDate()) + " - " + formatter.format(user.getTravelEndDate());
		}
		setText(R.id.txtTravelDate, period);
	}

	private void setText(int id, String text) {
		((TextView) mView.findViewById(id)).setText(text != null ? text : "");
	}
}
