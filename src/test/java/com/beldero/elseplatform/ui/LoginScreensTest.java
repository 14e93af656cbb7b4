/*
 * Drives the login screen under Robolectric against the test backend. Most tests sign a user up,
 * log out so the screen starts with no session, then fill email and password, click a button and
 * check which activity starts next, which toast shows and whether the screen finishes. openLogin
 * builds a fully set-up activity, and logIn submits the form and returns whatever activity it
 * started, so session state must be settled before either is called.
 */
package com.beldero.elseplatform.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.beldero.elseplatform.BackendTestCase;
import com.beldero.elseplatform.R;
import com.beldero.elseplatform.model.ElseUser;
import com.beldero.elseplatform.ui.fragment.EInviteFriendsFragment;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginScreensTest extends BackendTestCase {

    /**
     * setup() runs create, start and resume, so the views exist before logIn touches them; a
     * session already present makes the screen finish at once, as
     * aLoggedInSessionSkipsTheLoginScreen shows.
     */
    private ELoginActivity openLogin() {
        return Robolectric.buildActivity(ELoginActivity.class, new Intent(app, ELoginActivity.class)).setup().get();
    }

    private static Intent logIn(ELoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // A successful login ends with the screen finishing and a failed one with a toast, so
        // waiting for either covers both outcomes; the returned intent is null when nothing was
        // started.
        waitUntil(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void loginOpensTellFriendsTheFirstTimeThenTheMainScreen() {
        ElseUser bob = signUp("Bob");
        ParseUser.logOut();
        Intent first = logIn(openLogin(), bob.getEmail(), PASSWORD);
        // The first login of a user lands on the invite-friends screen with NAVIGATE_MAIN set, so
        // that screen goes on to the main screen afterwards.
        assertEquals(EInviteFriendsActivity.class.getName(), first.getComponent().getClassName());
        assertTrue(first.getBooleanExtra(EInviteFriendsFragment.NAVIGATE_MAIN, false));
        assertEquals(bob.getObjectId(), ParseUser.getCurrentUser().getObjectId());

        ParseUser.logOut();
        // The same user logging in a second time goes straight to the main screen, so the choice
        // depends on state left behind by the first visit.
        Intent second = logIn(openLogin(), bob.getEmail(), PASSWORD);
        assertEquals(EMainActivity.class.getName(), second.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStays() {
        ElseUser bob = signUp("Bob");
        ParseUser.logOut();
        ELoginActivity login = openLogin();
        logIn(login, bob.getEmail(), "wrong");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR: "));
        assertFalse(login.isFinishing());
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void noNetworkShowsItsMessage() {
        ELoginActivity login = openLogin();
        // A null active network makes the screen see no connection; the toast is read right after
        // the click with no wait, so the message is shown during the click itself.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void aLoggedInSessionSkipsTheLoginScreen() {
        signUp("Bob");
        ELoginActivity login = openLogin();
        assertTrue(login.isFinishing());
        assertEquals(EInviteFriendsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void facebookForgotPasswordCreateAccountAndFinishBroadcast() {
        ElseUser bob = signUp("Bob");
        ParseUser.logOut();
        ELoginActivity login = openLogin();

        login.findViewById(R.id.btnFacebookLogin).performClick();
        waitUntil(() -> true);
        // The social-login click must neither create a session nor close the screen.
        assertNull(ParseUser.getCurrentUser());
        assertFalse(login.isFinishing());

        login.findViewById(R.id.btnForgetPassword).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txtReplyMessage)).setText(bob.getEmail());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Password has been sent!".equals(ShadowToast.getTextOfLatestToast()));

        login.findViewById(R.id.btnCreateAccount).performClick();
        assertEquals(ESignupActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // The screen finishes on this local broadcast, so the action string must match the one its
        // receiver listens for.
        LocalBroadcastManager.getInstance(login).sendBroadcast(new Intent("Login-Finish"));
        waitUntil(login::isFinishing);
    }
}
