/*
 * Holds the image loader display options for avatars: the logo drawable while loading and on
 * failure, with caching in memory and on disk.
 */
package com.beldero.elseplatform.util;

import com.beldero.elseplatform.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * How avatars are shown: the app's logo while loading and when the image can't be had.
 */
public class Consts {

	public static final DisplayImageOptions UIL_USER_AVATAR_DISPLAY_OPTIONS = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.elseglobe_logo)
			.showImageOnFail(R.drawable.elseglobe_logo)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();

	/**
	 * The same options object as for users, so group avatars show and cache the same way.
	 */
	public static final DisplayImageOptions UIL_GROUP_AVATAR_DISPLAY_OPTIONS = UIL_USER_AVATAR_DISPLAY_OPTIONS;
}
