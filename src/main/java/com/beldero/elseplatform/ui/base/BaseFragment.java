/*
 * Keeps the hosting activity and its failAction from attach onward, so subclasses can register
 * broadcast commands and reuse the shared failure toast.
 */
package com.beldero.elseplatform.ui.base;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.quickblox.q_municate_core.core.command.Command;

/**
 * A fragment of a BaseLogeableActivity; it adds its actions through baseActivity.
 */
public class BaseFragment extends Fragment {

	protected BaseLogeableActivity baseActivity;
	protected Command failAction;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host is not a BaseLogeableActivity.
		baseActivity = (BaseLogeableActivity) activity;
		failAction = baseActivity.failAction;
	}
}
