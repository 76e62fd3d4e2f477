/*
 * Java bindings to the native SignatureLibrary: every method is native and runs inside the library
 * loaded when this class is first used. Touch points go in through touchBegin, touchMove and
 * touchEnd, and getDrawStrokes writes SDHStroke results into the list it is given.
 */
package com.zenvetia.signaturesdk;

import java.util.ArrayList;

public class SignatureLibrary {

    static {
        // Runs once, when the class is initialized, before any native method can be called.
        System.loadLibrary("SignatureLibrary");
    }

    public static native void initializePPSDH(int minimumPointsNumber);

    public static native void setStrokeWidth(int flag);

    public static native void touchBegin(float x, float y);

    public static native void touchMove(float x, float y);

    public static native void touchEnd(float x, float y);

    public static native void getDrawStrokes(ArrayList<SDHStroke> strokeList);

}
