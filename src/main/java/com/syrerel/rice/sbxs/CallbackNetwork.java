/*
 * Two outcomes are reported through it: success() carries no data and failse() carries only an
 * error message string.
 */
package com.syrerel.rice.sbxs;

/**
 * 网络提交结果回调
 */
public interface CallbackNetwork {
	void success();

	void failse(String errorMsg);
}
