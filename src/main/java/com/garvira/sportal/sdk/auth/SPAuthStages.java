package com.garvira.sportal.sdk.auth;

/**
 * 认证状态
 */

public interface SPAuthStages {
	/**
	 * These values equal SPAuthSDKTask's private state constants and are compared against them
	 * directly.
	 */
	int STATE_CONNECTED = 1; // 起始阶段,已连接
	int STATE_AUTHEN_ONE = 2; // 第一步认证
	int STATE_SENT_CODE = 3; // 发送认证码
	int STATE_FINISHED = 4; // 认证完成
	int STATE_ERROR = 10; // 认证失败
}
