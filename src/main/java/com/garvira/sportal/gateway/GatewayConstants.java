/*
 * Names the string keys used for gateway result fields: result code, error code and message, SAC
 * message id and tag, and the original response type, JSON and text.
 */
package com.garvira.sportal.gateway;

/**
 * 常量定义 <br/>
 *
 */
public interface  GatewayConstants {

    String EXTRA_RESULT_CODE = "result_code";
    String EXTRA_ERRCODE = "errcode";
    String EXTRA_ERRMSG = "errmsg";
    String EXTRA_SP_SAC_MSG_ID = "sp_sac_msg_id";
    String EXTRA_MSG_SAC_TAG = "msg_sac_tag";
    String EXTRA_RSP_TYPE = "org_rsp_type";
    String EXTRA_ORG_RSP_JSON = "org_rsp_json";
    String EXTRA_ORG_RSP_STR = "org_rsp_str";

}
