/*
 * Runs the login screen, with Facebook login, email and password login, a password reset dialog,
 * account creation and a terms link. onCreate wires the buttons and sends an existing session
 * straight on to the main flow. Both login callbacks close the progress dialog. On failure they
 * log out. New users go to profile signup and returning users go to goToMain. Both routes call
 * saveUserData and then finish this activity. A local broadcast with the action "Login-Finish"
 * also closes it. onActivityResult passes results to the Facebook utilities so the Facebook login
 * callback can complete.
 */
package com.beldero.elseplatform.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.beldero.elseplatform.R;
import com.beldero.elseplatform.model.ElseUser;
import com.beldero.elseplatform.ui.base.EBaseActivity;
import com.beldero.elseplatform.ui.fragment.EInviteFriendsFragment;
import com.beldero.elseplatform.util.EUtils;
import com.beldero.elseplatform.util.Prefs;
import com.beldero.elseplatform.util.Typefaces;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;

import java.util.Arrays;
import java.util.List;

public class ELoginActivity extends EBaseActivity {

	protected static final String TAG = "ELoginActivity";
	private EditText mTxtEmail;
	private EditText mTxtPassword;
	private Button mLoginButton;
	
	public static void start(Context context) {
		Intent intent = new Intent(context, ELoginActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * Any screen that sends the local "Login-Finish" broadcast closes this activity; it is
	 * registered in onCreate and removed in onDestroy.
	 */
	private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.e(TAG, "FINISH LOGIN ACTIVITY!!");
            finish();
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		// btnFacebookLogin below finds the same view id, so the same button gets its typeface set
		// twice; loginListener starts the Facebook flow.
		mLoginButton = (Button) findViewById(R.id.btnFacebookLogin);
		mLoginButton.setOnClickListener(loginListener);
		mLoginButton.setTypeface(Typefaces.get(this, getResources().getString(R.string.font_regular)));
		
		Typeface fontTypeSpace = Typefaces.get(this, getResources().getString(R.string.font_regular));
		
		Button btnFacebookLogin = (Button) findViewById(R.id.btnFacebookLogin);
		btnFacebookLogin.setTypeface(fontTypeSpace);
		
		mTxtPassword = (EditText) findViewById(R.id.txtPassword);
		mTxtPassword.setTypeface(fontTypeSpace);
		mTxtPassword.setHintTextColor(getResources().getColor(R.color.fields_text_color));
		mTxtEmail = (EditText) findViewById(R.id.txtEmail);
		mTxtEmail.setTypeface(fontTypeSpace);
		mTxtEmail.setHintTextColor(getResources().getColor(R.color.fields_text_color));
		
		Button btnTermsOfUse = (Button) findViewById(R.id.btnTermsOfUse);
		btnTermsOfUse.setTypeface(fontTypeSpace);
		btnTermsOfUse.setOnClickListener(termsOfUseListener);
		
		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setTypeface(fontTypeSpace);
		btnLogin.setOnClickListener(userLoginListener);
		
		Button btnCreateAccount = (Button) findViewById(R.id.btnCreateAccount);
		btnCreateAccount.setTypeface(fontTypeSpace);
		btnCreateAccount.setOnClickListener(createAccountListener);

		ElseUser currentUser = ElseUser.getCurrentUser();

		// skip the login screen when a usable session already exists
		if (currentUser != null) {
			boolean isFacebookUser = currentUser.isFacebookUser();
			// A Facebook user whose account is no longer linked stays on this screen to log in
			// again. goToMain finishes the activity, but the rest of onCreate still runs, so the
			// receiver below is registered and later removed in onDestroy.
			if ((isFacebookUser && ParseFacebookUtils.isLinked(currentUser)) || !isFacebookUser) {
				goToMain();
			}
		}
		
		ImageButton btnForgetPassword = (ImageButton)findViewById(R.id.btnForgetPassword);
		btnForgetPassword.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				forgotPassword();
			}
		});
		
		LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("Login-Finish"));
	}
	
	/**
	 * Shows a dialog whose single field is passed unchecked as the email to the Parse
	 * password-reset request; the result or the Parse error text is shown as a toast.
	 */
	private void forgotPassword() {
		
		LayoutInflater inflater = getLayoutInflater();
		View content = inflater.inflate(R.layout.forgetpassword_layout, null);
		TextView txtHeader = (TextView)content.findViewById(R.id.txtHeader);
		txtHeader.setTypeface(Typefaces.get(this, getResources().getString(R.string.header_font)));
		final EditText txtReplyMessage = (EditText)content.findViewById(R.id.txtReplyMessage);
		txtReplyMessage.setHintTextColor(getResources().getColor(R.color.fields_text_color));
		txtReplyMessage.setTypeface(Typefaces.get(this, getResources().getString(R.string.font_regular)));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(content)
		       .setPositiveButton("Send", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   ParseUser.requestPasswordResetInBackground(txtReplyMessage.getText().toString(), new RequestPasswordResetCallback() {
							
							@Override
							public void done(ParseException e) {
								
								if (e == null) {
									Toast.makeText(ELoginActivity.this, "Password has been sent!", Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(ELoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
								}
								
							}
						});
		           }
		       })
		       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		           // Empty on purpose: the dialog button dismisses the dialog by itself, so Cancel
		           // just closes it.
		           public void onClick(DialogInterface dialog, int id) {
		           }
		       });
		builder.show();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
	}
	
	private void createAccount() {
		Intent intent = new Intent(this, ESignupActivity.class);
		startActivity(intent);
	}
	
	private final View.OnClickListener loginListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			fbLogin();
		}
	};
	
	private final View.OnClickListener termsOfUseListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// Opens the terms document in whatever app handles a view intent for that address.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://www.app-terms.example/pdf/TERMS-OF-USE.pdf"));
			startActivity(intent);
		}
	};
	
	private final View.OnClickListener userLoginListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			loginUser();
		}
	};
	
	private final View.OnClickListener createAccountListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			createAccount();
		}
	};

	/**
	 * Checks the network first; otherwise shows an indeterminate progress dialog and requests the
	 * four Facebook read permissions through the Parse login.
	 */
	private void fbLogin() {
		if (!EUtils.isNetworkAvailable(this)) {
			Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
		} else {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();

			List<String> permissions = Arrays.asList("user_birthday", "user_location", "email", "user_about_me");
			ParseFacebookUtils.logIn(permissions, this, new LogInCallback() {
				@Override
				public void done(ParseUser user, ParseException err) {
					progressDialog.dismiss();
					// A null user means cancel or error; logOut clears any partial session so the
					// next start of onCreate does not skip this screen.
					if (user == null) {
						Log.d("Else", "Uh oh. The user cancelled the Facebook login "
								+ Log.getStackTraceString(err));
						ParseUser.logOut();
					} else if (user.isNew()) {
						Log.d("Else", "User signed up and logged in through Facebook!");

						goToProfileSignup();
					} else {
						Log.d("Else", "User logged in through Facebook!");
						goToMain();
					}
				}
			});
		}
	}
	
	private void loginUser() {
		
		if (!EUtils.isNetworkAvailable(this)) {
			Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
		} else {

			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();

			// The email field is sent as the Parse username, together with the typed password.
			ParseUser.logInInBackground(mTxtEmail.getText().toString(), mTxtPassword.getText().toString(),
					new LogInCallback() {
						@Override
						public void done(ParseUser user, ParseException err) {
							progressDialog.dismiss();
							// On failure the error's localized message is shown, and the logout
							// keeps no half-made session.
							if (user == null) {
								Toast.makeText(ELoginActivity.this, "ERROR: " + err.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
								ParseUser.logOut();
							} else if (user.isNew()) {
								Log.d("Else", "User signed up and logged!");

								goToProfileSignup();
							} else {
								Log.d("Else", "User logged in!");
								goToMain();
							}
						}
					});
		}
	}
	
	/**
	 * The installation and user data are saved before the profile screen opens. finish removes
	 * this screen, so Back does not return to the login.
	 */
	private void goToProfileSignup() {
		saveUserData();
		
		Intent intent = new Intent(this, EProfileSignupActivity.class);
		startActivity(intent);
		
		overridePendingTransition(0, 0);
		finish();
	}
	
	/**
	 * Links this device's installation to the user and the ANDROID_ID. The push channel is
	 * subscribed only after the installation save succeeds (Parse.initialize starts the push
	 * service), and a failure is only logged.
	 */
	private void saveUserData() {
		ParseInstallation.getCurrentInstallation().put("user", ParseUser.getCurrentUser());
		ParseInstallation.getCurrentInstallation().put("androidId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

		ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {

			@Override
			public void done(ParseException e) {
				if (e == null) {
					Log.d(TAG, "save installation ok");
					
					// Runs only inside the success branch, so the channel subscription waits for
					// the installation save.
					ParsePush.subscribeInBackground("");
				} else {
					Log.e(TAG, "save installation failed - " + e.getMessage());
				}
			}
		});
		// The user save runs alongside the installation save and does not wait for it; a failure
		// here goes unreported.
		ElseUser currentUser = ElseUser.getCurrentUser();
		currentUser.setActiveAppName(EUtils.getApplicationName(this));
		currentUser.saveInBackground();
	}
	
	/**
	 * NAVIGATE_MAIN tells the invite screen to go on to the main screen. The stored flag makes
	 * this screen show only once per install.
	 */
	private void onOpenTellYourFriends() {
		Intent intent = new Intent(this, EInviteFriendsActivity.class);
		intent.putExtra(EInviteFriendsFragment.NAVIGATE_MAIN, true);
		startActivity(intent);
		
		Prefs.saveBooleanValue(this, true, Prefs.ELSE_TELL_FRIENDS_SHOWED);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook login started in fbLogin needs this call; without it the LogInCallback
		// there never fires.
		ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
	}

	/**
	 * Saves installation data, then opens the tell-your-friends screen on the first login and the
	 * main screen afterwards; the zero transition and finish keep this screen out of the back
	 * stack.
	 */
	private void goToMain() {
		Log.e("Login", "start main!");
		saveUserData();
		
		if (!Prefs.getBooleanValue(this, Prefs.ELSE_TELL_FRIENDS_SHOWED)) {
			onOpenTellYourFriends();
		} else {
			Intent intent = new Intent(this, EMainActivity.class);
			startActivity(intent);
		}
		
		overridePendingTransition(0, 0);
		finish();
	}
}
