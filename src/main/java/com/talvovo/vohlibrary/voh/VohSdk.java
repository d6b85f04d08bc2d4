/*
 * Static entry points that set up and tear down the NetEase IM client. init stores the app key,
 * builds SDK options with a log storage path under external storage and starts NIMClient without
 * login info. logOut clears the shared Global session fields, then logs out of the IM service.
 */
package com.talvovo.vohlibrary.voh;

import android.content.Context;
import android.os.Environment;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.auth.AuthService;
import com.talvovo.vohlibrary.utils.LogSetNative;
import com.talvovo.vohlibrary.value.Global;

public class VohSdk {

    /**
     * VohSdk init
     * @param context
     * @param appKey
     */
    public static void init(Context context, String appKey) {
        Global.appKey = appKey;
        SDKOptions options = new SDKOptions();
        // Example: a package named app.demo gives <external storage>/app.demo/nim/log, and the
        // same path is kept in Global.filePath.
        Global.filePath = Environment.getExternalStorageDirectory() + "/" + context.getPackageName() + "/nim/log";
        options.sdkStorageRootPath = Global.filePath;
        options.appKey = "YOUR_NIM_APP_KEY";
        NIMClient.init(context, null, options);
        LogSetNative.logInFile("***************VohSdk init****************");
    }

    /**
     * VohSdk logOut
     */
    public static void logOut(){
        LogSetNative.logInFile("logOut");
        Global.session = null;
        Global.recordId = null;
        Global.fnimId = null;
        Global.avChatDataId = 0L;
        NIMClient.getService(AuthService.class).logout();
    }

}
