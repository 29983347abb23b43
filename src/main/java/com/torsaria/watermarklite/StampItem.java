/*
 * Holds one built-in stamp's label, index and drawable resource id as public fields.
 */
package com.torsaria.watermarklite;

public final class StampItem {

	public StampItem(String label, int index, int resourceId) {
		this.label = label;
		this.index = index;
		this.resourceId = resourceId;
	}
	
	public String label;
	public int index;
	public int resourceId;

}
