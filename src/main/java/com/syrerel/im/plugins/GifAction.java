package com.syrerel.im.plugins;

/**
 * 描述：下载-监听-更换网络上的GIF图片
 */
public interface GifAction{
	/**
	 * 回调
	 * @param parseStatus
	 * @param frameIndex
	 */
	public void parseOk(boolean parseStatus,int frameIndex);
	
}
