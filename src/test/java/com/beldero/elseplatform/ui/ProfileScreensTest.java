/*
 * Drives the sign-up, profile sign-up, profile and tell-friends screens under Robolectric, with a
 * shadowed geocoder whose answer and reachability the tests set through static fields. Helpers
 * type into fields, press a button and return its toast, pick spinner items by text, hand a travel
 * period back as an activity result, and accept the first destination the geocoding dialog offers.
 * Each test then fetches the saved user from the backend and compares fields, so the screens are
 * checked both by what they show and by what they store.
 */
package com.beldero.elseplatform.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldero.elseplatform.BackendTestCase;
import com.beldero.elseplatform.R;
import com.beldero.elseplatform.ShadowGeocodingProvider;
import com.beldero.elseplatform.model.ElseUser;
import com.beldero.elseplatform.ui.fragment.EInviteFriendsFragment;
import com.beldero.elseplatform.util.Prefs;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.parse.ParseTestAccess;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The geocoding shadow replaces the platform geocoder for every test here, so tests that geocode
 * set answer and unreachable before pressing continue.
 */
@Config(shadows = ShadowGeocodingProvider.class)
public class ProfileScreensTest extends BackendTestCase {

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Presses the button and returns the toast it gives. */
    private static String toastOf(Activity activity, int buttonId) {
        // The toast is reset first so that no toast reads as null rather than as an earlier
        // message.
        ShadowToast.reset();
        activity.findViewById(buttonId).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static void select(Activity activity, int spinnerId, String item) {
        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Every item equal to the text gets selected, so with duplicates the last one wins.
            if (spinner.getItemAtPosition(i).equals(item)) {
                spinner.setSelection(i);
            }
        }
        // The wait covers spinners whose items arrive after the screen opens, such as the bus
        // tours.
        waitUntil(() -> item.equals(spinner.getSelectedItem()));
    }

    @Test
    public void signUpChecksEachFieldThenCreatesTheAccountWithPicture() throws Exception {
        ESignupActivity signup = Robolectric.buildActivity(ESignupActivity.class, new Intent(app, ESignupActivity.class)).setup().get();
        // Validation runs in the order picture, email, name, password, birthday, and each press
        // shows only the first missing field's message.
        assertEquals("Please choose an image", toastOf(signup, R.id.btnSignup));

        signup.findViewById(R.id.btnChoosePicture).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(signup).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picture = new File(app.getCacheDir(), "picked.png");
        try (OutputStream out = new FileOutputStream(picture)) {
            // The logo resource is written to a cache file, and that file's URI comes back as the
            // picked image.
            out.write(app.getResources().openRawResource(R.drawable.elseglobe_logo).readAllBytes());
        }
        shadowOf(signup).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        assertEquals("Please fill in an email", toastOf(signup, R.id.btnSignup));
        String email = uniqueEmail();
        type(signup, R.id.txtEmail, email);
        assertEquals("Please fill in a name", toastOf(signup, R.id.btnSignup));
        type(signup, R.id.txtFullName, "Ann");
        assertEquals("Please fill in a password", toastOf(signup, R.id.btnSignup));
        type(signup, R.id.txtPassword, PASSWORD);
        assertEquals("Please choose a birthday", toastOf(signup, R.id.btnSignup));

        signup.findViewById(R.id.btnBirthday).performClick();
        signup.getSupportFragmentManager().executePendingTransactions();
        DatePickerDialog picker = (DatePickerDialog) signup.getSupportFragmentManager().findFragmentByTag(ESignupActivity.DATEPICKER_TAG);
        // Pressing done without changing anything picks today, so the button shows today's date as
        // MM/dd/yyyy.
        picker.getDialog().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
        String today = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date());
        assertEquals(today, ((Button) signup.findViewById(R.id.btnBirthday)).getText().toString());
        select(signup, R.id.spinnerGender, "Female");
        type(signup, R.id.txtStreetNumber, "Main Street 1");
        type(signup, R.id.txtZipcode, "1234");
        type(signup, R.id.txtCountry, "France");

        signup.findViewById(R.id.btnSignup).performClick();
        waitUntil(signup::isFinishing);
        // A finished sign-up goes to the profile sign-up screen with the new user logged in.
        assertEquals(EProfileSignupActivity.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
        ElseUser user = ElseUser.getCurrentUser();
        fetch(user);
        assertEquals(email, user.getEmail());
        assertEquals("Ann", user.getName());
        assertEquals(today, user.getString("birthday"));
        assertEquals("female", user.getString("gender"));
        assertEquals("1234", user.getZipcode());
        assertEquals("Main Street 1", user.getStreetAndNumber());
        assertEquals("France", user.getCountry());
        // travel_status starts at 0, and the picture is uploaded as a backend file under SERVER +
        // "files/".
        assertEquals(0, user.getInt("travel_status"));
        assertTrue(user.getPictureUrl().startsWith(SERVER + "files/"));
    }

    private static Address address(String city, String country) {
        Address address = new Address(Locale.US);
        address.setLocality(city);
        address.setCountryName(country);
        return address;
    }

    private static Date day(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        // Moves by calendar days from now, keeping the time of day; negative values go back.
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return day.getTime();
    }

    /** The person picks a travel period on ETravelPeriodActivity (or empties it). */
    private static void travelPeriod(Activity activity, Date start, Date end) {
        activity.findViewById(R.id.btnWhen).performClick();
        ShadowActivity.IntentForResult period = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ETravelPeriodActivity.class.getName(), period.intent.getComponent().getClassName());
        Intent result = new Intent();
        // With no start date nothing goes into the result, which the screen takes as clearing the
        // period, as the profile test checks with null dates.
        if (start != null) {
            result.putExtra("start_date", start).putExtra("end_date", end);
        }
        shadowOf(activity).receiveResult(period.intent, Activity.RESULT_OK, result);
    }

    /** Picks the first offered destination of the geocoding dialog. */
    private static void confirmDestination(String offered) {
        // The dialog appears only after the geocoder answers, so the wait needs a showing dialog
        // with a list.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(offered, dialog.getListView().getAdapter().getItem(0));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private EProfileSignupActivity openProfileSignup() {
        return Robolectric.buildActivity(EProfileSignupActivity.class, new Intent(app, EProfileSignupActivity.class)).setup().get();
    }

    @Test
    public void profileSignupGeocodesTheDestinationAndSavesThePlans() {
        ElseUser user = signUp("Ann");
        EProfileSignupActivity activity = openProfileSignup();
        // The hometown is checked before the destination.
        assertEquals(app.getString(R.string.please_fill_in_a_hometown), toastOf(activity, R.id.btnContinue));
        type(activity, R.id.editHomeTown, "Lyon, France");
        assertEquals(app.getString(R.string.please_fill_in_a_destination), toastOf(activity, R.id.btnContinue));
        type(activity, R.id.editFinalDestination, "paris");
        select(activity, R.id.spinnerWhat, "Backpacker");
        select(activity, R.id.spinnerNationality, "France");
        Date start = day(10);
        Date end = day(20);
        travelPeriod(activity, start, end);

        ShadowGeocodingProvider.unreachable = false;
        ShadowGeocodingProvider.answer = Arrays.asList(address("Paris", "France"), address("Paris", "France"), address("Paris", "United States"));
        activity.findViewById(R.id.btnContinue).performClick();
        confirmDestination("Paris, France");
        // Two Paris, France answers and one Paris, United States give two offered entries,
        // formatted as city, country, so equal answers are merged.
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        waitUntil(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EInviteFriendsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(EInviteFriendsFragment.NAVIGATE_MAIN, false));

        fetch(user);
        assertEquals("Paris, France", user.getDestination());
        assertEquals("Lyon, France", user.getHomeTown());
        assertEquals("Backpacker", user.getTravelType());
        assertEquals("France", user.getNationality());
        assertEquals(start, user.getTravelStartDate());
        assertEquals(end, user.getTravelEndDate());
        // A travel period sets travel_status to 1; without one, as in the next test, it stays 0.
        assertEquals(1, user.getInt("travel_status"));
    }

    @Test
    public void profileSignupRefusesTheHometownAsDestinationThenGoesToTheMainScreen() {
        ElseUser user = signUp("Ann");
        // Marking the tell-friends screen as already shown sends a finished profile sign-up to the
        // main screen instead.
        Prefs.saveBooleanValue(app, true, "ELSE_TELL_FRIENDS_SHOWED");
        EProfileSignupActivity activity = openProfileSignup();
        type(activity, R.id.editHomeTown, "Paris");
        type(activity, R.id.editFinalDestination, "paris");
        // The typed destination is compared to the hometown ignoring case before any geocoding, so
        // "paris" is refused against "Paris".
        assertTrue(toastOf(activity, R.id.btnContinue).startsWith("Hometown Paris cannot be the same"));

        ShadowGeocodingProvider.unreachable = false;
        ShadowGeocodingProvider.answer = Arrays.asList(address("Paris", "France"));
        type(activity, R.id.editFinalDestination, "paris, fr");
        activity.findViewById(R.id.btnContinue).performClick();
        confirmDestination("Paris, France");
        // Reset after confirming, so the awaited toast is the one produced after the geocoded city
        // is compared with the hometown.
        ShadowToast.reset();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // "paris, fr" passes the first check, but the confirmed city Paris still equals the
        // hometown, so the screen refuses it and stays open.
        assertEquals("Hometown Paris cannot be the same as your destination city Paris. Please change!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ShadowGeocodingProvider.answer = Arrays.asList(address("Lyon", "France"));
        type(activity, R.id.editFinalDestination, "lyon");
        activity.findViewById(R.id.btnContinue).performClick();
        confirmDestination("Lyon, France");
        waitUntil(activity::isFinishing);
        assertEquals(EMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        fetch(user);
        assertEquals("Lyon, France", user.getDestination());
        // No travel period was given, so travel_status stays 0.
        assertEquals(0, user.getInt("travel_status"));
    }

    @Test
    public void profileShowsTheUserAndSavesWithoutGeocodingAnUnchangedDestination() throws Exception {
        ElseUser user = signUp("Ann");
        user.put("destination", "Paris, France");
        user.put("hometown", "Lyon, France");
        user.put("travel_what", "Student");
        user.put("nationality", "France");
        user.put("custom", "coffee");
        user.put("travel_start_date", day(3));
        user.put("travel_end_date", day(6));
        user.setZipcode("1234");
        awaitSave(user::saveInBackground);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        EProfileActivity profile = Robolectric.buildActivity(EProfileActivity.class, new Intent(app, EProfileActivity.class)).setup().get();
        assertEquals("Ann", ((TextView) profile.findViewById(R.id.txtName)).getText().toString());
        assertEquals("Paris, France", ((EditText) profile.findViewById(R.id.editFinalDestination)).getText().toString());
        assertEquals("coffee", ((EditText) profile.findViewById(R.id.editCustom)).getText().toString());
        assertEquals("Student", ((Spinner) profile.findViewById(R.id.spinnerWhat)).getSelectedItem());
        assertEquals("France", ((Spinner) profile.findViewById(R.id.spinnerNationality)).getSelectedItem());
        assertEquals(format.format(day(3)) + " - " + format.format(day(6)), ((Button) profile.findViewById(R.id.btnWhen)).getText().toString());
        assertEquals("1234", ((EditText) profile.findViewById(R.id.txtZipcode)).getText().toString());
        // Availability shows checked for this freshly signed-up user.
        assertTrue(((CheckBox) profile.findViewById(R.id.btnAvailability)).isChecked());

        profile.findViewById(R.id.btnTellFriends).performClick();
        assertEquals(EInviteFriendsActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        // The geocoder is unreachable, yet the save succeeds: a destination equal to the stored
        // one apart from case is saved without geocoding and keeps the new spelling.
        ShadowGeocodingProvider.unreachable = true;
        type(profile, R.id.editFinalDestination, "paris, france");
        type(profile, R.id.editCustom, "museums");
        type(profile, R.id.txtCountry, "France");
        ((CheckBox) profile.findViewById(R.id.btnAvailability)).setChecked(false);
        travelPeriod(profile, null, null);
        // a save that can't reach the server says so, and the screen stays with the edits
        ParseTestAccess.setServer(NO_NETWORK);
        ShadowToast.reset();
        // A failed save keeps the screen and its edits, so the second press sends them again;
        // success finishes with RESULT_OK.
        profile.findViewById(R.id.btnSave).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(profile.isFinishing());
        ParseTestAccess.setServer(SERVER);
        profile.findViewById(R.id.btnSave).performClick();
        waitUntil(profile::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());

        fetch(user);
        assertEquals("paris, france", user.getDestination());
        assertEquals("museums", user.getCustomText());
        assertEquals("France", user.getCountry());
        assertFalse(user.isAvailable());
        assertNull(user.getTravelStartDate());
        assertNull(user.getTravelEndDate());
        // Clearing the travel period puts travel_status back to 0.
        assertEquals(0, user.getInt("travel_status"));
    }

    /** The Greyhound build on a clean backend: no user has stored a tour before. */
    @Test
    public void greyhoundProfileSavesAndClearsTheBusTour() throws Exception {
        // The application label is set before any screen opens, so the screens built below show
        // the bus-tour spinner and date button.
        app.getApplicationInfo().nonLocalizedLabel = "Greyhound";
        String tour = "Coast tour " + System.nanoTime();
        // A tour with a unique label is created on the backend, so once tours load the spinner
        // holds more than its built-in "No Bus Tour" entry.
        operatorCreate("BusTour", "{\"label\":\"" + tour + "\"}");
        ElseUser user = signUp("Ann");
        EProfileSignupActivity signup = openProfileSignup();
        waitUntil(() -> ((Spinner) signup.findViewById(R.id.spinnerGreyhoundBusTour)).getCount() > 1);
        assertEquals("No Bus Tour", ((Spinner) signup.findViewById(R.id.spinnerGreyhoundBusTour)).getSelectedItem());
        type(signup, R.id.editHomeTown, "Lyon, France");
        type(signup, R.id.editFinalDestination, "paris");
        ShadowGeocodingProvider.unreachable = false;
        ShadowGeocodingProvider.answer = Arrays.asList(address("Paris", "France"));
        signup.findViewById(R.id.btnContinue).performClick();
        confirmDestination("Paris, France");
        waitUntil(signup::isFinishing);

        EProfileActivity profile = Robolectric.buildActivity(EProfileActivity.class, new Intent(app, EProfileActivity.class)).setup().get();
        select(profile, R.id.spinnerGreyhoundBusTour, tour);
        profile.findViewById(R.id.btnGreyhoundBusTourStartDate).performClick();
        profile.getSupportFragmentManager().executePendingTransactions();
        DatePickerDialog picker = (DatePickerDialog) profile.getSupportFragmentManager().findFragmentByTag(EProfileActivity.DATEPICKER_TAG);
        // the tour starts next year, on today's date
        picker.getDialog().findViewById(com.fourmob.datetimepicker.R.id.date_picker_year).performClick();
        ListView years = (ListView) ((ViewGroup) picker.getDialog().findViewById(com.fourmob.datetimepicker.R.id.animator)).getChildAt(1);
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        for (int i = 0; i < years.getCount(); i++) {
            if (String.valueOf(nextYear.get(Calendar.YEAR)).equals(years.getItemAtPosition(i))) {
                years.performItemClick(years.getAdapter().getView(i, null, years), i, 0);
            }
        }
        picker.getDialog().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
        profile.findViewById(R.id.btnSave).performClick();
        waitUntil(profile::isFinishing);
        fetch(user);
        assertEquals(tour, user.getBusTourName());
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        // Dates are compared as MM/dd/yyyy, so the time of day is not part of the check.
        assertEquals(format.format(nextYear.getTime()), format.format(user.getBusTourStartDate()));

        EProfileActivity again = Robolectric.buildActivity(EProfileActivity.class, new Intent(app, EProfileActivity.class)).setup().get();
        // Reopening the profile preselects the stored tour.
        assertEquals(tour, ((Spinner) again.findViewById(R.id.spinnerGreyhoundBusTour)).getSelectedItem());
        select(again, R.id.spinnerGreyhoundBusTour, "No Bus Tour");
        // Choosing "No Bus Tour" resets the date button's text, and saving then clears both stored
        // fields.
        waitUntil(() -> "No Bus Tour Start Date".equals(((Button) again.findViewById(R.id.btnGreyhoundBusTourStartDate)).getText().toString()));
        again.findViewById(R.id.btnSave).performClick();
        waitUntil(again::isFinishing);
        fetch(user);
        assertNull(user.getBusTourName());
        assertNull(user.getBusTourStartDate());
    }

    @Test
    public void tellFriendsSharesTheInviteAndGoesOnOnlyWhenAsked() {
        // NAVIGATE_MAIN set to true makes skip start the main screen; without it, skip only
        // finishes.
        Intent fromLogin = new Intent(app, EInviteFriendsActivity.class).putExtra(EInviteFriendsFragment.NAVIGATE_MAIN, true);
        EInviteFriendsActivity tell = Robolectric.buildActivity(EInviteFriendsActivity.class, fromLogin).setup().get();
        tell.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(tell).getNextStartedActivity();
        // The share button starts a chooser wrapping an ACTION_SEND intent whose text is the
        // invite body and the invite link joined by one space.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.InviteBody) + " " + app.getString(R.string.InviteLink), share.getStringExtra(Intent.EXTRA_TEXT));
        tell.findViewById(R.id.btnSkip).performClick();
        assertEquals(EMainActivity.class.getName(), shadowOf(tell).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tell.isFinishing());

        EInviteFriendsActivity fromProfile = Robolectric.buildActivity(EInviteFriendsActivity.class, new Intent(app, EInviteFriendsActivity.class)).setup().get();
        fromProfile.findViewById(R.id.btnSkip).performClick();
        assertNull(shadowOf(fromProfile).getNextStartedActivity());
        assertTrue(fromProfile.isFinishing());
    }
}
