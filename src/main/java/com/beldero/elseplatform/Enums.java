/*
 * Groups the app's shared enum types.
 */
package com.beldero.elseplatform;

public class Enums {

	/**
	 * Stored by its ordinal in "travel_status": keep the order.
	 */
	public enum TravelState {
		/**
		 * I_WILL is ordinal 0 and I_GO is 1; inserting a value before the end changes what stored
		 * numbers mean.
		 */
		I_WILL, I_GO
	}
}
