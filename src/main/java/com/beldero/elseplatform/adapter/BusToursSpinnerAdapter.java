/*
 * Feeds a list of bus tour labels to SpinnerAdapter, so tours get the same font handling as every
 * other spinner.
 */
package com.beldero.elseplatform.adapter;

import android.content.Context;

import java.util.ArrayList;

/**
 * The bus tours' labels in a spinner.
 */
public class BusToursSpinnerAdapter extends SpinnerAdapter {

	public BusToursSpinnerAdapter(Context context, int layoutResource, ArrayList<String> busTours) {
		super(context, layoutResource, busTours);
	}
}
