/*
 * Turns the MainWorkService work on or off. A switch initialised from Util.incomingServiceIsOn
 * sends DaemonEnv start or stop broadcasts and writes the result back to that shared flag. The
 * start and stop buttons do the same without updating it, and a third button opens the keep-alive
 * whitelist settings. Back presses are handed to IntentWrapper.
 */
package com.rentedex.changting;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.VideoView;

import com.rentedex.changting.common.Util;
import com.shihoo.daemon.DaemonEnv;
import com.shihoo.daemon.IntentWrapper;

public class MainActivity2 extends TitleActivity
{
    private static final String TAG = MainActivity2.class.getSimpleName();

    private Context context;
    private VideoView videoView;
    private ImageView ivFirstFrame;
    private Bitmap firstFrame;
    /**
     * Static, so the last requested on/off state is shared across instances; every start path sets
     * it true before the service is started.
     */
    public static boolean isCanStartWorkService;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);

        context = this;
        videoView = findViewById(R.id.translation_videoView);
        final Switch sw = findViewById(R.id.translation_switch_btn);
        // Only ever checks the switch, relying on its layout default for the off state.
        if (Util.incomingServiceIsOn) sw.setChecked(true);

        sw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sw.isChecked()) {
                    // Start broadcasts before starting the service; stop only broadcasts and never
                    // calls a stop on the service.
                    DaemonEnv.sendStartWorkBroadcast(context);
                    isCanStartWorkService = true;
                    DaemonEnv.startServiceSafely(MainActivity2.this, MainWorkService.class);
                }else {
                    DaemonEnv.sendStopWorkBroadcast(context);
                    isCanStartWorkService = false;
                }
                // Copied after either branch so the shared flag always matches the switch.
                Util.incomingServiceIsOn = isCanStartWorkService;
            }
        });
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_start:
                DaemonEnv.sendStartWorkBroadcast(context);
                isCanStartWorkService = true;
                DaemonEnv.startServiceSafely(MainActivity2.this, MainWorkService.class);
                break;

            case R.id.btn_stop:
                DaemonEnv.sendStopWorkBroadcast(context);
                isCanStartWorkService = false;
                break;
            case R.id.btn_white:
                //跳入白名单设置保活
                IntentWrapper.whiteListMatters(this, "呼叫服务的持续运行");
                break;
            default:
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // The superclass onBackPressed is not called; IntentWrapper decides what a back press does
        // here.
        IntentWrapper.onBackPressed(this);
    }
}
