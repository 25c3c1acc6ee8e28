/*
 * Holds one GIF frame's bitmap and delay, chained to the following frame through nextFrame.
 */
package com.syrerel.im.plugins;

import android.graphics.Bitmap;

/**
 * 描述：GIF 动画中的一帧
 */
public class GifFrame {
		
	public Bitmap image;
	public int delay;
	public GifFrame nextFrame = null;
	
	public GifFrame (Bitmap im, int del)
	{
		image = im;
		delay = del;	
	}
}
