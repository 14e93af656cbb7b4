// Stand-in for ParseFacebookUtils (no Facebook sign-in here): a log-in fails, nobody is linked.
package com.parse;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.Session;

import java.util.Collection;

public final class ParseFacebookUtils {

	public static void logIn(Collection<String> permissions, Activity activity, final LogInCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.done(null, new ParseException(ParseException.OTHER_CAUSE, "Facebook is not available"));
			}
		});
	}

	public static boolean isLinked(ParseUser user) {
		return false;
	}

	public static void finishAuthentication(int requestCode, int resultCode, Intent data) {
	}

	public static Session getSession() {
		// Always null; the library returns the current Facebook session.
		return null;
	}
}
