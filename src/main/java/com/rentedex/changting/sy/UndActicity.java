/*
 * Shows an embedded Unity player that acts out sign-language motion made from typed text or from
 * live speech recognition. Typed text and final recognition results go to the sign generator. Its
 * callback Base64-encodes the motion and face blend-shape arrays and sends them to the Unity "Main
 * Camera" object, together with a frame-rate limit and a frame count. The speech recognition
 * service posts its results to the activity's handler, which builds the scrolling subtitle text
 * and also resizes the subtitle panel. Lifecycle, focus, memory and input events are passed to the
 * Unity player, and boolean flags record the mic, subtitle, first-play and frame-rate states.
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

import com.rentedex.changting.BusinessCPActivity;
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

public class UndActicity extends Activity implements View.OnClickListener{
    private static String TAG = "UndActicity";
    protected UnityPlayer mUnityPlayer;
    private SignGenerator signGenerator;
    private GeneratorSetting generatorSetting;

    private String apikey ="YOUR_API_KEY";
    private String cnText = "你好";
    public String lan="CN_CSL";
    WebView webView;

    public int mode=0;

    private String TaskId = "";
    private EditText requestFocus;
    private EditText editText;
    private String text;
    private Context context;

    private ScrollView mZmSv;
    private TextView mZm;
    /**
     * Divisor of the screen height for the subtitle panel; 6 means the panel is at its default
     * height, and each resize step lowers it by one until it reaches 1.
     */
    private int denominator = 6;
    /**
     * Height from the panel's layout params, read once in zmController and restored when the
     * resize cycle wraps around.
     */
    private int zmDefHeight = 0;
    private TextView zimu;
    private TextView beisu;
    private LinearLayout u3dLayout;
    /**
     * True while the recognition service has been started from the mic button; onClick uses it to
     * choose between starting and stopping.
     */
    private boolean recognizing=false;
    private boolean subtitleShown=false;
    /**
     * Makes sure the Unity "play" command is sent only once, whether the first action is a text
     * send or a mic start.
     */
    private boolean playSent=false;
    private TextView back = null;
    private ImageButton talk_mica = null;
    private Rasr_New_Service rasrService = Rasr_New_Service.getInstance();
    private String saveFilePath = Util.recordTempFileSaveFilePath;
    private String saveFileName = "talkTemp";
    /**
     * Holds the finalized recognition lines, one per line; the handler shows partial text after
     * it, and onBackPressed clears it.
     */
    private  StringBuilder finalResult = new StringBuilder("");
    /**
     * Sent to Unity with every motion fragment, so a toggle from the speed button takes effect
     * from the next fragment on.
     */
    private String fpsLimit="60";
    private boolean fpsLowered=false;
    private String result="";
    private  LinearLayout talkViewa ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The API key is set on the sign library before super.onCreate and before the generator is
        // built at the end of this method.
        SignPalApplication.getInstance().setApiKey(apikey);
        super.onCreate(savedInstanceState);
        // Asks for microphone and camera permissions with request code 1; the result is not
        // handled here, so setup continues whether or not they are granted.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, 1);
        EsdLog.i(TAG, getIntent());
        Log.d(TAG, "faceBSData" + getIntent());

        setContentView(R.layout.activity_syjqr);

        context =this;
        // Needs to run after setContentView, because it looks up the subtitle views and the mic
        // and button views, and it captures the panel's default height.
        initView();
        editText  = findViewById(R.id.editText);
        talkViewa=findViewById(R.id.talkViewa);
        // Lift the input bar above the soft keyboard
        new HeightProvider(this).init().setHeightListener(new HeightProvider.HeightListener() {
            @Override
            public void onHeightChanged(int height) {

                talkViewa.setTranslationY(-height);
                EsdLog.i(TAG,height);
            }
        });
        u3dLayout = findViewById(R.id.u3d_player);
        editText.setText(cnText);
        mUnityPlayer = new UnityPlayer(this);
        // The Unity player view fills the u3d_player container only if that container exists in
        // the layout; the player is created in either case.
        if (u3dLayout != null) {
            u3dLayout.removeAllViews();
            u3dLayout.addView(mUnityPlayer);
        }
        webView = new WebView(this);
        mUnityPlayer.requestFocus();
        // The generator is built from a setting that uses the language code in lan, and the
        // callback below receives its output.
        generatorSetting= new GeneratorSetting().setLanguage(lan);
        signGenerator = new SignGenerator(generatorSetting);
        signGenerator.setCallback(callback);
    }
    public void onSendClick(View view){
        // The first send also starts Unity playback, so the motion that follows is shown.
        if(!playSent){
            UnityPlayer.UnitySendMessage("Main Camera", "Control", "play");
            playSent=true;
        }
        // Hides the soft keyboard before reading the text; the field is then cleared so the next
        // send starts empty.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        EsdLog.i(TAG, "fkId: 点击");
        text = editText.getText().toString();
        signGenerator.text2SignMotion(text, mode);
        editText.setText("");
    }
    /**
     * Called from the handler with each final recognition result; it sends the text to the
     * generator in the same mode as a typed send.
     */
    public void semd(String text){
        EsdLog.i(TAG, "fkaaa: "+text);
        signGenerator.text2SignMotion(text, mode);
    }
    @Override
    protected void onPause() {
        EsdLog.i(TAG, "fkId: onPause");
        // Recognition is always stopped on pause and the flag ends false, so the next mic tap
        // starts recognition again; the subtitle panel is also closed and its label reset.
        recognizing = true;
        talk_mica.setImageDrawable(getDrawable(R.drawable.ic_mic_off_black_24dp));
        rasrService.stopRasrNotSaveFiles();
        recognizing = false;
        if(subtitleShown){
            mZmSv.setVisibility(View.GONE);
            zimu.setText("开启\n字幕");
            subtitleShown=false;

        }
        // The Unity player pauses before super.onPause; onResume resumes it and then sends
        // portrait orientation and hides the FPS counter.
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

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Gains and losses of focus are forwarded to super and to the Unity player.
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
    protected void onDestroy ()
    {
        // The generator is shut down before the Unity player is destroyed, both before
        // super.onDestroy.
        signGenerator.shutdown();
        mUnityPlayer.destroy();
        super.onDestroy();
        EsdLog.i(TAG, "fkId: onDestroy");
    }
    /**
     * super is not called, so this activity is not finished by back; it clears the subtitle
     * history, resets the panel text and opens the business activity on top.
     */
    @Override
    public void onBackPressed() {
        finalResult = new StringBuilder("");
        mZm.setText("实时字幕显示屏已开启，双击可放大字幕显示屏比例，支持手势缩放字体大小");
        startActivity(new Intent(this, BusinessCPActivity.class));
    }
    public void onBackClick(View view) {
        this.onBackPressed();
        EsdLog.i(TAG, "fkId: 后退");
    }
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
        EsdLog.i(TAG, "fkId: onLowMemory");
    }
    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Only the running-critical level is passed to Unity; other trim levels just go to super.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            mUnityPlayer.lowMemory();
        }
        EsdLog.i(TAG, "fkId: onTrimMemory");
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        EsdLog.i(TAG, "fkId: dispatchKeyEvent");
        // Multi-key events go straight to Unity; every other key event takes the normal dispatch,
        // which ends in onKeyDown or onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        EsdLog.i(TAG, "fkId: onKeyUp");
        // Back is handled on key-up by this activity's back logic and consumed; all other key-ups,
        // and every key-down, are injected into Unity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {   //返回键走本页的返回逻辑
            onBackPressed();
            return true;
        }
        return mUnityPlayer.injectEvent(event);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        EsdLog.i(TAG, "fkId: onKeyDown");
        return mUnityPlayer.injectEvent(event);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        EsdLog.i(TAG, "fkId: onTouchEvent");
        return mUnityPlayer.injectEvent(event);
    }
    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        EsdLog.i(TAG, "fkId: onGenericMotionEvent");
        return mUnityPlayer.injectEvent(event);
    }


    /**
     * Receives the generator's output for each text sent; warnings and events are ignored and
     * errors are only logged.
     */
    private GeneratorCallback callback = new GeneratorCallback() {

        @Override
        public void onSignDataAvailable(String taskID, SignMotionFragment signMotionFragment, Pair<Integer, Integer> pair, Bundle bundle) {

            // Each fragment's arrays are packed as 4-byte little-endian values and Base64-encoded,
            // because Unity messages carry a single string.
            float[] motionValues = signMotionFragment.getSignMotionDataArray();
            final String faceData = intArray2String(signMotionFragment.getFaceMotion());
            final String faceBSData = floatArray2String(signMotionFragment.getFaceBlendShapeArray());
            final String motionData = floatArray2String(motionValues);
            // Bundle.getInt gives 0 if "totalFrameCount" is missing.
            final int frameCount = bundle.getInt("totalFrameCount");

            // Order of the messages to Unity: frame-rate limit, then frame count, then body
            // motion, then face blend shapes.
            UnityPlayer.UnitySendMessage("Main Camera", "SetFPSLimit", fpsLimit);
            UnityPlayer.UnitySendMessage("Main Camera", "SetFrameCount", String.valueOf(frameCount));
            UnityPlayer.UnitySendMessage("Main Camera", "GetMotionDataFromSDK", motionData);
            UnityPlayer.UnitySendMessage("Main Camera", "GetFaceDataFromSDK", faceBSData);
        }
        @Override
        public void onWarning(String taskID, SignPalWarning signPalWarning) {


        }

        @Override
        public void onEvent(String taskID, int eventId, Bundle bundle) {

        }
        @Override
        public void onError(String taskID, SignPalError signPalError) {
            EsdLog.i(TAG, "fkId: 生成失败");
            String errorMsg = String.format("taskID:%s ,errMsg:%s", taskID, signPalError.getErrorMsg());
            Log.i(TAG, errorMsg);
        }
    };
    /**
     * Packs n floats into 4n bytes; for example, 3 floats become 12 bytes and encode to 16 Base64
     * characters.
     */
    public static String floatArray2String(float[] floats) {
        //注意这里分配数据的字节数
        ByteBuffer buffer = ByteBuffer.allocate(floats.length * 4);
        //确保使用同样的字节序
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // ByteBuffer.putFloat writes the IEEE 754 bits in the buffer's little-endian order, which
        // the receiver must read in the same order.
        for (float v : floats)
            buffer.putFloat(v);
        return byte2Base64(buffer.array());
    }
    public static String byte2Base64(byte[] bytes) {
        String stringBase64 = null;
        // Base64.DEFAULT adds line breaks to long output; if encoding throws, the trace is printed
        // and null is returned.
        try {
            stringBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringBase64;
    }
    /**
     * Same layout as floatArray2String: 4 little-endian bytes per int, then Base64.
     */
    public static String intArray2String(int[] ints) {
        //注意这里分配数据的字节数
        ByteBuffer buffer = ByteBuffer.allocate(ints.length * 4);
        //确保使用同样的字节序
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        for (int v : ints)
            buffer.putInt(v);
        return byte2Base64(buffer.array());
    }


    /**
     * Routes the mic, speed and subtitle buttons to onClick, then sets up the subtitle panel's
     * zoom handling.
     */
    private void initView() {
        mZm = findViewById(R.id.trtc_tv_zm);
        mZmSv = findViewById(R.id.trtc_sv_controller);
        talk_mica = findViewById(R.id.talk_mica);
        beisu=findViewById(R.id.beisu);
        zimu=findViewById(R.id.zimu);
        talk_mica.setOnClickListener(this);
        beisu.setOnClickListener(this);
        zimu.setOnClickListener(this);
        zmController();
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The mic button toggles recognition: start passes this activity's handler to the service,
        // which posts recognition messages to it, and stop ends the session without keeping the
        // recording files.
        if(id==R.id.talk_mica){
            // The first start of recognition also sends "play" once, the same as the first text
            // send. The playSent flag keeps it from being repeated.
            if(!recognizing){
                talk_mica.setImageDrawable(getDrawable(R.drawable.ic_mic_black_24dp));
                rasrService.startRasr(this.handler, saveFilePath, saveFileName, false);
                if(!playSent){
                    UnityPlayer.UnitySendMessage("Main Camera", "Control", "play");
                    playSent=true;
                }
                recognizing = true;
            }else if (recognizing){
                talk_mica.setImageDrawable(getDrawable(R.drawable.ic_mic_off_black_24dp));
                rasrService.stopRasrNotSaveFiles();
                recognizing = false;

            }
        }else  if(id==R.id.zimu){

            // Toggles the subtitle panel's visibility and swaps the button label, keeping
            // subtitleShown in step with what is on screen.
            if(!subtitleShown){
                mZmSv.setVisibility(View.VISIBLE);
                zimu.setText("关闭\n字幕");
                subtitleShown=true;

            }else {
                mZmSv.setVisibility(View.GONE);
                zimu.setText("开启\n字幕");
                subtitleShown=false;


            }
        }else  if(id==R.id.beisu){
            // Switches the Unity frame-rate limit between 45 and 60 and relabels the button; the
            // new value is used from the next motion fragment onward.
            if(!fpsLowered){
                fpsLimit="45";
                fpsLowered=true;
                beisu.setText("1.0\n倍速");
            }else {
                fpsLimit="60";
                fpsLowered=false;
                beisu.setText("2.0\n倍速");
            }
            EsdLog.i(TAG, "fkId: zimu");
        }
    }
    /**
     * Built during activity construction without a looper argument, so it runs on the main thread;
     * it takes messages from the recognition service and from the subtitle zoom view.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message == null) {
                return false;
            }
            // Double tap on the subtitle panel cycles its height
            if (message.what == 99) {
                EsdLog.i(TAG, "fkIdd11翻译:点击缩放进来了 ");
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                int screenHeight = windowManager.getDefaultDisplay().getHeight();
                // Resize cycle, for example with a screen height of 2000: the divisor goes 6, 5,
                // 4, 3, 2, 1, giving heights 400, 500, 666, 1000, 2000, and the next step restores
                // the default height and resets the divisor to 6.
                if (denominator == 1) {
                    ViewGroup.LayoutParams smallLp = mZmSv.getLayoutParams();
                    smallLp.height = zmDefHeight;
                    mZmSv.setLayoutParams(smallLp);
                    denominator = 6;
                } else {

                    denominator = denominator - 1;
                    ViewGroup.LayoutParams largeLp = mZmSv.getLayoutParams();
                    largeLp.height = screenHeight / denominator;
                    mZmSv.setLayoutParams(largeLp);
                }
            }

            // A resize message also reaches this switch, where the default branch ignores it.
            switch (message.what) {

                case 0:
                    // Starts from the finalized lines so that partial text shows after them
                    // without being stored.
                    StringBuffer shownText = new StringBuffer();
                    shownText.append(finalResult.toString());
                    String recognized=message.getData().getString("results_recognizing");
                    // A final result is sent to the sign generator and added as its own line; for
                    // example, history "A\n" plus the final result "BC" becomes "A\nBC\n".
                    if (message.getData().get("RESULTS_PARTIALFINAL").toString().equalsIgnoreCase("true")) {
                        if(!recognized.equals("[噪声]")){
                            semd(recognized);
                            finalResult.append(message.getData().get("results_recognizing").toString()).append("\n");
                            result=finalResult.toString();
                        }
                        EsdLog.i(TAG, "fkIdd151翻译: "+recognized);
                    } else {
                        // A partial result is only displayed after the history; for example,
                        // history "A\n" plus partial text "B" shows "A\nB", and finalResult stays
                        // unchanged.
                        if(!recognized.equals("[噪声]")){
                            result=shownText.append(message.getData().get("results_recognizing")).toString();
                        }

                    }
                    // The noise marker string never updates the panel; other results replace its
                    // text and scroll it to the bottom.
                    if(!recognized.equals("[噪声]")){
                        mZm.setText(result);
                        mZmSv.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                    break;

                // Error and state-change messages are only printed to standard output.
                case 2:
                    System.out.println("识别发生错误。");
                    System.out.println(message.getData().get("error"));
                    System.out.println(message.getData().get("errorMessage"));
                    break;
                case 3:
                    System.out.println("通知应用状态发生改变。");
                    System.out.println(message.getData().get("state"));
                    System.out.println(message.getData().get("params"));
                    break;
                // Low-volume messages show a long toast to the user.
                case 4:
                    System.out.println("声音太小");

                    Util.makeText(getApplicationContext(), "您当前录音音量过小!", Toast.LENGTH_LONG);
                    break;
                default:
                    break;
            }
            return true;
        }
    });
    private void zmController() {


        // Reads the height from the layout params, which are set before any later resize, so the
        // cycle can restore it.
        zmDefHeight = mZmSv.getLayoutParams().height;

        // The zoom view is attached to the subtitle text and given the handler, which it uses to
        // post the resize messages; no reference to it is kept here.
        new VideoZoomTextView(mZm, 0.3f, handler);
    }
}
