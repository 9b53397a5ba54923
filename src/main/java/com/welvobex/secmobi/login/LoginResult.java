/*
 * Carries the outcome of a login attempt: an integer code where 0 means success, a message,
 * optional detail text and a typed payload. markAsOk turns a result into a success by setting code
 * 0 and the message "Ok", leaving detail and data as they were.
 */
package com.welvobex.secmobi.login;

public class LoginResult<T> {
    /**
     * Starts at -1, so a result counts as failed until a code of 0 is set.
     */
    public int code = -1;
    public String msg = "";
    public String detail = "";
    public T data = null;

    public LoginResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public LoginResult(int code, String msg, String detail) {
        this.code = code;
        this.msg = msg;
        this.detail = detail;
    }

    public void setData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }


    public boolean isOk() {
        return code == 0;
    }

    public boolean isLoginSuccessful() {
        return isOk();
    }

    public void markAsOk() {
        this.code = 0;
        this.msg = "Ok";
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LoginResult{");
        // The code is printed under the label errorCode even when it is 0.
        sb.append("errorCode=").append(code);
        sb.append(", errorMsg='").append(msg).append('\'');
        sb.append(", detail='").append(detail).append('\'');
        sb.append(", data=").append(data);
        sb.append('}');
        return sb.toString();
    }
}
