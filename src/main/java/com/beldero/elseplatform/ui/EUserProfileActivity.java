/*
 * Shows the profile of the user whose id arrives as EXTRA_USER_ID and lets the viewer open a
 * private chat with them. onSelectUser looks up the QuickBlox user with that id as the login,
 * converts it and starts QBCreatePrivateChatCommand. The outcome comes back through the broadcast
 * actions registered in addActions. On success, CreateChatSuccessAction pushes a Parse
 * notification to the other user, saves them locally, closes this screen and opens
 * PrivateDialogActivity. mProgressDialog and mChatWithUser are set in onSelectUser and read by
 * that action, so the action depends on onSelectUser having run first.
 */
package com.beldero.elseplatform.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.beldero.elseplatform.R;
import com.beldero.elseplatform.model.ElseUser;
import com.beldero.elseplatform.ui.base.BaseLogeableActivity;
import com.beldero.elseplatform.ui.chats.PrivateDialogActivity;
import com.beldero.elseplatform.ui.fragment.UserProfileFragment;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SendCallback;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.q_municate_core.core.command.Command;
import com.quickblox.q_municate_core.db.DatabaseManager;
import com.quickblox.q_municate_core.models.User;
import com.quickblox.q_municate_core.qb.commands.QBCreatePrivateChatCommand;
import com.quickblox.q_municate_core.utils.FriendUtils;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EUserProfileActivity extends BaseLogeableActivity
		implements UserProfileFragment.OnUserProfileListener {
	private static final String TAG = "EUserProfileActivity";
	public static final String EXTRA_USER_ID = "extra_user_id";
	private String mUserId;
	private ProgressDialog mProgressDialog;
	private User mChatWithUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_profile);

		mUserId = getIntent().getStringExtra(EXTRA_USER_ID);
		// The fragment is added only on first creation, because after recreation the fragment
		// manager restores it and a second copy would stack up. It receives position 0 and a
		// one-element id list.
		if (savedInstanceState == null) {
			if (getIntent().getExtras() != null) {
				ArrayList<String> userIds = new ArrayList<String>();
				userIds.add(mUserId);
				UserProfileFragment fragment = UserProfileFragment.getInstance(0, userIds);
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction().add(R.id.fragment_container, fragment); 
				transaction.commit();
			}
		}
		
		addActions();

		ImageButton btnHeaderBack = (ImageButton) findViewById(R.id.btnHeaderBack);
		btnHeaderBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				EUserProfileActivity.this.finish();
			}
		});
	}

	@Override
	public void onSelectUser(ElseUser user) {
		// The dialog stays up until CreateChatSuccessAction or the lookup error dismisses it.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage("Loading...");
		mProgressDialog.show();
		// The profile id from the intent is used as the QuickBlox login.
		QBUsers.getUserByLogin(mUserId,
				new QBEntityCallback<QBUser>() {

					@Override
					public void onSuccess(QBUser user, Bundle args) {
						// Kept in a field because CreateChatSuccessAction needs this user later,
						// when the command's broadcast arrives.
						mChatWithUser = FriendUtils.createUser(user);
						QBCreatePrivateChatCommand.start(EUserProfileActivity.this, mChatWithUser);
					}

					@Override
					public void onSuccess() {

					}

					@Override
					public void onError(List<String> errors) {
						mProgressDialog.dismiss();
						Log.e("UserProfile", "errror " + errors);
					}
				});
	}

	@Override
	public void onCloseProfile() {

	}

	@Override
	public void onBlockUser(ElseUser user) {

	}

	/**
	 * Maps the command's success and fail broadcast names to handlers, then calls
	 * updateBroadcastActionList once both are added.
	 */
	private void addActions() {
		addAction("create_private_chat_success_action",
				new CreateChatSuccessAction());
		addAction("create_private_chat_fail_action", failAction);

		updateBroadcastActionList();
	}

	private class CreateChatSuccessAction implements Command {

		@Override
		public void execute(Bundle bundle) throws Exception {
			Log.d(TAG, "CreateChatSuccessAction!");
			ArrayList<User> sendUsers = new ArrayList<User>();
			sendUsers.add(mChatWithUser);

			// The alert text is the current user's name followed by " created a new Chat", sent
			// only to the chat partner.
			sendNotification(ElseUser.getCurrentUser().getName()
					+ " created a new Chat", sendUsers);
			DatabaseManager.saveUser(EUserProfileActivity.this, mChatWithUser);

			mProgressDialog.dismiss();
			QBDialog dialog = (QBDialog) bundle.getSerializable("dialog");
			// Finishes this screen before starting the chat, so going back from the chat skips the
			// profile.
			finish();
			PrivateDialogActivity.start(EUserProfileActivity.this,
					mChatWithUser, dialog);
		}
	}

	/**
	 * Turns each friend's login into a Parse user objectId, selects the installations whose "user"
	 * matches those users, and pushes an alert with a badge increment and a sound. A JSON error is
	 * only printed and the push is still sent. A null list sends nothing, and the send result is
	 * ignored.
	 */
	private void sendNotification(String message, ArrayList<User> friends) {
		Log.e(TAG, "sendNotification " + message + " users " + friends);
		if (friends != null) {
			ArrayList<String> friendIds = new ArrayList<String>();
			for (User user : friends) {
				friendIds.add(user.getLogin());
			}

			ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
			userQuery.whereContainedIn("objectId", friendIds);

			ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
			pushQuery.whereMatchesQuery("user", userQuery);

			ParsePush push = new ParsePush();
			push.setQuery(pushQuery);
			JSONObject data = new JSONObject();
			try {
				data.put("alert", message);
				data.put("badge", "Increment");
				data.put("sound", "default.wav");
				push.setData(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			push.sendInBackground(new SendCallback() {
				
				@Override
				public void done(ParseException e) {
					
				}
			});
		}
	}
}
