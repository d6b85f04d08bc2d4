// Stand-in for NetEase NIM (com.netease.nimlib, not served): the options NIMClient.init reads.
package com.netease.nimlib.sdk;

public class SDKOptions {
    public String appKey;
    public String sdkStorageRootPath;
}
