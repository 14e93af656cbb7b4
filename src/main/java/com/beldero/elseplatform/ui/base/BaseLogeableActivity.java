/*
 * Maps broadcast action names to Commands. addAction and removeAction only change the map;
 * updateBroadcastActionList must follow them so a new receiver is registered with
 * LocalBroadcastManager for the current keys. The receiver is dropped in onDestroy.
 */
package com.beldero.elseplatform.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.quickblox.q_municate_core.core.command.Command;

import java.util.HashMap;
import java.util.Map;

/**
 * A screen that hears the chat service's local broadcasts: each action added with addAction runs
 * its Command with the broadcast's extras, once updateBroadcastActionList has registered it.
 */
public class BaseLogeableActivity extends EBaseActivity {

	private static final String TAG = "BaseLogeableActivity";
	/**
	 * Read when a broadcast arrives, so a removed action is ignored at once, while a newly added
	 * one waits for updateBroadcastActionList.
	 */
	private final Map<String, Command> mActions = new HashMap<String, Command>();
	private BroadcastReceiver mReceiver;

	/**
	 * Shows the reason of a failed command, from the extra "error".
	 */
	public final Command failAction = new Command() {
		@Override
		public void execute(Bundle bundle) {
			// Expects an "error" string in the bundle.
			Toast.makeText(BaseLogeableActivity.this, bundle.getString("error"), Toast.LENGTH_LONG).show();
		}
	};

	public void addAction(String action, Command command) {
		mActions.put(action, command);
	}

	public void removeAction(String action) {
		mActions.remove(action);
	}

	/**
	 * Registers one receiver for the current actions, in place of the previous one.
	 */
	public void updateBroadcastActionList() {
		// Dropping the old receiver first keeps a single one, so no broadcast runs its command
		// twice.
		unregisterReceiver();
		IntentFilter filter = new IntentFilter();
		for (String action : mActions.keySet()) {
			filter.addAction(action);
		}
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Command command = mActions.get(intent.getAction());
				if (command != null) {
					try {
						// Commands always get a bundle, empty when the broadcast had no extras.
						command.execute(intent.getExtras() != null ? intent.getExtras() : new Bundle());
					} catch (Exception e) {
						// A failing command is logged and swallowed, so it cannot crash the
						// receiver or stop later broadcasts.
						Log.e(TAG, "command of " + intent.getAction() + " failed", e);
					}
				}
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
	}

	private void unregisterReceiver() {
		if (mReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver();
	}
}
