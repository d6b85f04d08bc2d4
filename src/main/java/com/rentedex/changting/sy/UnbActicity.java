/*
 * Hosts an embedded Unity player that plays sign-language motion produced by SignGenerator from
 * typed text or from live speech-recognition results. Text from the input box (onSendClick) and
 * finished recognition sentences (the handler's case 0, through semd) both go to text2SignMotion.
 * The callback turns each returned fragment into base64 strings of little-endian numbers and sends
 * them to the "Main Camera" object with UnitySendMessage, together with the frame count and the
 * current FPS limit. One Handler is shared by the recognition service and VideoZoomTextView; it
 * updates the scrolling subtitle view and its height. Lifecycle, key, touch and memory events are
 * passed on to the UnityPlayer.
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

import com.rentedex.changting.BusinessPBActivity;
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

public class UnbActicity extends Activity implements View.OnClickListener {
    private static final String TAG = "UnbActicity";
    protected UnityPlayer mUnityPlayer;
    WebView webView;
    /**
     * Registered with SignPalApplication at the start of onCreate, before the generator is built.
     */
    private String apikey = "YOUR_SIGNPAL_API_KEY";
    private String cnText = "你好";
    /**
     * Read only once, when GeneratorSetting is built in onCreate, so changing it later does not
     * affect the existing generator.
     */
    public String lan = "CN_CSL";
    /**
     * Passed unchanged to every text2SignMotion call, from both typed and recognized text.
     */
    public int mode = 0;
    private SignGenerator signGenerator;
    private EditText requestFocus;
    private LinearLayout talkViewa, u3dLayout;
    private EditText editText;
    private GeneratorSetting generatorSetting;
    private TextView beisu;
    private TextView zimu;
    private String text;
    /**
     * 字幕
     */
    private TextView mZm;
    private ScrollView mZmSv;

    private String TaskId = "";
    /**
     * Divisor of the screen height for the subtitle scroll view. Starting from 6, each what==99
     * message gives heights of H/5, H/4, H/3, H/2 and then H; the next message restores
     * zmDefHeight and resets the divisor to 6.
     */
    private int denominator = 6;
    /**
     * Captured from the layout params in zmController before any resizing, and restored when the
     * divisor cycle wraps.
     */
    private int zmDefHeight = 0;
    /**
     * True while the recognition service is running; the mic button checks it to choose between
     * start and stop.
     */
    private boolean recognizing = false;
    private boolean subtitleShown = false;
    /**
     * Makes sure the Unity "Control"/"play" message is sent only once per activity instance, from
     * whichever of send or mic comes first.
     */
    private boolean playSent = false;// 播放暂停

    //语音转文字
    private TextView back = null;
    private ImageButton talk_mica = null;
    private Rasr_New_Service rasrService = Rasr_New_Service.getInstance();
    private String saveFilePath = Util.recordTempFileSaveFilePath;
    private String saveFileName = "talkTemp";
    /**
     * Holds completed recognized sentences, one per line; partial results are shown after it but
     * never stored. onBackPressed replaces it with an empty builder.
     */
    private StringBuilder finalResult = new StringBuilder("");
    /**
     * Sent to Unity with every generated fragment; the beisu button switches it between "60" and
     * "45".
     */
    private String fpsLimit = "60";
    private boolean fpsLowered = false;
    private Context context;
    private String result = "";
    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the activity. It handles what==99 (subtitle resize) and the recognition codes 0, 2, 3 and 4.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg == null) {
                return false;
            }
            // Checked before the switch, which has no case for 99, so this message only resizes
            // the subtitle view.
            if (msg.what == 99) {
                EsdLog.i(TAG, "fkIdd11" + "翻译:" + "点击缩放进来了 ");
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                int screenHeight = windowManager.getDefaultDisplay().getHeight();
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
                    // Starts from the committed sentences, so a partial result appears after them
                    // without being added to finalResult.
                    StringBuffer shownText = new StringBuffer().append(finalResult.toString());
                    String recognized = msg.getData().getString("results_recognizing");
                    // A "true" flag marks a finished sentence. It is sent for sign generation and
                    // then committed with a newline. A "[噪声]" result is skipped here and below.
                    if (msg.getData().get("RESULTS_PARTIALFINAL").toString().equalsIgnoreCase("true")) {//完整句结束后返回的结果
                        if (!recognized.equals("[噪声]")) {
                            semd(recognized);

                            finalResult
                                    .append(msg.getData().get("results_recognizing").toString())
                                    .append("\n");
                            result = finalResult.toString();
                        }

                        EsdLog.i(TAG, "fkIdd151" + "翻译: " + recognized);
                    } else {// 识别实时返回结果
                        if (!recognized.equals("[噪声]")) {
                            // Partial result: result becomes the committed text plus the current
                            // partial text and is only displayed.
                            result = shownText.append(msg.getData().get("results_recognizing")).toString();
                        }

                    }
                    // Noise results leave the subtitle as it is; otherwise it scrolls to the
                    // bottom so the newest line stays in view.
                    if (!recognized.equals("[噪声]")) {
                        mZm.setText(result);
                        mZmSv.fullScroll(ScrollView.FOCUS_DOWN);
                    }


                    break;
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
                case 4:
                    System.out.println("声音太小");
                    Util.makeText(getApplicationContext(), "您当前录音音量过小!", Toast.LENGTH_LONG);
                    break;
            }
            return true;
        }
    });

    /**
     * Only onSignDataAvailable and onError do work; events and warnings are ignored.
     */
    private GeneratorCallback callback = new GeneratorCallback() {

        @Override
        public void onEvent(String taskId, int eventId, Bundle bundle) {
        }

        @Override
        public void onSignDataAvailable(String taskId, SignMotionFragment signFragment, Pair<Integer, Integer> range, Bundle bundle) {
            float[] evoSLplayData = null;
            float[] faceBlendshapes = null;
            int[] faceMotion = null;
            evoSLplayData = signFragment.getSignMotionDataArray();
            faceMotion = signFragment.getFaceMotion();
            intArray2String(faceMotion);
            faceBlendshapes = signFragment.getFaceBlendShapeArray();
            String faceBSDataString = floatArray2String(faceBlendshapes);
            String vector_str = floatArray2String(evoSLplayData);
            // The frame count comes from the "totalFrameCount" bundle entry, and a missing key
            // gives 0.
            String predictFrameNumber = String.valueOf(bundle.getInt("totalFrameCount"));
            // fpsLimit is read again for each fragment, so a beisu toggle applies from the next
            // fragment. The FPS limit and frame count are sent before the motion and face data.
            UnityPlayer.UnitySendMessage("Main Camera", "SetFPSLimit", fpsLimit);
            UnityPlayer.UnitySendMessage("Main Camera", "SetFrameCount", predictFrameNumber);
            UnityPlayer.UnitySendMessage("Main Camera", "GetMotionDataFromSDK", vector_str);
            UnityPlayer.UnitySendMessage("Main Camera", "GetFaceDataFromSDK", faceBSDataString);
        }

        @Override
        public void onError(String taskId, SignPalError err) {
            EsdLog.i(TAG, "fkId: 生成失败");
            Log.i(TAG, String.format("taskID:%s ,errMsg:%s", taskId, err.getErrorMsg()));
        }

        @Override
        public void onWarning(String taskId, SignPalWarning err) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must run before the SignGenerator is constructed at the end of onCreate.
        SignPalApplication.getInstance().setApiKey(apikey);

        super.onCreate(savedInstanceState);

        //调用requestPermissions()方法请求权限
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, 1);

        EsdLog.i(TAG, this.getIntent());
        Log.d(TAG, "faceBSData" + this.getIntent());

        setContentView(R.layout.activity_syjqr);
        context = this;
        // Has to come after setContentView because it looks views up by id and captures the
        // subtitle view's default height.
        initView();
        editText = findViewById(R.id.editText);

        talkViewa = findViewById(R.id.talkViewa);

        // 软键盘弹出时上移输入栏
        HeightProvider heightProvider = new HeightProvider(UnbActicity.this).init();
        // Moves the input bar up by the reported keyboard height, and back to 0 when the height
        // drops.
        heightProvider.setHeightListener(new HeightProvider.HeightListener() {
            @Override
            public void onHeightChanged(int height) {
                talkViewa.setTranslationY(-height);
                EsdLog.i(TAG, height);
            }
        });

        u3dLayout = findViewById(R.id.u3d_player);
        editText.setText(cnText);

        // The player replaces any existing children of the u3d_player layout; if that layout is
        // absent, the player is created but never attached.
        mUnityPlayer = new UnityPlayer(this);
        if (u3dLayout != null) {
            u3dLayout.removeAllViews();
            u3dLayout.addView(mUnityPlayer);
        }

        webView = new WebView(this);
        mUnityPlayer.requestFocus();

        generatorSetting = new GeneratorSetting().setLanguage(lan);

        signGenerator = new SignGenerator(generatorSetting);
        signGenerator.setCallback(callback);
    }

    /**
     * 点击发送
     */
    public void onSendClick(View view) {
        // Sends "play" once, hides the keyboard, generates motion for the box's current text (an
        // empty string is passed through as well) and clears the box.
        if (!playSent) {
            UnityPlayer.UnitySendMessage("Main Camera", "Control", "play");
            playSent = true;
        }
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView()
                .getWindowToken(), 0);
        EsdLog.i(TAG, "fkId: 点击");
        text = editText.getText().toString();
        signGenerator.text2SignMotion(text, mode);
        editText.setText("");
    }


    /**
     * Called from the handler for each finished, non-noise recognition sentence.
     */
    public void semd(String text) {
        EsdLog.i(TAG, "fkaaa: " + text);
        signGenerator.text2SignMotion(text, mode);
    }


    @Override
    protected void onPause() {
        EsdLog.i(TAG, "fkId: onPause");
        // Stops recognition without saving files and resets the mic icon, so the next mic tap
        // starts it again.
        recognizing = true;
        talk_mica.setImageDrawable(getDrawable(R.drawable.ic_mic_off_black_24dp));
        rasrService.stopRasrNotSaveFiles();
        recognizing = false;
        //录音暂停强制退出
        if (subtitleShown) {
            mZmSv.setVisibility(View.GONE);
            zimu.setText("开启\n字幕");
            subtitleShown = false;
        }
        // Unity is paused before super.onPause.
        mUnityPlayer.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EsdLog.i(TAG, "fkId: onResume");
        mUnityPlayer.resume();
        UnityPlayer.UnitySendMessage("Main Camera", "ShowFps", "false");
        UnityPlayer.UnitySendMessage("Main Camera", "SetScreenOrientation", "portrait");
    }

    //窗口获得或失去焦点时通知 Unity
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
        EsdLog.i(TAG, "fkId: onWindowFocusChanged");
    }

    //重新加载intent的时候执行
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        mUnityPlayer.newIntent(intent);
        EsdLog.i(TAG, "fkId: onNewIntent");
    }

    //销毁资源的时候调用
    @Override
    protected void onDestroy() {
        // The generator is shut down before the Unity player is destroyed.
        signGenerator.shutdown();
        mUnityPlayer.destroy();
        super.onDestroy();
        EsdLog.i(TAG, "fkId: onDestroy");
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so this activity is not finished here. It clears the
        // committed subtitle text, resets the subtitle view's text and opens BusinessPBActivity.
        finalResult = new StringBuilder("");
        mZm.setText("实时字幕显示屏已开启，双击可放大字幕显示屏比例，支持手势缩放字体大小");
        Intent intent = new Intent(UnbActicity.this, BusinessPBActivity.class);
        startActivity(intent);
    }

    //后退按钮
    public void onBackClick(View view) {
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
        // Unity is told about low memory only at the running-critical trim level.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer.lowMemory();
        }
        EsdLog.i(TAG, "fkId: onTrimMemory");
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        EsdLog.i(TAG, "fkId: dispatchKeyEvent");
        // Only ACTION_MULTIPLE key events are injected straight into Unity; all others go through
        // normal dispatch, which can still reach onKeyDown and onKeyUp.
        return event.getAction() == KeyEvent.ACTION_MULTIPLE ? mUnityPlayer
                .injectEvent(event) : super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        EsdLog.i(TAG, "fkId: onKeyUp");
        // Back key releases run this page's back logic; every other key release goes to Unity.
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
        return this.mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        EsdLog.i(TAG, "fkId: onGenericMotionEvent");
        return mUnityPlayer.injectEvent(event);
    }

    public static String floatArray2String(float[] f) {
        // Four bytes per value in little-endian order; a null array throws at f.length. For
        // example, 2 floats give 8 bytes, which Base64.DEFAULT encodes as 12 characters followed
        // by a line break.
        ByteBuffer buffer = ByteBuffer.allocate(f.length * 4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        for (float v : f) {
            buffer.putFloat(v);
        }
        return byte2Base64(buffer.array());
    }

    public static String byte2Base64(byte[] bytes) {
        try {
            // DEFAULT mode wraps long output and ends it with a line break. If encoding throws,
            // null is returned instead.
            return Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String intArray2String(int[] f) {
        // Same layout as floatArray2String: four little-endian bytes per int, then base64.
        ByteBuffer buffer = ByteBuffer.allocate(f.length * 4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        for (int v : f) {
            buffer.putInt(v);
        }
        return byte2Base64(buffer.array());
    }

    /***********************************语音转文字*****************************************************/
    private void initView() {
        mZm = findViewById(R.id.trtc_tv_zm);
        mZmSv = findViewById(R.id.trtc_sv_controller);
        talk_mica = findViewById(R.id.talk_mica);
        beisu = findViewById(R.id.beisu);
        zimu = findViewById(R.id.zimu);
        talk_mica.setOnClickListener(this);
        beisu.setOnClickListener(this);
        zimu.setOnClickListener(this);
        // Must run after mZmSv is looked up, because it reads that view's layout params.
        zmController();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.talk_mica) {
            // Starting switches the icon, hands the shared handler to the recognition service
            // together with the temporary file path and name, and sends "play" if it has not been
            // sent yet.
            if (!recognizing) {
                talk_mica.setImageDrawable(getDrawable(R.drawable.ic_mic_black_24dp));
                rasrService.startRasr(handler, saveFilePath, saveFileName, false);
                if (!playSent) {
                    UnityPlayer.UnitySendMessage("Main Camera", "Control", "play");
                    playSent = true;
                }
                recognizing = true;
            } else if (recognizing) {
                talk_mica.setImageDrawable(getDrawable(R.drawable.ic_mic_off_black_24dp));
                rasrService.stopRasrNotSaveFiles();
                recognizing = false;
            }
        } else if (id == R.id.zimu) {
            if (!subtitleShown) {
                mZmSv.setVisibility(View.VISIBLE);
                zimu.setText("关闭\n字幕");
                subtitleShown = true;
            } else {
                mZmSv.setVisibility(View.GONE);
                zimu.setText("开启\n字幕");
                subtitleShown = false;
            }
        } else if (id == R.id.beisu) {
            // When fpsLowered is set, the limit is "45" and the label reads "1.0"; when cleared,
            // the limit is "60" and the label reads "2.0".
            if (!fpsLowered) {
                fpsLimit = "45";
                fpsLowered = true;
                beisu.setText("1.0\n倍速");
            } else {
                fpsLimit = "60";
                fpsLowered = false;
                beisu.setText("2.0\n倍速");
            }
            EsdLog.i(TAG, "fkId: zimu");
        }
    }

    /***********************************语音转文字 end*****************************************************/


    /*****************************************************************************/
//zmdh。缩放窗口
    private void zmController() {
        ViewGroup.LayoutParams layoutParams = mZmSv.getLayoutParams();
        // Stored before any resize so the what==99 cycle can restore it.
        zmDefHeight = layoutParams.height;
        // Given the shared handler, whose what==99 branch does the height cycling.
        new VideoZoomTextView(mZm, 0.3F, handler);
    }
    /*****************************************************************************/
}
