// Stand-in for NetEase NIM (com.netease.nimlib, not served): call parameters.
package com.netease.nimlib.sdk.avchat.model;

public class AVChatParameters {
    public static final Key<Integer> KEY_VIDEO_QUALITY = new Key<>("video_quality");

    public static final class Key<T> {
        public final String name;

        Key(String name) {
            this.name = name;
        }
    }
}
