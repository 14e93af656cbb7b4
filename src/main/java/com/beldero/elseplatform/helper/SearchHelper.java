/*
 * Keeps the search criteria and the invite list as process-wide state in a lazily created
 * singleton, so the criteria screens and the map read and write the same values. initSearchParams
 * must run before search, because the criteria start as null and zero. search refreshes the
 * current user, builds one Parse query from the criteria, filters ages on the device and hands the
 * matches to the single OnResultListener; a failure in either step goes to onSearchFailed instead.
 */
package com.beldero.elseplatform.helper;

import android.content.Context;
import android.util.Log;

import com.beldero.elseplatform.R;
import com.beldero.elseplatform.model.ElseUser;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The search for other travellers, with its criteria, and the users picked for an invitation.
 * One instance is shared by the main screen's parts.
 */
public class SearchHelper {

	private static final String TAG = "SearchHelper";
	/**
	 * A criterion equal to this, ignoring case, turns off the travel_what or gender filter.
	 */
	private static final String ALL = "all";
	private static SearchHelper mInstance;

	public interface OnResultListener {
		void onSearchFinished(ArrayList<ElseUser> elseUsers);

		void onSearchFailed();
	}

	private String mSearchWhat;
	private String mSearchGender;
	private int mSearchAgeMin;
	private int mSearchAgeMax;
	private int mSearchRange;
	/**
	 * Keyed by objectId: two ElseUser instances of the same user count once.
	 */
	private final ArrayList<ElseUser> mUsersToInvite = new ArrayList<ElseUser>();
	private OnResultListener mOnResultListener;

	public static SearchHelper getInstance() {
		if (mInstance == null) {
			mInstance = new SearchHelper();
		}
		return mInstance;
	}

	/**
	 * Sets the criteria to the app's defaults; the age default reads "min-max".
	 */
	public void initSearchParams(Context context) {
		mSearchWhat = context.getString(R.string.default_search_what);
		mSearchGender = context.getString(R.string.default_search_gender);
		// A default such as "18-99" gives min 18 and max 99; a value without a hyphen throws
		// ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException.
		String[] ages = context.getString(R.string.default_search_age).split("-");
		mSearchAgeMin = Integer.parseInt(ages[0]);
		mSearchAgeMax = Integer.parseInt(ages[1]);
		// The default range must be an integer string; -1 there means worldwide.
		mSearchRange = Integer.parseInt(context.getString(R.string.default_search_range));
	}

	public void setSearchWhat(String searchWhat) {
		mSearchWhat = searchWhat;
	}

	public String getSearchWhat() {
		return mSearchWhat;
	}

	public void setSearchGender(String searchGender) {
		mSearchGender = searchGender;
	}

	public String getSearchGender() {
		return mSearchGender;
	}

	public void setSearchAge(int min, int max) {
		mSearchAgeMin = min;
		mSearchAgeMax = max;
	}

	public int getSearchAgeMin() {
		return mSearchAgeMin;
	}

	/**
	 * The radius in km; -1 searches worldwide.
	 */
	public void setSearchRange(int searchRange) {
		mSearchRange = searchRange;
	}

	public int getSearchRange() {
		return mSearchRange;
	}

	public void addUserToInvite(ElseUser user) {
		// A user already in the list by objectId is skipped, so each user appears at most once.
		if (indexOfUserToInvite(user.getObjectId()) < 0) {
			mUsersToInvite.add(user);
		}
	}

	public void removeUserToInvite(ElseUser user) {
		// Matches by objectId, so another instance of the same user is removed too; an absent user
		// changes nothing.
		int index = indexOfUserToInvite(user.getObjectId());
		if (index >= 0) {
			mUsersToInvite.remove(index);
		}
	}

	private int indexOfUserToInvite(String objectId) {
		for (int i = 0; i < mUsersToInvite.size(); i++) {
			if (mUsersToInvite.get(i).getObjectId().equals(objectId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the live list, so a caller's changes alter this helper's state.
	 */
	public ArrayList<ElseUser> getUsersToInvite() {
		return mUsersToInvite;
	}

	public void clearUsersToInvite() {
		mUsersToInvite.clear();
	}

	public void setOnResultListener(OnResultListener listener) {
		mOnResultListener = listener;
	}

	/**
	 * Fetches the current user (location and blocked users), then finds the other available users
	 * with a location that meet the criteria.
	 */
	public void search(Context context) {
		// The fetch reloads the current user from the server, so the location and the blocked list
		// used below are up to date.
		ElseUser.getCurrentUser().fetchInBackground(new GetCallback<ElseUser>() {
			@Override
			public void done(ElseUser currentUser, ParseException e) {
				// A worldwide search (-1) needs no location; any other range fails when the user
				// has none, since the distance filter needs a center. When e is set, the
				// short-circuit keeps currentUser from being read.
				if (e != null || (mSearchRange != -1 && currentUser.getGeoPoint() == null)) {
					Log.e(TAG, "search not possible: " + e);
					searchFailed();
				} else {
					findUsers(currentUser);
				}
			}
		});
	}

	private void findUsers(ElseUser currentUser) {
		// The person and everyone they blocked are left out of the results.
		List<String> leftOut = new ArrayList<String>();
		leftOut.add(currentUser.getObjectId());
		List<String> blocked = currentUser.getList("blocked");
		if (blocked != null) {
			leftOut.addAll(blocked);
		}
		ParseQuery<ElseUser> query = ParseQuery.getQuery(ElseUser.class);
		query.whereNotContainedIn("objectId", leftOut);
		// Users without a location never appear, even in a worldwide search.
		query.whereExists("location");
		query.whereEqualTo("available", true);
		if (mSearchRange != -1) {
			query.whereWithinKilometers("location", currentUser.getGeoPoint(), mSearchRange);
		}
		if (!ALL.equalsIgnoreCase(mSearchWhat)) {
			query.whereEqualTo("travel_what", mSearchWhat);
		}
		if (!ALL.equalsIgnoreCase(mSearchGender)) {
			query.whereEqualTo("gender", mSearchGender);
		}
		// At most 1000 users come back, and the age filter runs after this cap, so a crowded area
		// can give fewer matches than exist.
		query.setLimit(1000);
		query.findInBackground(new FindCallback<ElseUser>() {
			@Override
			public void done(List<ElseUser> users, ParseException e) {
				if (e != null) {
					Log.e(TAG, "search failed: " + e.getMessage());
					searchFailed();
					return;
				}
				ArrayList<ElseUser> found = new ArrayList<ElseUser>();
				for (ElseUser user : users) {
					// Age is worked out from the birthday string; users with no birthday or one
					// that does not parse are dropped.
					Integer age = ageOf(user.getString("birthday"));
					// Both bounds are inclusive: with 18 to 30, ages 18 and 30 both pass.
					if (age != null && age >= mSearchAgeMin && age <= mSearchAgeMax) {
						found.add(user);
					}
				}
				if (mOnResultListener != null) {
					mOnResultListener.onSearchFinished(found);
				}
			}
		});
	}

	private void searchFailed() {
		if (mOnResultListener != null) {
			mOnResultListener.onSearchFailed();
		}
	}

	/**
	 * The age in whole years of a "MM/dd/yyyy" birthday, or null when there is none.
	 */
	private static Integer ageOf(String birthday) {
		if (birthday == null) {
			return null;
		}
		Date date;
		try {
			// Locale.US keeps parsing independent of the device language; the format is lenient by
			// default, so a month of 13 rolls into the next year instead of failing.
			date = new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(birthday);
		} catch (java.text.ParseException e) {
			return null;
		}
		Calendar born = Calendar.getInstance();
		born.setTime(date);
		Calendar today = Calendar.getInstance();
		// Year difference first, then one less if this year's birthday has not come yet: born in
		// June and checked in March thirty years later gives 30 - 1 = 29.
		int age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR);
		if (today.get(Calendar.MONTH) < born.get(Calendar.MONTH)
				|| (today.get(Calendar.MONTH) == born.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return age;
	}
}
