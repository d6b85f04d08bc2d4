/*
 * Login reply parsed in ComModel.loginModel: the session is stored in Global for later requests,
 * and the id/token pair is used for the IM login.
 */
package com.talvovo.vohlibrary.bean.resp;

import java.io.Serializable;

public class LoginResp implements Serializable{
    private String session;//用户SESSION(每次 请求都需要带上参数)
    private String nimId;
    private String nimToken;

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getNimId() {
        return nimId;
    }

    public void setNimId(String nimId) {
        this.nimId = nimId;
    }

    public String getNimToken() {
        return nimToken;
    }

    public void setNimToken(String nimToken) {
        this.nimToken = nimToken;
    }
}
