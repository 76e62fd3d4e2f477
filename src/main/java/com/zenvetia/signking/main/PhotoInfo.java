package com.zenvetia.signking.main;

/**
 * Holds the three file paths derived from one photo's base name, plus the settings it was captured
 * with.
 */
public class PhotoInfo {
	// The file path for color photo 
	public String colorPath = "";
	
	// The file path for gray photo
	public String grayPath = "";
	
	// The file path for black and white photo 
	public String blackWhitePath = "";
	
	// The base filename of the photo files
	private String mFileName = "";
	
	// The photo angle which captured from
	public int angle = 0;
	
	// If there is light when taking a photo
	public boolean hasLight = false;
	
	// Indicate which color to create signature
	public int color = 0;
	
	// Constructor
	public PhotoInfo(String fileName) {
		// The paths are built once from fileName. For example, "img1" gives "img1_color.jpg",
		// "img1_gray.jpg" and "img1_blackWhite.jpg".
		mFileName = fileName;
		colorPath = mFileName + "_color.jpg";
		grayPath = mFileName + "_gray.jpg";
		blackWhitePath = mFileName + "_blackWhite.jpg";
	}
}
