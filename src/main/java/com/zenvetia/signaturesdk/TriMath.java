/*
 * Returns atan(deltaX/deltaY) in radians; zero deltaY gives π/2 (checked first, so both zero too),
 * zero deltaX gives 0.
 */
package com.zenvetia.signaturesdk;

public class TriMath {
	public static double calculateArcTangent(float deltaX, float deltaY) {

        if (deltaY == 0L) {
            return Math.toRadians(90);
        }

        if (deltaX == 0L) {
        	return Math.toRadians(0);
        }

        return Math.atan(deltaX / deltaY);
}
}
