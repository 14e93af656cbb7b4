/*
 * Wraps one "Invite" record: its type, date, place, activity, invite count and the creating and
 * invited users, read from their columns. Blank location and activity strings come back as null. A
 * caller can override the accepted status locally: after setObjectModified(true),
 * getAcceptedStatus returns the value given to setAccepted and no longer reads the stored "status"
 * column.
 */
package com.beldero.elseplatform.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@ParseClassName("Invite")
public class InviteObject extends ParseObject {
	
	private boolean mObjectModified;
	private boolean mAccepted;
	
	public InviteObject() {
		super();
	}
	
	public String getLocation() {
		// An empty string is turned into null, so callers need only a null check; getOwnActivity
		// does the same.
		return getString("location") != null && getString("location").length() > 0 ? getString("location") : null;
	}
	
	public String getOwnActivity() {
		return getString("own_activity") != null && getString("own_activity").length() > 0 ? getString("own_activity") : null;
	}
	
	public Date getStartDate() {
		return getDate("date");
	}
	
	public String getInviteType(){
		return getString("type");
	}
	
	public boolean getAcceptedStatus() {
		// With setObjectModified(true) and setAccepted(true), this returns true even if "status"
		// is still stored as false.
		return isObjectModified() ? isAccepted() : getBoolean("status");
	}
	
	public int getNumberOfInvites() {
		return getInt("number_of_invites");
	}
	
	public String getSenderName() {
		ElseUser user = getUserCreatedInvite();
		// The user IDs are compared ignoring case; when the current user made the invite this
		// gives the fixed word "You".
		return user.getObjectId().equalsIgnoreCase(ParseUser.getCurrentUser().getObjectId()) ? "You" : user.getName();
	}
	
	public ElseUser getUserCreatedInvite() {
		return (ElseUser) getParseObject("created_user");
	}
	
	public String getSenderPictureUrl() {		
		ElseUser user = getUserCreatedInvite();
		ElseUser currentUser = ElseUser.getCurrentUser();
		
		// For the current user's own invite, the picture comes from the current-user object rather
		// than the "created_user" pointer.
		return user.getObjectId().equalsIgnoreCase(currentUser.getObjectId()) ? 
				currentUser.getPictureUrl() : user.getPictureUrl();
	}
	
	public String getSenderFacebookId() {
		return getParseObject("created_user").getString("facebook_id");
	}
	
	public String getInvitedUserName() {
		return getInvitedUser().getString("name");
	}
	
	public ElseUser getInvitedUser() {
		return (ElseUser) getParseObject("invited_user");
	}
	
	public String getInvitedUserPictureUrl() {
		return getInvitedUser().getPictureUrl();
	}
	
	/**
	 * Reads the same "date" column as getStartDate.
	 */
	public Date getInviteDate() {
		return getDate("date");
	}
	
	public String getFormattedInviteString(){
	     if (getDate("date") != null) {
	         // Formats in the device locale as an abbreviated month, two-digit day, year and
	         // 24-hour time. A new formatter is built on each call.
	         return new SimpleDateFormat("MMM dd, yyyy, HH:mm", Locale.getDefault()).format(getDate("date"));
	     } else {
	         return null;
	     }
	}
	
	public boolean isObjectModified() {
		return mObjectModified;
	}
	
	public void setObjectModified(boolean modified) {
		mObjectModified = modified;
	}
	
	public boolean isAccepted() {
		return mAccepted;
	}
		
	public void setAccepted(boolean status) {
		mAccepted = status;
	}
}
