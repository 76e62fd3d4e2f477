/*
 * Wraps a native PDF builder loaded from the "ppharupdf" library. createPDFFile turns the native
 * int status into a boolean, and returns false outright if the library failed to load.
 */
package com.zenvetia.libharupdf;

public class ppPDF {
    private static boolean mLibLoadSuccess = false;
    /**
     * Returns true only when the library loaded and the native call returned 0; any nonzero status
     * means failure.
     */
    public boolean createPDFFile(String strPath, String[] files) {
        int nResult = 0;

        if(!mLibLoadSuccess) {
            return false;
        }

        nResult = createPDFonSignKing(strPath, files);

        if(nResult!=0) {
            return false;
        }
        else {
            return  true;
        }

    }//public boolean createPDFFile(String strPath, String[] files)

    private native int createPDFonSignKing(String strPath, String[] files);

    static {
        try {
            System.loadLibrary("ppharupdf");
            mLibLoadSuccess = true;
        }
        catch (UnsatisfiedLinkError e) {

            mLibLoadSuccess = false;
        }
        catch (Exception e) {

            mLibLoadSuccess = false;
        }
    }
}//public class ppPDF
