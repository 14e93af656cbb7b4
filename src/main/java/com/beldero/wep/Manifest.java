/*
 * Holds permission name strings as constants in a nested class named permission.
 */
package com.beldero.wep;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "com.beldero.wep.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = "info.androidhive.googlemapsv2.permission.MAPS_RECEIVE";
	}


}
