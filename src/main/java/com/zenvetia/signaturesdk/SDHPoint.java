/*
 * Public float x and y holding one point of a stroke segment.
 */
package com.zenvetia.signaturesdk;

public class SDHPoint {
	public float x, y;
}
