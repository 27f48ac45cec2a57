/*
 * Carries a requested size in through mWantWidth and mWantHeight, and the decoded image's size
 * back out through mWidth and mHeight. A wanted size counts only when both values are positive.
 */
package com.ixbera.foobar2000;

public class ImageLoadArgs {
	public int mWidth = 0, mHeight = 0, mWantWidth = 0, mWantHeight = 0;
	public static ImageLoadArgs createWithSize(int w, int h) {
		ImageLoadArgs temp = new ImageLoadArgs();
		temp.mWantHeight = h; temp.mWantWidth = w;
		return temp;
	}
	public static ImageLoadArgs create() {
		return new ImageLoadArgs();
	}
	public boolean haveWantedSize() {return mWantWidth > 0 && mWantHeight > 0;}
	public int getWidth() {return mWidth;}
	public int getHeight() {return mHeight;}
	public void setWantSize(int w, int h) {mWantWidth = w; mWantHeight = h;}
}
