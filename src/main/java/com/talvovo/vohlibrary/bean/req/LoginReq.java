/*
 * Mutable BaseReq subclass holding two strings, both null until their setters run; it has the same
 * shape as RegisterReq.
 */
package com.talvovo.vohlibrary.bean.req;

/**
 * 登入请求：第三方账号与令牌。
 */
public class LoginReq extends BaseReq {
    private String account;
    private String token;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
