/*
 * A LoginResult whose data payload is a String; it adds only the two constructors.
 */
package com.welvobex.secmobi.login;

public class LoginResultCommon extends LoginResult<String> {

    public LoginResultCommon(int code, String msg) {
        super(code, msg);
    }

    public LoginResultCommon(int code, String msg, String detail) {
        super(code, msg, detail);
    }
}
