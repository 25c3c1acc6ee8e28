/*
 * Holds one image folder: its name, its count and its images.
 */
package com.syrerel.rice.plugins.filemanager;

import java.util.List;

public class ImageBucket {
  public int count = 0;
  public String bucketName;
  public List<ImageItem> imageList;
  
}
