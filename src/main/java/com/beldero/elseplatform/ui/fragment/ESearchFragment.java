/*
 * Shows the search criteria in four spinners, each opened on the value SearchHelper already holds.
 * When search is pressed, the chosen values are written back to SearchHelper and then the host
 * activity is told through OnSearchListener. Each spinner's labels come from one resource array
 * and the stored values from a parallel values array, so label i stands for value i; the arrays
 * must keep the same length and order. Profile and tell-friends go to the activity, while
 * find-person swaps FindPersonFragment into pane2 on the back stack.
 */
package com.beldero.elseplatform.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldero.elseplatform.R;
import com.beldero.elseplatform.adapter.SpinnerAdapter;
import com.beldero.elseplatform.helper.SearchHelper;
import com.beldero.elseplatform.util.Typefaces;

import java.util.Arrays;

/**
 * The search pane: the criteria of the search, and the ways to the profile, to telling friends and
 * to finding a person by name.
 */
public class ESearchFragment extends Fragment {

	/**
	 * Host activity callbacks; onAttach casts the activity to this interface, so the activity must
	 * implement it.
	 */
	public interface OnSearchListener {
		void onSearchSend();

		void openProfile();

		void onOpenTellYourFriends();
	}

	private OnSearchListener mListener;
	private Spinner mSpinnerType;
	private Spinner mSpinnerGender;
	private Spinner mSpinnerAge;
	private Spinner mSpinnerRange;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = (OnSearchListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_search, container, false);
		((TextView) view.findViewById(R.id.txtHeader)).setTypeface(Typefaces.get(getActivity(), getString(R.string.header_font)));

		SearchHelper searchHelper = SearchHelper.getInstance();
		// The stored value is looked up in the values array to get the position. A value that
		// isn't found gives -1, which setupSpinner turns into the first item.
		mSpinnerType = setupSpinner(view, R.id.spinnerType, R.array.search_type,
				Arrays.asList(getResources().getStringArray(R.array.search_type_values)).indexOf(searchHelper.getSearchWhat()));
		mSpinnerGender = setupSpinner(view, R.id.spinnerGender, R.array.search_gender,
				Arrays.asList(getResources().getStringArray(R.array.search_gender_values)).indexOf(searchHelper.getSearchGender()));
		// Age is found by its minimum only; the maximum follows from the same position at search
		// time.
		mSpinnerAge = setupSpinner(view, R.id.spinnerAge, R.array.search_age,
				indexOf(getResources().getIntArray(R.array.search_age_values_min), searchHelper.getSearchAgeMin()));
		mSpinnerRange = setupSpinner(view, R.id.spinnerRange, R.array.search_radius,
				indexOf(getResources().getIntArray(R.array.search_radius_values), searchHelper.getSearchRange()));

		Button btnSearch = (Button) view.findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		view.findViewById(R.id.btnProfile).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.openProfile();
			}
		});
		view.findViewById(R.id.btnTellFriends).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onOpenTellYourFriends();
			}
		});
		view.findViewById(R.id.btnFindPerson).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back returns to the search pane because the swap is added to the back stack.
				getActivity().getSupportFragmentManager().beginTransaction()
						.replace(R.id.pane2, new FindPersonFragment()).addToBackStack(null).commit();
			}
		});
		return view;
	}

	private Spinner setupSpinner(View view, int spinnerId, int arrayId, int selection) {
		Spinner spinner = (Spinner) view.findViewById(spinnerId);
		SpinnerAdapter adapter = new SpinnerAdapter(getActivity(), R.layout.spinner_dropdown_layout, arrayId);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_layout);
		spinner.setAdapter(adapter);
		// For example, a selection of -1 becomes 0, so a saved value that is no longer among the
		// options shows the first option.
		spinner.setSelection(Math.max(selection, 0));
		return spinner;
	}

	/**
	 * Linear scan that returns the first index holding value, or -1 when no element does or the
	 * array is empty.
	 */
	private static int indexOf(int[] values, int value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Stores the chosen criteria and asks the activity to search.
	 */
	private void search() {
		SearchHelper searchHelper = SearchHelper.getInstance();
		// Spinner positions index into the values arrays, so a values array shorter than its
		// labels array throws ArrayIndexOutOfBoundsException here.
		searchHelper.setSearchWhat(getResources().getStringArray(R.array.search_type_values)[mSpinnerType.getSelectedItemPosition()]);
		searchHelper.setSearchGender(getResources().getStringArray(R.array.search_gender_values)[mSpinnerGender.getSelectedItemPosition()]);
		// One age position picks both ends of the range; for example, position 1 stores min[1] and
		// max[1].
		int age = mSpinnerAge.getSelectedItemPosition();
		searchHelper.setSearchAge(getResources().getIntArray(R.array.search_age_values_min)[age],
				getResources().getIntArray(R.array.search_age_values_max)[age]);
		searchHelper.setSearchRange(getResources().getIntArray(R.array.search_radius_values)[mSpinnerRange.getSelectedItemPosition()]);
		// The activity is told only after all four criteria are stored, so it reads the new
		// values.
		mListener.onSearchSend();
	}
}
