/*
 * Everything that queries Parse or loads images through ImageLoader relies on this setup, because
 * Application.onCreate runs before any activity or receiver of the process.
 */
package com.beldero.elseplatform;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.beldero.elseplatform.model.ElseUser;
import com.beldero.elseplatform.model.InviteObject;
import com.beldero.elseplatform.model.PushObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.parse.ParseObject;

/**
 * The start of the app: registers the Parse subclasses, connects Parse to the server that the
 * manifest names and sets up the image loader.
 */
public class ElseApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		// Subclasses are registered before Parse.initialize so queries hand back ElseUser,
		// InviteObject and PushObject instances instead of plain ParseObjects.
		ParseObject.registerSubclass(ElseUser.class);
		ParseObject.registerSubclass(InviteObject.class);
		ParseObject.registerSubclass(PushObject.class);

		Bundle metaData;
		try {
			// Without GET_META_DATA the returned info.metaData is null and the keys below cannot
			// be read.
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			metaData = info.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always installed, so this only guards the checked exception
			// and stops startup if it ever happens.
			throw new IllegalStateException(e);
		}
		// A missing key gives null for that setting; a manifest with no meta-data at all leaves
		// metaData null, and this line then throws.
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(metaData.getString("com.parse.APPLICATION_ID"))
				.clientKey(metaData.getString("com.parse.CLIENT_KEY"))
				.server(metaData.getString("com.parse.SERVER_URL"))
				.build());

		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
