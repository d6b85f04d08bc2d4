/*
 * Base fields sent with every API request: platform source, the session and version code copied
 * from Global when the object is created, a channel and a timestamp. PartyHttpTool reads these
 * getters by reflection for both the signature and the form parameters, so renaming a getter
 * changes the field name sent.
 */
package com.talvovo.vohlibrary.bean.req;

import com.talvovo.vohlibrary.value.Global;

import java.io.Serializable;

public class BaseReq implements Serializable{
    private int sys = 0;//来源（0：android，1：ios, 2:v2web）
    /**
     * Copied once at construction, so a request built before login keeps whatever session Global
     * held at that moment.
     */
    private String session = Global.session;//接口的session
    private String verCode = Global.versionCode;
    private int channel = 1;        //渠道(1官网)
    /**
     * Also sent as the curTime header and mixed into the checksum, so any override must happen
     * before postObject is called.
     */
    private long posttime= System.currentTimeMillis();

    public long getPosttime() {
        return posttime;
    }

    public void setPosttime(long posttime) {
        this.posttime = posttime;
    }

    public int getSys() {
        return sys;
    }

    public void setSys(int sys) {
        this.sys = sys;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getVerCode() {
        return verCode;
    }

    public void setVerCode(String verCode) {
        this.verCode = verCode;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }
}
