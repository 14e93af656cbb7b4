/*
 * Gathers static helpers used across screens: a connectivity check, the app's label, a sorted list
 * of country names for nationality choices, and reading a file or an asset fully into memory
 * through one shared read loop.
 */
package com.beldero.elseplatform.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.beldero.elseplatform.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Small helpers that the screens share.
 */
public class EUtils {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		// With no active network the manager gives null, which counts as not connected.
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * The app's label, as the launcher shows it.
	 */
	public static String getApplicationName(Context context) {
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}

	/**
	 * The country names of the platform, sorted; with withAny, "doesn't matter" comes first.
	 */
	public static String[] nationalitiesList(Context context, boolean withAny) {
		List<String> countries = new ArrayList<String>();
		for (String code : Locale.getISOCountries()) {
			// A Locale with an empty language and only the country code gives the country's name
			// in the device's default language.
			countries.add(new Locale("", code).getDisplayCountry());
		}
		// Collator sorts by the default locale's rules rather than by character code.
		Collections.sort(countries, Collator.getInstance());
		if (withAny) {
			// Added after sorting so it stays first.
			countries.add(0, context.getString(R.string.doesn_t_matter));
		}
		return countries.toArray(new String[countries.size()]);
	}

	public static byte[] readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return readAll(in);
		} finally {
			// Closed in finally, so the stream is released even when reading throws.
			in.close();
		}
	}

	/**
	 * Reads an asset as UTF-8 text.
	 */
	public static String loadFile(String assetName, boolean unused, Context context) throws IOException {
		InputStream in = context.getAssets().open(assetName);
		try {
			// The asset's bytes are decoded as UTF-8.
			return new String(readAll(in), "UTF-8");
		} finally {
			in.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads up to 8192 bytes at a time until read returns no bytes, which is -1 at end of
		// stream; the whole content is held in memory.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
