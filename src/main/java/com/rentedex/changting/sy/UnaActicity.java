/*
 * Hosts a Unity player that animates a signing avatar, turning typed text or live speech
 * recognition into sign motion. Text from the input box (onSendClick) or finalized speech results
 * arriving on handler (semd) go to SignGenerator.text2SignMotion. The generator's callback packs
 * each motion fragment as Base64 and forwards it to Unity through UnitySendMessage. Lifecycle,
 * key, touch and memory events are relayed to the Unity player. The first send or mic start also
 * sends a single "play" command, guarded by the shared playSent flag, and the subtitle panel's
 * height cycles through fractions of the screen on message 99.
 */
package com.rentedex.changting.sy;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.rentedex.changting.BusinessActivity;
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

public class UnaActicity extends Activity implements View.OnClickListener {
    private static String TAG = UnaActicity.class.getSimpleName();

    private String apikey = "YOUR_API_KEY";


    private String cnText ="你好";

    /**
     * Read only once, when onCreate builds generatorSetting, so changing it later has no effect on
     * the existing generator.
     */
    public String lan = "CN_CSL";

    private Context context;

    private EditText editText;


    /**
     * Passed unchanged as the second argument of every text2SignMotion call.
     */
    public int mode = 0;

    private String text;

    protected UnityPlayer mUnityPlayer;

    private SignGenerator signGenerator;
    private GeneratorSetting generatorSetting;
    private TextView mZm;
    private String TaskId="";

    private ScrollView mZmSv;

    /**
     * Divisor for the subtitle panel height; message 99 steps it from 6 down to 1 and then resets
     * it to 6.
     */
    private int denominator = 6;//分母

    /**
     * Captured in zmController from the layout params, so it holds whatever height the layout
     * declared before any zoom step.
     */
    private int zmDefHeight = 0;
    /**
     * True while speech recognition runs; the mic button reads it to choose between start and
     * stop.
     */
    private boolean recognizing=false;
    private boolean subtitleOn=false;
    /**
     * Shared by onSendClick and the mic button so the "play" command reaches Unity at most once
     * per activity instance.
     */
    private boolean playSent =false;

    private TextView back = null;
    private ImageButton talk_mica = null;

    private Rasr_New_Service rasrService = Rasr_New_Service.getInstance();
    private String saveFilePath = Util.recordTempFileSaveFilePath;
    private String saveFileName = "talkTemp";

    /**
     * Holds every finalized recognition line, each followed by a newline; interim text is never
     * added here, only shown after it.
     */
    private StringBuilder finalResult = new StringBuilder("");

    private EditText requestFocus;

    private TextView zimu,beisu;

    private String fpsLimit="60";

    private boolean fpsLowered=false;

    /**
     * Last text written to the subtitle view: either finalResult alone or finalResult plus the
     * current interim text.
     */
    private String result="";

    private LinearLayout u3dLayout;
    private LinearLayout talkViewa;

    WebView webView;

    // 线程消息处理器
    private Handler handler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            // 处理消息
            if (msg == null) {
                return false;
            }
            // Message 99 is handled before the switch, which has no case for it; handler is passed
            // to VideoZoomTextView in zmController. Worked example with a 2000 px screen:
            // successive messages set heights 400, 500, 666, 1000 and 2000, then the sixth
            // restores zmDefHeight and resets denominator to 6.
            if (msg.what == 99) {
                EsdLog.i(TAG, "fkIdd11翻译:点击缩放进来了 ");
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                int height = wm.getDefaultDisplay().getHeight();
                if (denominator == 1) {
                    ViewGroup.LayoutParams layoutParams = mZmSv.getLayoutParams();
                    layoutParams.height = zmDefHeight;// 恢复字幕控件的默认高度
                    mZmSv.setLayoutParams(layoutParams);
                    denominator=6;

                } else {
                    denominator--;
                    ViewGroup.LayoutParams layoutParams = mZmSv.getLayoutParams();
                    layoutParams.height = height/denominator;
                    mZmSv.setLayoutParams(layoutParams);
                }
            }
            switch (msg.what) {
                // Recognition result. When the partial-final flag is true the sentence is
                // committed: sent to the avatar and appended to finalResult. Otherwise it is
                // interim and shown after the committed text without being stored. Example:
                // finalResult "A\n" and interim "B" show "A\nB"; a final "BC" then makes
                // finalResult "A\nBC\n".
                case 0:
                    // Copy of the committed text, so appending interim text does not change
                    // finalResult.
                    StringBuffer shownText = new StringBuffer().append(finalResult.toString());
                    String recognized = msg.getData().getString("results_recognizing");
                    if (msg.getData().get("RESULTS_PARTIALFINAL").toString().equalsIgnoreCase("true")) {
                        if(!recognized.equals("[噪声]")) {
                            semd(recognized);
                            finalResult.append(msg.getData().get("results_recognizing").toString()).append("\n");
                            result = finalResult.toString();
                        }
                        EsdLog.i(TAG, "fkIdd151翻译: "  +recognized );
                    } else {
                        if(!recognized.equals("[噪声]")) {
                            result = shownText.append(msg.getData().get("results_recognizing")).toString();
                        }
                    }

                    // 非噪声结果展示在 mZm 文本框中
                    if(!recognized.equals("[噪声]")) {
                        mZm.setText(result);
                        // 控制文本框自动滚动到最后一行
                        mZmSv.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                    break;
                // 检测到说话的音量过小时进行提示
                case 4:
                    System.out.println("声音太小");
                    Util.makeText(getApplicationContext(), "您当前录音音量过小!", Toast.LENGTH_LONG);
                    break;
                // 识别发生错误
                case 2:
                    System.out.println("识别发生错误。");
                    System.out.println(msg.getData().get("error"));
                    System.out.println(msg.getData().get("errorMessage"));
                    break;
                // 通知应用状态发生改变
                case 3:
                    System.out.println("通知应用状态发生改变。");
                    System.out.println(msg.getData().get("state"));
                    System.out.println(msg.getData().get("params"));
                    break;
            }
            return true;
        }
    });
    /**
     * Receives generated motion fragments; each fragment's arrays are Base64 encoded and pushed to
     * the Unity object "Main Camera".
     */
    private GeneratorCallback callback = new GeneratorCallback() {

        @Override
        public void onSignDataAvailable(String taskId, SignMotionFragment fragment, Pair<Integer, Integer> progress, Bundle extras) {
            /* 通过获得的手语数据，可以驱动虚拟人*/
            float[] signMotionDataArray = fragment.getSignMotionDataArray();

            intArray2String(fragment.getFaceMotion());

            String mouth = floatArray2String(fragment.getFaceBlendShapeArray());
            String sign = floatArray2String(signMotionDataArray);
            // Frame count is read from the extras key "totalFrameCount"; getInt yields 0 if the
            // key is absent.
            int total = extras.getInt("totalFrameCount");
            // fpsLimit is either "60" or "45", toggled by the speed button.
            UnityPlayer.UnitySendMessage("Main Camera", "SetFPSLimit", fpsLimit);
            // Frame count, body motion and face data follow the FPS limit in this order for each
            // fragment. Because fpsLimit is read per fragment, a speed toggle applies from the
            // next fragment on.
            UnityPlayer.UnitySendMessage("Main Camera", "SetFrameCount", String.valueOf(total));
            UnityPlayer.UnitySendMessage("Main Camera", "GetMotionDataFromSDK", sign);
            UnityPlayer.UnitySendMessage("Main Camera", "GetFaceDataFromSDK", mouth);
        }

        @Override
        public void onError(String taskId, SignPalError error) {
            EsdLog.i(TAG, "fkId: 生成失败");
            String errMsg = String.format("taskID:%s ,errMsg:%s", taskId, error.getErrorMsg());
            Log.i(TAG, errMsg);
        }

        @Override
        public void onWarning(String taskId, SignPalWarning warn) {
        }

        @Override
        public void onEvent(String taskId, int eventId, Bundle extras) {
        }
    };


    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // The API key is set before the SignGenerator is constructed at the end of this method.
        SignPalApplication.getInstance().setApiKey(apikey);
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, 1);
        EsdLog.i(TAG,this.getIntent() );
        Log.d(TAG, "faceBSData" +this.getIntent() );
        setContentView(R.layout.activity_syjqr);
        context = this;
        // Must follow setContentView because initView looks up views from the inflated layout.
        initView();
        editText = findViewById(R.id.editText);
        talkViewa = findViewById(R.id.talkViewa);
        new HeightProvider(this)
                .init()
                .setHeightListener(new HeightProvider.HeightListener() {
                    @Override
                    public void onHeightChanged(int height) {
                        // Moves the input bar up by the reported height, and back down when the
                        // height returns to 0.
                        talkViewa.setTranslationY(-height);
                        EsdLog.i(TAG, height);
                    }
                });
        u3dLayout = findViewById(R.id.u3d_player);
        editText.setText(cnText);
        mUnityPlayer = new UnityPlayer(this);
        // The player is only attached when the layout has the u3d_player container; it is still
        // created and focused either way.
        if (u3dLayout != null) {
            u3dLayout.removeAllViews();
            u3dLayout.addView(mUnityPlayer);
        }
        webView=new WebView(this);

        mUnityPlayer.requestFocus();
        generatorSetting = new GeneratorSetting().setLanguage(lan);
        signGenerator = new SignGenerator(generatorSetting);

        // Fragments reach the callback only after this call, so text sent before it would produce
        // no avatar motion.
        signGenerator.setCallback(callback);
    }

    /**
     * The first send also starts playback. playSent is shared with the mic button so "play" goes
     * out only once.
     */
    public void onSendClick(View view) {
        if(!playSent){
            UnityPlayer.UnitySendMessage("Main Camera", "Control", "play");
            playSent=true;
        }
        // 获得InputMethodManager 对象
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // 隐藏输入法
       imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(),0);
        EsdLog.i(TAG, "fkId: 点击");
        text = editText.getText().toString();
        signGenerator.text2SignMotion(text, mode);
        // Clearing the box means a second tap sends an empty string unless new text is typed.
        editText.setText("");
    }

    /**
     * Called from handler for each committed, non-noise recognition result, so speech drives the
     * avatar the same way typed text does.
     */
    public void semd(String text){
        EsdLog.i(TAG,"fkaaa: "+text);
        signGenerator.text2SignMotion(text, mode);
    }


    @Override
    protected void onPause() {
        EsdLog.i(TAG, "fkId: onPause");
        recognizing=true;
        talk_mica.setImageDrawable(getDrawable(R.drawable.ic_mic_off_black_24dp));
        // Recognition is stopped without saving files whenever the activity leaves the foreground,
        // and the mic icon is reset so the next tap starts it again.
        rasrService.stopRasrNotSaveFiles();
        recognizing=false;
        // The subtitle panel is hidden on pause, so after resume it starts closed.
        if(subtitleOn) {
            mZmSv.setVisibility(View.GONE);
            zimu.setText("开启\n字幕");
            subtitleOn = false;
        }
        mUnityPlayer.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
        EsdLog.i(TAG, "fkId: onResume");

        mUnityPlayer.resume();

        // Sent on every resume so the Unity side returns to portrait with the FPS display off.
        UnityPlayer.UnitySendMessage("Main Camera", "ShowFps", "false");
        UnityPlayer.UnitySendMessage("Main Camera", "SetScreenOrientation", "portrait");
    }

    /**
     * Focus gains and losses reach the superclass and the player.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
        EsdLog.i(TAG, "fkId: onWindowFocusChanged");
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        setIntent(intent);
        mUnityPlayer.newIntent(intent);
        EsdLog.i(TAG, "fkId: onNewIntent");
    }

    @Override
    protected void onDestroy() {
        // The generator is shut down before the player is destroyed; both are created in onCreate,
        // so onDestroy assumes onCreate completed.
        signGenerator.shutdown();
        mUnityPlayer.destroy();
        super.onDestroy();
        EsdLog.i(TAG, "fkId: onDestroy");
    }

    /**
     * Does not call super, so this activity is not finished; it clears the committed transcript,
     * resets the subtitle text and opens BusinessActivity.
     */
    @Override
    public void onBackPressed() {
        finalResult = new StringBuilder("");
        mZm.setText("实时字幕显示屏已开启，双击可放大字幕显示屏比例，支持手势缩放字体大小");
        startActivity(new Intent(this,BusinessActivity.class));

    }
    public void onBackClick(View view){
        onBackPressed();
        EsdLog.i(TAG, "fkId: 后退");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
        EsdLog.i(TAG, "fkId: onLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            mUnityPlayer.lowMemory();
        }
        EsdLog.i(TAG, "fkId: onTrimMemory");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        EsdLog.i(TAG, "fkId: dispatchKeyEvent");
        // Multi-key events go straight to the player and skip the usual Activity dispatch.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            return mUnityPlayer.injectEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        EsdLog.i(TAG, "fkId: onKeyUp");
        // Back is handled on key up so it runs the same path as the back button; all other key ups
        // go to the player.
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
     * Each float takes 4 bytes in little-endian order; 3 floats give 12 bytes and 16 Base64
     * characters. Base64.DEFAULT adds line breaks to the encoded text.
     */
    public static String floatArray2String(float[] floatArray) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(floatArray.length * 4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        for (float v : floatArray) {
            byteBuffer.putFloat(v);
        }

        return byte2Base64(byteBuffer.array());
    }

    /**
     * Returns null if encoding throws; callers pass the result on without checking.
     */
    public static String byte2Base64(byte[] data) {
        try {
            return Base64.encodeToString(data, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same layout as floatArray2String, with 4 little-endian bytes per int.
     */
    public static String intArray2String(int[] intArray) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(intArray.length * 4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        for (int v : intArray) {
            byteBuffer.putInt(v);
        }
        return byte2Base64(byteBuffer.array());
    }

    private void initView() {
        // 字幕显示控件
        mZm = findViewById(R.id.trtc_tv_zm);
        mZmSv = findViewById(R.id.trtc_sv_controller);
        talk_mica = findViewById(R.id.talk_mica);
        beisu = findViewById(R.id.beisu);
        zimu = findViewById(R.id.zimu);

        talk_mica.setOnClickListener(this);
        beisu.setOnClickListener(this);
        zimu.setOnClickListener(this);


        // Runs after mZmSv is found, since it reads the panel's layout params.
        zmController();
    }

    @Override
    public void onClick(View v) {
        // All three buttons toggle a state: the mic starts or stops recognition, the subtitle
        // button shows or hides the panel, and the speed button switches fpsLimit.
        switch (v.getId()){
            case R.id.talk_mica:
                if(!recognizing) {
                    talk_mica.setImageDrawable(getDrawable(R.drawable.ic_mic_black_24dp));
                    // Recognition results and status reach the handler above as messages 0, 2, 3
                    // and 4.
                    rasrService.startRasr(handler, saveFilePath, saveFileName,false);
                    if(!playSent){
                        UnityPlayer.UnitySendMessage("Main Camera", "Control", "play");
                        playSent=true;
                    }
                    recognizing=true;
                }
                else if(recognizing){
                    talk_mica.setImageDrawable(getDrawable(R.drawable.ic_mic_off_black_24dp));
                    rasrService.stopRasrNotSaveFiles();
                    recognizing=false;
                }
            break;

            case R.id.zimu:
                if(!subtitleOn){
                    mZmSv.setVisibility(View.VISIBLE);
                    zimu.setText("关闭\n字幕");
                    subtitleOn=true;
                }else{
                    mZmSv.setVisibility(View.GONE);
                    zimu.setText("开启\n字幕");
                    subtitleOn=false;
                }
            break;

            case R.id.beisu:
                // fpsLimit "45" pairs with the label "1.0" and "60" with "2.0"; the new value
                // reaches Unity with the next generated fragment.
                if(!fpsLowered){
                    fpsLimit="45";
                    fpsLowered=true;
                    beisu.setText("1.0\n倍速");
                }else{
                    fpsLimit="60";
                    fpsLowered=false;
                    beisu.setText("2.0\n倍速");
                }
                EsdLog.i(TAG, "fkId: zimu");
            break;
        }
    }

    private void zmController() {
        // 获取字幕控件的默认高度
        zmDefHeight = mZmSv.getLayoutParams().height;

        // The handler passed here is the one that handles message 99, the zoom step for the
        // subtitle panel; the created object is not kept in a field.
        new VideoZoomTextView(mZm, 0.3f, handler);

    }

}
