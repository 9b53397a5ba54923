package com.welvobex.sslvpn.development.tool;

import android.content.Context;
import android.text.TextUtils;

import com.garvira.sportal.gateway.GatewayErrorText;
import com.welnenia.freerdpcore.application.GlobalApp;

/**
 * 网关错误码 → 提示文本。网关自定义的错误文本(GetCustomErrorAT 取得)优先，
 * 其次是 GatewayErrorText 的内置文本。
 */
public class XmlOperate {

    private XmlOperate() {
    }

    public static String getXmlData(Context context, int errcode) {
        Context app = context.getApplicationContext();
        if (app instanceof GlobalApp) {
            String custom = ((GlobalApp) app).errorCustom.get(errcode);
            if (!TextUtils.isEmpty(custom)) {
                return GatewayErrorText.formatErrMsg(errcode, custom, true);
            }
        }
        return GatewayErrorText.getErrMsg(errcode);
    }
}
