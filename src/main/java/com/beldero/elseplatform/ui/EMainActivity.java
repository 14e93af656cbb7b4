/*
 * Runs the main screen, a sliding pane with a map fragment in pane1 and either a search or an
 * invite fragment in pane2, and passes the fragments' callbacks between them. Invite state is
 * split between mInviteFragment and the SearchHelper singleton: the first invited user creates the
 * invite fragment, later users update it, and sending or clearing the selection swaps the search
 * fragment back in. On each creation it also checks Google Play Services and, when they are
 * available, schedules a repeating broadcast to LocationTrackerAlarmReceiver and records tracking
 * state in shared preferences.
 */
package com.beldero.elseplatform.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.beldero.elseplatform.LocationTrackerAlarmReceiver;
import com.beldero.elseplatform.R;
import com.beldero.elseplatform.helper.SearchHelper;
import com.beldero.elseplatform.model.ElseUser;
import com.beldero.elseplatform.ui.base.BaseLogeableActivity;
import com.beldero.elseplatform.ui.fragment.EInviteFragment;
import com.beldero.elseplatform.ui.fragment.EMapFragment;
import com.beldero.elseplatform.ui.fragment.ESearchFragment;
import com.beldero.elseplatform.ui.fragment.FindPersonFragment;
import com.beldero.elseplatform.ui.fragment.UserProfileFragment;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class EMainActivity extends BaseLogeableActivity implements EInviteFragment.OnInviteListener, ESearchFragment.OnSearchListener, EMapFragment.OnMapListener, UserProfileFragment.OnUserProfileListener, FindPersonFragment.onFindPersonListener {

  private static final String TAG = "MainActivity";
  private SlidingPaneLayout mPane;
  private EMapFragment mMapFragment;
  /**
   * Null means pane2 shows search; it is set only by updateInviteFragmentWithUser and is not
   * looked up again after a recreation.
   */
  private EInviteFragment mInviteFragment;
  // AlarmManager to start tracking every x min
  private AlarmManager alarmManager;
  private Intent gpsTrackerIntent;
  private PendingIntent pendingIntent;

  /**
   * Loaded from preferences in onCreate, then set to true by trackLocation whenever Play Services
   * are available.
   */
  private boolean currentlyTracking;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    
    mPane = (SlidingPaneLayout) findViewById(R.id.sp);
    mPane.setPanelSlideListener(new PaneListener());
    mPane.setSliderFadeColor(Color.TRANSPARENT);
    mPane.openPane();
    SearchHelper.getInstance().initSearchParams(this);
    
    // The map always sits in pane1; pane2 holds whichever of search or invite is current. After a
    // recreation the FragmentManager has restored them.
    if (savedInstanceState == null) {
      mMapFragment = new EMapFragment();
      getSupportFragmentManager().beginTransaction().add(R.id.pane1, mMapFragment, "pane1").commit();
      getSupportFragmentManager().beginTransaction().add(R.id.pane2, new ESearchFragment(), "pane2").commit();
    } else {
      mMapFragment = (EMapFragment) getSupportFragmentManager().findFragmentByTag("pane1");
    }
    
    
    // Same preferences file and key that trackLocation writes.
    final SharedPreferences preferences = getSharedPreferences("com.elseglobe.prefs", MODE_PRIVATE);
    currentlyTracking = preferences.getBoolean("currentlyTracking", false);
    
    trackLocation();
  }

  private class PaneListener implements SlidingPaneLayout.PanelSlideListener {
    @Override
    public void onPanelClosed(View panel) {
    }

    @Override
    public void onPanelOpened(View panel) {
      if (mMapFragment != null) {
        // Opening the pane dismisses any explanation the map is showing.
        mMapFragment.closeExplenation();
      }
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
    }
  }
  
  
	
  	private void startAlarmManager() {
		Log.d(TAG, "startAlarmManager");
		
		// cancel old alarm manager first
		cancelAlarmManager();
		
		
		Context context = getBaseContext();
		alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		gpsTrackerIntent = new Intent(context, LocationTrackerAlarmReceiver.class);
		pendingIntent = PendingIntent.getBroadcast(context, 0, gpsTrackerIntent, 0);
		// The first broadcast fires at once, then every 1000 * 60 * 5 = 300000 ms (five minutes);
		// elapsed-realtime timing ignores clock changes and the WAKEUP type wakes the device.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 1000 * 60 * 5, pendingIntent);
		
	}
	
	private void cancelAlarmManager() {
		Log.d(TAG, "cancelAlarmManager");
		Context context = getBaseContext();
	    // Builds an equal PendingIntent locally instead of using the fields, so cancelling works
	    // even before startAlarmManager has ever set them.
	    Intent gpsTrackerIntent = new Intent(context, LocationTrackerAlarmReceiver.class);
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, gpsTrackerIntent, 0);
	    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    alarmManager.cancel(pendingIntent);
	}
	
	private boolean checkIfGooglePlayEnabled() {
		// Any result other than SUCCESS shows a toast and blocks tracking.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
			Log.e(TAG, "unable to connect to google play services.");
			Toast.makeText(getApplicationContext(), "Google Play Services not available", Toast.LENGTH_LONG).show();
			return false;
		} else {
			return true;
		}
	}
    
	/**
	 * Runs on every onCreate, including after rotation; each successful run restarts the alarm and
	 * resets the stored distance to 0 and the first-position flag to true. Without Play Services
	 * nothing is written and currentlyTracking keeps its loaded value.
	 */
	protected void trackLocation() {
		boolean isGooglePlayEnabled = false;
		final SharedPreferences preferences = getSharedPreferences("com.elseglobe.prefs", MODE_PRIVATE);
	    final SharedPreferences.Editor editor = preferences.edit();
	    
	    isGooglePlayEnabled = checkIfGooglePlayEnabled();
	    
	    if (isGooglePlayEnabled) {
	      startAlarmManager();
	      
	      currentlyTracking = true;
	      
	      editor.putBoolean("currentlyTracking", true);
	      editor.putFloat("totalDistanceInMeters", 0);
	      editor.putBoolean("firstTimeGettingPosition", true);
	      // apply writes the preferences asynchronously.
	      editor.apply();
	    }
	}
  
  @Override
    protected void onStart() {
      super.onStart();
      GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }  

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

@Override
public void onInviteSend() {
  resetInviteFragment();
  
}

@Override
public void onSearchSend() {
  Log.e(TAG, "start search!");
  // The pane is opened before the map is asked to search.
  mPane.openPane();
  if (mMapFragment != null) {
      mMapFragment.searchUsers();
  }
  
}

@Override
public void onInviteClicked(ElseUser user) {
  Log.e(TAG, "invite " + user);
  updateInviteFragmentWithUser(user);
}

/**
 * Shared by onInviteSend and onNoPersonsSelected: forgets the invite fragment so the next invited
 * user creates a fresh one, clears the map's profile list and restores the search fragment.
 */
private void resetInviteFragment() {
  mInviteFragment = null;
  mMapFragment.clearProfilesList();
  openSearchFragment();
  mPane.openPane();
  
}

public void openCreateChat() {
  mPane.closePane();
  
}

@Override
public void onNoPersonsSelected() {
  resetInviteFragment();
  
}

private void updateInviteFragmentWithUser(ElseUser user) {
  // The user is added to the singleton first, so both the new fragment and updateUsers see it.
  SearchHelper.getInstance().addUserToInvite(user);
  if (mInviteFragment == null) {
    Log.e(TAG, "create invite fragment");
    mInviteFragment = new EInviteFragment();
    // Replaces the search fragment in pane2; unlike the fragments added in onCreate, it gets no
    // tag.
    getSupportFragmentManager().beginTransaction().replace(R.id.pane2, mInviteFragment).commit();
  } else {
    Log.e(TAG, "update invite fragment");
    mInviteFragment.updateUsers();
  }
  
}

private void openSearchFragment() {
  // commitAllowingStateLoss lets this run even after the state has been saved, at the cost that
  // the swap may be lost if the activity is restored.
  getSupportFragmentManager().beginTransaction().replace(R.id.pane2,  new ESearchFragment()).commitAllowingStateLoss();
}

@Override
public void openProfile() {
  Intent intent = new Intent(this, EProfileActivity.class);
  startActivity(intent);
  
}

@Override
public void onUpdateSearch() {
  openSearchFragment();
  
}

@Override
public void onOpenTellYourFriends() {
  Intent intent = new Intent(this, EInviteFriendsActivity.class);
  startActivity(intent);
  
}

@Override
public void onCloseProfile() {
  if (mMapFragment != null) {
    mMapFragment.closeUserProfile();
  }
  
}

@Override
public void onBlockUser(ElseUser user) {
  if (mMapFragment != null) {
    mMapFragment.startBlockUser(user);
  }
  
}

@Override
public void onSelectUser(ElseUser user) {
    if (mMapFragment != null) {
        // Selection from the find-person list is handed to the map's invite flow.
        mMapFragment.inviteUser(user);
    }    
}

@Override
public void onFindPersonOnMap(ElseUser user) {
  // The pane opens before the map shows the chosen user.
  mPane.openPane();
  if (mMapFragment != null) {
      mMapFragment.showUser(user);
  }
}





}
