/*
 * Merges two loads into one adapter: chat dialogs arrive by local broadcast after
 * QBLoadDialogsCommand runs, and posts come from a Parse query; both are wrapped as EChatSource.
 * The two loads run in parallel and may finish in either order. Row taps open the post or chat,
 * and the adapter calls openUserProfile back through DialogsAdapterListener.
 */
package com.beldero.elseplatform.ui.chats;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.beldero.elseplatform.R;
import com.beldero.elseplatform.model.PushObject;
import com.beldero.elseplatform.ui.EVideoActivity;
import com.beldero.elseplatform.ui.base.BaseLogeableActivity;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.q_municate_core.core.command.Command;
import com.quickblox.q_municate_core.models.ParcelableQBDialog;
import com.quickblox.q_municate_core.qb.commands.QBLoadDialogsCommand;
import com.quickblox.q_municate_core.utils.ChatDialogUtils;
import com.quickblox.q_municate_core.utils.ChatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The person's chats and the posts sent to them, newest first. A tap on an avatar ends the screen
 * with RESULT_OK and the extra "userId", so that the map shows that user's profile.
 */
public class EChatsActivity extends BaseLogeableActivity implements DialogsAdapter.DialogsAdapterListener {

	private static final String TAG = "EChatsActivity";
	private DialogsAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_posts);

		setupHeader();

		// The activity serves as both context and listener of the adapter.
		mAdapter = new DialogsAdapter(this, this);
		ListView listView = (ListView) findViewById(R.id.chats_listview);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openChatSource(mAdapter.getItem(position));
			}
		});

		// Actions are registered and the receiver updated before the load starts, so its result
		// broadcast cannot be missed.
		addAction("chats_dialogs_success_action", new LoadDialogsSuccessAction());
		addAction("chats_dialogs_fail_action", failAction);
		updateBroadcastActionList();
		QBLoadDialogsCommand.start(this);
		loadPosts();
	}

	private void loadPosts() {
		ParseQuery<PushObject> query = ParseQuery.getQuery(PushObject.class);
		// Only posts addressed to the logged-in user with pushtype else_message are listed.
		query.whereEqualTo("user", ParseUser.getCurrentUser());
		query.whereEqualTo("pushtype", "else_message");
		query.findInBackground(new FindCallback<PushObject>() {

			@Override
			public void done(List<PushObject> posts, ParseException e) {
				if (e != null) {
					// A failed post load is only logged; the list then holds dialogs only.
					Log.e(TAG, "loading posts failed " + e.getMessage());
					return;
				}
				ArrayList<EChatSource> sources = new ArrayList<EChatSource>();
				for (PushObject post : posts) {
					sources.add(new EChatSource(post));
				}
				// Posts are added to whatever the adapter already holds, so dialogs that arrived
				// first stay.
				mAdapter.addChatSources(sources);
			}
		});
	}

	/**
	 * A post is marked read and opened, on the video screen when it carries a video; a dialog opens
	 * the chat with its other occupant.
	 */
	private void openChatSource(EChatSource source) {
		if (source.getChatSourceType() == EChatSource.EChatSourceType.EChatSourceTypePush) {
			PushObject post = source.getPushObject();
			// The read flag is saved in the background without waiting; the post opens whether or
			// not the save succeeds.
			post.setReadStatus(true);
			post.saveInBackground();
			Intent intent;
			if (post.getVideoUrl() != null) {
				intent = new Intent(this, EVideoActivity.class);
				intent.putExtra(EVideoActivity.VIDEO_URL, post.getVideoUrl());
			} else {
				intent = new Intent(this, EMessageActivity.class);
				// EMessage is Serializable, so the post's title, text and image URL travel in the
				// intent instead of the Parse object.
				intent.putExtra(EMessageActivity.EXTRA_PUSH_OBJECT, new EMessage(post));
			}
			startActivity(intent);
		} else {
			QBDialog dialog = source.getDialog();
			// The partner's id is taken from the dialog's occupants and turned into a User by the
			// adapter.
			PrivateDialogActivity.start(this, mAdapter.getOccupantById(ChatUtils.getOccupantIdFromList(dialog.getOccupants())), dialog);
		}
	}

	@Override
	public void openUserProfile(String userId) {
		Intent intent = new Intent();
		intent.putExtra("userId", userId);
		// The caller reads userId in onActivityResult, which it gets only if it started this
		// screen for a result.
		setResult(RESULT_OK, intent);
		finish();
	}

	private class LoadDialogsSuccessAction implements Command {

		@Override
		public void execute(Bundle bundle) {
			ArrayList<ParcelableQBDialog> parcelableDialogs = bundle.getParcelableArrayList("chats_dialogs");
			ArrayList<EChatSource> sources = new ArrayList<EChatSource>();
			for (QBDialog dialog : ChatDialogUtils.parcelableDialogsToDialogs(parcelableDialogs)) {
				sources.add(new EChatSource(dialog));
			}
			// Old dialogs are removed before the new ones go in, so a repeated load replaces them
			// while posts stay.
			mAdapter.removeChatDialogs();
			mAdapter.addChatSources(sources);
		}
	}
}
