/*
 * Keeps the current OEM customization name and derives OEM-specific behavior from it. setOEMName
 * lowercases an incoming name and maps a few aliases to canonical names. It stores the result
 * through SPApplication, builds a JSON settings object for that OEM, and hands it to the native
 * layer as the sys_set_oem loopback command, either inline or on a new thread. Every isOEM_*
 * predicate reads the stored name back through oemName(), so a predicate reflects a change only
 * after setOEMName has stored it.
 */
package com.garvira.comm.app;

import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.jni.LibSecurePortal;
import com.garvira.sportal.jni.SPLibBridge;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPOEM {
	private static final String OEM_NONE = "";
	public static final String OEM_FINAL_GXCZ = "gxcz";
	public static final String OEM_ZSSZ = "zssz";
	public static final String OEM_LX_TAIZHOU = "lx_taizhou";
	public static final String OEM_QZMOBILE="qzmobile";
	public static final String OEM_DONGAO = "dongao";
	public static final String OEM_MAIN_CNTLS = "main_cntls";	
	public static final String OEM_BANK_JYGX = "jygx";
	private static final String OEM_MPOLICY_ZJ = "mpolicy.zj";
	private static final String OEM_PROCURATORATE_GX = "procuratorate.guangxi";
	public static final String OEM_TS_GUIZHOU = "ts_guizhou";
	private static final String OEM_BANKCOMM = "bankcomm";
	private static final String OEM_SINA = "sina";
	private static final String OEM_SINOPEC = "sinopec";
	private static final String OEM_GOV_XIANGYANG = "gov.xiangyang";

	public static String oemName() {
		return SPApplication.oemName();
	}

	public static synchronized void setOEMName(String oem) {
		setOEMName(oem, false);
	}
	public static synchronized void setOEMName(String oem, boolean runNow) {
		// Lowercasing with Locale.ENGLISH makes the result independent of the device locale; the
		// alias checks below and the case-sensitive prefix test in isOEM_Bankcomm rely on this
		// lowercase form.
		String oemValue = SPStringUtil.opt(oem).toLowerCase(Locale.ENGLISH);
		// An empty name changes nothing: nothing is stored and no native command is sent.
		if (oemValue.length() > 0) {
			if ("zsh_otp".equals(oemValue)) {
				oemValue = OEM_SINOPEC;
			} else if ("zjga".equalsIgnoreCase(oemValue)) {
				oemValue = OEM_MPOLICY_ZJ;
			} else if ("jtyh".equalsIgnoreCase(oemValue)) {
				oemValue = OEM_BANKCOMM;
			} else if (oemValue.startsWith("jtyh")) {
				oemValue = OEM_BANKCOMM + oemValue.substring(4);
			} else if ("xyzf".equalsIgnoreCase(oemValue)) {
				oemValue = OEM_GOV_XIANGYANG;
			}else if ("gxgj".equalsIgnoreCase(oemValue)) {
				oemValue = OEM_PROCURATORATE_GX;
			}
			else if ("zssz".equalsIgnoreCase(oemValue)) {
				oemValue = OEM_ZSSZ;
			}
			// Setting the name already in effect returns early, so the native libraries are not
			// loaded again and sys_set_oem is not re-sent.
			if (oemValue.equals(oemName())) {
				return;
			}
			// The name must be stored before the isOEM_* checks below, because they read oemName()
			// rather than oemValue.
			SPApplication.setOEMName(oemValue);

			final JSONObject json = new JSONObject();
			SPJSONUtil.put(json, "name", oemName());

			// At most one of these branches applies; any other OEM sends only its name.
			if (isOEM_Sinopec()) {
				SPJSONUtil.put(json, "vpn_host_ttl", "-1");
			} else if (isOEM_MPolicyZJ()) {
				SPJSONUtil.put(json, "no_tun_filter", "1");
				SPJSONUtil.put(json, "ssl_smx_global", "1");
				SPJSONUtil.put(json, "ssl_smx_cipher", "ECC-SM4-SM3");

				JSONArray msgs = new JSONArray();
				final JSONObject msg = new JSONObject();
				// The message goes to the native layer in the messages array, and the same text is
				// also registered in Java under the same code through GatewayErrorText.
				SPJSONUtil.put(msg, "errcode", "0x02000404");
				
				SPJSONUtil.put(msg, "cn", "证书信息错误，请联系网管人员");
				// same error code as the "errcode" entry above
				GatewayErrorText.putErrMsg(0x02000404, 
						"证书信息错误，请联系网管人员");
				msgs.put(msg);
				SPJSONUtil.put(json, "messages", msgs);
			} else if (isOEM_Bankcomm() || isOEM_jygx()) {
				SPJSONUtil.put(json, "vpn_host_ttl", "-1");
				SPJSONUtil.put(json, "dns_gateway", "1");
				SPJSONUtil.put(json, "match_domains", new JSONArray());
			} else if (OEM_MAIN_CNTLS.equalsIgnoreCase(oemValue)) {
				SPJSONUtil.put(json, "ssl_smx_global", "1");
				SPJSONUtil.put(json, "ssl_smx_cipher", "ECC-SM4-SM3");
			}
						

			// The final json object is captured here, and this runnable may run after setOEMName
			// has returned and released its class lock.
			Runnable runner = new Runnable() {
				@Override
				public void run() {
					if (isOEM_MPolicyZJ()) {
						// For MPolicy ZJ the five native libraries are loaded, then a 500 ms pause
						// follows, all before the OEM command is sent.
						LibSecurePortal.systemLoadLibrary("swskf");
						LibSecurePortal.systemLoadLibrary("safekey");
						LibSecurePortal.systemLoadLibrary("zdtoken_service_jni");
						LibSecurePortal.systemLoadLibrary("ZD_sdcard_api");
						LibSecurePortal.systemLoadLibrary("stdkeyapi");
						SPSystemUtil.sleepEx(500L);
					}
					SPLibBridge.loopbackExeCmdEx("sys_set_oem", json);
				}
			};
			// With runNow false the library loading and the native call run on a new thread, so
			// when this method returns the native side may not yet have the new settings.
			if (runNow)
				runner.run();
			else
				new Thread(runner).start();
		}
	}

	/**
	 * Loads the two xwalk native libraries only for the ts_guizhou OEM; for any other name it does
	 * nothing.
	 */
	public static void loadXwalkLibs() {
		if (isOEM_TS_GuiZhou()) {
			PLog.i("loadXwalkLibs: load library xwalkcore and xwalkdummy for OEM GuiZhou TS");
			LibSecurePortal.systemLoadLibrary("xwalkcore");
			LibSecurePortal.systemLoadLibrary("xwalkdummy");
		}
	}


	/**
	 * An empty name and "main" both count as having no OEM.
	 */
	public static boolean isOEM_None() {
		return TextUtils.isEmpty(oemName()) || "main".equalsIgnoreCase(oemName());
	}

	public static boolean isOEM_MPolicyZJ() {
		return OEM_MPOLICY_ZJ.equalsIgnoreCase(oemName());
	}

	public static boolean isOEM_Sina() {
		return OEM_SINA.equalsIgnoreCase(oemName());
	}

	public static boolean isOEM_Bankcomm() {
		// The prefix test also matches suffixed names produced by the jtyh mapping, such as
		// bankcomm_x.
		return OEM_BANKCOMM.equalsIgnoreCase(oemName()) || oemName().startsWith(OEM_BANKCOMM);
	}

	public static boolean isOEM_Sinopec() {
		return OEM_SINOPEC.equalsIgnoreCase(oemName());
	}
	public static boolean isOEM_ProcGuangxi() {
		return OEM_PROCURATORATE_GX.equalsIgnoreCase(oemName());
	}

	public static boolean isOEM_jygx() {
		return OEM_BANK_JYGX.equalsIgnoreCase(oemName());
	}

	/**
	 * Covers Bankcomm, including its suffixed names, and Sinopec.
	 */
	public static boolean isHostResolveOnce() {
		return isOEM_Bankcomm() || isOEM_Sinopec();
	}

	public static boolean isOEM_gxcz() {
		return OEM_FINAL_GXCZ.equalsIgnoreCase(oemName());
	}
	public static boolean isOEM_dongao() {
		return  OEM_DONGAO.equalsIgnoreCase(oemName());
	}
	public static boolean isOEM_lx_taizhou() {
		return  OEM_LX_TAIZHOU.equalsIgnoreCase(oemName());
	}

	public static boolean isOEM_TS_GuiZhou() {
		return OEM_TS_GUIZHOU.equalsIgnoreCase(oemName());
	}
}
