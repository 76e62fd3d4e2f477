/*
 * An ordered list of segments, plus a flag for short lines that defaults to false.
 */
package com.zenvetia.signaturesdk;

import java.util.ArrayList;

public class SDHStroke {
	public boolean isShortLine = false;
	public ArrayList<SDHSegment> segments = new ArrayList<SDHSegment>();

	public void add(SDHSegment segment) {
		segments.add(segment);
	}
}
