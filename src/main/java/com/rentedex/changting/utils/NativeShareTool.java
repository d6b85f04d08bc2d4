/*
 * Builds ACTION_SEND intents for an image or plain text and starts them directly in a named WeChat
 * share activity. Image sharing first saves the bitmap through MediaStore and sends the returned
 * content URI, while text goes straight into EXTRA_TEXT. Both paths end in share(), which pins the
 * target component, adds the flags and turns a missing target activity into a toast.
 */
package com.rentedex.changting.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.Util;

/**
 * Shares a picture or a text to WeChat (friends or moments) through its share activities.
 */
public class NativeShareTool {
    private static final String TAG = "NativeShareTool";
    private static final String WECHAT = "com.tencent.mm";
    private static final String FRIEND_UI = "com.tencent.mm.ui.tools.ShareImgUI";
    private static final String MOMENT_UI = "com.tencent.mm.ui.tools.ShareToTimeLineUI";

    private final Activity activity;

    private NativeShareTool(Activity activity) {
        this.activity = activity;
    }

    /**
     * Creates a new tool bound to the given activity on every call; nothing is cached between
     * calls.
     */
    public static NativeShareTool getInstance(Activity activity) {
        return new NativeShareTool(activity);
    }

    public void shareWechatFriend(Bitmap bitmap) {
        shareImage(FRIEND_UI, bitmap);
    }

    public void shareWechatMoment(Bitmap bitmap) {
        shareImage(MOMENT_UI, bitmap);
    }

    public void shareWechatFriend(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        share(FRIEND_UI, intent);
    }

    private void shareImage(String ui, Bitmap bitmap) {
        // A null bitmap skips the insert, and a failed insert also yields null, so both cases
        // reach the failure toast below without starting anything.
        String uri = bitmap == null ? null : MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, "share", null);
        if (uri == null) {
            Util.makeText(activity, "分享图片生成失败!", 1);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
        share(ui, intent);
    }

    private void share(String ui, Intent intent) {
        // An explicit component bypasses the chooser; if WeChat or that activity is absent,
        // startActivity throws ActivityNotFoundException, which is caught below.
        intent.setComponent(new ComponentName(WECHAT, ui));
        // NEW_TASK starts the share in its own task, and the read grant lets the target activity
        // open the image URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            EsdLog.e(TAG, e.getMessage());
            Util.makeText(activity, "您还没有安装微信!", 1);
        }
    }
}
