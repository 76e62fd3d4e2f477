/*
 * A straight segment between two Points with a stroke width. getSmoothPath joins two segments that
 * share an endpoint into one closed four-corner Path. The path spans the thicker line's width at
 * the shared point and the thinner line's width at the thinner line's far end. The corner points
 * are built with TriMath.calculateArcTangent and Point.rotate, mirror and distanceTo, and the
 * method returns null when the segments share no endpoint.
 */
package com.zenvetia.signaturesdk;

import android.graphics.Path;
import android.util.Log;

public class Line {
	public Point p1;
	public Point p2;
	public float width;

	public Line(Point p1, Point p2, float width) {
		this.p1 = p1;
		this.p2 = p2;
		this.width = width;
	}

	/**
	 * The midpoint of the two ends; for example, (0,0) and (4,2) give (2,1).
	 */
	public Point getCenterPoint() {
		float dx = p1.x + p2.x;
		float dy = p1.y + p2.y;
		return new Point(dx/2f, dy/2f);
	}

	public static Path getSmoothPath(Line l1, Line l2) {
		Path mPath = new Path();
		
		// l1 becomes the thicker line, l2 the thinner one
		if ( !(l1.width > l2.width) ) {
			Line tmp = l1;
			l1 = l2;
			l2 = tmp;
		}
		
		// The match relies on Point.equals, which needs exactly equal float coordinates.
		Point samePoint = findSamePoint(l1, l2);
		
		if ( null == samePoint )
			return null;
		
		// the thin line's other point
		Point dp2;
		// Whichever end of the thin line is not shared becomes the far edge of the shape.
		if (samePoint.equals(l2.p2))
			dp2 = l2.p1;
		else
			dp2 = l2.p2;

		// half widths of line1 and line2
		float r1 = l1.width / 2f;
		float r2 = l2.width / 2f;
		
		// calculate 2 line's rotation angle
		double a1 = -1d * TriMath.calculateArcTangent(l1.p1.y - l1.p2.y, l1.p1.x - l1.p2.x);
		double a2 = -1d * TriMath.calculateArcTangent(l2.p1.y - l2.p2.y, l2.p1.x - l2.p2.x);
		
		// calculate rotated points
		Point rsp1 = new Point(samePoint.x, samePoint.y + r1).rotate(a1, samePoint);
		Point rsp2 = rsp1.mirror(samePoint);
		Point rdp1 = new Point(dp2.x, dp2.y + r2).rotate(a2, dp2);
		Point rdp2 = rdp1.mirror(dp2);
		
		// add path
		mPath.moveTo(rsp1.x, rsp1.y);
		mPath.lineTo(rsp2.x, rsp2.y);
		// The two far corners are added nearest-first, so the edges of the four-point outline do
		// not cross each other.
		if ( rsp2.distanceTo(rdp2) < rsp2.distanceTo(rdp1) ) {
			mPath.lineTo(rdp2.x, rdp2.y);
			mPath.lineTo(rdp1.x, rdp1.y);
		} else {
			mPath.lineTo(rdp1.x, rdp1.y);
			mPath.lineTo(rdp2.x, rdp2.y);
		}
		mPath.close();
		
		{
			// Writes the input lines and the four corners to the debug log on every call.
			Log.d("signaturev", String.format("LineThick ( %f, %f ), ( %f, %f )", l1.p1.x, l1.p1.y, l1.p2.x, l1.p2.y));
			Log.d("signaturev", String.format("LineThin  ( %f, %f ), ( %f, %f )", l2.p1.x, l2.p1.y, l2.p2.x, l2.p2.y));
			Log.d("signaturev", String.format("( %f, %f ), ( %f, %f ), ( %f, %f ), ( %f, %f )",
					rsp1.x, rsp1.y, rsp2.x, rsp2.y, rdp2.x, rdp2.y, rdp1.x, rdp1.y));
		}
		
		return mPath;
	}
	
	/**
	 * Checks l1.p1 before l1.p2 and returns l1's own Point object, or null when no end point
	 * matches.
	 */
	private static Point findSamePoint(Line l1, Line l2) {
		if ( l1.p1.equals(l2.p1) ) {
			return l1.p1;
		} else if ( l1.p1.equals(l2.p2) ) {
			return l1.p1;
		} else if ( l1.p2.equals(l2.p1) ) {
			return l1.p2;
		} else if ( l1.p2.equals(l2.p2) ) {
			return l1.p2;
		}
		return null;
	}

}
