// Stand-in for NetEase NIM (com.netease.nimlib, not served): a custom notification between accounts.
package com.netease.nimlib.sdk.msg.model;

public class CustomNotification {
    private final String content;

    public CustomNotification(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
