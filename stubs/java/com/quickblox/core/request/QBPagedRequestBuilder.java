// Small replacement of the QuickBlox chat SDK (no registry serves it); its in-process store (ChatStore) stands in for the chat server.
package com.quickblox.core.request;

public class QBPagedRequestBuilder {
	private int mPage = 1;
	private int mPerPage = 10;

	public void setPage(int page) {
		mPage = page;
	}

	public void setPerPage(int perPage) {
		mPerPage = perPage;
	}

	public int getPage() {
		return mPage;
	}

	public int getPerPage() {
		return mPerPage;
	}
}
