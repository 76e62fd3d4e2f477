/*
 * A point with coordinates, optional pressure and time stamps, and touch flags. It offers
 * distance, velocity, rotation about a center and mirroring through a center. Equality compares
 * only x and y, and exactly.
 */
package com.zenvetia.signaturesdk;

import android.util.Log;

public class Point {
    public float x;
    public float y;
    public long time;
    public float pressure;
    public boolean isUp = false;
    public boolean isDown = false;
    public byte dx;
    public byte dy;

    public Point (float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Point (float x, float y, float pressure, long time) {
        this.x = x;
        this.y = y;
        this.pressure = pressure;
        this.time = time;
    }

    public float distanceTo(Point another) {
        float dx = this.x - another.x;
        float dy = this.y - another.y;
        float distance = (float) Math.sqrt((dx * dx + dy * dy));
        // Every call writes the distance to the debug log.
        log("distance = " + distance);
        
        return distance;
    }

    public float velocityFrom(Point previousPoint) {
        // The distance divided by the time difference in float math. Equal time stamps give
        // Infinity, or NaN when the points also coincide.
        return this.distanceTo(previousPoint) / (this.time - previousPoint.time);
    }

    /**
     * Math.cos and Math.sin take radians. For example, (1,0) rotated by pi/2 about the origin
     * gives roughly (0,-1).
     */
    public Point rotate(double degree, Point center) {
    	double c = Math.cos(degree);
    	double s = Math.sin(degree);
    	float dx = this.x - center.x;
    	float dy = this.y - center.y;
    	float rx = (float) (dx * c + dy * s + center.x);
    	float ry = (float) (dx * -1 * s + dy * c + center.y);
    	return new Point(rx, ry);
    }
    
    /**
     * The point reflected through center; for example, (3,4) through (5,5) gives (7,6).
     */
    public Point mirror(Point center) {
    	float mx = (center.x * 2f) - this.x;
    	float my = (center.y * 2f) - this.y;
    	return new Point(mx, my);
    }

    @Override
    public boolean equals(Object o) {
    	// Only x and y take part in the comparison; time, pressure and flags are ignored.
    	if ( o instanceof Point ) {
    		Point p = (Point) o;
    		if ( p.x == this.x && p.y == this.y ) {
    			return true;
    		}
    	}
    	return false;
    }
    
    private void log(String output) {
        Log.d("Point", output);
    }

}
