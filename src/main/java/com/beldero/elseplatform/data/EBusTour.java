/*
 * Immutable holder of one bus tour's label, built from Parse results by EMapDataManager.
 */
package com.beldero.elseplatform.data;

/**
 * A bus tour that a traveller can join (Parse class "BusTour").
 */
public class EBusTour {

	private final String mLabel;

	public EBusTour(String label) {
		mLabel = label;
	}

	public String getLabel() {
		return mLabel;
	}
}
