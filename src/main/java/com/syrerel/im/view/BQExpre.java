/*
 * Shows expression codes in chat text as images, using the pattern ChatView.ADMS_CRM_ZZ for every
 * call.
 */
package com.syrerel.im.view;

import android.content.Context;
import android.text.SpannableString;

import com.syrerel.im.plugins.ExpressionUtil;

/**
 * 表情显示：按聊天界面的表情规则转换文本
 */
public class BQExpre {

	public static SpannableString getExpressionString(Context context, String text) {
		return ExpressionUtil.getExpressionString(context, text, ChatView.ADMS_CRM_ZZ);
	}
}
