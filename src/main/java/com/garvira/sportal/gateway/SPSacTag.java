/*
 * Holds the integer tag values that mark each gateway message type, plus a ticket length and a
 * shared static flag. GatewayReq takes one of these tags in its constructor and writes it into the
 * message with SacMsg.setTag, and GatewayOrgRsp prints such tags in hex. Most values use the
 * 0x0200 prefix. A few use 0x0100, and the cert entries are smaller six-digit hex values, so the
 * constants are not one single range.
 */
package com.garvira.sportal.gateway;

public class SPSacTag {
    public static final int NC_ACESS                    = 0x01000002;
    public static final int PROXY_ACESS                = 0x01000001;

    // sportal enhance
    public static final int PRD_DATA                    = 0x0100000A;
    public static final int GET_PORTAL                  = 0x02000202;
    public static final int LOGIN                       = 0x02000203;
    public static final int LOGIN_CHOICE                = 0x02000204;

    public static final int GET_USERDATA                = 0x02000205;
    public static final int PUT_HOSTBIND                = 0x02000206;
    public static final int LOGOUT                      = 0x02000207;
    public static final int APPLY_SERVICE               = 0x02000208;
    public static final int DELETE_SERVICE              = 0x02000209;
    public static final int HEART_BEAT                  = 0x0200020A;
    public static final int SMS_SEND                    = 0x0200020C;
    public static final int SMS_VALIDATION              = 0x0200020D;

    public static final int SUB_AUTH                    = 0x0200020E;
    public static final int MSG_OEM_EXTRA               = 0x02000216;

    /**
     * These lack the 0x0200 prefix of the group above, so a range check on the high byte would not
     * cover them.
     */
    public static final int APPLY_USER_CERT             = 0x13000F;
    public static final int DOWNLOAD_USER_CERT          = 0x130011;
    public static final int DOWNLOAD_USER_CERT_STATUS   = 0x130020;

    // outer service
    public static final int SAC_SINGLE_LOGIN = 0x02000036;
    
    // password flag
    public static final int PASSWORD_INIT             = 0x0200041A;
    public static final int PASSWORD_RESET            = 0x0200041C;
    public static final int PASSWORD_UPDATE           = 0x0200041E;
    public static final int PASSWORD_WILL_OVERDUE     = 0x02000429;

    // modify passwd
    public static final int UPDATE_PASSWD               = 0x0200000E;
    public static final int UPDATE_PASSWD_JSON          = 0x0200020B;
    public static final int ACCOUNT_UNLOCK              = 0x0200021A;

    public static final int ERROR_CODE_CUSTOM_MSG       = 0x020004AB;
    public static final int ERROR_CODE_JTYH_FAIL_TIMES  = 0x020004C8;
    public static final int ERROR_CODE_SH_UNLOCK        = 0x0200041F;

    /**
     * A length in units that the shown code does not use.
     */
    public static final int TICKETLEN = 32;

    /**
     * The only member that is not final. Being static, it is shared by all users, and any code may
     * change it.
     */
    public static boolean changePasswdMask = false;

    public static final int WOL = 0x0200001B;
}
