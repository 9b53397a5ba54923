/*
 * Turns numeric gateway error codes into Chinese display text, optionally prefixed with the code
 * in eight-digit hex. All codes share one static SparseArray that is filled lazily by init on the
 * first lookup or insert, and the two synchronized methods are the only paths into it. Codes are
 * stored and looked up with the sign bit cleared, so a negative code and its positive counterpart
 * share one entry. A global flag decides whether getErrMsg prefixes the hex code and whether
 * formatErrMsg uses a bracket template or the JSON form from SPErrorUtil.
 */
package com.garvira.sportal.gateway;

import android.text.TextUtils;
import android.util.SparseArray;

import com.garvira.PLog;
import com.garvira.comm.utils.SPErrorUtil;
import com.garvira.comm.utils.SPStringUtil;

import java.util.Locale;

@SuppressWarnings("unused")
public class GatewayErrorText {

	/**
	 * These match keys that init loads, e.g. SP_ERR_USERNAME_OR_PASSWORD_ERROR (0x2000405) looks
	 * up the wrong username or password text.
	 */
	public static final int SP_AUTH_LIST_NULL = 0x2000432;
	public static final int SP_ERR_INVALID_AUTH_SERVER = 0x2000402;
	public static final int SP_ERR_USER_SESSION_INVALID = 0x2000404;
	public static final int SP_ERR_USERNAME_OR_PASSWORD_ERROR = 0x2000405;
	public static final int SP_ERR_CERT_INVALID = 0x2000433;

	/** 同步密码返回错误码 */
	public static final int SP_ERR_NEED_INITIALIZE_PASSWORD_INI = 0x200041A;
	/**
	 * The string form equals the int rendered with %08X, so 0x200041A becomes "0200041A"; the same
	 * holds for the change-password pair below.
	 */
	public static final String SP_ERR_NEED_INITIALIZE_PASSWORD_STR = "0200041A";
	public static final int SP_ERR_NEED_CHANGE_PASSWORD_INT = 0x200041E;
	public static final String SP_ERR_NEED_CHANGE_PASSWORD_STR = "0200041E";

	/** SSL证书错误码 */
	public static final int SP_ERR_SSL_FINGERPRINT = 0xF0000F0;
	public static final int SP_ERR_SSL_SM2_SDCARD = 0xF0000F1;
	public static final int SP_ERR_SSL_SM2_CONTAINER = 0xF0000F2;
	public static final int SP_ERR_SSL_SM2_PIN = 0xF0000F3;
	public static final int SP_ERR_SSL_SM2_KEY = 0xF0000F4;
	/** 公共错误码 */
	public static final int SP_ERR_AUTH_CHAIN = 0XF0000E0;
	/**
	 * Decimal 536870911 is 0x1FFFFFFF, the key init maps to the device network settings text.
	 */
	public static final int SP_ERR_NETWORK_SETTING_UNAVAILABLE = 536870911;

	/**
	 * init has no entry for this code, so getErrMsg returns the caller's default or the
	 * unknown-error text.
	 */
	public static final int SP_INFO_NEEDS_PROTECT = 0xF100001;

	/**
	 * The code is fixed in the bracket-without-space layout of ERR_MSG_FMT and is kept even when
	 * sWithErrorCode is false.
	 */
	private static final String SP_ERR_CHANGE_PASSWORD_USER_SESSION_INVALID_MSG = "[02000404]" +
			"请在登录成功后再修改密码";

	public static String getChangePasswordUserSessionInvalidMsg() {
		return SP_ERR_CHANGE_PASSWORD_USER_SESSION_INVALID_MSG;
	}

	/**
	 * Both templates take the code then the text; with 0x2000405 they give "[02000405]text" or
	 * "[02000405] text".
	 */
	static final String ERR_MSG_FMT = "[%08X]%s";
	static final String ERR_MSG_GAP_FMT = "[%08X] %s";

	/**
	 * Read by getErrMsg and both formatErrMsg overloads, and changed only through
	 * setWithErrorCode.
	 */
	private static boolean sWithErrorCode = true;

	/**
	 * Keys are always stored with the sign bit cleared; a later put on an existing key replaces
	 * its text.
	 */
	private static SparseArray<String> MSG_CN = new SparseArray<String>();

	/**
	 * 只是工具类
	 */
	private GatewayErrorText() {
	}

	/**
	 * 根据错误码获得错误信息
	 * 
	 * @param msgid
	 */
	public static String getErrMsg(int msgid) {
		// A null default means an unmapped code falls back to the built-in unknown-error text.
		return getErrMsg(msgid, null);
	}

	/**
	 * 根据错误码获得错误信息，当错误码找不到时，使用默认值
	 * 
	 * @param msgid
	 * @param defaultMsg
	 *            找不到时替换的给定文本
	 */
	public static synchronized String getErrMsg(int msgid, String defaultMsg) {
		// A zero code skips the map entirely, including the lazy init, and returns the empty
		// string.
		String result = "";
		if (msgid != 0) {
			// Built-in texts load only while the map is empty; putErrMsg loads them first as well,
			// so a custom text never keeps them out.
			if (MSG_CN.size() < 1) {
				init();
			}
			// 去掉msgid的符号位
			msgid = msgid & (0xFFFFFFFF >>> 1);
			result = MSG_CN.get(msgid);
			if (result != null) {
				// A mapped text always wins over the caller's default.
				defaultMsg = result;
			} else if (TextUtils.isEmpty(defaultMsg)) {
				// Empty counts as missing, so "" and null both yield the unknown-error text.
				defaultMsg = "未知错误";
			}
			if (isWithErrorCode()) {
				// Locale.ENGLISH keeps the hex digits ASCII; the prefix carries a trailing space,
				// so 0x2000405 gives "[02000405] " followed by its text.
				defaultMsg = String.format(Locale.ENGLISH, "[%08X] ", msgid) + defaultMsg;
			}

			result = defaultMsg;
		}
		return result;
	}

	/**
	 * Unlike getErrMsg, neither the map nor sign masking is used here; the caller supplies the
	 * text directly.
	 */
	public static String formatErrMsg(int msgid, String msg, boolean contains_space) {
		if (isWithErrorCode()) {
			// contains_space picks "[%08X] %s" over "[%08X]%s".
			String template = contains_space ? GatewayErrorText.ERR_MSG_GAP_FMT : GatewayErrorText.ERR_MSG_FMT;
			return SPStringUtil.formatString(template, msgid, msg);
		} else {
			// With codes turned off, the code and text go to SPErrorUtil's JSON formatter instead
			// of a bracket template.
			return SPErrorUtil.formatErrorJsonString(msgid, msg);
		}
	}

	public static String formatErrMsg(int msgid, String msg) {
		// Defaults to the template without a space after the bracket.
		return formatErrMsg(msgid, msg, false);
	}

	/**
	 * 是否带着msgid输出
	 */
	public static void setWithErrorCode(boolean val) {
		// Logged at warning level since the flag changes output for every later call.
		PLog.w("setWithErrorCode: update withErrorCode=%b", val);
		sWithErrorCode = val;
	}

	public static boolean isWithErrorCode() {
		return sWithErrorCode;
	}

	/**
	 * 增加错误文本，如果原文本中已经存在，则替换成新文本，错误码可以接符号位
	 * 
	 * @param msgid
	 * @param msg
	 */
	public static synchronized void putErrMsg(int msgid, String msg) {
		// The log shows the code before masking, so the logged hex may still have its top bit set.
		PLog.i("putErrMsg: add or update msgid=%08X, msgtxt=%s", msgid, msg);
		msgid = msgid & (0xFFFFFFFF >>> 1);
		// Built-in texts load before the insert, so a custom text added first is not lost to a
		// later init and can override a built-in one.
		if (MSG_CN.size() < 1) {
			init();
		}
		// Stored under the masked key, so lookups with either sign reach it.
		MSG_CN.put(msgid, msg);
	}

	/**
	 * 初始化中文错误文本
	 * */
	private static void init() {
		// Runs only while the map is empty and always under the lock of one of the synchronized
		// callers; every key is non-negative, matching the masked lookup, and where a key is put
		// twice the later text is the one kept.
		MSG_CN.put(0x0F0000E0, "不支持的串联认证");
		MSG_CN.put(0x11000400, "不是有效的SecID二维码");
		MSG_CN.put(0x0F110003, "需要短信验证码");
		MSG_CN.put(0x0F110004, "需要邮件验证码");
		MSG_CN.put(0x0F110005, "需要修改登录密码");
		MSG_CN.put(0x0F110008, "泽云ID认证失败");

		MSG_CN.put(0x0F0000F0, "服务器SSL证书不匹配");
		MSG_CN.put(0x0F0000F1, "初始化国密TF加密卡失败");
		MSG_CN.put(0x0F0000F2, "初始化国密TF加密卡失败:容器错误");
		MSG_CN.put(0x0F0000F3, "初始化国密TF加密卡失败:PIN码错误");
		MSG_CN.put(0x0F0000F4, "初始化国密TF加密卡失败:读取证书或签名失败");

		MSG_CN.put(0x7FFFFFFF, "网络故障或服务端内部错误，请重新连接或联系管理员");
		MSG_CN.put(0x0F000010, "服务器错误");
		MSG_CN.put(0x0FFFFFFF, "网络故障，请重新连接或联系管理员");
		MSG_CN.put(0x0F000011, "运营商网络禁止登录");
		MSG_CN.put(0x1FFFFFFF, "网络连接异常，请检查设备网络设置");

		MSG_CN.put(0x0F020001, "NC 连接 SSLVPN 服务器失败");
		MSG_CN.put(0x0F020002, "NC 与 SSLVPN 服务器握手失败");
		MSG_CN.put(0x0F020003, "NC 创建虚拟网卡失败");
		MSG_CN.put(0x0F0000F0, "服务器SSL证书不匹配");
		MSG_CN.put(0x0F020005, "服务器的NC配置无效（无NC应用）");
		MSG_CN.put(0x0F020004, "启动 NC Service 失败");

		MSG_CN.put(0x0100040D, "网关服务已关闭，请联系管理员");
		MSG_CN.put(0x0100040F, "服务授权失败");
		MSG_CN.put(0x01000410, "不能连接到应用服务器");
		MSG_CN.put(0x4FD, "HA 同步失败");

		MSG_CN.put(0x02000401, "无效认证协议");
		MSG_CN.put(0x02000402, "无效认证服务器");
		MSG_CN.put(0x02000403, "无效的用户组");
		MSG_CN.put(0x02000404, "无效用户，请重新登录");
		MSG_CN.put(0x02000405, "用户名或密码错误");
		MSG_CN.put(0x02000406, "无效服务信息");
		MSG_CN.put(0x02000407, "无效命令");
		MSG_CN.put(0x02000408, "无效 AAPP");
		MSG_CN.put(0x02000409, "无效 AACR");
		MSG_CN.put(0x0200040a, "访问控制策略不允许用户从该源地址登录");
		MSG_CN.put(0x0200040b, "无效终端安全策略");
		MSG_CN.put(0x0200040c, "无效检查规则");
		MSG_CN.put(0x0200040d, "无效接口");
		MSG_CN.put(0x0200040e, "无效会话");
		MSG_CN.put(0x0200040f, "管理限制");
		MSG_CN.put(0x02000410, "无效口令");
		MSG_CN.put(0x02000411, "用户被锁定");
		MSG_CN.put(0x02000412, "VC访问控制策略无效");
		MSG_CN.put(0x02000413, "该账号已开启硬件绑定功能，请使用允许的硬件设备进行登录");
		MSG_CN.put(0x02000414, "注册用户失败");
		MSG_CN.put(0x02000415, "用户重绑定间隔时间错误");
		MSG_CN.put(0x02000416, "用户没有权限再次绑定，不能登入");
		MSG_CN.put(0x02000417, "条件失败");
		MSG_CN.put(0x02000418, "新旧密码不允许相同");
		MSG_CN.put(0x02000419, "密码强度不符合要求");

		MSG_CN.put(0x0200041a, "密码需要初始化");
		MSG_CN.put(0x0200041b, "验证旧密码失败");
		MSG_CN.put(0x0200041e, "要求首次登录修改密码或密码已过期");
		MSG_CN.put(0x0200041f, "AD 账户密码过期");
		MSG_CN.put(0x02000421, "系统发送短信失败");
		MSG_CN.put(0x02000420, "手机号码不存在");
		MSG_CN.put(0x02000422, "短信密码错误");
		MSG_CN.put(0x02000424, "证书错误");
		MSG_CN.put(0x02000425, "系统失败");
		MSG_CN.put(0x02000426, "系统组件正在初始化，请稍候");
		MSG_CN.put(0x02000427, "不允许重复登录");
		MSG_CN.put(0x02000428, "该用户不允许修改密码或用户信息");
		MSG_CN.put(0x02000429, "密码即将过期");
		MSG_CN.put(0x0200042a, "远程认证服务器不允许修改密码");
		MSG_CN.put(0x0200042b, "AD用户帐号过期");
		MSG_CN.put(0x0200042c, "AD用户被锁定");
		MSG_CN.put(0x0200042d, "AD帐号被禁用");
		MSG_CN.put(0x0200042e, "帐号被禁用");
		MSG_CN.put(0x0200042f, "无效的用户");
		MSG_CN.put(0x02000438, "IP分配失敗");

		MSG_CN.put(0x20004dc, "用户还未获取短信密码");
		MSG_CN.put(0x20004dd, "用户密码超时");
		MSG_CN.put(0x20004de, "用户密码错误");

		MSG_CN.put(0x2000430,
				"认证失败，账号未激活，单位内网请访问： https://ids.portal.example  ，\n单位外网请访问：https://uids.portal.example 激活。谢谢！");
		MSG_CN.put(0x2000432, "无效的接入门户配置");

		MSG_CN.put(0x2000433, "无效的证书");
		MSG_CN.put(0x2000434, "在线用户数超出用户许可限制");
		MSG_CN.put(0x2000435, "在线会话数超出并发会话许可限制");
		MSG_CN.put(0x2000436, "不允许的登录方式");
		MSG_CN.put(0x2000437, "不在允许的时间范围");

		MSG_CN.put(0x200043a, "动态口令无效");
		MSG_CN.put(0x200043b, "超过最大共享用户数限制");

		MSG_CN.put(0x200043c, "验证码发送失败");
		MSG_CN.put(0x200043d, "验证失败，请重试");

		MSG_CN.put(0x200043e, "审批短信已发送，请继续等待审批人回复");
		MSG_CN.put(0x200043f, "审批超时，您可以重新登录等待审批");
		MSG_CN.put(0x2000440, "审批人已经拒绝您的请求");
		MSG_CN.put(0x2000441, "认证未通过");
		MSG_CN.put(0x2000442, "业务名重复");
		MSG_CN.put(0x2000443, "业务超过最大限制");

		MSG_CN.put(0x2000448, "移动终端越狱后禁止访问");
		MSG_CN.put(0x2000449, "移动终端ROOT后禁止访问");
		MSG_CN.put(0x200044a, "移动终端病毒扫描不安全禁止访问");
		MSG_CN.put(0x200044b, "移动终端被管理员禁止访问");

		MSG_CN.put(0x200044d, "外部MDM终端检查不合规禁止登录");
		MSG_CN.put(0x4000401, "不允许使用 SSL version 2");
		MSG_CN.put(0x4000402, "套接字数据传输错误");
		MSG_CN.put(0x4000403, "SSL 协议错误");
		MSG_CN.put(0x4000404, "获取证书失败");
		MSG_CN.put(0x4000405, "证书签名无效");
		MSG_CN.put(0x4000406, "CRL 签名无效");
		MSG_CN.put(0x4000407, "证书不在有效期");
		MSG_CN.put(0x4000408, "证书已经过期");
		MSG_CN.put(0x4000409, "证书的“不能早于”字段包含无效时间");
		MSG_CN.put(0x400040a, "证书的“不能晚于”字段包含无效时间");
		MSG_CN.put(0x400040b, "证书已经被吊销");
		MSG_CN.put(0x400040c, "SSL 创建失败");
		MSG_CN.put(0x400040d, "不允许转发");
		MSG_CN.put(0x4000410, "连接应用服务器失败");

		MSG_CN.put(0x4000516, "登录失败");
		MSG_CN.put(0x4000517, "因为授权不通过而失败");
		MSG_CN.put(0x4000518, "因为用户取消了操作而失败");
		MSG_CN.put(0x4000519, "因为连接中断而失败");
		MSG_CN.put(0x400051a, "因为会话中止而失败");

		MSG_CN.put(0x600040D, "旧密码无效");
		MSG_CN.put(0x1040E, "密码长度错误");
		MSG_CN.put(0x10410, "修改密码失败");
		MSG_CN.put(0x1055D, "无权修改密码");
		MSG_CN.put(0x1055E, "远程服务器拒绝服务");
		MSG_CN.put(0x1055F, "修改远程认证服务器用户密码失败，其它原因。");
		MSG_CN.put(0x10560, "未知错误");
		MSG_CN.put(0x600041F, "新口令和旧口令相同");
		MSG_CN.put(0x10535, "无效的口令");
		MSG_CN.put(0x1052E, "密码长度非法");
		MSG_CN.put(0x6000410, "没有更多的数据");

		MSG_CN.put(0x1000401, "VPN代理不在线");

		MSG_CN.put(0x2000450, "设备破解");
		MSG_CN.put(0x2000451, "需要扫描病毒");
		MSG_CN.put(0x2000452, "有病毒");
		MSG_CN.put(0x2000453, "用户已绑定其他终端，请联系管理员修改");
		MSG_CN.put(0x2000454, "禁止动态口令");
		MSG_CN.put(0x2000455, "最大Token限制");
		MSG_CN.put(0x200045C, "动态口令错误");
		MSG_CN.put(0x200045D, "账号不存在");
		MSG_CN.put(0x200045E, "当前动态口令已使用过，请输入新口令");
		MSG_CN.put(0x200045F, "动态口令连续失败次数过多，请输入新口令");
		MSG_CN.put(0x2000460, "动态口令验证内部错误");
		MSG_CN.put(0x20005f4, "系统内姓名重复，请使用手机号登录");
		MSG_CN.put(0x200044f,
				"登录拒绝，第三方设备管理器状态检测失败");
		MSG_CN.put(0x20005f4, "密码需要强制修改，单位内网请访问:" +
				" https://ids.portal.example ，\n" +
				" 单位外网请访问: https://uids.portal.example 激活。谢谢！");
		MSG_CN.put(0x20005f5, "" +
				"1.用户名错误\n" +
				" 2.您输入的可能是被禁用或未绑定的AD普通账号(不支持AD业务账号、系统账号)，请联系管理员\n" +
				" 3.可能您没有同步AD账号密码，单位内网请访问： https://ids.portal.example/ ，单位外网请访问： https://uids.portal.example 忘记密码 功能重置您的密码。");

		MSG_CN.put(0x11000401, "服务器错误");
		MSG_CN.put(0x11000402, "服务关闭");
		MSG_CN.put(0x11000403, "根据当前动作显示");
		MSG_CN.put(0x11000404, "无效令牌。到登录界面？");
		MSG_CN.put(0x11000405, "服务器错误");
		MSG_CN.put(0x11000406, "无效用户");
		MSG_CN.put(0x11000407, "越狱设备禁止访问");
		MSG_CN.put(0x11000408, "登录失败。到登录界面？");
		MSG_CN.put(0x11000409, "设备杀毒失败");
		MSG_CN.put(0x1100040a, "发送短信失败");
		MSG_CN.put(0x1100040b, "发送邮件失败");
		MSG_CN.put(0x1100040c, "验证码错误或失效");
		MSG_CN.put(0x1100040d, "验证码错误或失效");
		MSG_CN.put(0x1100040e, "设备绑定失败");
		MSG_CN.put(0x1100040f, "直接到登录界面");
		MSG_CN.put(0x11000410, "登录失败。到登录界面？");
		MSG_CN.put(0x11000411, "设备绑定失败");
		MSG_CN.put(0x11000412, "设备未绑定");
		MSG_CN.put(0x11000413, "设备被禁止");
		MSG_CN.put(0x11000414, "备份服务关闭");
		MSG_CN.put(0x11000415, "这个错误不给SecID");
		MSG_CN.put(0x11000416, "无效二维码");

		MSG_CN.put(0x11000420, "用户设备绑定数已达上限");
		MSG_CN.put(0x11000421, "许可使用数已达上限");
		MSG_CN.put(0x11000422, "用户被锁定");
		MSG_CN.put(0x11000423, "用户被禁止");
		MSG_CN.put(0x11000424, "访问控制策略不允许用户从该源地址登录 ");
		MSG_CN.put(0x11000425, "验证旧密码失败");

		MSG_CN.put(0x11000452, "解绑设备失败");
		MSG_CN.put(0x1100048f, "认证服务器不匹配，请切换认证服务器");
		MSG_CN.put(0x1100048f, "认证服务器不匹配，请切换认证服务器");

		MSG_CN.put(0x20005f8, "您的密码已经过期，请登录统一身份自助服务修改密码后重试！");

	}

}
