/*
 * Exercises the chats list and the path from a user profile to a private chat, using the backend
 * helpers from BackendTestCase. Most tests first create Bob and Ann, give both chat accounts and
 * log Ann into the chat session. Next they seed dialogs, posts and the local caches the map screen
 * would fill, and only then build EChatsActivity or EUserProfileActivity. Loading is asynchronous,
 * so every step polls with waitUntil for an adapter count, a text or a finishing flag before
 * asserting. The fields bob, bobChat and ann are set by bobAndAnn and read by the later helpers,
 * so it has to run first.
 */
package com.beldero.elseplatform.ui.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldero.elseplatform.BackendTestCase;
import com.beldero.elseplatform.R;
import com.beldero.elseplatform.model.ElseUser;
import com.beldero.elseplatform.model.PushObject;
import com.beldero.elseplatform.ui.EUserProfileActivity;
import com.beldero.elseplatform.ui.EVideoActivity;
import com.beldero.elseplatform.ui.fragment.UserProfileFragment;
import com.beldero.elseplatform.util.ChatParseUtils;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.q_municate_core.db.DatabaseManager;
import com.quickblox.q_municate_core.models.AppSession;
import com.quickblox.q_municate_core.qb.commands.QBLoginCommand;
import com.quickblox.q_municate_core.utils.FriendUtils;
import com.quickblox.users.model.QBUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ChatsTest extends BackendTestCase {

    /**
     * Set per test; JUnit makes a new instance for every test method, so no values carry over
     * between tests.
     */
    private ElseUser bob;
    private QBUser bobChat;
    private ElseUser ann;

    /** Bob and Ann have both opened the map once (so both have chat accounts); Ann is on this device. */
    private void bobAndAnn() {
        // Bob is logged out of Parse before Ann signs up, so Ann ends as the current user. The
        // wait ends only once the chat session's login equals Ann's Parse object id, meaning the
        // login started by QBLoginCommand.start has completed.
        bob = signUp("Bob");
        bobChat = chatSignUp(bob);
        ParseUser.logOut();
        ann = signUp("Ann");
        QBLoginCommand.start(app, chatSignUp(ann));
        waitUntil(() -> AppSession.getSession() != null && AppSession.getSession().getUser().getLogin().equals(ann.getObjectId()));
    }

    /** What the map screen has loaded before the chats open: the chat partner and their profile. */
    private void mapLoadedPartners() {
        // Stores Bob's chat user in the local database and his Parse profile in ChatParseUtils;
        // rows for him draw their name and avatar from these. The recycled-row test leaves Carl
        // without the Parse profile on purpose.
        DatabaseManager.saveUser(app, FriendUtils.createUser(bobChat));
        ChatParseUtils.getInstance().addParseUser(bob);
    }

    /** Ann's chats: the private dialog with Bob, and a newer post. */
    private EChatsActivity openChatsWithDialogAndPost() throws Exception {
        bobAndAnn();
        createPrivateDialog(app, bobChat);
        mapLoadedPartners();
        // The post points at Ann's _User and is unread; it is created after the dialog and is
        // expected to sort above it.
        operatorCreate("Push", "{\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + ann.getObjectId()
                + "\"},\"pushtype\":\"else_message\",\"read_status\":false,\"title\":\"Hello\",\"text\":\"Welcome <b>Ann</b>\",\"created_by_client\":\"Else\"}");
        EChatsActivity activity = Robolectric.buildActivity(EChatsActivity.class, new Intent(app, EChatsActivity.class)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.chats_listview);
        // Returns only once both the dialog and the post are in the adapter.
        waitUntil(() -> list.getAdapter().getCount() == 2);
        return activity;
    }

    /**
     * Asks the adapter for a new row with a null convertView, so the row is inflated and filled
     * even though the list has not been laid out.
     */
    private static View row(EChatsActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.chats_listview);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsDialogAndPostNewestFirst() throws Exception {
        EChatsActivity activity = openChatsWithDialogAndPost();
        assertEquals("Hello", text(row(activity, 0), R.id.name_textview));
        // The post's HTML is shown with its tags removed: "Welcome <b>Ann</b>" becomes "Welcome
        // Ann".
        assertEquals("Welcome Ann", text(row(activity, 0), R.id.last_message_textview));
        assertEquals("Bob | Else Platform", text(row(activity, 1), R.id.name_textview));
    }

    @Test
    public void tappingAPostMarksItReadAndOpensIt() throws Exception {
        bobAndAnn();
        // An empty string adds no fields, giving a plain message post.
        Intent opened = tapOnlyPost("");
        assertEquals(EMessageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Hello", ((EMessage) opened.getSerializableExtra(EMessageActivity.EXTRA_PUSH_OBJECT)).getTitle());
        waitUntilNoPostUnread();
    }

    @Test
    public void tappingAVideoPostMarksItReadAndOpensTheVideo() throws Exception {
        bobAndAnn();
        Intent opened = tapOnlyPost(",\"video_url\":\"http://127.0.0.1:1337/video\"");
        assertEquals(EVideoActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1337/video", opened.getStringExtra(EVideoActivity.VIDEO_URL));
        waitUntilNoPostUnread();
    }

    /**
     * Marking a post read happens in the background, so this polls the backend. Each attempt runs
     * a fresh query for Ann's posts with read_status false, waits for the callback to fill the
     * reference, and passes once that list is empty.
     */
    private void waitUntilNoPostUnread() {
        waitUntil(() -> {
            AtomicReference<List<PushObject>> unread = new AtomicReference<>();
            ParseQuery<PushObject> query = ParseQuery.getQuery(PushObject.class);
            query.whereEqualTo("user", ParseUser.getCurrentUser());
            query.whereEqualTo("read_status", false);
            query.findInBackground((found, e) -> unread.set(found));
            waitUntil(() -> unread.get() != null);
            return unread.get().isEmpty();
        });
    }

    /** Ann's only post, with the given further fields, tapped in the chats list; answers what it opened. */
    private Intent tapOnlyPost(String fields) throws Exception {
        // The extra fields are spliced in before the closing brace, so they must start with a
        // comma; adding a video_url turns the post into a video post.
        operatorCreate("Push", "{\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + ann.getObjectId()
                + "\"},\"pushtype\":\"else_message\",\"read_status\":false,\"title\":\"Hello\",\"text\":\"Hi\"" + fields + "}");
        EChatsActivity activity = Robolectric.buildActivity(EChatsActivity.class, new Intent(app, EChatsActivity.class)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.chats_listview);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        // A click with a null view and id 0 still reaches the list's item click listener for
        // position 0.
        list.performItemClick(null, 0, 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tappingAnAvatarReturnsThePartnersUserId() throws Exception {
        EChatsActivity activity = openChatsWithDialogAndPost();
        // Row 1 is the dialog with Bob, because the newer post holds row 0. Tapping its avatar
        // must finish the list with RESULT_OK and Bob's Parse object id under "userId".
        row(activity, 1).findViewById(R.id.avatar_imageview).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(bob.getObjectId(), shadowOf(activity).getResultIntent().getStringExtra("userId"));
    }

    @Test
    public void tappingThePrivateChatsHeaderOpensThePartnersProfile() throws Exception {
        EChatsActivity activity = openChatsWithDialogAndPost();
        ((ListView) activity.findViewById(R.id.chats_listview)).performItemClick(null, 1, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The chat is built from the very intent the list started, so it opens the same dialog the
        // row held.
        PrivateDialogActivity chat = Robolectric.buildActivity(PrivateDialogActivity.class, opened).setup().get();
        chat.findViewById(R.id.txtHeader).performClick();
        Intent profile = shadowOf(chat).getNextStartedActivity();
        assertEquals(EUserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob.getObjectId(), profile.getStringExtra(EUserProfileActivity.EXTRA_USER_ID));
    }

    private EUserProfileActivity openProfileOf(ElseUser user) {
        Intent intent = new Intent(app, EUserProfileActivity.class).putExtra(EUserProfileActivity.EXTRA_USER_ID, user.getObjectId());
        EUserProfileActivity activity = Robolectric.buildActivity(EUserProfileActivity.class, intent).setup().get();
        // Returns only after the name appears, so later taps act on a profile whose load has
        // finished.
        waitUntil(() -> user.getName().equals(((TextView) activity.findViewById(R.id.txtName)).getText().toString()));
        return activity;
    }

    /**
     * Tapping invite must finish the profile, start PrivateDialogActivity with the dialog under
     * EXTRA_DIALOG and have dismissed its progress dialog. The new chat shows the partner's name
     * and the no-message placeholder, and the dialog is returned so callers can compare ids.
     */
    private QBDialog selectAndOpenChat(ElseUser user) {
        EUserProfileActivity activity = openProfileOf(user);
        activity.findViewById(R.id.btnInvite).performClick();
        waitUntil(activity::isFinishing);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivateDialogActivity.class.getName(), opened.getComponent().getClassName());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        PrivateDialogActivity chat = Robolectric.buildActivity(PrivateDialogActivity.class, opened).setup().get();
        assertEquals("Bob", ((TextView) chat.findViewById(R.id.txtHeader)).getText().toString());
        assertEquals(app.getString(R.string.dlg_no_message_yet), ((TextView) chat.findViewById(R.id.message_textview)).getText().toString());
        return (QBDialog) opened.getSerializableExtra(PrivateDialogActivity.EXTRA_DIALOG);
    }

    @Test
    public void selectingAUserOpensTheSamePrivateChatEachTime() {
        bobAndAnn();
        QBDialog first = selectAndOpenChat(bob);
        // Occupants are Ann's chat id then Bob's, in that order. The second selection must reuse
        // the same dialog id, and Bob must then be cached locally with his full name.
        assertEquals(Arrays.asList(AppSession.getSession().getUser().getId(), bobChat.getId()), first.getOccupants());
        assertEquals(first.getDialogId(), selectAndOpenChat(bob).getDialogId());
        assertEquals("Bob", DatabaseManager.getUserById(app, bobChat.getId()).getFullName());
    }

    @Test
    public void aProfileTurnedBeforeTheTapStillOpensTheChat() {
        bobAndAnn();
        Intent intent = new Intent(app, EUserProfileActivity.class).putExtra(EUserProfileActivity.EXTRA_USER_ID, bob.getObjectId());
        ActivityController<EUserProfileActivity> controller = Robolectric.buildActivity(EUserProfileActivity.class, intent).setup();
        // recreate destroys and rebuilds the activity as a configuration change would; get is read
        // afterwards so it returns the new instance.
        controller.recreate();
        EUserProfileActivity activity = controller.get();
        waitUntil(() -> "Bob".equals(((TextView) activity.findViewById(R.id.txtName)).getText().toString()));
        activity.findViewById(R.id.btnInvite).performClick();
        waitUntil(activity::isFinishing);
        assertEquals(PrivateDialogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRecycledRowOfAPartnerWithoutRecordKeepsNothingOfTheLastRow() {
        // Carl signs up before bobAndAnn so that Ann ends as the current user. Both dialogs exist,
        // but only Bob gets a Parse profile; Carl gets just the local chat user.
        QBUser carlChat = chatSignUp(signUp("Carl"));
        bobAndAnn();
        createPrivateDialog(app, carlChat);
        createPrivateDialog(app, bobChat);
        mapLoadedPartners();
        DatabaseManager.saveUser(app, FriendUtils.createUser(carlChat));
        EChatsActivity activity = Robolectric.buildActivity(EChatsActivity.class, new Intent(app, EChatsActivity.class)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.chats_listview);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        DialogsAdapter adapter = (DialogsAdapter) list.getAdapter();
        // The order of the two dialogs is not fixed, so Bob's index is found from the occupants.
        // If item 0 holds Bob, bobs is 0 and Carl's row is 1.
        int bobs = adapter.getItem(0).getDialog().getOccupants().contains(bobChat.getId()) ? 0 : 1;
        // Bob's filled row is passed as the convertView for Carl's row, so the adapter must
        // overwrite everything. Carl's name must show, and tapping the avatar must not finish the
        // screen with Bob's data.
        View row = adapter.getView(1 - bobs, adapter.getView(bobs, null, list), list);
        assertEquals("Carl", text(row, R.id.name_textview));
        row.findViewById(R.id.avatar_imageview).performClick();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void selectingAUserWithoutChatAccountEndsWithTheProgressGone() {
        // Carl never gets a chat account. After the invite tap a progress dialog shows, and it
        // must be dismissed while the profile stays open.
        ElseUser carl = signUp("Carl");
        ParseUser.logOut();
        ann = signUp("Ann");
        QBLoginCommand.start(app, chatSignUp(ann));
        EUserProfileActivity activity = openProfileOf(carl);
        activity.findViewById(R.id.btnInvite).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitUntil(() -> !progress.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void profileNavigationStopsAtTheEndsOfTheList() {
        ElseUser first = signUp("First");
        ElseUser second = signUp("Second");
        EUserProfileActivity activity = openProfileOf(second);
        // The fragment gets both ids and starts at index 0. It replaces the one in the container,
        // and executePendingTransactions makes its view available at once.
        UserProfileFragment fragment = UserProfileFragment.getInstance(0,
                new ArrayList<>(Arrays.asList(first.getObjectId(), second.getObjectId())));
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        TextView name = (TextView) fragment.getView().findViewById(R.id.txtName);
        waitUntil(() -> "First".equals(name.getText().toString()));
        // Going back from the first user must leave the name at "First", and going forward from
        // the last user must leave it at "Second".
        fragment.navigateToPreviousUser();
        waitUntil(() -> true);
        assertEquals("First", name.getText().toString());
        fragment.navigateToNextUser();
        waitUntil(() -> "Second".equals(name.getText().toString()));
        fragment.navigateToNextUser();
        waitUntil(() -> true);
        assertEquals("Second", name.getText().toString());
    }
}
