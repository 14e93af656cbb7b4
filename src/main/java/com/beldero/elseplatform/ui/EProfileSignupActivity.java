/*
 * Shows the signup profile form and saves it to the current Parse user. The form collects
 * hometown, destination, travel type, nationality and an optional travel period. When the
 * application name matches the bus-tour build, it also collects a bus tour and its start date.
 * Spinner listeners and activity or dialog callbacks store each choice in fields, and save() later
 * reads those fields back. save() validates the form and keeps an unchanged destination as typed;
 * a new one is first looked up by a background task and confirmed in a choice dialog.
 * saveProfile() then writes the user in the background and moves on to the invite screen once, or
 * to the main screen after that.
 */
package com.beldero.elseplatform.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.beldero.elseplatform.Analytics;
import com.beldero.elseplatform.Enums;
import com.beldero.elseplatform.R;
import com.beldero.elseplatform.adapter.BusToursSpinnerAdapter;
import com.beldero.elseplatform.adapter.SpinnerAdapter;
import com.beldero.elseplatform.data.EBusTour;
import com.beldero.elseplatform.helper.EMapDataManager;
import com.beldero.elseplatform.model.ElseUser;
import com.beldero.elseplatform.ui.fragment.EInviteFriendsFragment;
import com.beldero.elseplatform.util.DownloadDestinationsTask;
import com.beldero.elseplatform.util.EUtils;
import com.beldero.elseplatform.util.Prefs;
import com.beldero.elseplatform.util.Typefaces;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Also acts as the bus-tour date picker's listener, so the picked date arrives in onDateSet below.
 */
public class EProfileSignupActivity extends FragmentActivity implements DatePickerDialog.OnDateSetListener {

    protected static final String TAG         = "ProfileSignupActivity";
    public static final String    DATEPICKER_TAG = "datepicker";

    /**
     * Travel period start, set only by onActivityResult from the travel period screen; stays null
     * until a range is returned.
     */
    private Date    startDate;

    /**
     * Travel period end, paired with startDate; saveProfile writes the period only when both are
     * non-null.
     */
    private Date    endDate;

    /**
     * Travel type and nationality hold the spinners' current text; save() refuses to continue
     * while either is null.
     */
    private String  mWhatAreYou = null;
    private String  mNationality = null;
    /**
     * Chosen bus tour label, or null when "No Bus Tour" is selected; the spinner and date button
     * below are set only in the bus-tour build.
     */
    private String mBusTour = null;
    private Spinner mSpinnerGreyhoundBusTour;
    private Button mBtnGreyhoundBusTourStartDate;
    /**
     * Bus tour start date, prefilled from the user and replaced by onDateSet or cleared when no
     * tour is chosen.
     */
    private Date   mBusTourStartDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_signup);

        setupFields();
    }

    /**
     * Binds the widgets, prefills them from the current user and attaches the listeners that fill
     * the fields above; it runs once from onCreate after the layout is set.
     */
    private void setupFields() {
        Log.d(TAG, "destination " + ElseUser.getCurrentUser().getString("destination_city"));

        ((TextView)findViewById(R.id.txtHeader)).setTypeface(Typefaces.get(this, getResources().getString(R.string.header_font)));

        //init data
        ElseUser currentParseUser = ElseUser.getCurrentUser();

        Button continueBtn = (Button) findViewById(R.id.btnContinue);
        continueBtn.setOnClickListener(saveListener);
        continueBtn.setTypeface(Typefaces.get(this,getResources().getString(R.string.font_regular) ));

        Button whenBtn = (Button) findViewById(R.id.btnWhen);
        whenBtn.setOnClickListener(whenListener);
        whenBtn.setTypeface(Typefaces.get(this,getResources().getString(R.string.font_regular) ));

        EditText txtHomeTown = (EditText) findViewById(R.id.editHomeTown);
        txtHomeTown.setTypeface(Typefaces.get(this,getResources().getString(R.string.font_regular) ));
        //find default information
        String homeTown = currentParseUser.getHomeTown();
        // A known hometown is both copied into the field and hidden, so the user can't edit it,
        // yet save() still reads it from the field.
        if (homeTown != null) {
            txtHomeTown.setText(homeTown);
            txtHomeTown.setVisibility(View.GONE);
        }

        txtHomeTown.setHintTextColor(getResources().getColor(R.color.fields_text_color));

        EditText txtFinalDestination = (EditText) findViewById(R.id.editFinalDestination);
        txtFinalDestination.setTypeface(Typefaces.get(this,getResources().getString(R.string.font_regular) ));
        //find default information
        String destination = currentParseUser.getDestination();
        // The destination is prefilled but stays visible and editable; save() compares the edited
        // text against the stored value.
        if (destination != null) {
            txtFinalDestination.setText(destination);
        }

        //set color
        txtFinalDestination.setHintTextColor(getResources().getColor(R.color.fields_text_color));

        TextView txtExplenation = (TextView) findViewById(R.id.txtExplenation);
        txtExplenation.setTypeface(Typefaces.get(this,getResources().getString(R.string.font_regular) ));

        // search by kind!
        Spinner spinnerWhatAreYou = (Spinner) findViewById(R.id.spinnerWhat);

        // Application of the Array to the Spinner
        SpinnerAdapter searchByKindAdapter = new SpinnerAdapter(this, R.layout.spinner_dropdown_layout, R.array.search_type_profile);
        searchByKindAdapter.setDropDownViewResource(R.layout.spinner_dropdown_layout);
        // setting searchByKindAdapter to spinner
        spinnerWhatAreYou.setAdapter(searchByKindAdapter);
        // Stores the selected item's text as the travel type; save() later treats the value
        // "Local" specially.
        spinnerWhatAreYou.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                mWhatAreYou = arg0.getItemAtPosition(pos).toString();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });

        // Nationality
        String nationalitiesList[] = EUtils.nationalitiesList(this, false);
        Spinner spinnerNationality = (Spinner) findViewById(R.id.spinnerNationality);

        // Application of the Array to the Spinner
        SpinnerAdapter nationalityAdapter = new SpinnerAdapter(this, R.layout.spinner_dropdown_layout, nationalitiesList);
        nationalityAdapter.setDropDownViewResource(R.layout.spinner_dropdown_layout);
        // setting nationalityAdapter to spinner
        spinnerNationality.setAdapter(nationalityAdapter);

        spinnerNationality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> spinner, View view, int pos, long id) {
                mNationality = spinner.getItemAtPosition(pos).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Greyhound specific stuff
        if (EUtils.getApplicationName(this).equalsIgnoreCase("Greyhound")) {
            // Bus-tour widgets are made visible only in this branch, so the other methods that
            // touch them are reached only in this build.
            mSpinnerGreyhoundBusTour = (Spinner) findViewById(R.id.spinnerGreyhoundBusTour);
            mSpinnerGreyhoundBusTour.setVisibility(View.VISIBLE);
            ArrayList<EBusTour> busTours = EMapDataManager.getInstance().getBusTours();
            // With no list from the manager, the spinner stays empty until downloadBusTours'
            // listener calls showBusTours.
            if (busTours == null) {
                downloadBusTours();
            }
            else {
                showBusTours(busTours);
            }
            // Keeps the selected label; "No Bus Tour" is turned back into null and also clears the
            // start date through setupBusTourStartDate(null).
            mSpinnerGreyhoundBusTour.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> spinner, View view, int pos, long id) {
                    mBusTour = spinner.getItemAtPosition(pos).toString();
                    if (mBusTour.equalsIgnoreCase("No Bus Tour")) {
                        mBusTour = null;
                        setupBusTourStartDate(null);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            mBtnGreyhoundBusTourStartDate = (Button) findViewById(R.id.btnGreyhoundBusTourStartDate);
            mBtnGreyhoundBusTourStartDate.setVisibility(View.VISIBLE);
            mBtnGreyhoundBusTourStartDate.setTypeface(Typefaces.get(this, getResources().getString(R.string.font_regular)));
            mBtnGreyhoundBusTourStartDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDateDialog();
                }
            });
            // Prefills the date from the user so a save without picking a date keeps the stored
            // value; the format matches the one setupBusTourStartDate uses.
            mBusTourStartDate = ElseUser.getCurrentUser().getBusTourStartDate();
            if (mBusTourStartDate != null) {
                SimpleDateFormat sF = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                mBtnGreyhoundBusTourStartDate.setText(sF.format(mBusTourStartDate));
            }
        }
    }

    /**
     * Both click handlers are fields, built when the activity is constructed, so setupFields can
     * attach them to the buttons.
     */
    private final View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            save();
        }
    };

    private final View.OnClickListener whenListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openRangeDialog();
        }
    };

    /*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the travel period request with RESULT_OK is handled; any other result leaves the
        // current range and button text untouched.
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "requestCode " + requestCode + " resultCode " + resultCode + " data " + data);
        // CALENDAR_REQUEST_CODE is the one used by openRangeDialog.
        if (requestCode == ETravelPeriodActivity.CALENDAR_REQUEST_CODE && resultCode == RESULT_OK) {
            // A successful result with no extras is treated as a cleared range: both dates reset
            // to null and the button shows its default label.
            if (data != null && data.getExtras() != null) {
                startDate = (Date) data.getExtras().get("start_date");
                endDate = (Date) data.getExtras().get("end_date");

                Log.e(TAG, "start " + startDate + " endDate " + endDate);

                // The button text changes only when both dates came back, shown as "yyyy-MM-dd -
                // yyyy-MM-dd"; a result with just one date still sets the fields but keeps the old
                // label.
                if (startDate != null && endDate != null) {
                    Button whenBtn = (Button) findViewById(R.id.btnWhen);

                    SimpleDateFormat sF = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    String rangeString = sF.format(startDate) + " - " + sF.format(endDate);
                    whenBtn.setText(rangeString);
                }
            }
            else {
                startDate = null;
                endDate = null;

                Button whenBtn = (Button) findViewById(R.id.btnWhen);

                whenBtn.setText("Travel period");
            }
        }
    }

    /**
     * Shows a blocking spinner dialog until the manager's listener returns the tours, then fills
     * the spinner from that list.
     */
    private void downloadBusTours() {
        final ProgressDialog progress = ProgressDialog.show(this, null, "Loading bustours...", true);
        EMapDataManager.getInstance().downloadBusToursWithListener(new EMapDataManager.OnBusTourListener() {
            @Override
            public void onDownloadBusTours(ArrayList<EBusTour> busTours) {
                progress.dismiss();
                showBusTours(busTours);
            }
        });
    }

    /**
     * Builds the spinner from tour labels with "No Bus Tour" at index 0, then selects the tour
     * stored on the user if there is one.
     */
    private void showBusTours(ArrayList<EBusTour> busTours) {
        ArrayList<String> stringBusTours = new ArrayList<>();
        // This first entry is the text the spinner listener matches to clear the tour, so the two
        // strings must stay the same.
        stringBusTours.add("No Bus Tour");

        for (EBusTour busTour : busTours) {
            stringBusTours.add(busTour.getLabel());
        }

        BusToursSpinnerAdapter busToursSpinnerAdapter = new BusToursSpinnerAdapter(this, R.layout.spinner_dropdown_layout, stringBusTours);
        busToursSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_layout);
        mSpinnerGreyhoundBusTour.setAdapter(busToursSpinnerAdapter);
        // With tours A and B the list is ["No Bus Tour", A, B]; a stored name equal to "b"
        // ignoring case selects index 2, and an unmatched name selects 0.
        if (ElseUser.getCurrentUser().getBusTourName() != null) {
            int selectedIndex = 0;
            // The loop doesn't stop early, so if two labels match the stored name, the later one
            // wins.
            for (int i = 0; i < stringBusTours.size(); i++) {
                String busTour = stringBusTours.get(i);
                if (busTour.equalsIgnoreCase(ElseUser.getCurrentUser().getBusTourName())) {
                    selectedIndex = i;
                }
            }
            mSpinnerGreyhoundBusTour.setSelection(selectedIndex);
        }
    }

    /**
     * Starts the travel period screen; its answer arrives in onActivityResult under the same
     * request code.
     */
    private void openRangeDialog() {
        Intent rangeIntent = new Intent(this, ETravelPeriodActivity.class);
        startActivityForResult(rangeIntent, ETravelPeriodActivity.CALENDAR_REQUEST_CODE);
    }

    /**
     * Validates the form in a fixed order and stops at the first problem with a toast: network,
     * hometown, destination, travel type, nationality, then hometown equal to destination.
     */
    private void save() {

        //is online?
        if (!EUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
        } else {

            EditText editFinalDestination = (EditText) findViewById(R.id.editFinalDestination);
            EditText editHomeTown = (EditText) findViewById(R.id.editHomeTown);

            if (editHomeTown.getText().toString().length() == 0) {
                Toast.makeText(this, R.string.please_fill_in_a_hometown, Toast.LENGTH_SHORT).show();
            } else if (editFinalDestination.getText().toString().length() == 0) {
                Toast.makeText(this, R.string.please_fill_in_a_destination, Toast.LENGTH_SHORT).show();
            } else if (mWhatAreYou == null) {
                Toast.makeText(this, R.string.please_fill_in_a_travel_type, Toast.LENGTH_SHORT).show();
            } else if (mNationality == null) {
                Toast.makeText(this, R.string.please_fill_in_a_nationality, Toast.LENGTH_SHORT).show();
            } else {

                String hometownString    =   editHomeTown.getText().toString();
                String destinationString =   editFinalDestination.getText().toString();

                // The equality check ignores case and is skipped for the "Local" travel type, so a
                // local user may have the same hometown and destination.
                if (!mWhatAreYou.equalsIgnoreCase("Local")
                        && destinationString.equalsIgnoreCase(editHomeTown.getText().toString())) {
                    Toast.makeText(this,
                            "Hometown " + hometownString + " cannot be the same as your destination city " + destinationString + ". Please change!",
                            Toast.LENGTH_LONG).show();
                } else {

                    Analytics.trackCustomEvent(this, "profile_signup", "button_press", "continue_button");

                    EditText txtDestination = (EditText) findViewById(R.id.editFinalDestination);

                    final String destination = txtDestination.getText().toString();

                    String currentDestination = ElseUser.getCurrentUser().getDestination();

                    // A destination equal to the stored one, ignoring case, is saved as typed. Any
                    // other value is looked up first, and the profile is saved only after the user
                    // picks a match.
                    if (currentDestination != null && currentDestination.equalsIgnoreCase(destination)) {
                        saveProfile(destination);
                    } else {

                        final ProgressDialog progressDialog = new ProgressDialog(this);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setMessage("Loading possible destinations...");
                        progressDialog.show();

                        // The listener runs when the task finishes; it closes the progress dialog
                        // before showing matches, so the dialog doesn't stay over the choice list.
                        DownloadDestinationsTask destinationsTask = new DownloadDestinationsTask(this, new DownloadDestinationsTask.DownloadDestinationsTaskListener() {
                            @Override
                            public void onDestinationsFound(List<Address> result) {
                                progressDialog.dismiss();
                                showDestinationList(result);
                            }
                        });
                        destinationsTask.execute(destination);
                    }
                }
            }
        }
    }

    /**
     * Writes the form to the Parse current user and saves it in the background; the destination
     * argument is either the typed text or the "city, country" string picked in the list.
     */
    private void saveProfile(String destination) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        EditText editHomeTown    =  (EditText) findViewById(R.id.editHomeTown);
        String hometownString    =   editHomeTown.getText().toString();



        // The hometown is read from the field again here because this method is also reached from
        // the destination dialog, after save() has returned.
        final ParseUser currentUser = ParseUser.getCurrentUser();
        currentUser.put("hometown", hometownString);
        currentUser.put("destination", destination);
        currentUser.put("available", true);
        currentUser.put("travel_what", mWhatAreYou);
        currentUser.put("nationality", mNationality);


        // Travel status is stored as the enum's ordinal, so the saved number depends on the
        // declaration order of Enums.TravelState. It is I_GO with a full period and I_WILL
        // otherwise.
        if (startDate != null && endDate != null) {
            currentUser.put("travel_start_date", startDate);
            currentUser.put("travel_end_date", endDate);
            currentUser.put("travel_status", Enums.TravelState.I_GO.ordinal());
        } else {
            currentUser.put("travel_status", Enums.TravelState.I_WILL.ordinal());
        }

        // JSONObject.NULL is stored so a removed tour or date clears the saved column instead of
        // leaving the old value in place.
        if (EUtils.getApplicationName(this).equalsIgnoreCase("Greyhound")) {
            if (mBusTour != null) {
                currentUser.put("bustour_name", mBusTour);
            }
            else {
                currentUser.put("bustour_name", JSONObject.NULL);
            }
            if (mBusTourStartDate != null) {
                currentUser.put("bustour_start_date", mBusTourStartDate);
            }
            else {
                currentUser.put("bustour_start_date", JSONObject.NULL);
            }
        }

        // The callback runs after the save ends; the progress dialog is dismissed in both
        // outcomes.
        currentUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException ex) {

                // On failure the dialog is dismissed and the error is shown, so the user stays on
                // this screen and can save again.
                Log.e("Else", "saved user " + ex);
                progressDialog.dismiss();

                if (ex == null) {
                    //get the hometown and destination city and compare
                    Log.e(TAG,
                            "destination " + currentUser.getString("destination_city") + " hometown "
                                    + currentUser.getString("hometown_city"));

                    // After a successful save it checks destination_city and hometown_city, fields
                    // this class never writes. A non-local user whose two cities match stays here
                    // with a toast instead of moving on.
                    if (!mWhatAreYou.equalsIgnoreCase("Local")
                            && currentUser.getString("destination_city") != null
                            && currentUser.getString("destination_city").equalsIgnoreCase(currentUser.getString("hometown_city"))) {

                        Toast.makeText(
                                EProfileSignupActivity.this,
                                "Hometown " + currentUser.getString("hometown_city")
                                        + " cannot be the same as your destination city "
                                        + currentUser.getString("destination_city") + ". Please change!", Toast.LENGTH_LONG)
                                .show();
                    } else {
                        goToMain();
                    }
                } else {
                    Log.e("Else", "error saving");
                    Toast.makeText(EProfileSignupActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Turns the lookup results into unique "city, country" choices and asks the user to pick one;
     * a null result or no usable entry shows the same "no matching destinations" toast.
     */
    private void showDestinationList(List<Address> result) {

        if (result == null) {
            //show alert no result!
            Toast.makeText(
                    EProfileSignupActivity.this,
                    R.string.no_matching_destinations_found_please_check, Toast.LENGTH_LONG)
                    .show();
        } else {

            final ArrayList<String> adresStringArray = new ArrayList<>();
            final ArrayList<Address> addressArray = new ArrayList<>();
            // addressArray and adresStringArray are filled together, so the same index refers to
            // one address and its label in the dialog.
            for (final Address address : result) {

                String city = null;

                String country = address.getCountryName();
                // The city falls back from locality to admin area. Results missing either a city
                // or a country are dropped.
                if (address.getLocality() != null) {
                    city = address.getLocality();
                } else if (address.getAdminArea() != null) {
                    city = address.getAdminArea();
                }

                if (city != null && country != null) {

                    String addressString = city + ", " + country;
                    // Results that yield the same text are kept once: two addresses giving "X, Y"
                    // leave a single choice, and the first one found is kept.
                    if (!adresStringArray.contains(addressString)) {
                        adresStringArray.add(addressString);
                        addressArray.add(address);
                    }
                }
            }

            // If every result was dropped or merged away and the list is empty, no dialog is
            // shown, only the toast.
            if (addressArray.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                ArrayAdapter<String> choiceAdapter =
                        new ArrayAdapter<>(this,
                                android.R.layout.simple_list_item_single_choice, adresStringArray);

                builder.setTitle(R.string.which_destination_did_you_mean);
                // The first entry starts checked, and OK saves the label at the checked position;
                // Cancel only closes the dialog, so the profile stays unsaved.
                builder.setSingleChoiceItems(choiceAdapter, 0, null)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The checked position is read from the dialog's own list view
                                // because the item click listener passed above is null.
                                int selectedPosition = ((AlertDialog) dialog).getListView()
                                        .getCheckedItemPosition();

                                Address selectedAddress = addressArray.get(selectedPosition);
                                if (selectedAddress != null) {
                                    saveProfile(adresStringArray.get(selectedPosition));
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                // Create the AlertDialog object and show it
                AlertDialog alert = builder.create();
                alert.show();

            } else {
                //show alert no result!
                Toast.makeText(
                        EProfileSignupActivity.this,
                        R.string.no_matching_destinations_found_please_check, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Leaves the signup flow without a transition animation, and finish() removes this screen from
     * the back stack in both branches.
     */
    private void goToMain() {
        // While the preference flag is unset, the invite screen is shown instead of the main
        // screen; opening it sets the flag, so later saves go straight to main.
        if (!Prefs.getBooleanValue(this, Prefs.ELSE_TELL_FRIENDS_SHOWED)) {
            onOpenTellYourFriends();
            overridePendingTransition(0, 0);
            finish();
        } else {
            Intent intent = new Intent(this, EMainActivity.class);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    /**
     * open EInviteFriendsActivity
     */
    private void onOpenTellYourFriends() {
        // The NAVIGATE_MAIN extra set to true is passed to the invite screen along with the
        // intent.
        Intent intent = new Intent(this, EInviteFriendsActivity.class);
        intent.putExtra(EInviteFriendsFragment.NAVIGATE_MAIN, true);
        startActivity(intent);
        // The flag is stored right after starting the invite screen, so it counts as shown even if
        // the user leaves it at once.
        Prefs.saveBooleanValue(this, true, Prefs.ELSE_TELL_FRIENDS_SHOWED);
    }

    /**
     * Opens the date picker fragment for the bus tour start; the chosen date comes back through
     * onDateSet.
     */
    private void openDateDialog() {
        Calendar cal = Calendar.getInstance();
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH),
                false
        );
        // Selectable years run from 1903 through five years ahead, for a tour yet to start. The
        // dialog opens on today's date.
        datePickerDialog.setYearRange(1903, cal.get(Calendar.YEAR) + 5);
        datePickerDialog.show(getSupportFragmentManager(), DATEPICKER_TAG);
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        // The calendar starts from the current moment, so only year, month and day are replaced
        // and the time of day is kept. The month is zero-based, as in the Calendar values passed
        // to the picker.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        setupBusTourStartDate(calendar.getTime());
    }

    /**
     * Stores the date and updates the button: it shows "MM/dd/yyyy" for a date and the fixed "No
     * Bus Tour Start Date" label for null.
     */
    private void setupBusTourStartDate(Date date) {
        mBusTourStartDate = date;
        if (mBusTourStartDate != null) {
            SimpleDateFormat sF = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            mBtnGreyhoundBusTourStartDate.setText(sF.format(mBusTourStartDate));
        }
        else {
            mBtnGreyhoundBusTourStartDate.setText("No Bus Tour Start Date");
        }
    }
}
