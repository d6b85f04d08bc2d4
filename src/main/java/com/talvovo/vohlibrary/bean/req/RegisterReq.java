/*
 * Same two string fields as LoginReq, account and token, each null until set; the class adds
 * nothing else over BaseReq.
 */
package com.talvovo.vohlibrary.bean.req;

/**
 * 注册请求（已弃用）：第三方账号与令牌。
 */
public class RegisterReq extends BaseReq {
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
