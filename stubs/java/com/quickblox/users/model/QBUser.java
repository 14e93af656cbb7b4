// Small replacement of the QuickBlox chat SDK (no registry serves it); its in-process store (ChatStore) stands in for the chat server.
package com.quickblox.users.model;

import java.io.Serializable;

public class QBUser implements Serializable {
	private Integer mId;
	private String mLogin;
	private String mPassword;
	private String mFullName;
	private String mEmail;

	public QBUser(String login, String password) {
		mLogin = login;
		mPassword = password;
	}

	public Integer getId() {
		return mId;
	}

	public void setId(Integer id) {
		mId = id;
	}

	public String getLogin() {
		return mLogin;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getFullName() {
		return mFullName;
	}

	public void setFullName(String fullName) {
		mFullName = fullName;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		mEmail = email;
	}
}
