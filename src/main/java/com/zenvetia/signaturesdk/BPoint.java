/*
 * Public fields for one point's coordinates and a width value.
 */
package com.zenvetia.signaturesdk;

public class BPoint {
	public float x;
	public float y;
	public float width;
}
