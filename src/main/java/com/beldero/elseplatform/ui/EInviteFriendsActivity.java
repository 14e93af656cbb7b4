/*
 * Hosts EInviteFriendsFragment in R.id.fragment_container and hands the launching intent's extras
 * to it as its arguments.
 */
package com.beldero.elseplatform.ui;

import android.os.Bundle;

import com.beldero.elseplatform.R;
import com.beldero.elseplatform.ui.base.EBaseActivity;
import com.beldero.elseplatform.ui.fragment.EInviteFriendsFragment;

/**
 * The "tell your friends" screen; its intent's extras go to the fragment.
 */
public class EInviteFriendsActivity extends EBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invitation);

		// On recreation the fragment manager restores the existing fragment with its arguments, so
		// adding another would stack a second copy.
		if (savedInstanceState == null) {
			EInviteFriendsFragment fragment = new EInviteFriendsFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
	}
}
