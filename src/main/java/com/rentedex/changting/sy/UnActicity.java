/*
 * Hosts a Unity-rendered signing avatar and turns typed text or live speech into sign motion for
 * it. Text from the edit box (onSendClick) or final speech results from Rasr_New_Service (through
 * handler, message 0) go to SignGenerator.text2SignMotion. The generator's callback packs each
 * motion fragment's float arrays as little-endian Base64 and sends them, with frame rate and frame
 * count, to the Unity "Main Camera" object. The same handler writes the running transcript into
 * the subtitle panel and, on message 99, cycles that panel's height. Lifecycle, focus, key and
 * touch events are forwarded to the UnityPlayer, which onCreate must create before any of them
 * arrive.
 */
package com.rentedex.changting.sy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.rentedex.changting.MainActivity;
import com.rentedex.changting.R;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.rasr.Rasr_New_Service;
import com.rentedex.changting.view.VideoZoomTextView;
import com.huawei.hms.signpal.GeneratorCallback;
import com.huawei.hms.signpal.GeneratorSetting;
import com.huawei.hms.signpal.SignGenerator;
import com.huawei.hms.signpal.SignMotionFragment;
import com.huawei.hms.signpal.SignPalError;
import com.huawei.hms.signpal.SignPalWarning;
import com.huawei.hms.signpal.common.agc.SignPalApplication;
import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UnActicity extends Activity implements View.OnClickListener {
    private static String TAG = "UnActicity";
    private Context context;
    private EditText editText;
    private String text;
    private String apikey = "YOUR_SIGNPAL_API_KEY";
    private SignGenerator signGenerator;
    private GeneratorSetting generatorSetting;
    /**
     * Preset into the edit box in onCreate, so a first send without typing produces motion for
     * this phrase.
     */
    private String cnText = "你好";
    public String lan = "CN_CSL";
    /**
     * Read only in onCreate when building generatorSetting, so changing it later has no effect on
     * the existing SignGenerator.
     */
    public int mode = 0;
    private String TaskId = "";
    /**
     * Divisor for the subtitle panel height in message 99; it counts down from 6 to 1 and then
     * wraps back to 6 with the default height.
     */
    private int denominator = 6;
    private TextView beisu, zimu;
    /**
     * Captured from the panel's layout params in zmController and restored when the height cycle
     * wraps.
     */
    private int zmDefHeight = 0;
    private boolean recognizing = false;
    private boolean subtitleShown = false;
    private boolean playSent = false;

    private TextView back =null;
    private ImageButton talk_mica =null;
    private Rasr_New_Service rasrService=Rasr_New_Service.getInstance();
    private String saveFilePath= Util.recordTempFileSaveFilePath; //录音文件保存位置
    private String saveFileName = "talkTemp";//录音文件名
    /**
     * Holds only confirmed sentences, each ending in a newline; partial results are never appended
     * here, and onBackPressed replaces it with an empty builder.
     */
    private StringBuilder finalResult=new StringBuilder("");
    /**
     * Kept as a string because it is passed straight to UnitySendMessage; onClick toggles it
     * between "60" and "45".
     */
    private String fpsLimit ="60";
    private boolean fpsLowered = false;
    /**
     * Last text written to the subtitle view; it keeps its old value when a noise result arrives.
     */
    private  String result="";


    protected UnityPlayer mUnityPlayer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The key is set before super.onCreate and before the SignGenerator is built at the end of
        // this method, so the generator is created with it in place.
        SignPalApplication.getInstance().setApiKey(apikey);
        super.onCreate(savedInstanceState);

        // The request is not awaited; the UI and Unity player are built straight away whether or
        // not audio and camera are granted.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.RECORD_AUDIO","android.permission.CAMERA"}, 1);


        EsdLog.i(TAG, getIntent());
        Log.d(TAG, "faceBSData" + getIntent());
        setContentView(R.layout.activity_syjqr);
        context = UnActicity.this;
        initView();
        editText = findViewById(R.id.editText);
        talkViewa=findViewById(R.id.talkViewa);
        // The listener moves the input bar up by the reported height so it stays above the soft
        // keyboard; a height of 0 puts it back.
        HeightProvider heightProvider = new HeightProvider(this).init();

        heightProvider.setHeightListener(new HeightProvider.HeightListener() {
            @Override
            public void onHeightChanged(final int height) {
                talkViewa.setTranslationY(-height);
                EsdLog.i(TAG, height);

            }
        });

        u3dLayout = findViewById(R.id.u3d_player);
        editText.setText(cnText);
        // The player must exist before onResume, onWindowFocusChanged and the input overrides run,
        // since each of them calls it without a null check.
        mUnityPlayer = new UnityPlayer(this);
        if (u3dLayout != null) {
            u3dLayout.removeAllViews();
            u3dLayout.addView(mUnityPlayer);
        }
        webView = new WebView(this);
        // Gives the Unity view focus so key events reach it rather than the edit box.
        mUnityPlayer.requestFocus();
        // One generator is shared by typed text and recognized speech; its callback is the field
        // defined below, already set when the field initializers ran before onCreate.
        generatorSetting = new GeneratorSetting().setLanguage(lan);
        signGenerator = new SignGenerator(generatorSetting);
        signGenerator.setCallback(callback);

    }


    public void onSendClick(View view) {

        // playSent ensures "play" is sent to Unity only once, whichever comes first: a text send or
        // a mic start.
        if (!playSent) {
            UnityPlayer.UnitySendMessage("Main Camera", "Control", "play");
            playSent = true;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context
                .INPUT_METHOD_SERVICE);
        // Closes the soft keyboard, which also lets HeightProvider report a new height and drop
        // the input bar back down.
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        EsdLog.i(TAG, "fkId: 点击");
        text = editText.getText().toString();
        // The box is cleared only after its text has been read and handed to the generator.
        signGenerator.text2SignMotion(text, mode);
        editText.setText("");

    }
    /**
     * Called from the handler with each final, non-noise speech result, so speech and typed text
     * take the same path into the generator.
     */
    public void semd(String text) {
        EsdLog.i(TAG, "fkaaa: " + text);

        signGenerator.text2SignMotion(text, mode);
    }

    /**
     * Built during construction on the main thread, so Handler(Callback) binds to the main looper
     * and every message here runs on the UI thread; it is handed to the recognition service in
     * onClick and to VideoZoomTextView in zmController.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg == null)
                return false;
                // 99: subtitle panel double-tapped, cycle its height
                if (msg.what==99){
                    EsdLog.i(TAG, "fkIdd11翻译:点击缩放进来了 " );
                    WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    Display display = manager.getDefaultDisplay();
                    //得到整个屏幕的高度
                    int screenHeight = display.getHeight();
                    // Example with a 2000 px screen: taps give 400, 500, 666, 1000 and 2000 px
                    // (denominator 5 down to 1); the next tap restores zmDefHeight and resets to
                    // 6.
                    if (denominator == 1) {
                        ViewGroup.LayoutParams layoutParams = mZmSv.getLayoutParams();
                        layoutParams.height = zmDefHeight;
                        mZmSv.setLayoutParams(layoutParams);
                        denominator = 6;
                    } else {
                        denominator--;
                        ViewGroup.LayoutParams layoutParams = mZmSv.getLayoutParams();
                        layoutParams.height = screenHeight / denominator;
                        mZmSv.setLayoutParams(layoutParams);

                    }
                }
            switch (msg.what) {
                case 0:
                    // shownText is a fresh copy of the confirmed text with the current partial
                    // result on the end. finalResult is left alone, so each new partial replaces
                    // the previous one on screen.
                    StringBuffer shownText=new StringBuffer().append(finalResult.toString());
                    // The bundle carries the recognized text plus a flag telling whether the
                    // sentence is final.
                    String recognized=msg.getData().getString("results_recognizing");
                    // final result of a sentence
                    if (msg.getData().get("RESULTS_PARTIALFINAL").toString().equalsIgnoreCase("true")){
                        // Results equal to the bracketed marker string are neither signed, stored
                        // nor displayed.
                        if (!recognized.equals("[噪声]")) {
                            semd(recognized);
                            finalResult.append(msg.getData().get("results_recognizing").toString()).append("\n");
                            result=finalResult.toString();
                        }
                        EsdLog.i(TAG, "fkIdd151翻译: "+recognized);
                    }else{
                        if (!recognized.equals("[噪声]")) {
                            shownText.append(msg.getData().get("results_recognizing"));
                            result=shownText.toString();
                        }
                    }

                    // After the text is set, the scroll view jumps to the bottom so the newest
                    // line stays visible.
                    if (!recognized.equals("[噪声]")){
                        mZm.setText(result);
                        mZmSv.fullScroll(ScrollView.FOCUS_DOWN);
                    }

                    break;
                // Error and state messages are only printed; they do not change recognizing or the
                // mic icon.
                case 2:
                    System.out.println("识别发生错误。");
                    System.out.println(msg.getData().get("error"));
                    System.out.println(msg.getData().get("errorMessage"));
                    break;
                case 3:
                    System.out.println("通知应用状态发生改变。");
                    System.out.println(msg.getData().get("state"));
                    System.out.println(msg.getData().get("params"));
                    break;

                // Low-volume notice: a toast is shown and recognition state is left as it is.
                case 4:
                    System.out.println("声音太小");
                    Util.makeText(getApplicationContext(),"您当前录音音量过小!",Toast.LENGTH_LONG);
                    break;

            }

            return true;
        }
    });
    /**
     * Called by SignGenerator for each motion fragment of a text2SignMotion request; onError only
     * logs, and onWarning and onEvent do nothing.
     */
    private GeneratorCallback callback = new GeneratorCallback() {
        @Override
        public void onSignDataAvailable(String taskId, SignMotionFragment motionFragment,
                                        Pair<Integer, Integer> index, Bundle bundle) {
            // Body motion and face blend shapes are each encoded by floatArray2String before being
            // sent to Unity as strings.
            float[] motionValues = motionFragment.getSignMotionDataArray();
            int[] headPose = motionFragment.getFaceMotion();
            intArray2String(headPose);
            float[] blendShape = motionFragment.getFaceBlendShapeArray();
            String motion = floatArray2String(motionValues);
            String blendShapeData = floatArray2String(blendShape);
            // Read from the bundle under "totalFrameCount"; a missing key yields 0 from
            // Bundle.getInt.
            int count = bundle.getInt("totalFrameCount");
            //SetFPSLimit(帧率)
            mUnityPlayer.UnitySendMessage("Main Camera", "SetFPSLimit", fpsLimit);
            mUnityPlayer.UnitySendMessage("Main Camera", "SetFrameCount", String.valueOf(count));
            mUnityPlayer.UnitySendMessage("Main Camera", "GetMotionDataFromSDK", motion);
            mUnityPlayer.UnitySendMessage("Main Camera", "GetFaceDataFromSDK",blendShapeData);

        }

        @Override
        public void onWarning(String taskId, SignPalWarning warning) {

        }

        @Override
        public void onError(String taskID, SignPalError error) {
            EsdLog.i(TAG, "fkId: 生成失败");
            String errorMsg = String.format("taskID:%s ,errMsg:%s", taskID, error.getErrorMsg());
            Log.i(TAG, errorMsg);
        }

        @Override
        public void onEvent(String taskId, int eventId, Bundle bundle) {

        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // recognizing must end up false here so the next mic tap after resuming starts
        // recognition again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        EsdLog.i(TAG, "fkId: onPause");
        // The icon is switched to mic-off and the service stopped on every pause, even when
        // recognition was not running.
        recognizing = true;
        talk_mica.setImageDrawable(getDrawable(R.drawable.ic_mic_off_black_24dp));
        rasrService.stopRasrNotSaveFiles();
        recognizing = false;
        // The subtitle panel is hidden and its label reset so that subtitleShown stays in step with
        // what is shown.
        if (subtitleShown){
            mZmSv.setVisibility(FrameLayout.GONE);
            zimu.setText("开启\n字幕");
            subtitleShown = false;
        }

        // Unity is paused last, after the recognizer and the subtitle panel have been reset.
        mUnityPlayer.pause();
    }

    //进入界面
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        EsdLog.i(TAG, "fkId: onResume");
        mUnityPlayer.resume();
        // Both messages are resent on every resume, after the player has been resumed.
        mUnityPlayer.UnitySendMessage("Main Camera", "ShowFps", "false");
        mUnityPlayer.UnitySendMessage("Main Camera", "SetScreenOrientation", "portrait");

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus gains and losses are forwarded to super and to Unity.
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);


        EsdLog.i(TAG, "fkId: onWindowFocusChanged");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it, then passes it on to Unity.
        setIntent(intent);
        mUnityPlayer.newIntent(intent);
        EsdLog.i(TAG, "fkId: onNewIntent");
    }

    //关闭界面
    @Override
    protected void onDestroy() {
        // quit unity
        signGenerator.shutdown();
        // The generator is shut down before the Unity player is destroyed, and both happen before
        // super.onDestroy.
        mUnityPlayer.destroy();
        super.onDestroy();
        EsdLog.i(TAG, "fkId: onDestroy");
    }
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so this activity is not finished; the transcript and
        // subtitle text are reset and MainActivity is started over it.
        finalResult=new StringBuilder("");
        mZm.setText("实时字幕显示屏已开启，双击可放大字幕显示屏比例，支持手势缩放字体大小");
        Intent intent = new Intent(UnActicity.this, MainActivity.class);
        startActivity(intent);
    }
    //退出点击
    public void onBackClick(View view) {
        onBackPressed();
        EsdLog.i(TAG, "fkId: 后退");
    }

    // low memory
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
        EsdLog.i(TAG, "fkId: onLowMemory");
    }

    // trim memory
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
            mUnityPlayer.lowMemory();
        EsdLog.i(TAG, "fkId: onTrimMemory");
    }

    // keyboard
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        EsdLog.i(TAG, "fkId: dispatchKeyEvent");
        // Only ACTION_MULTIPLE events go straight to Unity; others go through normal dispatch,
        // which reaches onKeyDown and onKeyUp below, and they inject into Unity too.
        return event.getAction() == KeyEvent.ACTION_MULTIPLE ?
                mUnityPlayer.injectEvent(event) : super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        EsdLog.i(TAG, "fkId: onKeyUp");
        // Back is caught on key up and not passed to Unity, so the key press always runs this
        // screen's own back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {   //返回键走本页的返回逻辑
            onBackPressed();
            return true;
        }
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        EsdLog.i(TAG, "fkId: onKeyDown");
        return mUnityPlayer.injectEvent(event);
    }

    // trackball ; touchscreen
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        EsdLog.i(TAG, "fkId: onTouchEvent");
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        EsdLog.i(TAG, "fkId: onGenericMotionEvent");
        return mUnityPlayer.injectEvent(event);
    }

    /**
     * Each float becomes 4 bytes, so e.g. 3 floats give 12 bytes and 16 Base64 characters;
     * Base64.DEFAULT also breaks the output into lines.
     */
    public static String floatArray2String(float[] floats) {
        ByteBuffer buffer = ByteBuffer.allocate(floats.length * 4);
        // Little-endian order is set before any put, since ByteBuffer otherwise writes big-endian.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        for (float f : floats) {
            buffer.putFloat(f);
        }
        return byte2Base64(buffer.array());
    }

    /**
     * Returns null rather than throwing if encoding fails, and that null is passed on to
     * UnitySendMessage unchanged.
     */
    public static String byte2Base64(byte[] bytes) {
        String base64 = null;
        try {
            base64 = Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return base64;
    }

    /**
     * Same packing as floatArray2String, with 4 little-endian bytes per int.
     */
    public static String intArray2String(int[] ints) {
        ByteBuffer buffer = ByteBuffer.allocate(ints.length * 4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        for (int i : ints) {
            buffer.putInt(i);
        }
        return byte2Base64(buffer.array());
    }

    WebView webView;
    private LinearLayout u3dLayout, talkViewa;




    //初始化控件
    private void initView(){

        mZm = findViewById(R.id.trtc_tv_zm);
        mZmSv = findViewById(R.id.trtc_sv_controller);
        talk_mica = findViewById(R.id.talk_mica);
        beisu = findViewById(R.id.beisu);
        zimu = findViewById(R.id.zimu);

        // All three views share this activity as listener, and onClick tells them apart by view
        // id.
        talk_mica.setOnClickListener(this);
        beisu.setOnClickListener(this);

        zimu.setOnClickListener(this);

        zmController();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Each tap flips recognizing, starting recognition with the handler as receiver or
            // stopping it without saving files, and updates the mic icon to match.
            case R.id.talk_mica:
                if (!recognizing){
                    talk_mica.setImageDrawable(getDrawable(R.drawable.ic_mic_black_24dp));
                    // Results from this call reach the handler as messages 0, 2, 3 and 4.
                    rasrService.startRasr(handler, saveFilePath, saveFileName, false);
                    if (!playSent){
                        UnityPlayer.UnitySendMessage("Main Camera", "Control", "play");
                        playSent = true;
                    }
                    recognizing = true;

                }else if(recognizing){
                    talk_mica.setImageDrawable(getDrawable(R.drawable.ic_mic_off_black_24dp));
                    rasrService.stopRasrNotSaveFiles();
                    recognizing = false;
                }
                break;
            case R.id.zimu:
                // subtitleShown mirrors the panel's visibility and the button label; onPause
                // resets all three together.
                if (!subtitleShown){
                    mZmSv.setVisibility(FrameLayout.VISIBLE);

                    zimu.setText("关闭\n字幕");
                    subtitleShown = true;
                }else{
                    mZmSv.setVisibility(FrameLayout.GONE);
                    zimu.setText("开启\n字幕");
                    subtitleShown = false;
                }
                break;

            case R.id.beisu:
                // Toggles between 60 and 45 fps; the label shows "1.0" while at 45 and "2.0" while
                // at 60.
                if (!fpsLowered){
                    fpsLimit = "45";
                    fpsLowered = true;
                    beisu.setText("1.0\n倍速");
                }else{
                    fpsLimit = "60";
                    fpsLowered = false;
                    beisu.setText("2.0\n倍速");
                }
                EsdLog.i(TAG, "fkId: zimu");

                break;
        }
    }

    private TextView mZm;
    private ScrollView mZmSv;
    private void zmController() {
        // Must run after mZmSv is bound in initView, and before any message 99 needs the default
        // height.
        zmDefHeight = mZmSv.getLayoutParams().height;
        // The text view and the shared handler are given to VideoZoomTextView, and the handler
        // resizes the panel when message 99 arrives.
        new VideoZoomTextView(mZm, 0.3f, handler);
    }
}
