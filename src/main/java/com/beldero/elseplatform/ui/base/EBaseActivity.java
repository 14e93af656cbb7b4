package com.beldero.elseplatform.ui.base;

import android.support.v4.app.FragmentActivity;

/**
 * Base of every screen of the app.
 */
public class EBaseActivity extends FragmentActivity {
}
