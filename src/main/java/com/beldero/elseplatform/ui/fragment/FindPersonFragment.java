/*
 * Searches users by name. The typed text goes to a background query on ElseUser that matches the
 * name without regard to case and keeps only users with a location, and the answer replaces the
 * list. The progress view shows from the button press until the answer comes back. Tapping a
 * result hands that user to the host activity's onFindPersonOnMap, so the activity must implement
 * onFindPersonListener.
 */
package com.beldero.elseplatform.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beldero.elseplatform.R;
import com.beldero.elseplatform.model.ElseUser;
import com.beldero.elseplatform.util.Consts;
import com.beldero.elseplatform.util.Typefaces;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Finds travellers by name; a tap on one shows them on the map.
 */
public class FindPersonFragment extends Fragment {

	public interface onFindPersonListener {
		void onFindPersonOnMap(ElseUser user);
	}

	private onFindPersonListener mListener;
	private ArrayAdapter<ElseUser> mAdapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = (onFindPersonListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.find_person_layout, container, false);
		final EditText txtSearchUser = (EditText) view.findViewById(R.id.txtSearchUser);
		txtSearchUser.setTypeface(Typefaces.get(getActivity(), getString(R.string.font_regular)));
		// Hidden until a search starts.
		final View progress = view.findViewById(R.id.progressFindPerson);
		progress.setVisibility(View.GONE);

		// Each cell shows the name in the regular font and the avatar loaded through ImageLoader,
		// with the logo shown while loading or on failure.
		mAdapter = new ArrayAdapter<ElseUser>(getActivity(), R.layout.find_person_cell, new ArrayList<ElseUser>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View cell = convertView != null ? convertView
						: LayoutInflater.from(getContext()).inflate(R.layout.find_person_cell, parent, false);
				ElseUser user = getItem(position);
				TextView txtName = (TextView) cell.findViewById(R.id.txtName);
				txtName.setTypeface(Typefaces.get(getContext(), getContext().getString(R.string.font_regular)));
				txtName.setText(user.getName());
				ImageLoader.getInstance().displayImage(user.getPictureUrl(), (ImageView) cell.findViewById(R.id.imgUser),
						Consts.UIL_USER_AVATAR_DISPLAY_OPTIONS);
				return cell;
			}
		};
		ListView list = (ListView) view.findViewById(R.id.list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View cell, int position, long id) {
				// The adapter holds the latest results, so the tapped position maps to the user
				// shown there.
				mListener.onFindPersonOnMap(mAdapter.getItem(position));
			}
		});

		view.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progress.setVisibility(View.VISIBLE);
				findUsers(txtSearchUser.getText().toString(), progress);
			}
		});
		return view;
	}

	/**
	 * The users with a place on the map whose name contains the text, ignoring case.
	 */
	private void findUsers(String name, final View progress) {
		ParseQuery<ElseUser> query = ParseQuery.getQuery(ElseUser.class);
		// Pattern.quote makes the typed text match as literal text, so characters such as dots or
		// brackets aren't read as regex, and "i" ignores case. Empty text matches every name.
		query.whereMatches("name", Pattern.quote(name), "i");
		// Only users that have a location are returned, since the picked user is shown on the map.
		query.whereExists("location");
		query.findInBackground(new FindCallback<ElseUser>() {
			@Override
			public void done(List<ElseUser> users, ParseException e) {
				// The answer can arrive after the fragment has left its activity; in that case
				// nothing is touched.
				if (getActivity() == null) {
					return;
				}
				progress.setVisibility(View.GONE);
				// Cleared on both paths, so an error leaves an empty list and shows the error
				// message in a toast instead of the old results.
				mAdapter.clear();
				if (e == null) {
					mAdapter.addAll(users);
				} else {
					Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
