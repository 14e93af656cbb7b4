/*
 * Launched through start with the partner User and the QBDialog as Serializable extras; onCreate
 * reads both back, puts the partner's name in the header and shows the dialog's last message or a
 * placeholder. The header also opens EUserProfileActivity.
 */
package com.beldero.elseplatform.ui.chats;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.beldero.elseplatform.R;
import com.beldero.elseplatform.ui.EUserProfileActivity;
import com.beldero.elseplatform.ui.base.EBaseActivity;
import com.beldero.elseplatform.util.Typefaces;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.q_municate_core.models.User;

/**
 * A private chat: the partner's name and the dialog's last message. A tap on the name opens the
 * partner's profile.
 */
public class PrivateDialogActivity extends EBaseActivity {

	public static final String EXTRA_OPPONENT = "opponent";
	public static final String EXTRA_DIALOG = "dialog";

	/**
	 * Building the intent here means both extras are always set; onCreate reads them without a
	 * null check.
	 */
	public static void start(Context context, User opponent, QBDialog dialog) {
		Intent intent = new Intent(context, PrivateDialogActivity.class);
		intent.putExtra(EXTRA_OPPONENT, opponent);
		intent.putExtra(EXTRA_DIALOG, dialog);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog);

		// Both extras must be present; a missing one makes its first use throw
		// NullPointerException.
		final User opponent = (User) getIntent().getSerializableExtra(EXTRA_OPPONENT);
		QBDialog dialog = (QBDialog) getIntent().getSerializableExtra(EXTRA_DIALOG);

		setupHeader();
		TextView header = (TextView) findViewById(R.id.txtHeader);
		header.setText(opponent.getFullName());
		// The chat login is the partner's Parse objectId.
		header.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The partner's profile opens as a new screen on top of this one, so back returns
				// to the chat.
				Intent intent = new Intent(PrivateDialogActivity.this, EUserProfileActivity.class);
				intent.putExtra(EUserProfileActivity.EXTRA_USER_ID, opponent.getLogin());
				startActivity(intent);
			}
		});

		TextView lastMessage = (TextView) findViewById(R.id.message_textview);
		lastMessage.setTypeface(Typefaces.get(this, getResources().getString(R.string.font_regular)));
		// A dialog with no messages yet shows the placeholder string instead of an empty view.
		if (dialog.getLastMessage() != null) {
			lastMessage.setText(dialog.getLastMessage());
		} else {
			lastMessage.setText(R.string.dlg_no_message_yet);
		}
	}
}
