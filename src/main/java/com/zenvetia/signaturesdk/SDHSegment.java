/*
 * Two SDHPoint objects per segment, each created when the segment is made.
 */
package com.zenvetia.signaturesdk;

public class SDHSegment {
	public SDHPoint curve1Point = new SDHPoint();
	public SDHPoint curve2Point = new SDHPoint();
}
