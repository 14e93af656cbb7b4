/*
 * Wraps the backend's built-in "_User" record as a typed user object. Most getters and setters
 * read or write one named column with the Parse get and put calls. Values passed to put stay on
 * this object until a save sends them. Three plain fields hold per-screen state (two
 * profile-selection flags and a distance) on the Java object only. calculateDistanceToUserLocation
 * fills that distance from this user's stored "location" column.
 */
package com.beldero.elseplatform.model;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import java.util.Date;

/**
 * Mapping to "_User" makes Parse build the current and queried users as this class, but only once
 * the subclass is registered with Parse.
 */
@ParseClassName("_User")
public class ElseUser extends ParseUser {

	private static final String TAG = "ElseUser";

	/**
	 * These three fields are never put into a column, so saving the user does not send them, and a
	 * newly built instance starts at false, false and 0.
	 */
	private boolean isSelectedProfileUser;
	private boolean lastProfileUser;
	private float distanceToSelectedUser;

	public boolean isSelectedProfileUser() {
		return isSelectedProfileUser;
	}
	
	public void setSelectedProfileUser(boolean isSelectedProfileUser) {
		this.isSelectedProfileUser = isSelectedProfileUser;
	}
	
	public boolean isLastProfileUser() {
		return lastProfileUser;
	}
	
	public void setLastProfileUser(boolean lastUser) {
		this.lastProfileUser = lastUser;
	}
	
	public float getDistanceToSelectedUser() {
		return distanceToSelectedUser;
	}
	
	public void setDistanceToSelectedUser(float distanceToSelectedUser) {
		this.distanceToSelectedUser = distanceToSelectedUser;
	}
	
	public ParseGeoPoint getGeoPoint() {
		return getParseGeoPoint("location");
	}

	/**
	 * Returns null when no "location" point is stored, so callers must check before reading
	 * latitude or longitude.
	 */
	public LatLng getLatitudeLongitude() {
		ParseGeoPoint geoPoint = getGeoPoint();
		return geoPoint != null ? new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude()) : null;
	}

	/**
	 * Facebook users read the "picture" string column. All others take the URL of the
	 * "profile_picture" file, or null when none is stored.
	 */
	public String getPictureUrl() {
		return isFacebookUser() ? getString("picture") : getProfilePicture() != null ? getProfilePicture().getUrl() : null;
	}
	
	public String getName() {
		return getString("name");
	}
	
	public void setName(String name){
		put("name", name);
	}
	
	public void setTravelStatus(int status){
		put("travel_status", status);
	}

	public void setAvailable(boolean available){
		put("available", available);
	}
	
	public void setBirthday(String birthday){
		put("birthday", birthday);
	}
	
	public void setGender(String gender) {
		put("gender", gender);		
	}
	
	public void setNormalRegister(boolean normalRegister) {
		put("normal_register_new_user", normalRegister);		
	}
	
	public ParseFile getProfilePicture(){
		return getParseFile("profile_picture");
	}
	
	public void setProfilePicture(ParseFile file) {
		put("profile_picture", file);
	}
	
	/**
	 * Parse's getInt gives 0 when the column is absent, so "no distance" and "zero distance" look
	 * the same here.
	 */
	public int getTravelledDistance(){
		return getInt("distanceTraveled");
	}
	
	public String getHomeTown(){
		return getString("hometown");
	}
	
	public String getHomeTownCity(){
		return getString("hometown_city");
	}
	
	public String getHomeTownCountry(){
		return getString("hometown_country");
	}

	public String getDestination(){
		return getString("destination");
	}
	
	public String getDestinationCity() {
		return getString("destination_city");
	}
	
	public String getCurrentLocationCity(){
		return getString("current_location_city");
	}
	
	public String getCurrentLocationCountry(){
		return getString("current_location_country");
	}
	
	public String getCustomText(){
		return getString("custom");
	}
	
	public Date getTravelStartDate(){
		return getDate("travel_start_date");
	}
	
	public Date getTravelEndDate(){
		return getDate("travel_end_date");
	}
	
	public String getTravelType(){
		return getString("travel_what");
	}
	
	public String getNationality(){
		return getString("nationality");
	}
	
	/**
	 * The cast holds only when the subclass is registered; with nobody logged in the result is
	 * null.
	 */
	public static ElseUser getCurrentUser() {
		return  (ElseUser) ParseUser.getCurrentUser();
	}
	
	/**
	 * getBoolean gives false for a missing column, so a user who never set "available" reads as
	 * unavailable.
	 */
	public boolean isAvailable(){
		return getBoolean("available");
	}
	
	public boolean isWorldwideEnabled() {
		return getBoolean("worldwide");
	}

	public String getFacebookId(){
		return  getString("facebook_id");
	}
	
	/**
	 * Any non-null facebook_id counts, even an empty string; getPictureUrl and the login screen
	 * branch on this.
	 */
	public boolean isFacebookUser(){
		return getFacebookId() != null;
	}
	
	public void setActiveAppName(String applicationName){
		put("activeAppName", applicationName);
	}

	public String getActiveAppName(){
		return getString("activeAppName");
	}
	
	public void setCountry(String country){
		put("country", country);
	}
	
	public String getCountry(){
		return getString("country");
	}
	
	public void setZipcode(String zipcode){
		put("zipcode", zipcode);
	}
	
	public String getZipcode(){
		return getString("zipcode");
	}
	
	public void setStreetAndNumber(String streetAndNumber){
		put("streetAndNumber", streetAndNumber);
	}
	
	public String getStreetAndNumber(){
		return getString("streetAndNumber");
	}

	public String getBusTourName() {
		return getString("bustour_name");
	}
	
	public Date getBusTourStartDate(){
		return getDate("bustour_start_date");
	}

	/**
	 * The user's own chat password, made at the chat sign-up. The backend shows this column to its
	 * user alone.
	 */
	public String getChatPassword() {
		return getString("chat_password");
	}

	public void setChatPassword(String chatPassword) {
		put("chat_password", chatPassword);
	}
	
	/**
	 * Needs both a stored location on this user and a non-null currentLocation.
	 * Location.distanceTo returns metres, so the division turns 2500 m into 2.5. The result
	 * replaces the in-memory distance and is not saved.
	 */
	public void calculateDistanceToUserLocation(Location currentLocation) {
		Location userLocation = new Location("");
		userLocation.setLatitude(getLatitudeLongitude().latitude);
		userLocation.setLongitude(getLatitudeLongitude().longitude);
		// distance in kilometers
		this.distanceToSelectedUser = (currentLocation.distanceTo(userLocation)) / 1000;
	}
}
