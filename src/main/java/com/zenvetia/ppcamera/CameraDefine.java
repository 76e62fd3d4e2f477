/*
 * Shared constants for the camera image preview: codes for the touch mode, and the limits for
 * scale and finger distance (in pixels) that the pinch and double-tap zoom handling uses.
 */
package com.zenvetia.ppcamera;

public class CameraDefine {

    public static final class MULTI_TOUCH {
        public static final int NONE = 0;
        public static final int DRAG = 1;
        public static final int ZOOM = 2;
        public static final int BUTTON = 3;

    }

    /**
     * A double tap zooms to this factor.
     */
    public static final float IMAGE_SCALERATE = 2.0f;
    public static final float STANDARD_SCALE = 1f;
    public static final float MAX_SCALE = 4.f;
    public static final float MAX_HALF_SCALE = 2.f;
    public static final float MIN_SCALE = 1.f;

    public static final float MIN_DISTANCE = 10f;
    public static final float SENSOR_DISTANCE = 10f;

}
