/*
 * Collects sign-up details (name, email, password, birthday, gender, a profile picture and, when
 * the configuration asks for them, street, zip code and country) and creates a Parse user from
 * them. A picture is requested through ImageChooserManager. The result comes back in
 * onActivityResult and is submitted to the manager, whose listener callbacks onImageChosen or
 * onError update the view and keep the small thumbnail as a ParseFile. signup checks the network
 * and each field in turn, uploads the picture, and signs the user up only after that upload
 * succeeds. On success it broadcasts "Login-Finish", links the installation to the new user and
 * moves on to EProfileSignupActivity.
 */
package com.beldero.elseplatform.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.beldero.elseplatform.EConfiguration;
import com.beldero.elseplatform.Enums;
import com.beldero.elseplatform.R;
import com.beldero.elseplatform.adapter.SpinnerAdapter;
import com.beldero.elseplatform.model.ElseUser;
import com.beldero.elseplatform.util.EUtils;
import com.beldero.elseplatform.util.Typefaces;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ESignupActivity extends FragmentActivity implements
		DatePickerDialog.OnDateSetListener, ImageChooserListener {
	protected static final String TAG = "ESignupActivity";
	private EditText mTxtFullName, mTxtEmail, mTxtPassword, mStreetNumber,
			mCountry, mZipCode;
	private ImageView mBtnChoosePicture;
	private Button mBtnBirthday;
	/**
	 * Holds the entry from search_gender_values at the selected spinner position, not the label
	 * shown; while it is null, signup reports a missing gender.
	 */
	private String mSearchGender;
	/**
	 * Set only in onImageChosen once the thumbnail has been read; signup refuses to continue while
	 * it is null.
	 */
	private ParseFile mProfilePictureFile;
	public static final String DATEPICKER_TAG = "datepicker";

	// Image chooser
	private ProgressBar pbar;
	private TextView txtChoosePicture;
	private ImageChooserManager imageChooserManager;
	/**
	 * Request code of the current chooser, kept so reinitializeImageChooser can rebuild the
	 * manager with the same type.
	 */
	private int chooserType;
	/**
	 * Path returned by choose(), passed to reinitialize so a rebuilt manager can find the pending
	 * image.
	 */
	private String filePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);

		Button btnHeaderBack = (Button) findViewById(R.id.btnHeaderBack);
		btnHeaderBack.setTypeface(Typefaces.get(this, getResources()
				.getString(R.string.font_regular)));
		btnHeaderBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ESignupActivity.this.finish();
			}
		});

		pbar = (ProgressBar) findViewById(R.id.progressBarLoadingImage);
		// The loading indicator stays hidden until choosePicture starts a request.
		pbar.setVisibility(View.GONE);

		txtChoosePicture = (TextView) findViewById(R.id.txtChoosePicture);
		txtChoosePicture.setTypeface(Typefaces.get(this, getResources()
				.getString(R.string.font_regular)));
		TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
		txtHeader.setTypeface(Typefaces.get(this, getResources().getString(
				R.string.header_font)));
		mBtnChoosePicture = (ImageView) findViewById(R.id.btnChoosePicture);
		mBtnChoosePicture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				choosePicture();
			}
		});

		Button btnSignup = (Button) findViewById(R.id.btnSignup);
		btnSignup.setTypeface(Typefaces.get(this, getResources().getString(
				R.string.font_regular)));
		btnSignup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				signup();
			}
		});

		mTxtFullName = (EditText) findViewById(R.id.txtFullName);
		mTxtFullName.setTypeface(Typefaces.get(this, getResources().getString(
				R.string.font_regular)));
		mTxtFullName.setHintTextColor(getResources().getColor(
				R.color.fields_text_color));

		mTxtEmail = (EditText) findViewById(R.id.txtEmail);
		mTxtEmail.setTypeface(Typefaces.get(this, getResources().getString(
				R.string.font_regular)));
		mTxtEmail.setHintTextColor(getResources().getColor(
				R.color.fields_text_color));

		mTxtPassword = (EditText) findViewById(R.id.txtPassword);
		mTxtPassword.setTypeface(Typefaces.get(this, getResources().getString(
				R.string.font_regular)));
		mTxtPassword.setHintTextColor(getResources().getColor(
				R.color.fields_text_color));

		// These three fields are bound only under this flag and stay null otherwise, so signup
		// checks the same flag before reading them.
		if (EConfiguration.hasExtraAddressFields(this)) {
			mStreetNumber = (EditText) findViewById(R.id.txtStreetNumber);
			mStreetNumber.setVisibility(View.VISIBLE);
			mStreetNumber.setTypeface(Typefaces.get(this, getResources()
					.getString(R.string.font_regular)));
			mStreetNumber.setHintTextColor(getResources().getColor(
					R.color.fields_text_color));

			mZipCode = (EditText) findViewById(R.id.txtZipcode);
			mZipCode.setVisibility(View.VISIBLE);
			mZipCode.setTypeface(Typefaces.get(this, getResources().getString(
					R.string.font_regular)));
			mZipCode.setHintTextColor(getResources().getColor(
					R.color.fields_text_color));
			
			mCountry = (EditText) findViewById(R.id.txtCountry);
			mCountry.setVisibility(View.VISIBLE);
			mCountry.setTypeface(Typefaces.get(this, getResources().getString(
					R.string.font_regular)));
			mCountry.setHintTextColor(getResources().getColor(
					R.color.fields_text_color));
		}

		SpinnerAdapter adapterGender = new SpinnerAdapter(this,
				R.layout.spinner_dropdown_layout, R.array.search_gender);
		// Labels come from search_gender through the adapter and stored values from
		// search_gender_values; the arrays are read in parallel, so spinner position 2 stores
		// element 2 of the values array.
		final String[] searchGenderValues = getResources().getStringArray(
				R.array.search_gender_values);
		Spinner spinnerGender = (Spinner) findViewById(R.id.spinnerGender);
		spinnerGender.setAdapter(adapterGender);
		spinnerGender
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {

						mSearchGender = searchGenderValues[position];
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		mBtnBirthday = (Button) findViewById(R.id.btnBirthday);
		mBtnBirthday.setTypeface(Typefaces.get(this, getResources().getString(
				R.string.font_regular)));
		mBtnBirthday.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openDateDialog();
			}
		});
	}

	/**
	 * Only an OK result for one of the two chooser codes reaches the manager; anything else just
	 * hides the progress bar and prompt text.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 291: pick picture, 294: capture picture
		if (resultCode == Activity.RESULT_OK
				&& (requestCode == 291 || requestCode == 294)) {
			// If the manager is gone, it is rebuilt for the result's request code and filePath
			// before the result is submitted.
			if (imageChooserManager == null) {
				chooserType = requestCode;
				reinitializeImageChooser();
			}
			// The manager answers through onImageChosen or onError, which wrap their view changes
			// in runOnUiThread.
			imageChooserManager.submit(requestCode, data);
		} else {
			pbar.setVisibility(View.GONE);
			txtChoosePicture.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a manager from the stored chooserType and filePath, for when a result arrives and the
	 * manager no longer exists.
	 */
	private void reinitializeImageChooser() {
		imageChooserManager = new ImageChooserManager(this, chooserType,
				"myfolder", true);
		imageChooserManager.setImageChooserListener(this);
		imageChooserManager.reinitialize(filePath);
	}

	/**
	 * Shows the progress bar before opening the chooser so loading is visible until a callback
	 * hides it. The returned path is kept for reinitialization.
	 */
	private void choosePicture() {
		chooserType = 291;
		imageChooserManager = new ImageChooserManager(this,
				291, "myfolder", true);
		imageChooserManager.setImageChooserListener(this);
		try {
			pbar.setVisibility(View.VISIBLE);
			txtChoosePicture.setVisibility(View.GONE);
			filePath = imageChooserManager.choose();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			onError(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			onError(e.getMessage());
		}
	}

	@Override
	public void onImageChosen(final ChosenImage image) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pbar.setVisibility(View.GONE);
				txtChoosePicture.setVisibility(View.GONE);
				if (image != null) {
					// Uses the small thumbnail, not the full image, both for the preview and for
					// the uploaded "profile.jpg".
					File imageFile = new File(image.getFileThumbnailSmall());
					mBtnChoosePicture.setImageURI(Uri.parse(imageFile
							.toString()));
					try {
						mProfilePictureFile = new ParseFile("profile.jpg",
								EUtils.readFile(imageFile));
						Log.e("signup", "imageFile "
								+ mProfilePictureFile);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public void onError(final String reason) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pbar.setVisibility(View.GONE);
				txtChoosePicture.setVisibility(View.VISIBLE);
				Toast.makeText(ESignupActivity.this, reason, Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	/**
	 * Checks network, picture, email, name, password, birthday and gender in that order. The first
	 * failure shows one toast and stops, so the user sees a single message at a time. The email
	 * doubles as the username.
	 */
	private void signup() {
		if (!EUtils.isNetworkAvailable(this)) {
			Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG)
					.show();
		} else if (mProfilePictureFile == null) {
			Toast.makeText(this, "Please choose an image", Toast.LENGTH_SHORT)
					.show();
		} else {
			String email = mTxtEmail.getText().toString();
			if (email.length() == 0) {
				Toast.makeText(this, "Please fill in an email",
						Toast.LENGTH_SHORT).show();
			} else {
				String name = mTxtFullName.getText().toString();
				if (name.length() == 0) {
					Toast.makeText(this, "Please fill in a name",
							Toast.LENGTH_SHORT).show();
				} else {
					String password = mTxtPassword.getText().toString();
					if (password.length() == 0) {
						Toast.makeText(this, "Please fill in a password",
								Toast.LENGTH_SHORT).show();
					} else {
						// The birthday is read back from the button label, which onDateSet fills
						// in as MM/dd/yyyy.
						final String birthday = mBtnBirthday.getText().toString();
						if (birthday.length() == 0) {
							Toast.makeText(this, "Please choose a birthday",
									Toast.LENGTH_SHORT).show();
						} else if (mSearchGender == null) {
							Toast.makeText(this, "Please choose a gender",
									Toast.LENGTH_SHORT).show();
						} else {

							final ElseUser user = new ElseUser();
							user.setUsername(email);
							user.setName(name);
							user.setPassword(password);
							user.setEmail(email);
							// Stores the enum's ordinal, so reordering Enums.TravelState would
							// change the stored value.
							user.setTravelStatus(Enums.TravelState.I_WILL.ordinal());
							user.setAvailable(true);
							user.setBirthday(birthday);
							user.setGender(mSearchGender);
							user.setNormalRegister(true);
							user.setProfilePicture(mProfilePictureFile);
							user.setActiveAppName(EUtils.getApplicationName(this));
							
							if (EConfiguration.hasExtraAddressFields(this)) {
								String zipcode = mZipCode.getText().toString();
								String streetAndNumber = mStreetNumber
										.getText().toString();
								String country = mCountry.getText().toString();
								user.setZipcode(zipcode);
								user.setStreetAndNumber(streetAndNumber);
								user.setCountry(country);
							}
							// The dialog covers both asynchronous steps and is dismissed on every
							// completion path of the upload and the sign-up.
							final ProgressDialog progressDialog = new ProgressDialog(
									this);
							progressDialog.setIndeterminate(true);
							progressDialog.setMessage("Creating account");
							progressDialog.show();
							
							// The picture is saved first and the user is signed up only in the
							// success branch, so the profile picture field refers to an uploaded
							// file.
							mProfilePictureFile.saveInBackground(new SaveCallback() {
								
								@Override
								public void done(ParseException e) {
									if (e != null) {
										progressDialog.dismiss();
										Toast.makeText(ESignupActivity.this, "ERROR: " + e.getLocalizedMessage(),
												Toast.LENGTH_SHORT).show();
									} else {
										user.signUpInBackground(new SignUpCallback() {

											@Override
											public void done(ParseException exception) {
												// Dismissed before the outcome is checked, so both
												// success and error clear the dialog.
												progressDialog.dismiss();
												if (exception == null) {
													goToProfileSignup();
												} else {
													Toast.makeText(ESignupActivity.this, "ERROR: " + exception.getLocalizedMessage(),
														Toast.LENGTH_SHORT).show();
												}
											}
										});
									}
								}
							});
						}
					}
				}
			}
		}
	}

	/**
	 * Broadcasts "Login-Finish" to local receivers, stores the current user and the device's
	 * ANDROID_ID on the installation, and saves it in the background. A failed save is only logged
	 * and does not hold back navigation. The zero transitions switch screens without animation,
	 * and finish removes sign-up from the back stack.
	 */
	private void goToProfileSignup() {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("Login-Finish"));
		ParseInstallation.getCurrentInstallation().put("user", ParseUser.getCurrentUser());
		ParseInstallation.getCurrentInstallation().put("androidId",
				Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
		ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
			
			@Override
			public void done(ParseException e) {
				if (e == null) {
					Log.d(TAG, "save installation ok");
				}
				else {
					Log.e(TAG, "save installation failed - " + e.getMessage());
				}
			}
		});
		Intent intent = new Intent(ESignupActivity.this,
				EProfileSignupActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
		ESignupActivity.this.finish();
	}

	/**
	 * Opens the picker on today's date and limits the years to 1903 through the current year.
	 */
	private void openDateDialog() {
		Calendar calendar = Calendar.getInstance();
		DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this,
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), false);
		datePickerDialog.setYearRange(1903, calendar.get(Calendar.YEAR));
		datePickerDialog.show(getSupportFragmentManager(), DATEPICKER_TAG);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Getting an instance of analytics so that it can analyse the data and
		// report
		GoogleAnalytics.getInstance(this).reportActivityStart(this);

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stopping the reporting session to Google Analytics
		GoogleAnalytics.getInstance(this).reportActivityStop(this);

	}

	/**
	 * month is zero-based like Calendar.MONTH: year 1990, month 0, day 5 formats as "01/05/1990".
	 * Locale.US keeps the formatted text independent of the device language.
	 */
	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year, int month,
			int day) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DATE, day);
		mBtnBirthday.setText(sdf.format(calendar.getTime()));
	}
}
