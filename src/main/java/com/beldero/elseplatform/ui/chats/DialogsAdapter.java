/*
 * Backs a chat list that mixes two kinds of rows: chat dialogs and push messages. Rows arrive in
 * batches through addChatSources and are kept sorted newest first. getView recycles one row layout
 * through a ViewHolder and fills it according to the row's kind. Dialog rows look up a user
 * profile by login: the other occupant for private dialogs, the owner for group dialogs. Push rows
 * pick a logo and colour scheme by comparing the creating client with the running app's name, and
 * avatar clicks on dialog rows report the profile's object id to the listener.
 */
package com.beldero.elseplatform.ui.chats;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldero.elseplatform.R;
import com.beldero.elseplatform.model.ElseUser;
import com.beldero.elseplatform.model.PushObject;
import com.beldero.elseplatform.ui.view.RoundedImageView;
import com.beldero.elseplatform.util.ChatParseUtils;
import com.beldero.elseplatform.util.Consts;
import com.beldero.elseplatform.util.EUtils;
import com.beldero.elseplatform.util.Typefaces;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.q_municate_core.db.DatabaseManager;
import com.quickblox.q_municate_core.models.AppSession;
import com.quickblox.q_municate_core.models.User;
import com.quickblox.q_municate_core.utils.ChatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DialogsAdapter extends BaseAdapter {
    protected final LayoutInflater layoutInflater;
    /**
     * Holds the rows in display order, so list position i is index i here; only addChatSources
     * reorders it.
     */
    private ArrayList<EChatSource> mChatSources;
    protected final Context context;

    public interface DialogsAdapterListener {
        void openUserProfile(String userId);
    }

    /**
     * May be null; each click handler checks it before calling.
     */
    private DialogsAdapterListener mListener;

    public DialogsAdapter(Context context, DialogsAdapterListener listener) {
        this.context = context;
        mChatSources = new ArrayList<>();

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListener = listener;

    }

    /**
     * Appends the whole batch, then re-sorts the full list so new rows interleave with existing
     * ones by date; duplicates are not filtered, so adding a source twice shows it twice.
     */
    public void addChatSources(ArrayList<EChatSource>dialogs) {
        mChatSources.addAll(dialogs);
        Collections.sort(mChatSources, new Comparator<EChatSource>() {
            @Override
            public int compare(EChatSource eChatSource, EChatSource eChatSource2) {
                // The arguments are compared in reverse, giving newest first: with dates of 10:00
                // and 12:00, the 12:00 row ends up at position 0.
                return eChatSource2.getLastMessageDate().compareTo(eChatSource.getLastMessageDate());
            }
        });
        // Tells the attached list to redraw after the sort.
        notifyDataSetChanged();
    }

    /**
     * Removes only dialog rows and leaves push rows in place; no redraw is requested here, whereas
     * addChatSources does notify.
     */
    public void removeChatDialogs() {
        ArrayList<EChatSource>sourcesToRemove = new ArrayList<>();
        // Matches are collected first and removed after the loop, because removing from the list
        // inside a for-each loop would throw ConcurrentModificationException.
        for (EChatSource source: mChatSources) {

            if (source.getChatSourceType()== EChatSource.EChatSourceType.EChatSourceTypeDialog) {
                sourcesToRemove.add(source);
            }
        }
        if (sourcesToRemove != null && sourcesToRemove.size()>0) {
            mChatSources.removeAll(sourcesToRemove);
        }

    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        // Both row kinds share one layout, so every recycled view carries a ViewHolder tag.
        return 1;
    }

    public EChatSource getItem(int i) {
        return mChatSources.get(i);
    }

    @Override
    public int getCount() {
        return mChatSources.size();
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }
    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        View v = view;
        ViewHolder holder;
        // The layout is inflated and its child views looked up only once per row view; later reuse
        // reads them back from the tag.
        if (view == null) {
            v = layoutInflater.inflate(R.layout.list_item_dialog, null);

            holder = new ViewHolder();
            holder.dialogBackgroundLayout = (RelativeLayout) v.findViewById(R.id.chatDialogBackground);
            holder.avatarImageView = (RoundedImageView) v.findViewById(R.id.avatar_imageview);
            holder.nameTextView = (TextView) v.findViewById(R.id.name_textview);
            holder.lastMessageTextView = (TextView) v.findViewById(R.id.last_message_textview);

            // Set customized fonts on the name and the last message:
            holder.nameTextView.setTypeface(Typefaces.get(context,context.getResources().getString(R.string.font_regular)));
            holder.lastMessageTextView.setTypeface(Typefaces.get(context,context.getResources().getString(R.string.font_regular)));

            v.setTag(holder);

        } else {
            holder = (ViewHolder) v.getTag();
        }
        // A recycled view still shows the previous row's text, image, colours and click listener,
        // so every branch below resets each of these.
        final EChatSource chatSource = mChatSources.get(i);
        if (chatSource.getChatSourceType()== EChatSource.EChatSourceType.EChatSourceTypeDialog) {

            final QBDialog dialog = chatSource.getDialog();
            final ElseUser elseUser;
            if (dialog.getType().equals(QBDialogType.PRIVATE)) {
                // For a private dialog the row is about the other participant, whose id is picked
                // from the occupant list.
                int occupantId = ChatUtils.getOccupantIdFromList(dialog.getOccupants());
                // Never null: unknown ids come back as a placeholder user.
                User occupant = getOccupantById(occupantId);
                // The profile is found by login and may be null, in which case the fallback branch
                // shows the plain chat user.
                elseUser = ChatParseUtils.getInstance().getParseUserWithLogin(occupant.getLogin());
                if (elseUser != null) {
                    // Display the name:
                    holder.nameTextView.setText(elseUser.getName() + " | " + appNameForElseUser(elseUser));
                    // Display the photo thumbs
                    displayAvatarImage(elseUser.getPictureUrl(),holder.avatarImageView);
                    // Add an onClick listener so the user can view the profile
                    holder.avatarImageView.setOnClickListener(new View.OnClickListener() {
                        // The label reads "name | app label", where the app label comes from
                        // appNameForElseUser.
                        @Override
                        public void onClick(View view) {
                            if (mListener!= null) {
                                // elseUser is captured when the row is bound, so the click opens
                                // the profile shown at that time.
                                mListener.openUserProfile(elseUser.getObjectId());
                            }
                        }
                    });
                } else {
                    // For an id missing from the local database, the full name is the id itself,
                    // set by getOccupantById.
                    holder.nameTextView.setText(occupant.getFullName());
                    holder.avatarImageView.setImageResource(R.drawable.elseglobe_logo);
                    holder.avatarImageView.setOnClickListener(null);
                }
            }
            else {
                // Need to get the owner of the group
                Integer ownerId = dialog.getUserId();
                User owner = getOccupantById(ownerId);
                // When the group owner is the signed-in user, the current profile is used directly
                // instead of a lookup by login.
                if (owner.getUserId() == AppSession.getSession().getUser().getId()) {
                    elseUser = ElseUser.getCurrentUser();
                }
                else {
                    elseUser = ChatParseUtils.getInstance().getParseUserWithLogin(owner.getLogin());
                }
                if (elseUser != null) {
                    // Display the name:
                    holder.nameTextView.setText(dialog.getName() + " | " + appNameForElseUser(elseUser));
                    // The default logo is set before the image load so a recycled row does not
                    // briefly show the previous row's picture.
                    holder.avatarImageView.setImageResource(R.drawable.elseglobe_logo);
                    // Prefers the group's own photo and falls back to the owner's picture; both
                    // use the group display options.
                    if (dialog.getPhoto()!= null) {
                        // Display the photo thumbs
                        displayGroupPhotoImage(dialog.getPhoto(), holder.avatarImageView);

                    }
                    else {
                        displayGroupPhotoImage(elseUser.getPictureUrl(), holder.avatarImageView);
                    }
                    // Add an onClick listener so the user can view the profile
                    holder.avatarImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mListener!= null) {
                                mListener.openUserProfile(elseUser.getObjectId());
                            }
                        }
                    });
                } else {
                    holder.nameTextView.setText(dialog.getName());
                    holder.avatarImageView.setImageResource(R.drawable.elseglobe_logo);
                    holder.avatarImageView.setOnClickListener(null);
                }
            }


            // Display the last message:
            holder.lastMessageTextView.setText(dialog.getLastMessage());
            // Get the colors right
            holder.nameTextView.setTextColor(context.getResources().getColor(R.color.chat_dialog_list_name_text_color));
            holder.lastMessageTextView.setTextColor(context.getResources().getColor(R.color.chat_dialog_list_description_text_color));
            // Restores the dialog colours and selector background, which a push row may have
            // overwritten on this recycled view.
            holder.dialogBackgroundLayout.setBackground(context.getResources().getDrawable(R.drawable.list_item_background_selector));
        }
        else {
            // push chat
            PushObject pushObject = chatSource.getPushObject();
            holder.nameTextView.setText(pushObject.getPushTitle());
            // Push text is rendered as HTML markup rather than shown as raw text.
            holder.lastMessageTextView.setText(Html.fromHtml(pushObject.getPushText()));
            // Get the creator title here:
            String createdByClient = pushObject.getCreatedByClient();
            String appName = EUtils.getApplicationName(context);
            boolean showOwnStyle = false;
            // All comparisons ignore case and need both strings to be non-null; otherwise the row
            // keeps the default style.
            if (createdByClient != null && appName!= null) {
                // The first condition accepts one client name whatever the running app is called;
                // every other branch needs both the client name and the app name to match as a
                // pair.
                if (createdByClient.equalsIgnoreCase("greenhouse") || (createdByClient.equalsIgnoreCase("greenhouse connect") && appName.equalsIgnoreCase("Greenhouse Connect"))){
                    showOwnStyle = true;
                    holder.avatarImageView.setImageResource(R.drawable.greenhouse_logo);
                }
                else if (createdByClient.equalsIgnoreCase("au pairs around") && appName.equalsIgnoreCase("Au Pairs Around")){
                    showOwnStyle = true;
                    holder.avatarImageView.setImageResource(R.drawable.aupairsaround_logo);
                }
                else if (createdByClient.equalsIgnoreCase("ihh") && appName.equalsIgnoreCase("IHH")){
                    showOwnStyle = true;
                    holder.avatarImageView.setImageResource(R.drawable.ihh_logo);
                }
                else if (createdByClient.equalsIgnoreCase("wep") && appName.equalsIgnoreCase("WEP")){
                    showOwnStyle = true;
                    holder.avatarImageView.setImageResource(R.drawable.wep_logo);
                }
                else if (createdByClient.equalsIgnoreCase("find backpackers") && appName.equalsIgnoreCase("Find Backpackers")){
                    showOwnStyle = true;
                    holder.avatarImageView.setImageResource(R.drawable.findbackpackers_logo);
                }
                else if (createdByClient.equalsIgnoreCase("greyhound") && appName.equalsIgnoreCase("Greyhound")){
                    showOwnStyle = true;
                    holder.avatarImageView.setImageResource(R.drawable.greyhound_logo);
                }
            }

            // Own style changes only colours, because its logo was already set above; the default
            // style also resets the logo to the globe image.
            if(showOwnStyle) {
                holder.nameTextView.setTextColor(context.getResources().getColor(R.color.own_message_title_text_color));
                holder.lastMessageTextView.setTextColor(context.getResources().getColor(R.color.own_message_description_text_color));
                holder.dialogBackgroundLayout.setBackgroundColor(context.getResources().getColor(R.color.own_message_background_color));
            }
            else {
                holder.nameTextView.setTextColor(context.getResources().getColor(R.color.else_message_title_text_color));
                holder.lastMessageTextView.setTextColor(context.getResources().getColor(R.color.else_message_description_text_color));
                holder.dialogBackgroundLayout.setBackgroundColor(context.getResources().getColor(R.color.else_message_background_color));
                holder.avatarImageView.setImageResource(R.drawable.elseglobe_logo );
            }

            // Push rows have no profile, so any click handler left over from a recycled dialog row
            // is cleared.
            holder.avatarImageView.setOnClickListener(null);

        }
        return v;
    }

    /**
     * Returns the default label unless the user's active app name equals this app's name, ignoring
     * case; a user whose active app name is null also gets the default.
     */
    private String appNameForElseUser(ElseUser elseUser) {
        String appName = "Else Globe";
        String thisAppName = EUtils.getApplicationName(context);
        if (elseUser.getActiveAppName()!= null && elseUser.getActiveAppName().equalsIgnoreCase(thisAppName)) {
            appName = thisAppName;
        }
        return appName;
    }

    /**
     * Never returns null: for an id not in the local database, a new unsaved User is built whose
     * full name is the id as text, so id 42 displays as "42".
     */
    public User getOccupantById(int id) {
        User occupant = DatabaseManager.getUserById(context, id);

        if (occupant == null) {
            occupant = new User();
            occupant.setUserId(id);
            occupant.setFullName(id + "");
        }

        return occupant;
    }

    /**
     * Individual avatars load asynchronously with the user avatar display options.
     */
    protected void displayAvatarImage(String url, ImageView imageView) {
        ImageLoader.getInstance().displayImage(url, imageView, Consts.UIL_USER_AVATAR_DISPLAY_OPTIONS);
    }
    /**
     * Same loader as for avatars, but with the group display options, so group images can be
     * styled differently.
     */
    protected void displayGroupPhotoImage(String url, ImageView imageView) {
        ImageLoader.getInstance().displayImage(url, imageView, Consts.UIL_GROUP_AVATAR_DISPLAY_OPTIONS);

    }

    /**
     * Caches the row's child views so rebinding a recycled row needs no view lookups.
     */
    private static class ViewHolder {
        public RoundedImageView avatarImageView;
        public TextView nameTextView;
        public TextView lastMessageTextView;
        private RelativeLayout dialogBackgroundLayout;
    }
}
