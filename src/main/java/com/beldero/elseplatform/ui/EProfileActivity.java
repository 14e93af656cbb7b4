/*
 * Shows the signed-in user's profile and lets them edit it. setupFields copies the stored ElseUser
 * values into the views and adds listeners that record spinner and date choices in fields. On
 * save, a changed destination is first looked up with DownloadDestinationsTask, and the user picks
 * one "city, country" match before saveProfile writes every field back and saves in the
 * background. The travel range comes back from ETravelPeriodActivity through onActivityResult. The
 * bus-tour controls appear only when the application name is Greyhound.
 */
package com.beldero.elseplatform.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.beldero.elseplatform.Analytics;
import com.beldero.elseplatform.EConfiguration;
import com.beldero.elseplatform.Enums;
import com.beldero.elseplatform.R;
import com.beldero.elseplatform.adapter.BusToursSpinnerAdapter;
import com.beldero.elseplatform.adapter.SpinnerAdapter;
import com.beldero.elseplatform.data.EBusTour;
import com.beldero.elseplatform.helper.EMapDataManager;
import com.beldero.elseplatform.model.ElseUser;
import com.beldero.elseplatform.ui.base.BaseLogeableActivity;
import com.beldero.elseplatform.util.DownloadDestinationsTask;
import com.beldero.elseplatform.util.EUtils;
import com.beldero.elseplatform.util.Typefaces;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.parse.ParseException;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class EProfileActivity extends BaseLogeableActivity implements DatePickerDialog.OnDateSetListener{
	
	protected static final String TAG = "EProfileActivity";
	/**
	 * Its checked state is written to the user as "available" on every save.
	 */
	private CheckBox btnAvailability;
	/**
	 * startDate and endDate are set and cleared together, either from the user or from the period
	 * picker's result. saveProfile writes them only when both are non-null.
	 */
	private Date startDate;
	private Date endDate;
	/**
	 * Stays null until the "what are you" spinner's listener fires. saveProfile skips
	 * "travel_what" while it is null.
	 */
	private String mWhatAreYou;
	/**
	 * Stays null until the nationality spinner's listener fires. saveProfile skips "nationality"
	 * while it is null.
	 */
	private String mNationality;
	/**
	 * These three are assigned only when EConfiguration.hasExtraAddressFields is true. saveProfile
	 * reads them under the same check, so both places must keep using one condition.
	 */
	private EditText mStreetNumber;
	private EditText mZipCode;
	private EditText mCountry;
	/**
	 * The bus-tour views and values below are set up only for the Greyhound application.
	 */
	private Button mBtnGreyhoundBusTourStartDate;
	private Spinner mSpinnerGreyhoundBusTour;
	/**
	 * Comes from the user, then changes through onDateSet or is cleared when "No Bus Tour" is
	 * picked.
	 */
	private Date mBusTourStartDate;
	/**
	 * Holds the label of the chosen tour. Null means the "No Bus Tour" entry.
	 */
	private String mBusTour;
	/**
	 * Fragment tag under which the bus-tour start date picker is shown.
	 */
	public static final String DATEPICKER_TAG = "datepicker";
	private ListView mInviteFriendListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setupFields, because every view lookup there depends on
		// it.
		setContentView(R.layout.activity_profile);
		
		setupFields();
	}
	
	/**
	 * Reads the current user without a null check, so a signed-in user is required. Each view is
	 * filled from the stored profile, and then the listeners that feed the fields above are
	 * attached.
	 */
	private void setupFields(){
		final ElseUser currentUser = ElseUser.getCurrentUser();
		
		Button btnHeaderBack = (Button)findViewById(R.id.btnHeaderBack);
		btnHeaderBack.setTypeface(Typefaces.get(this, getResources().getString(R.string.font_regular)));
		// Going back this way finishes without saving, so any edits are dropped.
		btnHeaderBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		TextView txtHeader = (TextView)findViewById(R.id.txtHeader);
		txtHeader.setTypeface(Typefaces.get(this, getResources().getString(R.string.font_regular)));
		
		TextView txtDistanceTravelled = (TextView)findViewById(R.id.txtDistanceTravelled);
		txtDistanceTravelled.setTypeface(Typefaces.get(this, getResources().getString(R.string.font_regular)));
		
		TextView txtName = (TextView)findViewById(R.id.txtName);
		txtName.setTypeface(Typefaces.get(this, getResources().getString(R.string.font_regular)));
		txtName.setText(currentUser.getName());
		
		// The stored distance is joined to a " km" suffix for display.
		txtDistanceTravelled.setText(currentUser.getTravelledDistance() + " km");
		
		Button btnTellFriends = (Button)findViewById(R.id.btnTellFriends);
		btnTellFriends.setTypeface(Typefaces.get(this, getResources().getString(R.string.font_regular)));
		btnTellFriends.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tellYourFriends();
			}
		});
		
		
		Button saveBtn = (Button)findViewById(R.id.btnSave);
		saveBtn.setTypeface(Typefaces.get(this, getResources().getString(R.string.font_regular)));
		saveBtn.setOnClickListener(saveListener);
		
		Button whenBtn = (Button)findViewById(R.id.btnWhen);
		whenBtn.setTypeface(Typefaces.get(this, getResources().getString(R.string.font_regular)));
		whenBtn.setOnClickListener(whenListener);
		
		
		
		
		// Fetches the header again and sets header_font, which replaces the regular typeface set
		// earlier.
		txtHeader = (TextView)findViewById(R.id.txtHeader);
		txtHeader.setTypeface(Typefaces.get(this, getResources().getString(R.string.header_font)));
		
		EditText txtFinalDestination = (EditText)findViewById(R.id.editFinalDestination);
		txtFinalDestination.setTypeface(Typefaces.get(this, getResources().getString(R.string.font_regular)));
		txtFinalDestination.setHintTextColor(getResources().getColor(R.color.fields_text_color));
		String destination = currentUser.getDestination();
		// With no stored destination the field stays empty and shows its hint.
		if(destination!=null){
			txtFinalDestination.setText(destination);
		}
		
		EditText txtCustomKeywords = (EditText)findViewById(R.id.editCustom);
		txtCustomKeywords.setTypeface(Typefaces.get(this, getResources().getString(R.string.font_regular)));
		txtCustomKeywords.setHintTextColor(getResources().getColor(R.color.fields_text_color));
		String customtext = currentUser.getCustomText();
		if(customtext != null){
			txtCustomKeywords.setText(customtext);
		}
		
		Spinner spinnerWhatAreYou = (Spinner)findViewById(R.id.spinnerWhat);
		SpinnerAdapter adapter = new SpinnerAdapter(this, R.layout.spinner_dropdown_layout, R.array.search_type_profile);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_layout);
		spinnerWhatAreYou.setAdapter(adapter);
				
		String[] profileTravelTypes = getResources().getStringArray(R.array.search_type_profile);
		// Searches for the stored travel type with a case-insensitive match. The last match wins,
		// and index 0 stays selected when nothing matches.
		if(currentUser.getTravelType() != null){
			int selectedIndex = 0;
			for(int i=0; i<profileTravelTypes.length; i++){
				String profileTravelType = profileTravelTypes[i];
				if(profileTravelType.equalsIgnoreCase(currentUser.getTravelType())){
					selectedIndex = i;
				}
			}
			spinnerWhatAreYou.setSelection(selectedIndex);
		}
		
		spinnerWhatAreYou.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1,
					int pos, long arg3) {
				// The displayed text is stored, not the position, and saveProfile writes that text
				// as "travel_what".
				mWhatAreYou = parent.getItemAtPosition(pos).toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			
		});
		
		TextView txtExplenation = (TextView)findViewById(R.id.txtExplenation);
		txtExplenation.setTypeface(Typefaces.get(this, getResources().getString(R.string.font_regular)));
		
		TextView txtExplenationCustom = (TextView)findViewById(R.id.txtExplenationCustom);
		txtExplenationCustom.setTypeface(Typefaces.get(this, getResources().getString(R.string.font_regular)));
		
		TextView txtAvailable = (TextView)findViewById(R.id.txtAvailable);
		txtAvailable.setTypeface(Typefaces.get(this, getResources().getString(R.string.font_regular)));
		
		btnAvailability = (CheckBox)findViewById(R.id.btnAvailability);
		btnAvailability.setTypeface(Typefaces.get(this, getResources().getString(R.string.font_regular)));
		btnAvailability.setChecked(currentUser.getBoolean("available"));
			
		Date travelStartDate = currentUser.getTravelStartDate();
		Date travelEndDate = currentUser.getTravelEndDate();
		// The "when" label changes only when both dates exist. Otherwise the button keeps its
		// layout text.
		if(travelStartDate != null && travelEndDate != null){
			this.startDate = travelStartDate;
			this.endDate = travelEndDate;
			
			Log.e(TAG, "start " + startDate + " endDate " + endDate);
			
			
			
			// Both dates use the yyyy-MM-dd pattern, joined by " - ". onActivityResult builds the
			// same label.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			String startDateString = formatter.format(startDate);
	        String endDateString = formatter.format(endDate);
	        whenBtn.setText(startDateString + " - " +endDateString);
	        whenBtn.setTextColor(getResources().getColor(R.color.fields_text_color));
		}
		
		String[] nationalities = EUtils.nationalitiesList(this, false);
		Spinner spinnerNationality = (Spinner)findViewById(R.id.spinnerNationality);
		SpinnerAdapter nationalityAdapter = new SpinnerAdapter(this, R.layout.spinner_dropdown_layout, nationalities);
		nationalityAdapter.setDropDownViewResource(R.layout.spinner_dropdown_layout);
		spinnerNationality.setAdapter(nationalityAdapter);
		// Uses the same case-insensitive search as the travel-type spinner. The last match wins,
		// and 0 is the fallback.
		if(currentUser.getNationality() != null){
			int selectedIndex = 0;
			for(int i=0; i<nationalities.length; i++){
				String profileNationality = nationalities[i];
				if(profileNationality.equalsIgnoreCase(currentUser.getNationality())){
					selectedIndex = i;
				}
			}
			spinnerNationality.setSelection(selectedIndex);
		}
		
		spinnerNationality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1,
					int pos, long arg3) {
				mNationality = parent.getItemAtPosition(pos).toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			
		});
		
		// These fields are hidden by default and made visible only under this configuration.
		if(EConfiguration.hasExtraAddressFields(this)){
			mStreetNumber = (EditText)findViewById(R.id.txtStreetNumber);
			mStreetNumber.setVisibility(View.VISIBLE);
			mStreetNumber.setTypeface(Typefaces.get(this, getResources().getString(R.string.font_regular)));
			mStreetNumber.setHintTextColor(getResources().getColor(R.color.fields_text_color));
			mStreetNumber.setText(currentUser.getStreetAndNumber());
			
			mZipCode = (EditText)findViewById(R.id.txtZipcode);
			mZipCode.setVisibility(View.VISIBLE);
			mZipCode.setTypeface(Typefaces.get(this, getResources().getString(R.string.font_regular)));
			mZipCode.setHintTextColor(getResources().getColor(R.color.fields_text_color));
			mZipCode.setText(currentUser.getZipcode());
			
			mCountry = (EditText)findViewById(R.id.txtCountry);
			mCountry.setVisibility(View.VISIBLE);
			mCountry.setTypeface(Typefaces.get(this, getResources().getString(R.string.font_regular)));
			mCountry.setHintTextColor(getResources().getColor(R.color.fields_text_color));
			mCountry.setText(currentUser.getCountry());
		}
		
		// The application name is compared without regard to case.
		if(EUtils.getApplicationName(this).equalsIgnoreCase("Greyhound")){
			mSpinnerGreyhoundBusTour = (Spinner)findViewById(R.id.spinnerGreyhoundBusTour);
			mSpinnerGreyhoundBusTour.setVisibility(View.VISIBLE);
			
			// Uses the tours already held by EMapDataManager. Only when none are cached yet is a
			// download started.
			ArrayList<EBusTour> busTours = EMapDataManager.getInstance().getBusTours();
			if(busTours==null){
				downloadBusTours();
			}else{
				showBusTours(busTours);
			}
		
			mSpinnerGreyhoundBusTour.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View arg1,
						int pos, long arg3) {
					mBusTour = parent.getItemAtPosition(pos).toString();
					// The "No Bus Tour" entry is added by showBusTours. Choosing it clears both
					// the tour and its start date. Choosing a real tour leaves the start date
					// unchanged.
					if(mBusTour.equalsIgnoreCase("No Bus Tour")){
						mBusTour = null;
						setupBusTourStartDate(null);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
				
			});
			
			mBtnGreyhoundBusTourStartDate = (Button)findViewById(R.id.btnGreyhoundBusTourStartDate);
			mBtnGreyhoundBusTourStartDate.setVisibility(View.VISIBLE);
			mBtnGreyhoundBusTourStartDate.setTypeface(Typefaces.get(this, getResources().getString(R.string.font_regular)));
			mBtnGreyhoundBusTourStartDate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openDateDialog();
				}
			});
			// Shows the stored start date as MM/dd/yyyy. If none is stored, the button keeps its
			// layout text.
			mBusTourStartDate = ElseUser.getCurrentUser().getBusTourStartDate();
			if(mBusTourStartDate!=null){
				SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
				mBtnGreyhoundBusTourStartDate.setText(dateFormat.format(mBusTourStartDate));
			}
		}
	}
	
	/**
	 * Blocks with a progress dialog until EMapDataManager calls back. The listener then fills the
	 * spinner through showBusTours.
	 */
	private void downloadBusTours(){
		final ProgressDialog progress = ProgressDialog.show(EProfileActivity.this, null, "Loading bustours...", true);
		EMapDataManager.getInstance().downloadBusToursWithListener(new EMapDataManager.OnBusTourListener() {
			@Override
			public void onDownloadBusTours(ArrayList<EBusTour> busTours) {
				progress.dismiss();
				showBusTours(busTours);
			}
		});
	}
	
	/**
	 * Puts the "No Bus Tour" entry first, so each spinner position is the tour's index plus one.
	 * For example, tours A and B become the list "No Bus Tour", A, B. mSpinnerGreyhoundBusTour
	 * must already be assigned before this runs.
	 */
	private void showBusTours(ArrayList<EBusTour> busTours){
		final ArrayList<String> stringBusTours = new ArrayList<String>();
		stringBusTours.add("No Bus Tour");
		for(EBusTour busTour:busTours){
			stringBusTours.add(busTour.getLabel());
		}
		
		BusToursSpinnerAdapter busToursSpinnerAdapter = new BusToursSpinnerAdapter(EProfileActivity.this, R.layout.spinner_dropdown_layout, stringBusTours);
		busToursSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_layout);
		mSpinnerGreyhoundBusTour.setAdapter(busToursSpinnerAdapter);
		// The stored tour name is matched ignoring case, and the last match wins. An unknown name
		// leaves position 0, the "No Bus Tour" entry.
		if(ElseUser.getCurrentUser().getBusTourName()!=null){
			int selectedIndex = 0;
			for(int i=0; i<stringBusTours.size(); i++){
				String busTour = stringBusTours.get(i);
				if(busTour.equalsIgnoreCase(ElseUser.getCurrentUser().getBusTourName())){
					selectedIndex = i;
				}
			}
			mSpinnerGreyhoundBusTour.setSelection(selectedIndex);
		}
	}
	
	/**
	 * Opens the invite screen without asking for a result.
	 */
	private void tellYourFriends(){
		Intent intent = new Intent(this, EInviteFriendsActivity.class);
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "requestCode " + requestCode + " resultCode " + resultCode + " data " + data);
		
		// CALENDAR_REQUEST_CODE pairs with openRangeDialog. Results for other codes, or cancelled
		// results, leave the current range untouched.
		if(requestCode == ETravelPeriodActivity.CALENDAR_REQUEST_CODE && resultCode == RESULT_OK){
			// A successful result with no extras clears both dates and resets the label to "Travel
			// period". saveProfile then records the status I_WILL.
			if(data != null && data.getExtras() != null){
				// The keys "start_date" and "end_date" must match the ones ETravelPeriodActivity
				// sets. The values are cast straight to Date.
				startDate = (Date) data.getExtras().get("start_date");
				endDate = (Date) data.getExtras().get("end_date");
				
				Log.e(TAG, "start " + startDate + " endDate " + endDate);
				
				Button whenBtn = (Button)findViewById(R.id.btnWhen);
				
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				String startDateString = formatter.format(startDate);
		        String endDateString = formatter.format(endDate);
		        whenBtn.setText(startDateString + " - " +endDateString);
		        whenBtn.setTextColor(getResources().getColor(R.color.fields_text_color));
			}else{
				startDate = null;
				endDate = null;
				
				Button whenBtn = (Button)findViewById(R.id.btnWhen);
				whenBtn.setText("Travel period");
			}
			
		}
	}
	
	private void openRangeDialog(){
		Intent intent = new Intent(EProfileActivity.this, ETravelPeriodActivity.class);
		// The request code is what lets onActivityResult tell this result apart from others.
		startActivityForResult(intent, ETravelPeriodActivity.CALENDAR_REQUEST_CODE);
	}
	
	private final View.OnClickListener whenListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			openRangeDialog();
		}
	};
	
	private final View.OnClickListener saveListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			save();
		}
	};
	
	/**
	 * Checks the network first, so nothing is tracked or looked up while offline. If the typed
	 * destination equals the stored one, ignoring case, the lookup is skipped and the typed text
	 * is saved as it is. A null stored destination always leads to a lookup.
	 */
	private void save(){
		if(!EUtils.isNetworkAvailable(EProfileActivity.this)){
			Toast.makeText(EProfileActivity.this, R.string.no_internet, Toast.LENGTH_LONG).show();
			return;
		}
		Analytics.trackCustomEvent(this, "profile", "button_press", "save_button");
		
		EditText txtDestination = (EditText)findViewById(R.id.editFinalDestination);
		final String destination = txtDestination.getText().toString();
		
		String currentDestination = ElseUser.getCurrentUser().getDestination();
		if(currentDestination != null && currentDestination.equalsIgnoreCase(destination)){
			saveProfile(destination);
			return;
		}
		
		// The dialog is dismissed only inside the task's listener.
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage("Loading possible destinations...");
		progressDialog.show();
		DownloadDestinationsTask downloadDestinationsTask = new DownloadDestinationsTask(this, new DownloadDestinationsTask.DownloadDestinationsTaskListener() {
			
			@Override
			public void onDestinationsFound(List<Address> results) {
				progressDialog.dismiss();
				showDestinationList(results);
			}
		});
		
		downloadDestinationsTask.execute(destination);
	}
	
	/**
	 * Copies every edited value onto the cached current user and saves it in the background. The
	 * progress dialog is closed in the save callback, whichever way the save turns out.
	 */
	private void saveProfile(String destination){
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage("Loading...");
		progressDialog.show();
		
		final ElseUser currentUser = ElseUser.getCurrentUser();
		currentUser.put("destination", destination);
		
		currentUser.put("available", btnAvailability.isChecked());
		
		EditText txtCustom = (EditText)findViewById(R.id.editCustom);
		String customText = txtCustom.getText().toString();
		// getText().toString() gives a string, empty when nothing was typed, so "custom" is always
		// written.
		if(customText != null){
			currentUser.put("custom", customText);
		}
		
		if(mWhatAreYou != null){
			currentUser.put("travel_what", mWhatAreYou);
		}
		
		if(mNationality != null){
			currentUser.put("nationality", mNationality);
		}
		
		// When both dates are present, they are stored and the travel status is the ordinal of
		// I_GO. Otherwise the date keys are removed and the status is I_WILL.
		if(startDate != null && endDate != null){
			currentUser.put("travel_start_date", startDate);
			currentUser.put("travel_end_date", endDate);
			
			currentUser.put("travel_status", Enums.TravelState.I_GO.ordinal());
		}else{
			currentUser.put("travel_status", Enums.TravelState.I_WILL.ordinal());
			
			currentUser.remove("travel_start_date");
			currentUser.remove("travel_end_date");
		}
		
		// Matches the condition in setupFields, which is what guarantees the three address fields
		// are non-null here.
		if(EConfiguration.hasExtraAddressFields(this)){
			String zipcode = mZipCode.getText().toString();
			String streetAndNumber = mStreetNumber.getText().toString();
			String country = mCountry.getText().toString();
			currentUser.setZipcode(zipcode);
			currentUser.setStreetAndNumber(streetAndNumber);
			currentUser.setCountry(country);
		}
		
		// JSONObject.NULL is written to clear a key, so an earlier tour or date does not stay on
		// the user.
		if(EUtils.getApplicationName(this).equalsIgnoreCase("Greyhound")){
			if(mBusTour != null){
				currentUser.put("bustour_name", mBusTour);
			}else{
				currentUser.put("bustour_name", JSONObject.NULL);
			}
			
			if(mBusTourStartDate != null){
				currentUser.put("bustour_start_date", mBusTourStartDate);
			}else{
				currentUser.put("bustour_start_date", JSONObject.NULL);
			}
		}
		
		// On success, "destination_city" and "hometown_city" are read from the user object after
		// the save. For anyone whose "what are you" choice is not "Local", equal cities keep the
		// screen open with a toast, and the save has already happened by then.
		currentUser.saveInBackground(new SaveCallback() {
			
			@Override
			public void done(ParseException e) {
				Log.e("Else", "saved user " + e);
				progressDialog.dismiss();
				if(e == null){
					Log.e(TAG, "destination " + currentUser.getString("destination_city") + " hometown " + currentUser.getString("hometown_city"));
					
					if(!mWhatAreYou.equalsIgnoreCase("Local")){
						if(currentUser.getString("destination_city") != null && currentUser.getString("destination_city").equalsIgnoreCase(currentUser.getString("hometown_city"))){
							Toast.makeText(EProfileActivity.this, "Hometown cannot be the same as your destination city. Please change!", Toast.LENGTH_LONG).show();
							return;
						}
					}
					
					// RESULT_OK tells the calling screen that the profile was saved.
					EProfileActivity.this.setResult(RESULT_OK);
					EProfileActivity.this.finish();
				}else{
					Log.e("Else", "error saving");
					// On failure the screen stays open and the save error's message is shown.
					Toast.makeText(EProfileActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});

	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        // Only the home item is handled, and it closes the screen. The method returns false for
        // every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                	finish();
                	break;
        }
        return false;
    }
    
    /**
     * Turns geocoder results into "city, country" labels. The city is the locality, or the admin
     * area when there is no locality. Addresses without a city or a country are skipped. A
     * repeated label keeps only its first address, so two results that both read "X, Y" give a
     * single entry. The two lists grow together, so one index refers to the same entry in both.
     */
    private void showDestinationList(List<Address> result){
    	if(result == null){
    		Toast.makeText(EProfileActivity.this, R.string.no_matching_destinations_found_please_check, Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	final ArrayList<String> adresStringArray = new ArrayList<String>();
    	final ArrayList<Address> addressArray = new ArrayList<Address>();
    	for(Address address:result){
			String city = null;
			String country = address.getCountryName();
			if(address.getLocality() != null){
				city = address.getLocality();
			}else if(address.getAdminArea() != null){
				city = address.getAdminArea();
			}
			
			if(city!=null && country != null){
				final String addressString = city + ", " + country;
				if(!adresStringArray.contains(addressString)){
					adresStringArray.add(addressString);
					addressArray.add(address);
				}
			}
    	}
    	
    	// The dialog is built only when the filtering left at least one entry.
    	if(addressArray.size() > 0){
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	ArrayAdapter<String> destinationsAdapter = new ArrayAdapter<String>( this, android.R.layout.simple_list_item_single_choice , adresStringArray); 
        	builder.setTitle(R.string.which_destination_did_you_mean);
        	// The first entry starts checked. Passing a null item listener means the choice is
        	// read only when OK is pressed.
        	builder.setSingleChoiceItems(destinationsAdapter, 0, null)
        	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	           @Override
        	           public void onClick(DialogInterface dialog, int id) {
        	           	// The checked position indexes both lists. The label string is what gets
        	           	// saved as the destination, not the Address object.
        	           	int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
        	           	Address selectedAddress = addressArray.get(selectedPosition);
        	           	if(selectedAddress!=null){
        	           		saveProfile(adresStringArray.get(selectedPosition));
        	           	}

        	           }
        	       })
        	       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        	           @Override
        	           public void onClick(DialogInterface dialog, int id) {
        	        	   
        	           }
        	       });

        	AlertDialog alert = builder.create();
        	alert.show();
    	}else{
    		// Reached when every result was filtered out. It shows the same message as a null
    		// result.
    		Toast.makeText(EProfileActivity.this, R.string.no_matching_destinations_found_please_check, Toast.LENGTH_LONG).show();
    	}
    }
    
    private void openDateDialog(){
    	// The picker opens on today's year, month and day.
    	final Calendar firstDate = Calendar.getInstance();
    	DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(EProfileActivity.this, firstDate.get(Calendar.YEAR), firstDate.get(Calendar.MONTH), firstDate.get(Calendar.DAY_OF_MONTH), false);
    	// Years run up to five years ahead, for a tour yet to start. The picker opens on today's
    	// date.
    	datePickerDialog.setYearRange(1903, firstDate.get(Calendar.YEAR) + 5);
    	datePickerDialog.show(getSupportFragmentManager(), DATEPICKER_TAG);
    }

	/**
	 * Builds a Date at midnight, local time, on the chosen day. m is zero-based, following
	 * Calendar.MONTH. Zeroing the time fields removes the clock time that Calendar.getInstance
	 * carries.
	 */
	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int y, int m, int d) {
		final Calendar cal = Calendar.getInstance();
	    cal.set(Calendar.YEAR, y);
	    cal.set(Calendar.MONTH, m);
	    cal.set(Calendar.DAY_OF_MONTH, d);
	    cal.set(Calendar.MINUTE, 0);
	    cal.set(Calendar.HOUR_OF_DAY, 0);
	    cal.set(Calendar.SECOND, 0);
	    cal.set(Calendar.MILLISECOND, 0);
	    
	    setupBusTourStartDate(cal.getTime());
	}
	
	/**
	 * Keeps the field and the button label in step. A null date shows "No Bus Tour Start Date",
	 * and any other date is shown as MM/dd/yyyy.
	 */
	private void setupBusTourStartDate(Date date){
		mBusTourStartDate = date;
		if(mBusTourStartDate!=null){
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
			mBtnGreyhoundBusTourStartDate.setText(dateFormat.format(mBusTourStartDate));
		}else{
			mBtnGreyhoundBusTourStartDate.setText("No Bus Tour Start Date");
		}
	}
}
