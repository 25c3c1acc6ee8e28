/*
 * A serializable record of one image's paths and id, plus the selection flag the grid toggles.
 */
package com.syrerel.rice.plugins.filemanager;

import java.io.Serializable;

public class ImageItem implements Serializable{
	public String imagePath;
	public String thumbnailPath;
	public String imageId;
	public boolean isSelected = false;
}
