package com.zenvetia.signaturesdk;

import java.util.ArrayList;

public class Stroke {
	public boolean isUp = false;
	public ArrayList<Point> mPoints = new ArrayList<Point> (); 
	
	public Stroke() {
	}
	
	/**
	 * Copies the element references into this stroke's own list; a null argument throws
	 * NullPointerException.
	 */
	public Stroke(ArrayList<Point> points) {
		for (Point p : points) {
			mPoints.add(p);
		}
	}
	
	// Add a new point to the stroke.
	public void add(Point p) {
		if (mPoints != null) {
			mPoints.add(p);
		}
	}
	
	// Remove a point from the stroke.
	public void remove(Point p) {
		if (mPoints != null)
			mPoints.remove(p);
	}
}
