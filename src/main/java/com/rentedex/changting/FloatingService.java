/*
 * A bound service that shows a draggable floating subtitle window over other apps and runs one of
 * three speech recognizers, chosen by the Util flags subtitleStateEx, subtitleState and
 * subtitleStateMute, checked in that order. onBind does all the setup: it builds the overlay
 * layout params, starts the chosen recognizer, adds the window, starts the VIP countdown in the Ex
 * mode, and returns a binder to the service. Recognizers post results to handler or
 * muteResultHandler. Both append final segments to finalResult and show that text plus the current
 * partial segment, scrolling to the bottom unless onTouch pauses it. myDestroy is reached from the
 * close button, unbindService and onDestroy, and runs its teardown once.
 */
package com.rentedex.changting;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentedex.changting.audioChat.OnCloseListener;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.iflytek.IflytekRasrService;
import com.rentedex.changting.iflytek.util.VipCountDownTimerUtils;
import com.rentedex.changting.rasr.MuteRasr_HUAWEI_Service;
import com.rentedex.changting.rasr.Rasr_New_Service;
import com.rentedex.changting.view.ZoomTextView;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatingService extends Service {

    private static final String TAG = "FloatingService";

    /**
     * True once showFloatingWindow has added the view; reset by myDestroy and checked by
     * hidePopupWindow.
     */
    private static boolean isShown = false;

    /**
     * Set true in onBind and then copied into whichever Util subtitle flag started a recognizer.
     */
    public static boolean isStarted = false;
    public static int pop_window_local = 10;

    /**
     * Static, so the handlers and VipCountDownTimerUtils always reach the views built by the
     * latest setUpView call.
     */
    private static TextView popupWindowView;
    private static TextView pop_vip_info;
    private static View myView = null;
    private ScrollView scroll;

    private static final int COMPLETED = 0;

    /**
     * While true, new results do not auto-scroll; ysScroll sets it and fullScroll clears it
     * scrollDelayMillis (6000 ms) later.
     */
    private static boolean onTouch = false;
    private static int scrollDelayMillis = 6 * 1000;


    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;
    private int delayMillis = 3000;
    private Rasr_New_Service rasrService = Rasr_New_Service.getInstance();

    private IflytekRasrService iflytekRasrService = IflytekRasrService.getInstance();
    private MuteRasr_HUAWEI_Service muteRasrService = MuteRasr_HUAWEI_Service.getInstance();
    private String saveFilePath = Util.recordTempFileSaveFilePath;
    private String saveFileName = "floatTemp";
    private int ly = 0;
    /**
     * Makes myDestroy run its teardown only once, even when both unbindService and onDestroy call
     * it.
     */
    private boolean isDestroy = false;

    private int fullScreenHeigth = 0;

    private int fullScreenWidth = 0;

    private int denominator = 6;//默认是全屏高度的 1/6,这个数可以变化,变大浮窗高度变小(0~6);变小浮窗高度变大(6~1);
    /**
     * Holds the concatenated final segments for the whole session; it is only appended to, so
     * partial text is shown on top of it but never stored.
     */
    private StringBuilder finalResult = new StringBuilder("");
    private Handler shwoSub = new Handler();
    private int iflytekCountDownTime = Util.vipCountDownTime;
    private CountDownTimer vipCountDownTimer;
    /**
     * Result handler for the iflytek and Rasr_New recognizers: what 0 carries recognition text, 2
     * and 3 are only printed, 4 shows a low-volume toast; any other code is ignored but still
     * reported as handled.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg == null) {
                return false;
            }

            switch (msg.what) {
                case 3:
                    System.out.println("通知应用状态发生改变。");
                    System.out.println(msg.getData().get("state"));
                    System.out.println(msg.getData().get("params"));
                    break;
                case 0:

                    // Snapshot of the final text so far, so a partial segment is shown without
                    // being kept. Example: finalResult "Hello ", partial "wor" shows "Hello wor";
                    // a later final "world." makes finalResult and the display "Hello world.".
                    StringBuffer result = new StringBuffer().append(finalResult.toString());

                    String textFinal;
                    // The flag is compared as text, so a Boolean true or the string "TRUE" both
                    // count as final; both keys must be present in the bundle or toString fails.
                    if (msg.getData().get("RESULTS_PARTIALFINAL").toString().equalsIgnoreCase("true")) {
                        finalResult.append(msg.getData().get("results_recognizing").toString());
                        textFinal = finalResult.toString();
                    } else {
                        textFinal = result.append(msg.getData().get("results_recognizing").toString()).toString();
                    }
                    popupWindowView.setText(textFinal);
                    EsdLog.i(TAG, "fkIdd1翻译: " + textFinal);
                    // Posted so the scroll runs after the view has handled the new text, letting
                    // FOCUS_DOWN reach the new bottom.
                    scroll.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!onTouch) {
                                scroll.fullScroll(View.FOCUS_DOWN);
                            }
                        }
                    });
                    break;
                case 2:
                    System.out.println("识别发生错误。");
                    System.out.println(msg.getData().get("error"));
                    System.out.println(msg.getData().get("errorMessage"));
                    break;
                case 4:
                    System.out.println("声音太小");
                    Util.makeText(getApplicationContext(), "您当前录音音量过小,可能会影响转换效果!", Toast.LENGTH_LONG);
                    break;
            }

            return true;
        }
    });
    // 静音字幕识别结果的处理
    private Handler muteResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == COMPLETED) {
                //得到处理结果
                String result = msg.getData().getString("result");
                if (result.startsWith("录")) {
                    //不用设置

                } else {
                    // Stays empty if the JSON cannot be parsed, so a bad payload clears the
                    // displayed text.
                    String textFinal = "";
                    if (result.equals("error10800")) {
                        Log.i(TAG, "handleMessage: ====================error10800");
                        popupWindowView.setText("VIP试用通道已满,请稍后重试!");
                        pop_vip_info.setText("VIP试用通道已满,请稍后重试!");
                    } else if (result.equals("volumeTooLow")) {
                        Util.makeText(getApplicationContext(), "您当前录音音量过小,可能会影响转换效果!", Toast.LENGTH_LONG);
                    } else {
                        try {
                            JSONObject resultJsonObj = new JSONObject(result);

                            StringBuffer resultBuffer = new StringBuffer().append(finalResult.toString());
                            //boolean是否差异调节识别结果(true,最终识别结果;false,中间识别结果)
                            if ((resultJsonObj.get("isFinal").toString()).equalsIgnoreCase("true")) {
                                finalResult.append(resultJsonObj.get("text").toString());
                                textFinal = finalResult.toString();
                            } else {
                                textFinal = resultBuffer.append(resultJsonObj.get("text").toString()).toString();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        popupWindowView.setText(textFinal);

                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!onTouch) {
                                    scroll.fullScroll(View.FOCUS_DOWN);
                                }
                            }
                        });
                    }
                }
            }
        }
    };

    //设置scroll的默认位置
    public static void fullScroll() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                onTouch = false;
            }

        }, scrollDelayMillis);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy onDestroy");
        myDestroy();

    }

    /**
     * Stops whichever recognizer is active, without saving files, using the same flag priority as
     * onBind, and clears that flag. It then removes the window and notifies onCloseListener. The
     * Ex branch also cancels the VIP countdown and calls onVip.
     */
    public void myDestroy() {
        if (!isDestroy) {
            if (Util.subtitleStateEx) {
                iflytekRasrService.stopRecorderNotSaveFiles("realtimeSubtitles");
                vipCountDownTimer.cancel();
                if (onCloseListener != null) {
                    onCloseListener.onVip();
                }
                Util.subtitleStateEx = false;
            } else if (Util.subtitleState) {
                rasrService.stopRasrNotSaveFiles();
                Util.subtitleState = false;
            } else if (Util.subtitleStateMute) {
                // The mute mode entered the foreground in createNotificationChannel; this releases
                // it and removes the notification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FloatingService.this.stopForeground(true);
                }
                muteRasrService.stopRecorderNotSaveFiles("realtimeSubtitles");
                Util.subtitleStateMute = false;
            }
            // myView is static and set to null after removal, so a later call does not try to
            // remove the same view again.
            if (myView != null) {
                windowManager.removeView(myView);
                if (onCloseListener != null) {
                    onCloseListener.onClose(false);
                }
                myView = null;
            }
            isShown = false;
            Util.makeText(getApplicationContext(), "实时字幕,已关闭！", Toast.LENGTH_LONG);
            this.isDestroy = true;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        super.unbindService(conn);
        this.myDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind: ");
        isStarted = true;
        //存放控制浮动窗口属性的
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O, TYPE_APPLICATION_OVERLAY is the window type for apps drawing over
            // other apps; older versions use TYPE_PHONE.
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // NOT_FOCUSABLE keeps key input with the app underneath, and NOT_TOUCH_MODAL passes
        // touches outside the window through to it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        fullScreenWidth = windowManager.getDefaultDisplay().getWidth();
        fullScreenHeigth = windowManager.getDefaultDisplay().getHeight();
        // Example: on a 1920 px tall display the window is 320 px high, and y = 960 puts its top
        // edge at mid-screen.
        layoutParams.height = fullScreenHeigth / denominator;//浮窗高度默认全屏高度的 1/6
        layoutParams.x = 0;
        layoutParams.y = fullScreenHeigth / 2;

        if (Util.subtitleStateEx) {
            iflytekRasrService.startRecorder(handler, saveFilePath, saveFileName, "realtimeSubtitles", false, null, "");
            // Re-sets the chosen flag to isStarted, which is true here, so myDestroy later picks
            // the same branch.
            Util.subtitleStateEx = isStarted;
        } else if (Util.subtitleState) {
            rasrService.startRasr(handler, saveFilePath, saveFileName, false);
            Util.subtitleState = isStarted;
        } else if (Util.subtitleStateMute) {
            // Enters the foreground with a notification before the screen-capture projection is
            // obtained.
            createNotificationChannel();
            // Mute mode needs the "code" and "data" extras from a MediaProjection permission
            // result; requireNonNull throws if "data" is missing.
            int code = intent.getIntExtra("code", -1);
            Intent data = intent.getParcelableExtra("data");
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(code, Objects.requireNonNull(data));
            // Below Android Q the window still appears, but no mute recognizer is started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                muteRasrService.startRecorder(muteResultHandler, saveFilePath, saveFileName, "realtimeSubtitles", false, mediaProjection);
            }
            Util.subtitleStateMute = isStarted;
        }
        // Recognizers start before the views exist. Their handlers run on the main looper, where
        // onBind also runs, so no message is handled until the window is built.
        showFloatingWindow();
        // The countdown writes into pop_vip_info, so it must start after setUpView has assigned
        // it.
        if (Util.subtitleStateEx) {
            vipCountDownTimer = new VipCountDownTimerUtils(pop_vip_info, iflytekCountDownTime, 1000, iflytekRasrService, "realtimeSubtitles").start();
        }
        Util.makeText(getApplicationContext(), "实时字幕,已开启！", Toast.LENGTH_LONG);

        return new myBinder();
    }

    /**
     * 显示弹出框
     */
    private void showFloatingWindow() {
        //设置布局显示
        myView = setUpView(getApplicationContext());

        windowManager.addView(myView, layoutParams);
        isShown = true;
    }

    /**
     * 隐藏弹出框
     */
    public void hidePopupWindow() {
        Log.i(TAG, "hide " + isShown + ", " + (myView));
        if (isShown && (null != myView)) {
            Log.i(TAG, "hidePopupWindow");
            myView.setVisibility(View.GONE);
            Util.subtitleState = true;
        }
    }

    /**
     * Inflates pop_window and wires its controls: the root drags the window, popup_del closes it,
     * popup_qp changes its height and popup_dx enlarges the text. It also stores scroll and the
     * two static TextViews the handlers use.
     */
    private View setUpView(final Context context) {

        LayoutInflater inflater = LayoutInflater.from(this);

        //获取浮动窗口视图所在布局
        myView = inflater.inflate(R.layout.pop_window, null);

        myView.setOnTouchListener(new FloatingOnTouchListener());
        ImageButton del = (ImageButton)myView.findViewById(R.id.popup_del);
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myDestroy();
            }
        });
        ImageButton qp = (ImageButton)myView.findViewById(R.id.popup_qp);
        qp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cycles the height divisor 5, 4, 3, 2, 1, then back to 5; 6 is only the starting
                // value. On a 1920 px display the heights are 384, 480, 640, 960 and 1920 px.
                if (denominator == 1) {
                    denominator = 6;
                }
                denominator--;
                layoutParams.height = fullScreenHeigth / denominator;
                windowManager.updateViewLayout(myView, layoutParams);
            }
        });
        ImageButton dx = (ImageButton)myView.findViewById(R.id.popup_dx);
        dx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getTextSize is in pixels and is converted with Util.px2dip, then increased by
                // one. setTextSize(float) reads the value as sp, so each press grows the text by
                // one unit, scaled by the system font scale.
                float textSize = popupWindowView.getTextSize();
                int fontSizeSp = Util.px2dip(context, textSize);
                System.out.println(fontSizeSp);
                fontSizeSp = fontSizeSp+1;
                System.out.println(fontSizeSp);
                // fontSizeDp is only printed; the size applied comes from fontSizeSp.
                int fontSizeDp = Util.dp2px(context,fontSizeSp*1.0f);
                System.out.println(textSize+"::"+fontSizeDp+"::"+fontSizeSp);
                popupWindowView.setTextSize(fontSizeSp*1.0f);
            }
        });

        scroll = myView.findViewById(R.id.scroll);
        popupWindowView = myView.findViewById(R.id.popup_window_bak);

        ZoomTextView zoomText = new ZoomTextView(popupWindowView, 0.5f);
        pop_vip_info = myView.findViewById(R.id.pop_vip_info);
        pop_vip_info.setTextColor(Color.WHITE);
        pop_vip_info.setText("畅听无碍实时字幕");

        return myView;
    }

    /**
     * 暂停自动滚动,延时后恢复
     */

    public static void ysScroll() {
        onTouch = true;
        fullScroll();
    }


    /**
     * After scrollDelayMillis, makes the scroll view fill its parent with no margins and a new
     * background, moves the window 30 dp down and sets its height to 70 dp.
     */
    private void modleSwitch() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                RelativeLayout.LayoutParams mRealTimeSubtitles_lyps = (RelativeLayout.LayoutParams) scroll.getLayoutParams();
                mRealTimeSubtitles_lyps.setMargins(Util.dip2px(getApplicationContext(), 0), Util.dip2px(getApplicationContext(), 0), Util.dip2px(getApplicationContext(), 0), Util.dip2px(getApplicationContext(), 0));
                mRealTimeSubtitles_lyps.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                scroll.setBackgroundResource(R.drawable.float3_selector);

                layoutParams.y = layoutParams.y + Util.dip2px(getApplicationContext(), 30);
                layoutParams.height = Util.dip2px(getApplicationContext(), 70);
                windowManager.updateViewLayout(myView, layoutParams);

            }

        }, scrollDelayMillis);
    }

    /**
     * Receives onClose(false) when the window is removed and onVip when an Ex-mode session ends;
     * either call is skipped while it is null.
     */
    private OnCloseListener onCloseListener;

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    /**
     * 获取服务实例
     */
    public class myBinder extends Binder {
        public FloatingService getService() {
            return FloatingService.this;
        }
    }

    // 创建前台服务通知
    private void createNotificationChannel() {
        Notification.Builder builder = new Notification.Builder(this.getApplicationContext()); //获取一个Notification构造器
        Intent nfIntent = new Intent(this, MuteWebViewActivity.class); //点击后转向的界面
        builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, 0)) // 设置PendingIntent
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher)) // 设置下拉列表中的图标(大图标)
                .setContentTitle("畅听无碍") // 设置下拉列表里的标题
                .setSmallIcon(R.mipmap.ic_launcher) // 设置状态栏内的小图标
                .setContentText("您正在使用静音字幕") // 设置上下文内容
                .setWhen(System.currentTimeMillis()); // 设置该通知发生的时间

        /*以下是对Android 8.0的适配*/
        //普通notification适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("notification_id");
        }
        //前台服务notification适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel("notification_id", "notification_name", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }

        Notification notification = builder.build(); // 获取构建好的Notification
        notification.defaults = Notification.DEFAULT_SOUND; //设置为默认的声音
        this.startForeground(11011, notification);
    }

    /**
     * 手指处理浮动窗口TouchListener
     */
    private class FloatingOnTouchListener implements View.OnTouchListener {
        private int x;
        private int y;

        /***
         * ACTION_DOWN 表示用户触摸了屏幕，而且该事件开始整个手势（多次ACTION_MOVE紧接着一次ACTION_UP）***
         * 当屏幕检测到用户手指触摸时记录手指位置，通常这时x，y坐标都是相同的，例如计算从Down到UP距离时会用整个值
         **
         ** ACTION_MOVE 表示手指在屏幕上移动**/
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Raw screen coordinates are used because view-relative ones would shift as
                    // the window itself moves.
                    x = (int) event.getRawX();
                    y = (int) event.getRawY();
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    int nowX = (int) event.getRawX();
                    int nowY = (int) event.getRawY();
                    int movedX = nowX - x;
                    int movedY = nowY - y;
                    x = nowX;
                    y = nowY;
                    layoutParams.x = layoutParams.x + movedX;
                    layoutParams.y = layoutParams.y + movedY;
                    // 更新悬浮窗控件布局
                    windowManager.updateViewLayout(view, layoutParams);
                    break;
                }
            }
            // Consuming every event, including ACTION_DOWN, keeps the rest of the gesture's MOVE
            // events coming to this listener.
            return true;
        }
    }
}
