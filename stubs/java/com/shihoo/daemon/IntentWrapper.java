// Stand-in for the keep-alive library com.shihoo.daemon (IntentWrapper): asks the user to
// exempt the app from battery optimisation, and "back" goes home instead of closing the screen;
// written from its callers.
package com.shihoo.daemon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class IntentWrapper {

    public static void whiteListMatters(final Activity activity, String reason) {
        new AlertDialog.Builder(activity)
                .setTitle("需要忽略电池优化")
                .setMessage("为保证" + reason + "，请在接下来的设置中允许应用忽略电池优化。")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:" + activity.getPackageName()));
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public static void onBackPressed(Activity activity) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(home);
    }
}
