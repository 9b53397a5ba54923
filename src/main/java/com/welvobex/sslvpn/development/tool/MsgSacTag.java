/*
 * Integer message tags for the protocol: request types, error codes, password and SMS operations,
 * certificate status and access types. Alongside them sit the session ticket length and a
 * placeholder ticket string. The values must match what the other side sends, so they are only
 * compared, never computed. The one mutable field, changePasswdMask, is a shared static flag that
 * other code sets and reads.
 */
package com.welvobex.sslvpn.development.tool;

public class MsgSacTag {
     /**
      * The request tags from GET_PORTAL through HEART_BEAT are consecutive, each one above the
      * last.
      */
     public static final int GET_PORTAL = 33554946;
     public static final int LOGIN = 33554947;
     public static final int LOGIN_CHOICE = 33554948;
     public static final int GET_USERDATA = 33554949;
     public static final int PUT_HOSTBIND = 33554950;
     public static final int LOGOUT = 33554951;
     public static final int APPLY_SERVICE = 33554952;
     public static final int DELETE_SERVICE = 33554953;
     public static final int HEART_BEAT = 33554954;
    //error tags
     public static final int ERROR_CODE_SH_UNLOCK = 33555487;
     public static final int ERROR_CODE_CUSTOM_MSG = 33555627;
     public static final int ERROR_CODE_JTYH_FAIL_TIMES = 33555656;
    //password related
     public static final int PASSWORD_INIT = 33555482;
     public static final int PASSWORD_RESET = 33555484;
     public static final int PASSWORD_UPDATE = 33555486;
     public static final int PASSWORD_WILL_OVERDUE = 33555497;
     public static final int UPDATE_PASSWD = 33554446;
     public static final int UPDATE_PASSWD_JSON = 33554955;
     public static final int SMS_SEND = 33554956;
     public static final int SMS_VALIDATION = 33554957;
     public static final int SUB_AUTH = 33554958;
    //unlock
     public static final int ACCOUNT_UNLOCK = 33554970;
    //sac single login
     public static final int SAC_SINGLE_LOGIN = 33554486;
    //apply user cert status
     public static final int APPLY_USER_CERT = 1245199;
    //download user cert status
     public static final int DOWNLOAD_USER_CERT = 1245201;
     /**
      * The certificate tags use a separate, smaller range than the other tags.
      */
     public static final int DOWNLOAD_USER_CERT_STATUS = 1245216;
    //oem extra info
     public static final int MSG_OEM_EXTRA = 33554966;

    //power on host message
     public static final int WOL = 33554459;

    //proxy access
     public static final int PROXY_ACESS = 16777217;
    //network resources access
     public static final int NC_ACESS = 16777218;
    //prd resources
     public static final int PRD_DATA = 16777226;
    //session ticket length
     public static final int TICKETLEN = 32;
     /**
      * Its 64 characters are twice TICKETLEN, the length of a 32-byte ticket written as hex pairs.
      */
     public static final String NULL_TICKET = "0000000000000000000000000000000000000000000000000000000000000000";
    //if user need change password
     public static boolean changePasswdMask = false;

}
