// Small replacement of the QuickBlox chat SDK (no registry serves it); its in-process store (ChatStore) stands in for the chat server.
package com.quickblox.q_municate_core.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.quickblox.chat.model.QBDialog;

/** A dialog that travels in an Intent's extras. */
public class ParcelableQBDialog implements Parcelable {
	private final QBDialog mDialog;

	public ParcelableQBDialog(QBDialog dialog) {
		mDialog = dialog;
	}

	public QBDialog getDialog() {
		return mDialog;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeSerializable(mDialog);
	}

	public static final Creator<ParcelableQBDialog> CREATOR = new Creator<ParcelableQBDialog>() {
		@Override
		public ParcelableQBDialog createFromParcel(Parcel parcel) {
			return new ParcelableQBDialog((QBDialog) parcel.readSerializable());
		}

		@Override
		public ParcelableQBDialog[] newArray(int size) {
			return new ParcelableQBDialog[size];
		}
	};
}
