/*
 * Names the four HTML documents that HtmlUiHelper can show in a dialog.
 */
package com.welvobex.secmobi.html;

public enum HtmlFileName {
    USER_LICENSE_AGREE_HTML, // 用户协议
    PRIVACY_POLICY_HTML, // 隐私政策

    PERSONAL_INFO_COLLECTION_LIST_HTML, // 个人信息收集清单
    THIRD_PARTY_SHARE_INFO_LIST_HTML // 个人信息第三方共享清单
}
