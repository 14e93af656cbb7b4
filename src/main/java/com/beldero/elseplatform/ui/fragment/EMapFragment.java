/*
 * Runs the main map screen. It shows searched users as clustered markers, opens a swipeable
 * profile list when a cluster is tapped, and signs the user in to chat in the background. Control
 * runs from onResume, which connects the location client, to onConnected and saveLocation; the
 * first fix leads through updateCurrentUser and searchUsers to SearchHelper, whose
 * onSearchFinished callback fills inputPoints and rebuilds the clusters. Marker taps feed
 * setupList, which sets mProfileUsers and mProfilesAdapter; later adapter positions index into
 * that list. For chat, action handlers are registered before login starts, and their commands
 * chain login, optional signup, dialog loading and user lookup.
 */
package com.beldero.elseplatform.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beldero.elseplatform.Analytics;
import com.beldero.elseplatform.EConfiguration;
import com.beldero.elseplatform.R;
import com.beldero.elseplatform.adapter.UserProfilesAdapter;
import com.beldero.elseplatform.helper.EMapDataManager;
import com.beldero.elseplatform.helper.SearchHelper;
import com.beldero.elseplatform.model.ElseUser;
import com.beldero.elseplatform.model.PushObject;
import com.beldero.elseplatform.ui.ELoginActivity;
import com.beldero.elseplatform.ui.EMainActivity;
import com.beldero.elseplatform.ui.EProfileActivity;
import com.beldero.elseplatform.ui.base.BaseFragment;
import com.beldero.elseplatform.ui.chats.EChatsActivity;
import com.beldero.elseplatform.ui.view.FontFitTextView;
import com.beldero.elseplatform.util.ChatParseUtils;
import com.beldero.elseplatform.util.ELocationUtil;
import com.beldero.elseplatform.util.EUtils;
import com.beldero.elseplatform.util.MapTypeManager;
import com.beldero.elseplatform.util.Prefs;
import com.beldero.elseplatform.util.ToastedMarkerOptionsChooser;
import com.beldero.elseplatform.util.Typefaces;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.SwipeDismissAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.q_municate_core.core.command.Command;
import com.quickblox.q_municate_core.db.DatabaseManager;
import com.quickblox.q_municate_core.models.AppSession;
import com.quickblox.q_municate_core.models.ParcelableQBDialog;
import com.quickblox.q_municate_core.models.User;
import com.quickblox.q_municate_core.qb.commands.QBLoadDialogsCommand;
import com.quickblox.q_municate_core.qb.commands.QBLoginCommand;
import com.quickblox.q_municate_core.utils.ChatDialogUtils;
import com.quickblox.q_municate_core.utils.FriendUtils;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.Clusterkraf;
import com.twotoasters.clusterkraf.InputPoint;
import com.twotoasters.clusterkraf.OnMarkerClickDownstreamListener;
import com.twotoasters.clusterkraf.Options;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * The fragment itself implements the location, Play Services connection, search result and
 * swipe-dismiss callbacks, so it is passed directly as the listener to each of those sources.
 */
public class EMapFragment extends BaseFragment implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        LocationListener,
        GoogleMap.OnMyLocationButtonClickListener,
		SearchHelper.OnResultListener,
	    OnDismissCallback {
	
	protected static final String TAG = "EMapFragment";
    // The desired interval for location updates. Inexact. Updates may be more
    // or less frequent.
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(300000) // every 5 minutes
            .setFastestInterval(16) // fastest 60fps
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
	/**
	 * Every user from the latest search, or the single user from showUser; setupList scans it for
	 * nearby users who are not in the tapped cluster.
	 */
	private ArrayList<ElseUser> mAllUsersOnMap;
	/**
	 * The tip overlay currently shown on top of the map, or null once its slide-out animation has
	 * finished.
	 */
	private LinearLayout mExplenationView;
	private RelativeLayout mRootMapLayout;
	/**
	 * The host activity, cast in onAttach; it is asked to refresh the search and is told about
	 * invites.
	 */
	private OnMapListener mListener;
    /**
     * Obtained lazily by setUpMapIfNeeded in onResume, and null before that, so map code reached
     * earlier returns or guards.
     */
    private GoogleMap map;
    private MapView mapView;
    private LocationClient mLocationClient;
	/**
	 * The last fix that saveLocation accepted as better; each new fix is compared against it.
	 */
	private Location mLastLocation;
    /**
     * False until the first non-null fix in onConnected; only that fix asks saveLocation to
     * refetch the user, which in turn starts the search.
     */
    private boolean mCurrentLocationShowed;
	private Button btnProfilesSelected;
	private LinearLayout bottomClearLayout;
	private LinearLayout bottomUserProfileLayout;
	private MapTypeManager mapTypeManager;
	private ListView usersListView;
    private LinearLayout bottomView;
	private LinearLayout bottomLoadingLayout;
	private SearchHelper searchHelper = SearchHelper.getInstance();
	/**
	 * The list behind the profile list; positions from the adapter callbacks and from onDismiss
	 * are resolved against it.
	 */
	private ArrayList<ElseUser> mProfileUsers;
	private UserProfilesAdapter mProfilesAdapter;
	/**
	 * Set from the chats screen result and used in the next onResume to open that user's profile.
	 */
	private String mPostUserId;
	private boolean mShowUserProfileFromPost = false;
	/**
	 * Read by updateUnreadPostsCount to keep the badge hidden while a profile or the profile list
	 * is open.
	 */
	private boolean mProfileIsOpen = false;
	/**
	 * Result of the last unread-posts query; the badge is shown only when it is above zero.
	 */
	private int mNumberOfUnreadPosts;
	private TextView txtPostsBadge;
	/**
	 * Used when starting EProfileActivity; an OK result makes the host refresh the search.
	 */
	private static final int PROFILE_REQUEST_CODE = 100;
	/**
	 * The child profile pager; Previous and Next delegate to it, and closeUserProfile removes it.
	 */
	private UserProfileFragment mUserProfileFragment;

    /**
     * Builds the view but does not obtain the GoogleMap; that waits for onResume, because
     * setUpMapIfNeeded needs the MapView running.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.map_layout, container, false);
        mapView = (MapView) v.findViewById(R.id.mapview);
        // MapView needs the fragment's lifecycle forwarded to it, starting with onCreate;
        // onResume, onPause, onDestroy and onLowMemory forward the rest.
        mapView.onCreate(savedInstanceState);

		bottomView = (LinearLayout)v.findViewById(R.id.bottomView);
		bottomLoadingLayout = (LinearLayout)v.findViewById(R.id.bottomLoadingLayout);
		bottomClearLayout = (LinearLayout)v.findViewById(R.id.bottomClearLayout);
		bottomUserProfileLayout = (LinearLayout)v.findViewById(R.id.bottomUserProfileLayout);
		txtPostsBadge = (TextView)v.findViewById(R.id.txtPostsBadge);
		txtPostsBadge.setTypeface(Typefaces.get(getActivity(), getResources().getString(R.string.font_bold)));
		mRootMapLayout = (RelativeLayout)v.findViewById(R.id.rootMapLayout);
		TextView bottomLoadingText = (TextView)bottomLoadingLayout.findViewById(R.id.bottomLoadingText);
		bottomLoadingText.setTypeface(Typefaces.get(getActivity(), getResources().getString(R.string.font_bold)));
		usersListView = (ListView)v.findViewById(R.id.usersListView);

		// Registers with the singleton helper, so onSearchFinished and onSearchFailed arrive in
		// this fragment.
		searchHelper.setOnResultListener(this);

		 /*
         * Initialize the map
         */
        MapsInitializer.initialize(getActivity());
		// The loading bar stays visible until a search result, a search failure or an error path
		// calls showLoading(false, null).
		showLoading(true, getActivity().getString(R.string.updating_location));

		// Must run after bottomView is bound, since it looks up every bottom button inside it.
		setupBottom();

		// Tags crash reports with the current user; both calls dereference
		// ElseUser.getCurrentUser(), so a logged-in user is required.
		Crashlytics.setUserIdentifier(ElseUser.getCurrentUser().getObjectId());
		Crashlytics.setUserName(ElseUser.getCurrentUser().getName());

        return v;
    }

	/**
	 * Shows the search tip once. onSearchFinished posts it with a three-second delay, so the
	 * fragment may be detached by the time it runs, hence the getActivity check. The seen flag is
	 * saved before display, so the tip never reappears even if the user leaves before closing it.
	 */
	private void showSearchSwipeExplenation() {
		if (getActivity() == null) {
			return;
		}
		Prefs.saveBooleanValue(getActivity(), true, Prefs.ELSE_SEARCH_SWIPE_SHOWED);
		mExplenationView  = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.search_explenation_view, null);
		// Adding at index getChildCount makes the overlay the last child, so it draws above the
		// map and the bottom bars.
		mRootMapLayout.addView(mExplenationView, mRootMapLayout.getChildCount());
		FontFitTextView txtSwipe = (FontFitTextView)mExplenationView.findViewById(R.id.txtSwipe);
		txtSwipe.setTypeface(Typefaces.get(getActivity(), getResources().getString(R.string.header_font)));
		TextView txtSubTitle = (TextView)mExplenationView.findViewById(R.id.txtSubTitle);
		txtSubTitle.setTypeface(Typefaces.get(getActivity(), getResources().getString(R.string.font_regular)));
		TextView btnClose =(TextView)mExplenationView.findViewById(R.id.btnClose);
		btnClose.setTypeface(Typefaces.get(getActivity(), getResources().getString(R.string.font_regular)));

		mExplenationView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//hide!
				Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_out);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						// Removal waits for the end of the slide-out, and the field is cleared so
						// closeExplenation and later taps find nothing to act on.
						mRootMapLayout.removeView(mExplenationView);
						mExplenationView = null;
					}
				});
				// A tap arriving after the overlay was already removed would otherwise animate a
				// null view.
				if (mExplenationView != null) {
					mExplenationView.startAnimation(animation);
				}
			}
		});

		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_in);
		mExplenationView.startAnimation(animation);
	}

	/**
	 * Removes the overlay at once, without the slide-out; does nothing when no overlay is shown.
	 */
	public void closeExplenation() {
		if (mExplenationView != null) {
			mRootMapLayout.removeView(mExplenationView);
		}
	}

	/**
	 * Same mechanism as the search tip, but with the invite layout and a second subtitle; it does
	 * not check the activity or save a flag itself, and inviteUser saves ELSE_INVITE_SWIPE_SHOWED
	 * after calling it.
	 */
	private void showInviteSwipeExplenation() {
		mExplenationView  = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.invite_explenation_view, null);
		mRootMapLayout.addView(mExplenationView, mRootMapLayout.getChildCount());
		FontFitTextView txtSwipe = (FontFitTextView)mExplenationView.findViewById(R.id.txtSwipe);
		txtSwipe.setTypeface(Typefaces.get(getActivity(), getResources().getString(R.string.header_font)));
		TextView txtSubTitle = (TextView)mExplenationView.findViewById(R.id.txtSubTitle);
		txtSubTitle.setTypeface(Typefaces.get(getActivity(), getResources().getString(R.string.font_regular)));
		TextView txtSubtitle2 = (TextView)mExplenationView.findViewById(R.id.txtSubtitle2);
		txtSubtitle2.setTypeface(Typefaces.get(getActivity(), getResources().getString(R.string.font_regular)));

		TextView btnClose =(TextView)mExplenationView.findViewById(R.id.btnClose);
		btnClose.setTypeface(Typefaces.get(getActivity(), getResources().getString(R.string.font_regular)));

		mExplenationView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//hide!
				Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_out);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						mRootMapLayout.removeView(mExplenationView);
						mExplenationView = null;
					}
				});
				if (mExplenationView != null) {
					mExplenationView.startAnimation(animation);
				}
			}
		});

		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_in);
		mExplenationView.startAnimation(animation);
	}

	/**
	 * addActions runs before createChatSession, so the login and dialog-loading result actions are
	 * registered before the login command can report back.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		addActions();
		createChatSession();
		downloadBusTours();
	}

	private void downloadBusTours() {
		// A null listener means completion of the bus tour download is not observed here.
		EMapDataManager.getInstance().downloadBusToursWithListener(null);
	}

	/**
	 * Fails fast with a clear message when the host does not implement OnMapListener, because the
	 * fragment calls back into it without further checks.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnMapListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnMapListener");
		}
	}

	/**
	 * onUpdateSearch is called after a profile edit or a successful user refetch; onInviteClicked
	 * is called when a user in the profile list is invited.
	 */
	public interface OnMapListener {
		public void onUpdateSearch();
		public void onInviteClicked(ElseUser elseUser);
	}

	/**
	 * Handles two request codes: PROFILE_REQUEST_CODE from the Profile button, and 305, the code
	 * the Posts button uses to start EChatsActivity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "requestcode " + requestCode + " resultcode " + resultCode);
		if (requestCode == PROFILE_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				//update data
				if (mListener != null) {
					mListener.onUpdateSearch();
				}
			}
		} else if (requestCode == 305) {
            if(resultCode == Activity.RESULT_OK){
                Log.e(TAG, "OPEN USER PROFILE");
                if (data != null) {
                    // The profile is not opened here; onResume runs after this callback, opens
                    // showUserProfileForUserId and then clears the flag.
                    mPostUserId = data.getExtras().getString("userId");
                    mShowUserProfileFromPost = true;
                }

            }
        }
	}

	/**
	 * Replaces the map content with one user: clears markers, drops the profile list reference,
	 * makes that user the only entry in mAllUsersOnMap and inputPoints, and rebuilds the clusters.
	 * Requires map to have been obtained in onResume.
	 */
	public void showUser(ElseUser elseUser){
		deleteAllMarkers();
		mProfileUsers = null;
		ArrayList<ElseUser> elseUsers = new ArrayList<>();
		elseUsers.add(elseUser);
		mAllUsersOnMap = elseUsers;
        inputPoints = new ArrayList<InputPoint>(1);
        inputPoints.add(new InputPoint(elseUser.getLatitudeLongitude(), elseUser));
		initClusterkraf();

		// The camera moves after initClusterkraf, which may itself centre on the device location,
		// so the shown user's position wins; zoom 6 is the same wide zoom used for the widest
		// search range.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(elseUser.getLatitudeLongitude(), 6);
		map.moveCamera(cameraUpdate);
	}

	/**
	 * Removes the invited user from the list and tells the host. It hides the list bar when the
	 * list is empty, refreshes the "N selected" label and shows the invite tip once. The label is
	 * read after onInviteClicked, so any change the host makes to SearchHelper's invite list is
	 * counted.
	 */
	public void inviteUser(ElseUser elseUser){
		Context parent = getActivity();
		if(parent != null) {
			Analytics.trackCustomEvent(parent, "map", "button_press", "invite_button");
			if (elseUser != null) {
				mProfilesAdapter.removeUserWithId(elseUser.getObjectId());
				if (mListener != null) {
					mListener.onInviteClicked(elseUser);
				}
				if (mProfilesAdapter.getCount() == 0) {
					showClearProfileList(false);
				}
				btnProfilesSelected.setText(SearchHelper.getInstance().getUsersToInvite().size() + " selected");

				if (!Prefs.getBooleanValue(getActivity(), Prefs.ELSE_INVITE_SWIPE_SHOWED)) {
					showInviteSwipeExplenation();
					Prefs.saveBooleanValue(getActivity(), true, Prefs.ELSE_INVITE_SWIPE_SHOWED);
				}
			}
		}
	}

	public void clearProfilesList() {
		setupList(new ArrayList<ElseUser>());
	}

	/**
	 * Builds the profile list under the map. An empty list hides both the list bar and the profile
	 * bar. Users are sorted ascending by travelled distance and then reversed; for example,
	 * distances 3, 10 and 7 become 10, 7, 3. Each user is marked as a selected profile user, and
	 * mProfileUsers is replaced.
	 */
	private void setupList(ArrayList<ElseUser> elseUsers) {
		if (elseUsers != null && elseUsers.size() > 0) {
			showClearProfileList(true);
		} else {
			showClearProfileList(false);
			showUserProfileBottom(false);
		}

        // Sorting reorders the caller's list in place, and that same list becomes mProfileUsers
        // below, so adapter positions and mProfileUsers agree.
        Collections.sort(elseUsers, new DistanceComparator());
        Collections.reverse(elseUsers);
		mProfilesAdapter = new UserProfilesAdapter(getActivity(), elseUsers);
		mProfilesAdapter.setUserProfilesAdapterListener(new UserProfilesAdapter.UserProfilesAdapterListener() {
			@Override
			public void onInviteClicked(int position) {
				// Positions index into mProfileUsers, which the line after the loop sets to this
				// same list before any click can arrive.
				ElseUser elseUser = mProfileUsers.get(position);
				inviteUser(elseUser);
			}
			@Override
			public void onProfileClicked(int position) {
				showUserProfile(position);
			}
			@Override
			public void onBlockClicked(int position) {
				ElseUser elseUser = mProfileUsers.get(position);
				startBlockUser(elseUser);
			}
		});
		for (ElseUser elseUser : elseUsers) {
			elseUser.setSelectedProfileUser(true);
		}
		mProfileUsers = elseUsers;
		// The reference point is the first user after sorting, which is the one with the largest
		// travelled distance.
		if (elseUsers != null && elseUsers.size() > 0) {
			//let's find the users that are on the map near the first user but not in profile list
			ElseUser firstUser = elseUsers.get(0);
			Location location = new Location("");
			location.setLatitude(firstUser.getLatitudeLongitude().latitude);
			location.setLongitude(firstUser.getLatitudeLongitude().longitude);

			final ArrayList<ElseUser> notSelectedUsers = new ArrayList<>();
			// mAllUsersOnMap is set by onSearchFinished or showUser before any marker exists, so a
			// non-empty list always has a map population to scan.
			for (ElseUser elseUser : mAllUsersOnMap) {
				if (!mProfileUsers.contains(elseUser)) {
					// Stores the distance on each user, to be read back through
					// getDistanceToSelectedUser; only users under 250 from the reference point are
					// added.
					elseUser.calculateDistanceToUserLocation(location);
					if (elseUser.getDistanceToSelectedUser() < 250) {
						notSelectedUsers.add(elseUser);
					}
				}
			}

			if (notSelectedUsers != null && notSelectedUsers.size() > 0) {
				// Flags the last selected user only when there are nearby extras to follow it.
				ElseUser lastProfileUser = mProfileUsers.get(mProfileUsers.size() - 1);
				lastProfileUser.setLastProfileUser(true);
			}
			// A final local keeps the delayed add aimed at this adapter, even if another setupList
			// call replaces mProfilesAdapter within the 300 ms.
			final UserProfilesAdapter profilesAdapter = mProfilesAdapter;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					profilesAdapter.addNotSelectedUsers(notSelectedUsers);
				}
			}, 300);
		}
		// Wraps the adapter in swipe-to-dismiss, which reports back to onDismiss, and in a
		// slide-up entry animation starting after 100 ms.
		SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(new SwipeDismissAdapter(mProfilesAdapter, this));
		swingBottomInAnimationAdapter.setInitialDelayMillis(100);
		swingBottomInAnimationAdapter.setAbsListView(usersListView);
        usersListView.setAdapter(swingBottomInAnimationAdapter);
		usersListView.setVisibility(View.VISIBLE);
	}

	public void startBlockUser(ElseUser elseUser) {
		Analytics.trackCustomEvent(getActivity(), "map", "button_press", "block_button");
		askToBlockUser(elseUser);
	}

	/**
	 * Passes the ids of the whole current list and the tapped position, so the child pager can
	 * step through every listed user with Previous and Next.
	 */
	private void showUserProfile(int position) {
		FragmentManager fragMan = getChildFragmentManager();
		if (fragMan != null) {
			ArrayList<String> userIds = new ArrayList<>();
			for (ElseUser elseUser: mProfileUsers) {
				userIds.add(elseUser.getObjectId());
			}
			mUserProfileFragment = UserProfileFragment.getInstance(position, userIds);
			FragmentTransaction trans  = fragMan.beginTransaction();
			trans.replace(R.id.userProfileFragment, mUserProfileFragment);
			// Added to the back stack, so Back pops the profile pager as well as the Ready button
			// closing it.
			trans.addToBackStack(null);
			trans.commit();
			showUserProfileBottom(true);
		}
	}

    /**
     * Opens the pager on a single id, so position 0 is the only valid page.
     */
    private void showUserProfileForUserId(String userId) {
		int position = 0;
        Log.d(TAG, "showUserProfileForUserId " + userId);
        FragmentManager fragMan = getChildFragmentManager();
        if (fragMan != null) {
            ArrayList<String> userIds = new ArrayList<>();
            userIds.add(userId);
            mUserProfileFragment = UserProfileFragment.getInstance(position, userIds);
            FragmentTransaction trans = fragMan.beginTransaction();
            trans.replace(R.id.userProfileFragment, mUserProfileFragment);
            trans.addToBackStack(null);
            trans.commit();
            showUserProfileBottom(true);
        }
    }

	/**
	 * Hides the profile bar first, then removes the child fragment if one was shown;
	 * mUserProfileFragment keeps its reference afterwards.
	 */
	public void closeUserProfile() {
		showUserProfileBottom(false);
		FragmentManager fragMan = getChildFragmentManager();
		if (fragMan != null && mUserProfileFragment != null) {
			FragmentTransaction trans  = fragMan.beginTransaction();
			trans.remove(mUserProfileFragment);
			trans.commit();
		}
	}

	/**
	 * Confirmation only; No closes the dialog without any other effect.
	 */
	private void askToBlockUser(final ElseUser elseUser) {
		new AlertDialog.Builder(getActivity())
				.setTitle("Block")
				.setMessage("Are you sure you want to block this user?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						blockUser(elseUser);
					}})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}

	/**
	 * Calls the "block" cloud function with the user's object id. On completion, whether it
	 * succeeded or not, the dialog is dismissed, a toast shows success or the error message, and
	 * the search reruns so the map reflects the change.
	 */
	private void blockUser(ElseUser elseUser) {
		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getActivity().getString(R.string.blocking_user));
		progressDialog.show();

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("blockid", elseUser.getObjectId());
		ParseCloud.callFunctionInBackground("block", params, new FunctionCallback<String>() {
			public void done(String response, ParseException exception) {
				Log.e(TAG, "user blocked! response " + response + " exception " + exception);
				progressDialog.dismiss();
				Toast.makeText(getActivity(), exception == null ? "User is blocked" : exception.getMessage(), Toast.LENGTH_SHORT).show();
				searchUsers();
			}
		});
	}

	/**
	 * Binds the bottom bar. Posts and Profile start activities with request codes that
	 * onActivityResult branches on; the other buttons switch between the map, the profile list and
	 * the profile pager.
	 */
	private void setupBottom() {
        Button btnMap = (Button)bottomView.findViewById(R.id.btnMap);
        Button btnNotes = (Button)bottomView.findViewById(R.id.btnNotes);
        Button btnProfile = (Button)bottomView.findViewById(R.id.btnProfile);
		Button btnProfilesMap = (Button)bottomView.findViewById(R.id.btnProfilesMap);
		btnProfilesSelected = (Button)bottomView.findViewById(R.id.btnProfilesSelected);
		Button btnProfilesStartChat = (Button)bottomView.findViewById(R.id.btnProfilesStartChat);
		Button btnNext = (Button)bottomView.findViewById(R.id.btnNext);
		Button btnReady = (Button)bottomView.findViewById(R.id.btnReady);
		Button btnPrevious = (Button)bottomView.findViewById(R.id.btnPrevious);

		btnMap.setTypeface(Typefaces.get(getActivity(), getResources().getString(R.string.font_regular)));
		btnNotes.setTypeface(Typefaces.get(getActivity(), getResources().getString(R.string.font_regular)));
		btnProfile.setTypeface(Typefaces.get(getActivity(), getResources().getString(R.string.font_regular)));
		btnNext.setTypeface(Typefaces.get(getActivity(), getResources().getString(R.string.font_regular)));
		btnReady.setTypeface(Typefaces.get(getActivity(), getResources().getString(R.string.font_regular)));
		btnPrevious.setTypeface(Typefaces.get(getActivity(), getResources().getString(R.string.font_regular)));
		btnProfilesMap.setTypeface(Typefaces.get(getActivity(), getResources().getString(R.string.font_regular)));
		btnProfilesSelected.setTypeface(Typefaces.get(getActivity(), getResources().getString(R.string.font_regular)));
		btnProfilesStartChat.setTypeface(Typefaces.get(getActivity(), getResources().getString(R.string.font_regular)));

        btnNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				Analytics.trackCustomEvent(getActivity(), "map", "button_press", "posts_button");

                Intent intent = new Intent(getActivity(), EChatsActivity.class);
                startActivityForResult(intent, 305);
            }
        });

        btnProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				Analytics.trackCustomEvent(getActivity(), "map", "button_press", "profile_button");
				Intent intent = new Intent(EMapFragment.this.getActivity(), EProfileActivity.class);
				EMapFragment.this.startActivityForResult(intent, PROFILE_REQUEST_CODE);
            }
        });

		// mapTypeManager exists only after setUpMapIfNeeded has obtained a map, so the button does
		// nothing before that.
		btnMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.trackCustomEvent(getActivity(), "map", "button_press", "map_button");
				if (mapTypeManager != null) {
					mapTypeManager.showDialog();
				}
			}
		});

		btnProfilesMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//clear profile list!
				setupList(new ArrayList<ElseUser>());
			}
		});

		// Casts the host to EMainActivity, so this button works only when that activity hosts the
		// fragment.
		btnProfilesStartChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((EMainActivity) getActivity()).openCreateChat();
			}
		});

		// Closes the pager and returns to the list bar only if the adapter still has users;
		// otherwise the map is left bare.
		btnReady.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeUserProfile();
				showUserProfileBottom(false);
				if (mProfilesAdapter != null && mProfilesAdapter.getCount() > 0) {
					showClearProfileList(true);
				}
			}
		});

		btnPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUserProfileFragment != null) {
					mUserProfileFragment.navigateToPreviousUser();
				}
			}
		});

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUserProfileFragment != null) {
					mUserProfileFragment.navigateToNextUser();
				}
			}
		});
    }

	/**
	 * Does nothing when detached. When offline it shows a toast and clears the loading bar.
	 * Otherwise it clears the list and starts an asynchronous search whose result arrives in
	 * onSearchFinished or onSearchFailed.
	 */
	public void searchUsers() {
		if ( getActivity() == null) {
			return;
		}
		if (!EUtils.isNetworkAvailable(getActivity())) {
			Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_LONG).show();
			showLoading(false, null);
		} else {
			showLoading(true, "Searching...");
			setupList(new ArrayList<ElseUser>());
			searchHelper.search(getActivity());
		}
	}

	/**
	 * A null text clears the label, so a hidden loading bar never keeps a stale message.
	 */
	private void showLoading(boolean loading, String text) {
		bottomLoadingLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
		TextView bottomLoadingText = (TextView)bottomLoadingLayout.findViewById(R.id.bottomLoadingText);
		if (text != null) {
			bottomLoadingText.setText(text);
		} else {
			bottomLoadingText.setText("");
		}
	}

	/**
	 * GoogleMap.clear removes every marker, including those Clusterkraf drew.
	 */
	private void deleteAllMarkers() {
		if (map != null) {
			map.clear();
		}
	}

	/**
	 * Sets mProfileIsOpen to the opposite of show. The unread badge is hidden while the list bar
	 * shows and reappears when the bar is hidden, but only if there are unread posts.
	 */
	private void showClearProfileList(boolean show) {
		mProfileIsOpen = !show;
		bottomClearLayout.setVisibility(show ? View.VISIBLE : View.GONE);
		if (show) {
			if (SearchHelper.getInstance().getUsersToInvite() != null) {
				btnProfilesSelected.setText(SearchHelper.getInstance().getUsersToInvite().size() + " selected");
			} else {
				btnProfilesSelected.setText("0 selected");
			}
		}
		if (mNumberOfUnreadPosts > 0) {
			txtPostsBadge.setVisibility(show ? View.GONE : View.VISIBLE);
		} else {
			txtPostsBadge.setVisibility(View.GONE);
		}
	}

	/**
	 * Unlike showClearProfileList, this sets mProfileIsOpen equal to show; the badge follows the
	 * same rule.
	 */
	private void showUserProfileBottom(boolean show) {
		bottomUserProfileLayout.setVisibility(show ? View.VISIBLE : View.GONE);
		if (mNumberOfUnreadPosts > 0) {
			txtPostsBadge.setVisibility(show ? View.GONE : View.VISIBLE);
		} else {
			txtPostsBadge.setVisibility(View.GONE);
		}
		mProfileIsOpen = show;
	}

    /**
     * Sets up the map if needed
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the
        // map.
        if (map == null) {
            // getMap can return null, for example when the map is not ready, so the setup below is
            // guarded and retried on the next resume.
            map = mapView.getMap();
			// Check if we were successful in obtaining the map.
            if (map != null) {
				map.getUiSettings().setZoomControlsEnabled(false);
                // The my-location layer is drawn but its button is hidden, so
                // onMyLocationButtonClick is never reached through the standard button.
                map.setMyLocationEnabled(true);
				map.setOnMyLocationButtonClickListener(this);
				map.getUiSettings().setMyLocationButtonEnabled(false);
				map.setMapType(Prefs.getMapType(getActivity()));
                mapTypeManager = new MapTypeManager(getActivity(), map);
            }
        }
    }

    /**
     * Disconnecting the location client also stops the updates requested in onConnected; onResume
     * reconnects.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }

    }

    /**
     * Order matters: the map is obtained before the location client connects, because onConnected
     * moves the camera and a pending profile from the posts screen is opened only once the
     * fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

		Log.d(TAG, "MAP ON RESUME");
        setUpMapIfNeeded();
        if (mapView != null) {
            mapView.onResume();
        }
        setUpLocationClientIfNeeded();
        if (mLocationClient != null) {
            mLocationClient.connect();
        }
        if (mShowUserProfileFromPost && mPostUserId != null) {
            showUserProfileForUserId(mPostUserId);
        }
        // Cleared whether or not a profile was opened, so a request is never replayed on a later
        // resume.
        mShowUserProfileFromPost = false;
        updateUnreadPostsCount();
    }

	/**
	 * Counts unread "else_message" pushes for the current user. The badge shows only when the
	 * count is above zero and neither a profile nor a non-empty list is open. On a query error the
	 * badge is left unchanged.
	 */
	private void updateUnreadPostsCount() {
		Log.d(TAG, "updateUnreadPostsCount!");
		ParseQuery<PushObject> query = ParseQuery.getQuery("Push");
		query.whereEqualTo("user", ParseUser.getCurrentUser());
		query.whereEqualTo("read_status", false);
		query.whereEqualTo("pushtype", "else_message");
		query.findInBackground(new FindCallback<PushObject>() {
			@Override
			public void done(List<PushObject> objects, ParseException ex) {
				Log.d(TAG, "ex " + ex + " objects " + objects);
				if (ex == null && objects != null) {
					mNumberOfUnreadPosts = objects.size();
					boolean profileListIsOpen = (mProfilesAdapter != null && mProfilesAdapter.getCount() > 0);
					Log.d(TAG, "mNumberOfUnreadPosts " + mNumberOfUnreadPosts + " mProfileIsOpen " + mProfileIsOpen + " profileListIsOpen " + profileListIsOpen);
					if (mNumberOfUnreadPosts > 0 && !mProfileIsOpen && !profileListIsOpen) {
						txtPostsBadge.setText("" + mNumberOfUnreadPosts);
						txtPostsBadge.setVisibility(View.VISIBLE);
					} else {
						txtPostsBadge.setVisibility(View.GONE);
					}
				}
			}
		});
	}

    /**
     * Unregisters the command actions that onActivityCreated added.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
		removeActions();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /*
     * ====================== Location Stuff ======================
     */

    private void setUpLocationClientIfNeeded() {

        // Without Play Services the toast repeats on every resume and mLocationClient stays null,
        // so onResume never connects and the loading bar stays.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS) {
			Toast.makeText(getActivity(), "Please install the Google Play Services on your device", Toast.LENGTH_LONG).show();
        } else if (mLocationClient == null) {
            // The fragment serves as both the connection callback and the failure callback.
            mLocationClient = new LocationClient(getActivity(), this,
                    this);
        }
    }

    /**
     * Shows the client's last known location in a toast, only while connected.
     */
    public void showMyLocation(View view) {
        if (mLocationClient != null && mLocationClient.isConnected()) {
            String msg = "Location = "
                    + mLocationClient.getLastLocation();
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Periodic updates are requested in onConnected but ignored here; only the fix read at connect
     * time is used.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

	/**
	 * Refetches the current Parse user. Success runs the search and asks the host to update. An
	 * error other than object-not-found or invalid-session shows a toast. Those two codes mean the
	 * account or session is gone, so the user is logged out.
	 */
	private void updateCurrentUser() {
		Log.e(TAG, "updateCurrentUser!");

		if (!EUtils.isNetworkAvailable(getActivity())) {
			if (getActivity() != null) {
				Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_LONG).show();
			}
			showLoading(false, null);
		} else {
			ParseUser currentUser = ParseUser.getCurrentUser();
			currentUser.fetchInBackground(new GetCallback<ParseObject>() {
				@Override
				public void done(ParseObject user, ParseException e) {
					Log.e(TAG, "user data fetched " + user + " exception " + e);
					if (user != null) {
						searchUsers();
						if (mListener != null && getActivity() != null) {
							mListener.onUpdateSearch();
						}
					} else if (e.getCode() != ParseException.OBJECT_NOT_FOUND && e.getCode() != ParseException.INVALID_SESSION_TOKEN) {
						if (getActivity() != null) {
							Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
						}
						showLoading(false, null);
					} else {
						Log.e(TAG, "user is deleted!");

						logoutUserAndGoToLogin();
					}
				}
			});

		}
	}


	/**
	 * Clears any Facebook session, logs out of Parse, opens the login screen with no transition,
	 * and finishes the host, so Back cannot return to the map.
	 */
	private void logoutUserAndGoToLogin() {
		if (ParseFacebookUtils.getSession() != null) {
			ParseFacebookUtils.getSession().closeAndClearTokenInformation();
		}
		ParseUser.logOut();
		if (getActivity() != null) {
			Intent intent = new Intent(getActivity(),ELoginActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(0,0);
			getActivity().finish();
		}
	}

	/**
	 * Runs on every connect, so once per resume. Each time, the camera is centred and the fix is
	 * offered to saveLocation, but only the first fix of this fragment instance asks for a user
	 * refetch and search. If there is no last location, nothing happens and the loading bar
	 * remains.
	 */
	@Override
    public void onConnected(Bundle dataBundle) {
        // Request location updates using static settings
        mLocationClient.requestLocationUpdates(REQUEST, this);

        Location currentLocation = mLocationClient.getLastLocation();
		if (currentLocation != null) {
			// Centers map to current location
			updateMapCamera(currentLocation);
			if (!mCurrentLocationShowed) {
				mCurrentLocationShowed = true;
				saveLocation(currentLocation, true);
			} else {
				saveLocation(currentLocation, false);
			}
		}
    }

	/**
	 * Maps the search range to a zoom level: 50 gives 10, 100 gives 9, 250 gives 7, and 500 or -1
	 * give 6; any other value keeps the default of 10.
	 */
	private void updateMapCamera(Location currentLocation) {
		int zoomLevel = 10;
		if (searchHelper.getSearchRange() == 50) {
			zoomLevel = 10;
		} else if (searchHelper.getSearchRange() == 100) {
			zoomLevel = 9;
		} else if (searchHelper.getSearchRange() == 250) {
			zoomLevel = 7;
		} else if (searchHelper.getSearchRange() == 500 || searchHelper.getSearchRange() == -1) {
			zoomLevel = 6;
		}
		Log.d(TAG, "updateMapCamera -- update camera to zoom " + zoomLevel);

		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(
				currentLocation.getLatitude(), currentLocation.getLongitude()), zoomLevel);

		// Requires map to be set; both callers run after setUpMapIfNeeded.
		map.moveCamera(cameraUpdate);
	}

    @Override
    public void onDisconnected() {
    }

    /**
     * Only logged, so a failed connection leaves the loading bar as it was.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.e(TAG, "connection FAILED!!!");
    }

	/*
     * ====================== END Location Stuff ======================
     */

	/**
	 * Save the location
	 * 
	 * @param location
	 *            The location object
	 * @param updateUser
	 *            whether the current user should be fetched again after saving
	 */
	private void saveLocation(Location location, final boolean updateUser) {

		Log.e(TAG, "save location " + location + " update user " + updateUser);

		// mLastLocation is updated before the upload finishes, so a fix whose upload fails still
		// becomes the baseline for later comparisons.
		if (ELocationUtil.isBetterLocation(location, mLastLocation)) {
			Log.e(TAG, "location is better so update!");
			mLastLocation = location;

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("lat", location.getLatitude());
			params.put("lng", location.getLongitude());

			// Sends the coordinates to the "updateLocation" cloud function. On failure it shows a
			// toast and clears the loading bar. On success it refetches the user if asked, which
			// leads to the search.
			ParseCloud.callFunctionInBackground("updateLocation", params, new FunctionCallback<String>() {
				public void done(String response, ParseException exception) {
					Log.e(TAG, "location updated! response " + response + " exception " + exception);
					if (exception != null) {
						if (getActivity() != null) {
							Toast.makeText(getActivity(), R.string.no_location_gps, Toast.LENGTH_LONG).show();
						}
						showLoading(false, null);
					} else {
						if (updateUser) {
							updateCurrentUser();
						}
					}
				}
			});

		} else {
			Log.e(TAG, "location is not better, check updateUser " + updateUser);
			// Even without an upload, a requested refetch still runs, so the first connect always
			// ends in a search.
			if (updateUser) {
				updateCurrentUser();
			}
		}
	}

	/**
	 * Returning false leaves the map's default my-location behaviour in place.
	 */
	@Override
	public boolean onMyLocationButtonClick() {
		return false;
	}


	/**
	 * Replaces every marker with the new results, rebuilds inputPoints with one point per user,
	 * tagged with that user, and reclusters; the search tip follows three seconds later if it was
	 * never shown.
	 */
	@Override
	public void onSearchFinished(ArrayList<ElseUser> elseUsers) {

		Log.e(TAG, "search finished: found users " +  elseUsers.size());
		showLoading(false, null);

		deleteAllMarkers();
		mAllUsersOnMap = elseUsers;
        inputPoints = new ArrayList<InputPoint>(elseUsers.size());
		for (ElseUser elseUser: elseUsers){
			inputPoints.add(new InputPoint(elseUser.getLatitudeLongitude(), elseUser));
		}
		initClusterkraf();

		if (getActivity() != null && !Prefs.getBooleanValue(getActivity(), Prefs.ELSE_SEARCH_SWIPE_SHOWED)) {
			//show swipe tip
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					showSearchSwipeExplenation();
				}
			}, 3000);
		}
	}

	/**
	 * The points given to Clusterkraf; each point's tag is the ElseUser it represents, and the
	 * list is rebuilt by onSearchFinished and showUser.
	 */
	ArrayList<InputPoint> inputPoints;
    Clusterkraf clusterkraf;

	/**
	 * Returns when detached or when there is no map yet. With no points it shows a "nobody here"
	 * toast and clears the old clusters instead of building new ones.
	 */
	private void initClusterkraf() {
		if (getActivity() == null || map == null) {
			return;
		}
		if (inputPoints == null || inputPoints.size() <= 0) {
			Log.e(TAG, "no points to show!");
			Toast.makeText(getActivity(), R.string.there_is_nobody_else_here, Toast.LENGTH_LONG).show();
            if (clusterkraf != null) {
                clusterkraf.clear();
            }
			return;
		}

        // [1] Setup options
        Options options = new Options();
        // Cluster clicks are set to NO_OP, so every tap, on a single marker or a cluster, reaches
        // the downstream listener below.
        options.setClusterClickBehavior(Options.ClusterClickBehavior.NO_OP);
        options.setMarkerOptionsChooser(new ToastedMarkerOptionsChooser(getActivity(), inputPoints.get(0)));
		options.setMaximumZoomLevel(EConfiguration.isLimitMapZoom(getActivity()));

        options.setOnMarkerClickDownstreamListener(new OnMarkerClickDownstreamListener() {
            @Override
            public boolean onMarkerClick(Marker marker, ClusterPoint clusterPoint) {
				Analytics.trackCustomEvent(getActivity(), "map", "button_press", "marker");
                // A cluster point holds one or more input points; all of their users go into the
                // list, so tapping a cluster of three lists three profiles.
                if (clusterPoint != null) {
					ArrayList<ElseUser> elseUsers = new ArrayList<>();
                    for (int i = 0; i < clusterPoint.size(); i++) {
                        InputPoint inputPoint = clusterPoint.getPointAtOffset(i);
                        ElseUser elseUser = (ElseUser)inputPoint.getTag();
						elseUsers.add(elseUser);
                    }

					if (!Prefs.getBooleanValue(getActivity(), Prefs.ELSE_MAP_TIP_PROFILE_SHOWED)) {
						//TODO show swipe to invite tip!
						Prefs.saveBooleanValue(getActivity(), true, Prefs.ELSE_MAP_TIP_PROFILE_SHOWED);
					}
					setupList(elseUsers);
                }
                // Returns true to report the click as handled.
                return true;
            }
        });

        // [2] Setup Clusterkraf
        clusterkraf = new Clusterkraf(map, options, inputPoints);
		// Centres on the device location only when the client is connected and has a fix; showUser
		// moves the camera again after this.
		if (mLocationClient != null && mLocationClient.isConnected() && mLocationClient.getLastLocation() != null) {
			updateMapCamera(mLocationClient.getLastLocation());
		}
	}

	/**
	 * Only clears the loading bar; existing markers and the list stay as they were.
	 */
	@Override
	public void onSearchFailed() {
		Log.e(TAG, "search failed");
		showLoading(false, null);
	}

	@Override
	public void onDismiss(AbsListView absListView, int[] reverseSortedPositions) {
		for (int position : reverseSortedPositions) {
			mProfilesAdapter.remove(mProfileUsers.get(position));

			if (mProfilesAdapter.getCount() == 0) {
				showClearProfileList(false);
			}
		}
	}

	/**
	 * Maps broadcast action names to commands, then refreshes the activity's action list so the
	 * new entries take effect; dialog-loading failures use the base class's failAction.
	 */
	private void addActions() {
		baseActivity.addAction("login_success_action", new LoginSuccessAction());
		baseActivity.addAction("chats_dialogs_success_action", new LoadDialogsSuccessAction());
		baseActivity.addAction("login_fail_action", new LoginFailAction());
		baseActivity.addAction("chats_dialogs_fail_action", failAction);

		baseActivity.updateBroadcastActionList();
	}

	private void removeActions() {
		baseActivity.removeAction("login_success_action");
		baseActivity.removeAction("chats_dialogs_success_action");
		baseActivity.removeAction("login_fail_action");
		baseActivity.removeAction("chats_dialogs_fail_action");
	}

	private void createChatSession() {
		Log.e(TAG, "START LOADING CHAT!");

		loginUser();
	}

	/**
	 * The chat login uses the Parse object id as the login and the stored chat password. The
	 * outcome arrives as a broadcast, handled by LoginSuccessAction or LoginFailAction.
	 */
	private void loginUser() {
		if (getActivity() != null) {
			ElseUser elseUser = ElseUser.getCurrentUser();

			QBUser user = new QBUser(elseUser.getObjectId(), elseUser.getChatPassword());
			QBLoginCommand.start(getActivity(), user);
		}
	}

	/**
	 * Creates a chat account whose login is the Parse object id and whose password is a random
	 * UUID, then saves that password on the user in the background and logs in again. onError is
	 * empty, so a failed signup ends the chat setup silently.
	 */
	private void signupAndLogin() {
		final ElseUser elseUser = ElseUser.getCurrentUser();
		final QBUser newUser = new QBUser(elseUser.getObjectId(), UUID.randomUUID().toString());
		newUser.setEmail("");
		newUser.setFullName(elseUser.getName());
		QBUsers.signUp(newUser, new QBEntityCallback<QBUser>() {
			@Override
			public void onSuccess(QBUser qbUser, Bundle args) {
				if (qbUser != null) {
					elseUser.setChatPassword(newUser.getPassword());
					elseUser.saveInBackground();
					loginUser();
				}

			}

			@Override
			public void onError(List<String> strings) {

			}

			@Override
			public void onSuccess() {

			}
		});
	}

	/**
	 * Login succeeded, so the next step is loading chat dialogs.
	 */
	private class LoginSuccessAction implements Command {
		@Override
		public void execute(Bundle bundle) {
			Log.e(TAG, "FINISHED LOADING CHAT!");
			loadChatsDialogs();
		}
	}

	/**
	 * The first time a user opens the map there is no chat user yet: sign up, then log in again.
	 */
	private class LoginFailAction implements Command {
		@Override
		public void execute(Bundle bundle) {
			signupAndLogin();
		}
	}

	/**
	 * Reads the "chats_dialogs" list from the broadcast; with no dialogs the chain ends here.
	 */
	private class LoadDialogsSuccessAction implements Command {
		@Override
		public void execute(Bundle bundle) {
			Log.e(TAG, "LoadDialogsSuccessAction finished!");
			ArrayList<ParcelableQBDialog> parcelableDialogsList = bundle
					.getParcelableArrayList("chats_dialogs");

			Log.e(TAG, "parcelableDialogsList " + parcelableDialogsList);

			if (parcelableDialogsList == null || parcelableDialogsList.isEmpty()) {
				Log.e(TAG, "FINISHED LOADING CHAT!");
				return ;
			}

			List<QBDialog> dialogsList = ChatDialogUtils.parcelableDialogsToDialogs(parcelableDialogsList);

			final QBUser currentUser = AppSession.getSession().getUser();
			findUserInDialogsList(dialogsList, currentUser.getId());
		}
	}

	private void loadChatsDialogs() {
		Log.e(TAG, "loadChatsDialogs!");
		QBLoadDialogsCommand.start(getActivity());
	}


	/**
	 * Collects the other occupants of every dialog without removing duplicates, so a user who
	 * shares two dialogs appears twice.
	 */
	private void findUserInDialogsList(List<QBDialog> dialogsList, int currentUserId) {
		List<Integer> userIdsList = new ArrayList<Integer>();
		for (QBDialog dialog : dialogsList) {
			userIdsList.addAll(findUserInDialog(dialog, currentUserId));
		}

		fetchParseUsers(userIdsList);
	}

	/**
	 * Drops only the current user; for example, occupants 5, 9 and 12 with current user 9 give 5
	 * and 12.
	 */
	private List<Integer> findUserInDialog(QBDialog dialog, int currentUserId) {
		List<Integer> occupantsList = dialog.getOccupants();
		List<Integer> usersIdsList = new ArrayList<Integer>();
		for (int occupantId : occupantsList) {
			if (currentUserId != occupantId) {
				usersIdsList.add(occupantId);
			}
		}

		return usersIdsList;
	}

	/**
	 * Requests one page of up to 100 chat users, stores them in the local chat database, then
	 * looks up the matching Parse users and hands them to ChatParseUtils.
	 */
	private void fetchParseUsers(List<Integer> userIds) {
		QBPagedRequestBuilder pagedRequestBuilder = new QBPagedRequestBuilder();
		pagedRequestBuilder.setPage(1);
		pagedRequestBuilder.setPerPage(100);

		QBUsers.getUsersByIDs(userIds, pagedRequestBuilder, new QBEntityCallback<ArrayList<QBUser>>() {
			@Override
			public void onSuccess(ArrayList<QBUser> qbUsers, Bundle args) {
				Log.d(TAG, "loaded users " + qbUsers.size());
				Collection<User> usersListResult = FriendUtils.createUsersList(qbUsers);
				if(usersListResult != null && getActivity() != null) {
					DatabaseManager.saveUsers(getActivity(), usersListResult);

					ArrayList<String> loginUsers = new ArrayList<>();
					for (User user : usersListResult) {
						loginUsers.add(user.getLogin());
					}
					// The current user's own login is added, so their Parse record is loaded along
					// with their contacts.
					loginUsers.add(AppSession.getSession().getUser().getLogin());

					Log.d(TAG, "loginUsers " + loginUsers);

					ParseQuery<ElseUser> query = ParseQuery.getQuery("_User");
					// Chat logins are matched against Parse object ids, because signupAndLogin
					// creates each chat account with the object id as its login.
					query.whereContainedIn("objectId", loginUsers);
					query.setLimit(1000);
					query.findInBackground(new FindCallback<ElseUser>() {
						@Override
						public void done(List<ElseUser> usersList, ParseException e) {
							if (e == null) {
								Log.d("score", "Retrieved " + usersList.size() + " scores");
								ChatParseUtils.getInstance().addParseUsers(usersList);
							} else {
								Log.d("score", "Error: " + e.getMessage());
							}
							Log.e(TAG, "FINISHED LOADING CHAT!");
						}
					});
				}
			}

			@Override
			public void onSuccess() {

			}

			@Override
			public void onError(List<String> strings) {

			}
		});
	}

	/**
	 * Orders users ascending by travelled distance; comparing with compareTo avoids the overflow a
	 * subtraction could cause.
	 */
	public class DistanceComparator implements Comparator<ElseUser> {
        @Override
        public int compare(ElseUser o1, ElseUser o2) {
            return Integer.valueOf(o1.getTravelledDistance()).compareTo(Integer.valueOf(o2.getTravelledDistance()));
        }
    }

}
