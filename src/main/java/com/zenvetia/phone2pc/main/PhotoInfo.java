/*
 * Holds per-photo settings and three output paths built from one base path, so "p" gives
 * "p_color.jpg", "p_gray.jpg" and "p_blackWhite.jpg".
 */
package com.zenvetia.phone2pc.main;

public class PhotoInfo {
	
	public int angle = 0;
	public int color = 0;
	public boolean hasLight = false;
	private String mFileName = "";
	public String colorPath = "";
	public String grayPath = "";
	public String blackWhitePath = "";

	public PhotoInfo(String path) {
		mFileName = path;
		colorPath = path + "_color.jpg";
		grayPath = path + "_gray.jpg";
		blackWhitePath = path + "_blackWhite.jpg";
	}
}
