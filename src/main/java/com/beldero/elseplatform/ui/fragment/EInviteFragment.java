/*
 * Collects an invitation for the users that SearchHelper holds as chosen. It lists them with a
 * delete link, takes a type from a spinner, a date from a date picker, and a location and an own
 * activity as text. Send checks every field, builds one InviteObject for each chosen user and
 * saves them all in one background call. On success the chosen users are cleared and the host
 * activity hears onInviteSend. The host activity must implement OnInviteListener. The list shown
 * and the list sent both come from SearchHelper's shared list, so removing a user there changes
 * both.
 */
package com.beldero.elseplatform.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.beldero.elseplatform.R;
import com.beldero.elseplatform.adapter.SpinnerAdapter;
import com.beldero.elseplatform.helper.SearchHelper;
import com.beldero.elseplatform.model.ElseUser;
import com.beldero.elseplatform.model.InviteObject;
import com.beldero.elseplatform.util.Consts;
import com.beldero.elseplatform.util.Typefaces;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The invite pane: the users picked on the map, what to do, where and when; sending saves one
 * Invite for each of them.
 */
public class EInviteFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

	/**
	 * Tag under which the date picker dialog is shown in the fragment manager.
	 */
	public static final String DATEPICKER_TAG = "datepicker";

	/**
	 * Callbacks to the host activity: onInviteSend after all invites are saved, and
	 * onNoPersonsSelected when the last chosen user has been removed from the list.
	 */
	public interface OnInviteListener {
		void onInviteSend();

		void onNoPersonsSelected();
	}

	private OnInviteListener mListener;
	private ArrayAdapter<ElseUser> mAdapter;
	private Spinner mSpinnerType;
	private Button mBtnDate;
	private EditText mTxtLocation;
	private EditText mTxtOwnActivity;
	/**
	 * Null until a date is picked; sendInvites refuses to send while it is null.
	 */
	private Date mDate;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException when the host activity doesn't implement
		// OnInviteListener.
		mListener = (OnInviteListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_invite, container, false);
		((TextView) view.findViewById(R.id.txtHeader)).setTypeface(Typefaces.get(getActivity(), getString(R.string.header_font)));

		// Starts empty; updateUsers fills it from SearchHelper right after it is set on the list.
		mAdapter = new ArrayAdapter<ElseUser>(getActivity(), R.layout.invite_user_cell, new ArrayList<ElseUser>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled cell when the list gives one, else inflates a new one.
				View cell = convertView != null ? convertView
						: LayoutInflater.from(getContext()).inflate(R.layout.invite_user_cell, parent, false);
				final ElseUser user = getItem(position);
				((TextView) cell.findViewById(R.id.txtName)).setText(user.getName());
				ImageLoader.getInstance().displayImage(user.getPictureUrl(), (ImageView) cell.findViewById(R.id.imgUser),
						Consts.UIL_USER_AVATAR_DISPLAY_OPTIONS);
				// The listener is set again on every bind, so a recycled cell deletes the user it
				// now shows, not the one it showed before.
				cell.findViewById(R.id.txtDelete).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						removeUser(user);
					}
				});
				return cell;
			}
		};
		((ListView) view.findViewById(R.id.list)).setAdapter(mAdapter);
		updateUsers();

		mSpinnerType = (Spinner) view.findViewById(R.id.spinnerType);
		SpinnerAdapter typeAdapter = new SpinnerAdapter(getActivity(), R.layout.spinner_dropdown_layout, R.array.invite_types);
		typeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_layout);
		mSpinnerType.setAdapter(typeAdapter);

		mBtnDate = (Button) view.findViewById(R.id.btnTravelDate);
		mBtnDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar today = Calendar.getInstance();
				// The picker opens on today, and the years offered run from the current year to
				// the current year plus five.
				DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(EInviteFragment.this,
						today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), false);
				datePickerDialog.setYearRange(today.get(Calendar.YEAR), today.get(Calendar.YEAR) + 5);
				datePickerDialog.show(getFragmentManager(), DATEPICKER_TAG);
			}
		});
		mTxtLocation = (EditText) view.findViewById(R.id.txtLocation);
		mTxtOwnActivity = (EditText) view.findViewById(R.id.txtOwnActivity);
		view.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendInvites();
			}
		});
		return view;
	}

	/**
	 * Shows SearchHelper's users to invite again.
	 */
	public void updateUsers() {
		mAdapter.clear();
		mAdapter.addAll(SearchHelper.getInstance().getUsersToInvite());
	}

	/**
	 * Removes the user from the shared list first and then redraws from it, so the list on screen
	 * matches SearchHelper; when none remain, the activity is told.
	 */
	private void removeUser(ElseUser user) {
		SearchHelper.getInstance().removeUserToInvite(user);
		updateUsers();
		if (SearchHelper.getInstance().getUsersToInvite().isEmpty()) {
			mListener.onNoPersonsSelected();
		}
	}

	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
		// Starting from now and setting only year, month and day keeps the current time of day in
		// mDate. The month is zero-based as Calendar uses it, so the picker's month goes in
		// unchanged.
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day);
		mDate = calendar.getTime();
		// Shown as month/day/year with US digits, whatever the device locale.
		mBtnDate.setText(new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(mDate));
	}

	private void sendInvites() {
		final ArrayList<ElseUser> users = SearchHelper.getInstance().getUsersToInvite();
		String location = mTxtLocation.getText().toString();
		String ownActivity = mTxtOwnActivity.getText().toString();
		// The checks run in order and only the first failing one shows a toast: no users, then no
		// date, then empty location, then empty activity. Text made only of spaces has a length
		// above zero and passes.
		if (users.isEmpty()) {
			Toast.makeText(getActivity(), R.string.please_select_1_or_more_persons_to_invite, Toast.LENGTH_SHORT).show();
		} else if (mDate == null) {
			Toast.makeText(getActivity(), R.string.please_select_a_date, Toast.LENGTH_SHORT).show();
		} else if (location.length() == 0) {
			Toast.makeText(getActivity(), R.string.please_fill_in_a_destination, Toast.LENGTH_SHORT).show();
		} else if (ownActivity.length() == 0) {
			Toast.makeText(getActivity(), R.string.please_fill_in_what_you_want_to_do, Toast.LENGTH_SHORT).show();
		} else {
			List<InviteObject> invites = new ArrayList<InviteObject>();
			for (ElseUser user : users) {
				InviteObject invite = new InviteObject();
				invite.put("created_user", ElseUser.getCurrentUser());
				invite.put("invited_user", user);
				// The label shown in the spinner is what is stored as the type.
				invite.put("type", mSpinnerType.getSelectedItem().toString());
				invite.put("location", location);
				invite.put("own_activity", ownActivity);
				invite.put("date", mDate);
				// Every invite starts with status false.
				invite.put("status", false);
				// Each invite records how many were sent together; for example, three chosen users
				// give three invites, each with 3.
				invite.put("number_of_invites", users.size());
				invites.add(invite);
			}
			// Shown as an indeterminate progress dialog with no title until the save callback
			// dismisses it.
			final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true);
			// All invites go in one save and the callback gets a single result. On an error the
			// chosen users are not cleared, so the person can press send again.
			ParseObject.saveAllInBackground(invites, new SaveCallback() {
				@Override
				public void done(ParseException e) {
					progressDialog.dismiss();
					if (e == null) {
						SearchHelper.getInstance().clearUsersToInvite();
						Toast.makeText(getActivity(), R.string.thank_you_you_send_your_invitations_succesfull, Toast.LENGTH_LONG).show();
						mListener.onInviteSend();
					} else {
						Toast.makeText(getActivity(), R.string.error_occured_when_sending_invites, Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}
}
