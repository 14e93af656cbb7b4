/*
 * Both the closed spinner and each drop-down row come from ArrayAdapter and then get the regular
 * font; the three constructors funnel a string-array resource, an array or a list into the
 * protected list constructor.
 */
package com.beldero.elseplatform.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beldero.elseplatform.R;
import com.beldero.elseplatform.util.Typefaces;

import java.util.Arrays;
import java.util.List;

/**
 * A spinner's texts in the app's regular font.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

	public SpinnerAdapter(Context context, int layoutResource, int arrayResource) {
		// The resource array is read once, when the adapter is built.
		this(context, layoutResource, context.getResources().getStringArray(arrayResource));
	}

	public SpinnerAdapter(Context context, int layoutResource, String[] items) {
		// Arrays.asList gives a fixed-size list, so add or remove on an adapter built this way
		// throws UnsupportedOperationException.
		this(context, layoutResource, Arrays.asList(items));
	}

	protected SpinnerAdapter(Context context, int layoutResource, List<String> items) {
		super(context, layoutResource, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return withFont(super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return withFont(super.getDropDownView(position, convertView, parent));
	}

	/**
	 * The item layout's root must be a TextView or the cast fails; the font is set on every bind,
	 * so recycled views get it too.
	 */
	private View withFont(View view) {
		((TextView) view).setTypeface(Typefaces.get(getContext(), getContext().getString(R.string.font_regular)));
		return view;
	}
}
