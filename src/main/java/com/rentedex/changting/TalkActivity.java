/*
 * Runs a chat-style conversation screen: speech is recognized into left bubbles, typed text
 * becomes right bubbles spoken by the platform TextToSpeech engine, and recognized text can be
 * translated by a server request into a bubble below it. The source label decides the recognizer:
 * "中文(简体)" uses rasrService, and any other label goes through transformation() and RtAsrClient;
 * both report to the shared handler. sound2Text_switch and text2Sound_switch track recognition and
 * speech; speaking stops recognition and TEXT_HIDE restarts it. Saved bubbles are posted under an
 * ActivityKey made at the first bubble, and an "fkId" extra instead loads a saved conversation for
 * viewing.
 */
package com.rentedex.changting;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.rentedex.changting.bean.CardBean;
import com.rentedex.changting.common.CommonOkHttpUtils;
import com.rentedex.changting.common.CustomDialog;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.OkHttpListener;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.iflytek.baiduutil.RtAsrClient;
import com.rentedex.changting.pickerview.builder.OptionsPickerBuilder;
import com.rentedex.changting.pickerview.listener.CustomListener;
import com.rentedex.changting.pickerview.listener.OnOptionsSelectListener;
import com.rentedex.changting.pickerview.view.OptionsPickerView;
import com.rentedex.changting.rasr.Rasr_New_Service;
import com.rentedex.changting.view.TalkTextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;

public class TalkActivity extends TitleActivity {
    private final static String TAG= "TalkActivity";
    private ScrollView scroll;
    private LinearLayout leftLinearLayout;
    private int currentIndex=1;
    /**
     * Set from the "fkId" intent extra in onCreate. When it is non-null the screen shows a saved
     * conversation: the input area is hidden, right bubbles are neither spoken nor clickable, and
     * leaving skips the save prompt.
     */
    private String recordId=null;
    /**
     * Conversation key sent by postRecords and sendTextToVoiceRecord. It stays null until
     * postActivityKey runs for the first bubble, which stores a fresh dash-free UUID here before
     * its request goes out.
     */
    String ActivityKey=null;
    private ScrollView talkScrollView;
    /**
     * Every bubble added, in display order, including translation placeholders. collectRecord
     * starts at index 1, so the first bubble added is never posted. The back and records buttons
     * use size() > 1 to decide whether there is anything worth offering to save.
     */
    private List<TalkTextView> TalkTextView_List = new ArrayList<TalkTextView>();
    private List<Map<String,String>> TalkTextView_Data_List = new ArrayList<Map<String,String>>();
    private Context context;
    private SimpleDateFormat dateformat = null;
    private EditText editTalk=null;
    /**
     * Text size in sp used for the left and right bubbles and for the records link in the title
     * bar; translation bubbles use their own sizes.
     */
    private float textSize=20f;
    private LinearLayout root;
    /**
     * True when a right bubble may be spoken. addRightItem clears it, localTextToSound sets it
     * back just before speak, TEXT_SHOW clears it while TTS plays, and TEXT_HIDE sets it again. A
     * click on a right bubble while it is false is ignored.
     */
    private boolean text2Sound_switch=true;
    /**
     * True while a recognizer has been started. Every start path sets it with the "mic on" icon,
     * and every stop path clears it with the "mic off" icon, so the icon and this flag are changed
     * together.
     */
    private boolean sound2Text_switch=false;
    private ImageButton talk_mic=null;
    private TextView talk_pos=null;
    private TextToSpeech mTts;
    private ArrayList<CardBean> dialectItem = new ArrayList<>();
    private OptionsPickerView dialectCustomOptions;
    private TextView btn_order_dialect;
    private OptionsPickerView dialectCustomOptionsb;
    private TextView btn_order_dialect_selecta;

    /**
     * Left bubble that is still receiving partial results. addLeftItem sets it, and a final result
     * writes into it and clears it, so the next partial result opens a new bubble instead of
     * overwriting the finished one.
     */
    private TalkTextView soundTalkTextView_Left=null;
    /**
     * Latest translation bubble, replaced by each addTranslationItem call. The recognizer's
     * sentence_trans and translationHandler both write into whichever bubble is latest, so a late
     * translation lands in the newest placeholder.
     */
    private TalkTextView translationView;
    private TalkTextView soundTalkTextView_LeftTo=null;
    /**
     * MediaPlayer created by textToSoundHandler for server-generated audio; onDestroy stops it if
     * present.
     */
    private MediaPlayer player=null;
    private TextView btn_order_dialect_selectb;
    private Rasr_New_Service rasrService=Rasr_New_Service.getInstance();
    /**
     * Folder and base name handed to rasrService.startRasr at every start, always with false as
     * the last argument.
     */
    private String saveFilePath= Util.recordTempFileSaveFilePath;
    private String saveFileName="talkTemp";
    /**
     * Message code for plain recognition text in handler; codes 2 to 7 are matched as literals in
     * the same switch.
     */
    private static final int COMPLETED=0;
    /**
     * Sent every 100 ms by the playback progress thread so talk_pos is updated on the main thread.
     */
    private final int MSG_POS = 10;
    /**
     * TEXT_HIDE and TEXT_SHOW are posted by TtsProgress when an utterance finishes or starts.
     */
    private final int TEXT_HIDE =31;
    private final int TEXT_SHOW =32;
    /**
     * Loop condition of the playback progress thread. It is cleared on playback completion or on
     * TEXT_HIDE, which ends that thread's loop.
     */
    private boolean isPlaying=true;
    /**
     * False while a translation request is in flight. Both result branches of handler drop
     * recognition results until translationHandler sets it back to true, whether the request
     * succeeded or not.
     */
    private boolean acceptResults = true;
    /**
     * Playback percentage written by the progress thread and read by handler on MSG_POS.
     */
    private Float pos=0.0f;
    /**
     * Set by transformation() from the source label just before each
     * RtAsrClient.startRtAs(handler,1) call. It holds a short code when the label matches, or else
     * the label text itself.
     */
    public static String s_dialectc;
    public static String result;
    /**
     * Main-thread handler that receives both recognizers' results, the TTS start and finish
     * events, and the playback progress ticks. Its switch on msg.what decides whether a result
     * opens or updates a left bubble, closes it, or triggers a translation, and it also restarts
     * recognition after speech.
     */
    @SuppressLint("HandlerLeak")

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // A null message is not handled; returning false leaves it to the handler's own
            // handleMessage.
            if (msg == null) return false;
            switch (msg.what) {
                case COMPLETED://识别结果
                    // Code 0 carries recognized text under "results_recognizing" and a
                    // "RESULTS_PARTIALFINAL" flag in the message bundle.
                    String s = msg.getData().get("results_recognizing").toString();
                    EsdLog.i("TalkActivity","fkIdd1翻译: "+s);
                    EsdLog.i("TalkActivity","fkIdd1翻译: "+msg.getData());
                    // Results equal to either bracketed marker string are skipped, and so is every
                    // result while acceptResults is false. For example, partial "你" opens a
                    // bubble, partial "你好" updates it, and final "你好。" replaces its text and
                    // closes it.
                    if (!s.equals("[噪声]") && acceptResults) {
                        if (s.equals("[笑声]")){}else {
                            // A final result only fills a bubble that is still open. A final
                            // result with no open bubble is not shown, because no bubble is
                            // created in this branch.
                            if (msg.getData().get("RESULTS_PARTIALFINAL").toString().equalsIgnoreCase("true")) {
                                if (soundTalkTextView_Left != null) {
                                    soundTalkTextView_Left.setText(s);
                                    soundTalkTextView_Left = null;
                                    String sourceLabel = btn_order_dialect_selecta.getText().toString();
                                    String targetLabel = btn_order_dialect_selectb.getText().toString();
                                    // Only the Simplified Chinese to other-language case asks the
                                    // server for a translation. acceptResults stays false until
                                    // translationHandler handles that translation.
                                    if (sourceLabel.equals("中文(简体)") && !targetLabel.equals("中文(简体)")) {
                                        acceptResults = false;
                                        EsdLog.i("TalkActivity", "fkIdd16翻译: 我是2");
                                        requestTranslation(s);
                                    }else{
                                        EsdLog.i("TalkActivity", "fkIdd16翻译: 我是1");
                                    }
                                }
                            } else {
                                // A partial result with no open bubble creates one through
                                // addLeftItem, which also adds a translation placeholder unless
                                // both labels are "中文(简体)".
                                if (soundTalkTextView_Left == null){
                                    addLeftItem(root, s, null);
                                }else {
                                    soundTalkTextView_Left.setText(s);
                                }
                            }
                        }
                    }
                    break;
                // Error codes are only printed; recognition state and the mic icon are left as
                // they are.
                case 2://识别错误
                case 6:
                    System.out.println("识别发生错误。");
                    System.out.println(msg.getData().get("error"));
                    System.out.println(msg.getData().get("errorMessage"));
                    break;
                // State-change codes are only printed.
                case 3://识别状态改变
                case 7:
                    System.out.println("通知应用状态发生改变。");
                    System.out.println(msg.getData().get("state"));
                    System.out.println(msg.getData().get("params"));
                    break;
                // Warns the user with a long toast and does not change recognition.
                case 4://录音音量过小
                    System.out.println("声音太小");
                    Util.makeText(getApplicationContext(),"您当前录音音量过小,可能会影响转换效果!",Toast.LENGTH_LONG);
                    break;
                case 5://百度返回结果
                    // Code 5 carries a JSON string under "MessageNr" whose top-level "code" field
                    // is compared with "20316" before anything else is read.
                    String MessageNr = (String) msg.getData().get("MessageNr");
                    // On this code recognition is stopped the same way as by the mic button, but
                    // only if it is currently on, so repeated messages do nothing more.
                    if (JSONObject.parseObject(MessageNr).getString("code").equals("20316")){
                        //长时间未收到录音时,关闭语音功能
                        EsdLog.i("TalkActivity","fkIdd2翻译34: "+MessageNr);
                        Util.makeText(getApplicationContext(),"长时间未收到录音，语音关闭!",Toast.LENGTH_LONG);
                        if (sound2Text_switch){
                            talk_mic.setImageDrawable(getDrawable(R.drawable.ic_mic_off_black_24dp));
                                if (btn_order_dialect_selecta.getText().toString().equals("中文(简体)")){
                                    rasrService.stopRasrNotSaveFiles();
                                }else {
                                    try {
                                        RtAsrClient.startRtAs(handler,2);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    RtAsrClient.stopRasrNotSaveFiles();
                                }
                                sound2Text_switch=false;
                        }
                    }else {
                        // The "result" field inside "data" is itself a JSON string and is parsed a
                        // second time. A message shaped like
                        // {"code":"0","data":{"result":"{\"type\":\"FIN\",\"sentence\":\"...\"}"}}
                        // gives an object with type, sentence, sentence_trans and asr fields.
                        com.alibaba.fastjson.JSONObject data = JSONObject.parseObject(MessageNr).getJSONObject("data");
                        String result = data.getString("result");
                        com.alibaba.fastjson.JSONObject jsonObject = JSONObject.parseObject(result);
                        EsdLog.i("TalkActivity", "fkIdd2翻译34: 进来了吗" + jsonObject);
                        // A missing result parses to null and is skipped, as is any result that
                        // arrives while a translation is pending.
                        if (jsonObject != null&&acceptResults) {
                            //中英文短句返回 FIN 出最终结果
                            if (jsonObject.getString("type").equalsIgnoreCase("FIN")) {
                                if (soundTalkTextView_Left != null) {
                                    soundTalkTextView_Left.setText(jsonObject.getString("sentence"));
                                    soundTalkTextView_Left = null;
                                    String sourceLabel = btn_order_dialect_selecta.getText().toString();
                                    String targetLabel = btn_order_dialect_selectb.getText().toString();
                                    // When the target is Simplified Chinese, sentence_trans from
                                    // the recognizer is shown as is. When neither side is Chinese,
                                    // sentence_trans goes through requestTranslation for a second
                                    // translation into the target label.
                                    if (!sourceLabel.equals("中文(简体)") && targetLabel.equals("中文(简体)")) {
                                        translationView.setBackgroundResource(R.drawable.textview_gray);
                                        translationView.setTextSize(16f);
                                        translationView.setText(jsonObject.getString("sentence_trans"));
                                        EsdLog.i("TalkActivity", "fkIdd16翻译: 我是3");
                                    } else if (!sourceLabel.equals("中文(简体)") && !targetLabel.equals("中文(简体)")) {
                                        acceptResults = false;
                                        requestTranslation(jsonObject.getString("sentence_trans"));
                                        EsdLog.i("TalkActivity", "fkIdd16翻译: 我是4");
                                    }
                                }
                            } else {
                                if (soundTalkTextView_Left == null){
                                    addLeftItem(root, jsonObject.getString("asr"), null);
                                }else {
                                    soundTalkTextView_Left.setText(jsonObject.getString("asr"));
                                }
                            }
                        }
                    }
                    break;
                // Shows the integer part of pos; 47.9 gives "47%".
                case MSG_POS:
                    talk_pos.setText("语音播放进度:" + pos.intValue() + "%");
                    break;
                // Posted when TTS finishes. If recognition was stopped for speaking, it restarts
                // here with the recognizer chosen by the current source label, and then speaking
                // is allowed again.
                case TEXT_HIDE:
                    isPlaying=false;
                    talk_pos.setVisibility(View.GONE);
                    if (!sound2Text_switch){
                        talk_mic.setImageDrawable(getDrawable(R.drawable.ic_mic_black_24dp));
                        if (btn_order_dialect_selecta.getText().toString().equals("中文(简体)")){
                            rasrService.startRasr(handler,saveFilePath,saveFileName,false);
                        }else {
                            try {
                                transformation();
                                RtAsrClient.startRtAs(handler,1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        sound2Text_switch=true;
                    }
                    text2Sound_switch=true;
                    break;
                // Posted when TTS starts: blocks further speaking and shows the playback notice.
                case TEXT_SHOW:
                    text2Sound_switch=false;
                    isPlaying=true;
                    talk_pos.setText("正在播放语音");
                    talk_pos.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            // Every handled code, including unknown ones that fall to default, is reported as
            // consumed.
            return true;
        }
    });



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The permission request is asynchronous; onCreate carries on without waiting for the
        // user's answer.
        ActivityCompat.requestPermissions(TalkActivity.this, new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.CAMERA},1);
        setTitle(R.string.ACTIVITY_TITLE_TALK);
        setContentView(R.layout.activity_talk);
        context = this;
        root = (LinearLayout) findViewById(R.id.talk_root);
        scroll = (ScrollView) findViewById(R.id.talk_scroll);
        talk_pos=(TextView)findViewById(R.id.talk_pos);

        // The language list arrives asynchronously, so dialectItem is filled by
        // languageLabelsHandler some time after the two pickers below have been built around it.
        getLanguageLabels();
        initDialectCustomOptionPicker();
        initDialectCustomOptionPickerb();
        btn_order_dialect_selecta = (TextView) findViewById(R.id.order_dialect_selecta);
        // Recognition is stopped before the source picker opens so it does not keep running with
        // the old language; the picker's finish and cancel buttons start it again.
        btn_order_dialect_selecta.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View view) {
                if (sound2Text_switch){
                    talk_mic.setImageDrawable(getDrawable(R.drawable.ic_mic_off_black_24dp));
                    if (btn_order_dialect_selecta.getText().toString().equals("中文(简体)")){
                        rasrService.stopRasrNotSaveFiles();
                    }else {
                        try {
                            RtAsrClient.startRtAs(handler,2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        RtAsrClient.stopRasrNotSaveFiles();
                    }
                    sound2Text_switch=false;
                }
                dialectCustomOptions.show();
            }
        });
        // The target picker also stops recognition first; its buttons restart it, still choosing
        // the recognizer by the source label.
        btn_order_dialect_selectb=(TextView) findViewById(R.id.order_dialect_selectb);
        btn_order_dialect_selectb.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View view) {
                if (sound2Text_switch){
                    talk_mic.setImageDrawable(getDrawable(R.drawable.ic_mic_off_black_24dp));
                    if (btn_order_dialect_selecta.getText().toString().equals("中文(简体)")){
                        rasrService.stopRasrNotSaveFiles();
                    }else {
                        try {
                            RtAsrClient.startRtAs(handler,2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        RtAsrClient.stopRasrNotSaveFiles();
                    }
                    sound2Text_switch=false;
                }
                dialectCustomOptionsb.show();
            }
        });
        leftLinearLayout = new LinearLayout(root.getContext());
        // On a device whose Build.MODEL equals "rk3288", the navigation bar is hidden and
        // resetAudio opens and closes the microphone once.
        if ("rk3288".equalsIgnoreCase(Build.MODEL)) {
            Util.hideNavBar(this);
            EsdLog.i("TalkActivity","fkIdd2翻译: 揍我");
            resetAudio();
        }

        // Typed text becomes a right bubble, which in live mode is also spoken at once.
        // Whitespace-only input is ignored and left in the field.
        findViewById(R.id.talkting).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
            EditText editTalk = TalkActivity.this.findViewById(R.id.editTalk);
            String result = editTalk.getText().toString();
            if (!result.trim().equals("")){
                addRightItem(root, result, null);
                editTalk.setText("");
            }
            }
        });

        // Stops recognition and swaps the two labels. Recognition stays off until the mic button
        // or a picker restarts it, so it never runs with the pre-swap language.
        findViewById(R.id.switchA).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if (sound2Text_switch){
                    talk_mic.setImageDrawable(getDrawable(R.drawable.ic_mic_off_black_24dp));
                    if (btn_order_dialect_selecta.getText().toString().equals("中文(简体)")){
                        rasrService.stopRasrNotSaveFiles();
                    }else {
                        try {
                            RtAsrClient.startRtAs(handler,2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        RtAsrClient.stopRasrNotSaveFiles();
                    }
                    sound2Text_switch=false;
                }
                String sourceLabel = (String) btn_order_dialect_selecta.getText();
                String targetLabel = (String) btn_order_dialect_selectb.getText();
                btn_order_dialect_selecta.setText(targetLabel);
                btn_order_dialect_selectb.setText(sourceLabel);


            }
        });


        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) (talkScrollView = (ScrollView) findViewById(R.id.talk_scroll)).getLayoutParams();


        (editTalk=(EditText)findViewById(R.id.editTalk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });



        // Same rules as onBackPressed: a saved conversation just closes, and a live one asks
        // whether to save only when there is more than one bubble.
        getBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recordId==null) {
                    if (TalkTextView_List.size() > 1) {
                        showRequestAlert();
                    } else {
                        TalkActivity.this.finish();
                    }
                }
                else {
                    TalkActivity.this.finish();
                }
            }
        });


        // Reuses the title bar's extra button as a link to RecordsActivity.
        getExt().setVisibility(View.VISIBLE);
        getExt().setText(R.string.ACTIVITY_TITLE_RECORDS);
        getExt().setTextSize(textSize);
        // In live mode with more than one bubble, the save prompt appears before RecordsActivity
        // opens; otherwise it opens directly. FLAG_ACTIVITY_NEW_TASK is set because the intent is
        // built from the application context.
        getExt().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recordId==null) {
                    if (TalkTextView_List.size() > 1) {
                        showRequestAlertThenRecords();
                    }else{
                        Intent intent=new Intent(getApplicationContext(),RecordsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        TalkActivity.this.finish();
                    }
                }
                else {
                    Intent intent=new Intent(getApplicationContext(),RecordsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    TalkActivity.this.finish();
                }
            }
        });

        // Any layout change of the bubble container, such as a new bubble or a text update,
        // scrolls to the bottom so the newest bubble stays in view.
        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                scroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });


        // talk_mic is assigned here, after the listeners above that use it; those only touch it
        // when clicked, by which time it is set.
        talk_mic=(ImageButton)findViewById(R.id.talk_mic);
        findViewById(R.id.talk_mic).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View view) {

                // Toggles recognition: off starts the recognizer chosen by the source label, and
                // on stops that same recognizer. The label is read again at stop time, so a label
                // change in between would pick the other stop path; the picker and swap handlers
                // avoid this by stopping first.
                if (!sound2Text_switch){
                    talk_mic.setImageDrawable(getDrawable(R.drawable.ic_mic_black_24dp));
                    if (btn_order_dialect_selecta.getText().toString().equals("中文(简体)")){
                        rasrService.startRasr(handler,saveFilePath, saveFileName, false);
                    }else {
                        try {
                            transformation();
                            RtAsrClient.startRtAs(handler,1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    sound2Text_switch=true;
                }
                else if (sound2Text_switch){
                    talk_mic.setImageDrawable(getDrawable(R.drawable.ic_mic_off_black_24dp));
                    if (btn_order_dialect_selecta.getText().toString().equals("中文(简体)")){
                        rasrService.stopRasrNotSaveFiles();
                    }else {
                        try {
                            RtAsrClient.startRtAs(handler,2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        RtAsrClient.stopRasrNotSaveFiles();
                    }

                    sound2Text_switch=false;
                }
            }
        });
        recordId=getIntent().getStringExtra("fkId");
        EsdLog.i(TAG,"fkId: "+recordId);
        // Saved mode: the input view is hidden, the records link is removed, the "title" extra
        // becomes the title, and the stored bubbles are fetched.
        if (recordId!=null){
            findViewById(R.id.talkView).setVisibility(View.INVISIBLE);
            getExt().setVisibility(View.GONE);
            String createTime = getIntent().getStringExtra("title");
            EsdLog.i(TAG,"createTime: "+createTime);
            setTitle(createTime);
            getDetailRecords(recordId);
        }

        //TTS初始化监听
        mTts = new TextToSpeech(TalkActivity.this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Pitch and rate are set only after the engine reports SUCCESS, because mTts
                // cannot be configured before onInit.
                if (status == TextToSpeech.SUCCESS) {
                    //设置语音播报音调，默认值1
                    mTts.setPitch(1.0f);
                    //设置语音播报速度，默认值1
                    mTts.setSpeechRate(1.0f);
                    //设置支持语言，返回支持级别
                    int supported = mTts.setLanguage(Locale.CHINA);
                    // On missing or unsupported Chinese voice data a dialog is shown and no
                    // greeting is added. Otherwise the greeting goes through addRightItem, so in
                    // live mode it is spoken and, as the first bubble, triggers postActivityKey.
                    if ((supported == TextToSpeech.LANG_MISSING_DATA)
                            || (supported == TextToSpeech.LANG_NOT_SUPPORTED)) {
                        EsdLog.i(TAG,"语言数据丢失或不支持该语言");
                        Util.showMessage("错误", "语言数据丢失或不支持该语言！", "alertDialog", getApplicationContext());
                    } else {
                        addRightItem(root, "您好!请对着我说话，我会将您的声音转换成文字。", null);
                    }
                } else {
                    EsdLog.i(TAG,"初始化失败");
                    Util.showMessage("错误", "初始化失败！", "alertDialog", getApplicationContext());
                }
            }
        });
        //设置文字朗读进度监听
        mTts.setOnUtteranceProgressListener(new TtsProgress());
    }



    /**
     * Opens a 16 kHz mono 16-bit AudioRecord with the minimum buffer, does one non-blocking read,
     * then stops and releases it. Any failure, such as a missing record permission, is caught and
     * only printed.
     */
    private void resetAudio() {
        try {
            int len = AudioRecord.getMinBufferSize(16000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            byte[] buffer = new byte[len];
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                    16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, len);
            audioRecord.startRecording();
            audioRecord.read(buffer, 0, len, AudioRecord.READ_NON_BLOCKING);
            audioRecord.stop();
            audioRecord.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * True only before the first bubble, so postActivityKey runs once per screen from whichever of
     * addRightItem or addLeftItem adds that bubble.
     */
    private boolean getRecordsFirst(){
        return TalkTextView_List.size()==0;
    }
    /**
     * Builds a right-aligned bubble. In live mode it attaches a click-to-speak listener and also
     * speaks the text at once if speaking is allowed; in saved mode it only displays it.
     */
    private void addRightItem(final LinearLayout root,final String title,String detail){
        if (getRecordsFirst()){
            postActivityKey(ActivityKey);
        }
        LinearLayout lineRoot = new LinearLayout(root.getContext());

        lineRoot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lineRoot.getLayoutParams();
        lineRoot.setGravity(Gravity.RIGHT);
        int marginR = Util.dip2px(this, 10);
        // A 60dp left margin against 10dp on the right pushes right bubbles toward the right edge;
        // addLeftItem mirrors these margins.
        layoutParams.setMargins(Util.dip2px(this, 60), Util.dip2px(this, 20), marginR, Util.dip2px(this, 10));
        lineRoot.setLayoutParams(layoutParams);



        TalkTextView view=new TalkTextView(this);

        int padding=Util.dip2px(this,10);
        view.setPadding(padding,padding,padding,padding);
        view.setText(title);
        view.setTime(getCurrentTime());
        view.setLocation(TalkTextView.LOCATION_RIGHT);
        view.setBackgroundResource(R.drawable.talk_right_selector);
        view.setTextColor(Color.WHITE);
        view.setTextSize(textSize);
        lineRoot.addView(view);
        // Both the click listener and the immediate speech sit inside this check, so bubbles
        // loaded from a saved record are silent.
        if (recordId==null){
        lineRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Speaking first stops a running recognizer, so the device does not recognize its
                // own TTS output; TEXT_HIDE restarts recognition when the utterance ends.
                if (text2Sound_switch) {
                    if (sound2Text_switch){
                        if (btn_order_dialect_selecta.getText().toString().equals("中文(简体)")){
                            rasrService.stopRasrNotSaveFiles();
                        }else {
                            try {
                                RtAsrClient.startRtAs(handler,2);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            RtAsrClient.stopRasrNotSaveFiles();
                        }

                        talk_mic.setImageDrawable(getDrawable(R.drawable.ic_mic_off_black_24dp));
                        sound2Text_switch=false;
                    }
                    text2Sound_switch=false;
                    localTextToSound(title);
                }
            }
        });
        // The new bubble is spoken right away, unless another utterance has set text2Sound_switch
        // to false, in which case it stays silent until clicked.
        if (text2Sound_switch) {
            if (sound2Text_switch){
                if (btn_order_dialect_selecta.getText().toString().equals("中文(简体)")){
                    rasrService.stopRasrNotSaveFiles();
                }else {
                    try {
                        RtAsrClient.startRtAs(handler,2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    RtAsrClient.stopRasrNotSaveFiles();
                }

                talk_mic.setImageDrawable(getDrawable(R.drawable.ic_mic_off_black_24dp));
                sound2Text_switch=false;
            }
            text2Sound_switch=false;
            localTextToSound(title);
        }}
        // The row is attached after speech has been requested, and the view joins
        // TalkTextView_List so it can be saved.
        root.addView(lineRoot);
        TalkTextView_List.add(view);

    }

    /**
     * Builds a left bubble and makes it the open bubble for partial results. It adds a translation
     * placeholder right below unless both labels are "中文(简体)".
     */
    private void addLeftItem(LinearLayout root,String title,String detail){
        if (getRecordsFirst()){
            postActivityKey(ActivityKey);
        }
        LinearLayout lineRoot = new LinearLayout(root.getContext());



        lineRoot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lineRoot.getLayoutParams();
        int marginR=Util.dip2px(root.getContext(),60);
        layoutParams.setMargins(Util.dip2px(root.getContext(),10), Util.dip2px(root.getContext(),20), marginR, Util.dip2px(this,5));
        lineRoot.setGravity(Gravity.LEFT);
        lineRoot.setLayoutParams(layoutParams);


        TalkTextView view=new TalkTextView(this);
        view.setText(title);
        view.setTime(getCurrentTime());
        view.setLocation(TalkTextView.LOCATION_LEFT);
        int padding=Util.dip2px(this,10);
        view.setPadding(padding,padding,padding,padding);
        view.setBackgroundResource(R.drawable.talk_left_selector);
        view.setTextColor(Color.BLACK);
        view.setTextSize(textSize);
        lineRoot.addView(view);
        root.addView(lineRoot);
        soundTalkTextView_Left =view;
        TalkTextView_List.add(view);
        String sourceLabel = btn_order_dialect_selecta.getText().toString();
        String targetLabel = btn_order_dialect_selectb.getText().toString();
        // Source "英语" with target "中文(简体)" adds a placeholder, and so does Chinese to "英语"; only
        // Chinese to Chinese adds none.
        if (!sourceLabel.equals("中文(简体)")||!targetLabel.equals("中文(简体)")){
            addTranslationItem(root);
        }
    }
    /**
     * Adds an empty placeholder bubble, with its own drawable and 3sp text, under the newest left
     * bubble. It stays that way until the FIN branch or translationHandler switches it to
     * textview_gray at 16sp with the translated text.
     */
    private void addTranslationItem(LinearLayout root){
        LinearLayout lineRoot = new LinearLayout(root.getContext());
        lineRoot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lineRoot.getLayoutParams();
        int marginR=Util.dip2px(root.getContext(),60);
        layoutParams.setMargins(Util.dip2px(root.getContext(),10), Util.dip2px(root.getContext(),0), marginR, Util.dip2px(this,0));
        lineRoot.setGravity(Gravity.LEFT);
        lineRoot.setLayoutParams(layoutParams);

        translationView = new TalkTextView(this);
        translationView.setTime(getCurrentTime());
        translationView.setLocation(TalkTextView.LOCATION_LEFT);
        int padding=Util.dip2px(this,10);
        translationView.setPadding(padding,padding,padding,padding);
        translationView.setBackgroundResource(R.drawable.jiazai);
        translationView.setTextColor(Color.BLACK);
        translationView.setTextSize(3f);
        lineRoot.addView(translationView);
        root.addView(lineRoot);
        soundTalkTextView_LeftTo=translationView;
        // Placeholders join TalkTextView_List, so saved records include the translation text, or
        // an empty entry if none arrived.
        TalkTextView_List.add(soundTalkTextView_LeftTo);
    }

    /**
     * Posts fkId to getChatRecordInfo. The response's "message" field is parsed as a JSON array,
     * and each entry is handed to getDetailRecordsHandler separately so the bubbles are built
     * there in server order.
     */
    private void getDetailRecords(final String fkId){
        CommonOkHttpUtils http = new CommonOkHttpUtils();
        http.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                try {
                    org.json.JSONObject jsonObject = new org.json.JSONObject(response.body().string());
                    Log.d(TAG, "getDetailRecordson Response: " + jsonObject);
                    EsdLog.i(TAG,"getDetailRecordson Response: "+jsonObject.get("message").getClass());
                    org.json.JSONArray jsonArray=new org.json.JSONArray(jsonObject.get("message").toString());
                    for (int i=0;i<jsonArray.length();i++){
                        EsdLog.i(TAG,"mssage["+i+"]: "+jsonArray.getJSONObject(i));
                        Message msg = Message.obtain();
                        msg.obj=jsonArray.getJSONObject(i);
                        getDetailRecordsHandler.sendMessage(msg);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                EsdLog.i(TAG, "onResponse: " + response.code());
            }

            @Override
            public void onFailure() {
                Log.e(TAG, "onFailure: " );
            }
        });
        String url=Util.serverUrl + "/front/intelligentConversation/getChatRecordInfo";
        Map<String,String> data=new HashMap<>();
        data.put("fkId",fkId);
        http.postFormAsynsRequest(url,data);
    }
    /**
     * Each saved entry with type "RIGHT" becomes a right bubble, and any other type a left one.
     * Left ones may add an empty translation placeholder depending on the current labels.
     */
    private Handler getDetailRecordsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                org.json.JSONObject jsonObject= new org.json.JSONObject(msg.obj.toString());
                String type=jsonObject.get("type").toString();
                String title=jsonObject.get("textContext").toString();
                if (type.equals("RIGHT"))
                    addRightItem(root,title,null);
                else
                    addLeftItem(root,title,null);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "handleMessage: json 转换失败" );
            }
        }
    };

    /**
     * Turns every bubble after the first into a JSON object with userName, type (the bubble's
     * location), textTime, textContext, and a new dash-free UUID as textId. Calling it twice
     * therefore gives different textIds for the same bubbles.
     */
    private  void collectRecord(boolean saveRecords){

        org.json.JSONArray jsonArray=new org.json.JSONArray();
        for (int i=1;i<TalkTextView_List.size();i++){
            String textKey=UUID.randomUUID().toString().replaceAll("-","");
            TalkTextView textView_talk=TalkTextView_List.get(i);
            Map talkData_Map=new HashMap<>();
            talkData_Map.put("userName",Util.loginedUsername);
            talkData_Map.put("type",textView_talk.getLocation());
            talkData_Map.put("textTime",textView_talk.getTime());
            talkData_Map.put("textContext",textView_talk.getText());
            talkData_Map.put("textId",textKey);
            org.json.JSONObject jsonObject=new org.json.JSONObject(talkData_Map);
            jsonArray.put(jsonObject);
            EsdLog.i(TAG,"|u:"+Util.loginedUsername+"|l:"+textView_talk.getLocation()+"|d:"+textView_talk.getTime()+"|t:"+textView_talk.getText()+"|k"+textKey);

        }
        EsdLog.i(TAG, "onDestroy: "+jsonArray.toString());
        // With saveRecords true, an empty list is not posted. With saveRecords false, "" is always
        // sent instead of the collected list. onDestroy always does the latter, so it also follows
        // any save made with saveRecords true.
        if (saveRecords) {
            if (jsonArray.length() != 0) {
                postRecords(jsonArray.toString());
            }
        }
        else {
            postRecords("");
        }

    }
    /**
     * TTS is stopped and shut down first, so no further TtsProgress events restart recognition. A
     * running recognizer is then stopped, and playback is stopped.
     */
    @Override
    protected void onDestroy() {
        //检测终了前关闭TTS功能
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
        }
        super.onDestroy();
        collectRecord(false);
        EsdLog.i(TAG, "onDestroy: ");
        // Stops a running recognizer the same way the mic button does, again choosing the path by
        // the current source label.
        if (sound2Text_switch){
            if (btn_order_dialect_selecta.getText().toString().equals("中文(简体)")){
                rasrService.stopRasrNotSaveFiles();
            }else {
                try {
                    RtAsrClient.startRtAs(handler,2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                RtAsrClient.stopRasrNotSaveFiles();
            }
        }
        if (player!=null){
            player.stop();
            player=null;
        }
    }

    /**
     * Makes a new dash-free UUID, stores it in ActivityKey before the request goes out so later
     * posts use it, and sends it with the user name to startService. The response is only logged.
     */
    private void postActivityKey(String collectKey){
        CommonOkHttpUtils http = new CommonOkHttpUtils();
        http.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                EsdLog.i(TAG, "postActivityKey onResponse: "+response.code());
            }

            @Override
            public void onFailure() {
                EsdLog.i(TAG, "postActivityKey onFailure: ");
            }
        });
        String url=Util.serverUrl + "/front/intelligentConversation/startService";
        ActivityKey= UUID.randomUUID().toString().replaceAll("-","");
        EsdLog.i(TAG,"postActivityKey: "+ActivityKey);
        Map<String,String> data=new HashMap<>();
        data.put("key",ActivityKey);
        data.put("userName",Util.loginedUsername);
        http.postFormAsynsRequest(url,data);
    }
    /**
     * Sends the conversation JSON array string, or "", under "list", together with the current
     * ActivityKey, to saveChatRecord; the response code is only logged.
     */
    private void postRecords(String list){
        CommonOkHttpUtils http = new CommonOkHttpUtils();
        http.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                EsdLog.i(TAG, "onResponse: "+response.code());
            }

            @Override
            public void onFailure() {
                EsdLog.i(TAG, "================================onFailure");
                Log.e(TAG, "onFailure: " );
            }
        });
        String url=Util.serverUrl + "/front/intelligentConversation/saveChatRecord";
        Map<String,String> data=new HashMap<>();
        data.put("list",list);
        data.put("key",ActivityKey);
        http.postFormAsynsRequest(url,data);
    }

    /**
     * Sends the text Base64-encoded from its default-charset bytes, with a callback name and s=0,
     * as a JSONP request. Base64.DEFAULT inserts line breaks, which addQueryParameter then
     * percent-encodes. The interceptor unwraps the reply to JSON for textToSoundHandler, and the
     * text is also posted to sendTextToVoiceRecord.
     */
    private void textToSound(String t){
        String bt=Base64.encodeToString(t.getBytes(),Base64.DEFAULT);
        OkHttpClient okHttpClientT=new OkHttpClient.Builder().addInterceptor(new JsonpHandleInterceptor()).build();
        HttpUrl.Builder urlBuilder = HttpUrl.parse("http://voice.tts-service.example/ws/textToSound").newBuilder();
        urlBuilder.addQueryParameter("callback","callback");
        urlBuilder.addQueryParameter("b",bt);
        urlBuilder.addQueryParameter("s","0");
        Request.Builder builder=new Request.Builder();
        builder.addHeader("Referer","http://androidapp.tts-service.example/").url(urlBuilder.build());
        okHttpClientT.newCall(builder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Util.showMessage("","请求失败，请检查您的网络稍后重试！","toast",TalkActivity.this);

            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    Message msg=Message.obtain();
                    msg.obj=new org.json.JSONObject(response.body().string());
                    textToSoundHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        sendTextToVoiceRecord(t);

    }

    /**
     * Plays the audio URL found in the reply's "u" field. prepare() is synchronous, so it blocks
     * this main-thread handler until the stream is ready. A polling thread then reports progress,
     * and completion restarts recognition like TEXT_HIDE.
     */
    private Handler textToSoundHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                org.json.JSONObject json= (org.json.JSONObject) msg.obj;
                player =new MediaPlayer();
                String url=json.get("u").toString();
                EsdLog.i(TAG, "textToSoundHandler:"+url);
                player.setDataSource(url);
                player.prepare();
                player.start();
                isPlaying=true;
                talk_pos.setVisibility(View.VISIBLE);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (isPlaying) {
                                long time = player.getCurrentPosition();
                                long allTime = player.getDuration();
                                // Position over duration as a percentage; above 95 it is shown as
                                // 100, so 4800 of 5000 ms gives 96 and then 100.
                                pos = Float.valueOf(time) / Float.valueOf(allTime) * 100.0f;
                                if (pos>95)pos=100.0f;
                                Message msg=new Message();
                                msg.what = MSG_POS;
                                handler.sendMessage(msg);
                                Thread.sleep(100);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        isPlaying=false;
                        talk_pos.setVisibility(View.GONE);
                        if (!sound2Text_switch){
                            talk_mic.setImageDrawable(getDrawable(R.drawable.ic_mic_black_24dp));
                            if (btn_order_dialect_selecta.getText().toString().equals("中文(简体)")){
                                rasrService.startRasr(handler,saveFilePath,saveFileName,false);
                            }else {
                                try {
                                    transformation();
                                    RtAsrClient.startRtAs(handler,1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                            sound2Text_switch=true;
                        }
                        text2Sound_switch=true;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Formats the current time as "yyyy-MM-dd HH:mm:ss" in the default locale and time zone; a new
     * formatter is made on each call.
     */
    private String getCurrentTime(){
        dateformat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String t=dateformat.format(new Date());
        Log.d(TAG, "getCurrentTime: "+t);
        return t;
    }

    /**
     * Cancel closes without saving, which leaves only onDestroy's post of an empty list; confirm
     * posts the collected bubbles and then closes.
     */
    private void showRequestAlert(){
        CustomDialog saveDialog=new CustomDialog(this);
        saveDialog.setTitle("提示:");
        saveDialog.setMessage("是否保存聊天记录？");
        saveDialog.setCancel("取消", new CustomDialog.IOnCancelListener() {
            @Override
            public void onCancel(CustomDialog dialog) {
                TalkActivity.this.finish();
            }
        });
        saveDialog.setConfirm("确定", new CustomDialog.IOnConfirmListener() {
            @Override
            public void onConfirm(CustomDialog dialog) {
                collectRecord(true);
                TalkActivity.this.finish();
            }
        });
        saveDialog.show();
    }
    /**
     * Same prompt as showRequestAlert, but both buttons open RecordsActivity after posting: cancel
     * posts an empty list, and confirm posts the collected bubbles.
     */
    private void showRequestAlertThenRecords(){
        CustomDialog saveDialog=new CustomDialog(this);
        saveDialog.setTitle("提示:");
        saveDialog.setMessage("是否保存聊天记录？");
        saveDialog.setCancel("取消", new CustomDialog.IOnCancelListener() {
            @Override
            public void onCancel(CustomDialog dialog) {
                collectRecord(false);
                Intent intent=new Intent(getApplicationContext(),RecordsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                TalkActivity.this.finish();
            }
        });
        saveDialog.setConfirm("确定", new CustomDialog.IOnConfirmListener() {
            @Override
            public void onConfirm(CustomDialog dialog) {
                collectRecord(true);
                Intent intent=new Intent(getApplicationContext(),RecordsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                TalkActivity.this.finish();
            }
        });
        saveDialog.show();
    }

    /**
     * Posts the spoken text with the current ActivityKey as uuid and an empty textId; the
     * response's "result" field is only logged and failures are ignored.
     */
    private void sendTextToVoiceRecord(String text){
        CommonOkHttpUtils http = new CommonOkHttpUtils();
        http.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                try {
                    String string = response.body().string();
                    Log.d(TAG, "onResponse: "+string);
                    org.json.JSONObject object=new org.json.JSONObject(string);
                    Log.d(TAG, "onResponse: "+object.get("result").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure() {

            }
        });
        Map<String,String> data=new HashMap<>();
        data.put("uuid",ActivityKey);
        data.put("textId", "");
        data.put("text",text);

        http.postFormAsynsRequest("/front/intelligentConversation/textToVoice",data);
    }


    @Override
    public void onBackPressed() {
        // Back follows the same rules as the title bar's back button: only a live conversation
        // with more than one bubble shows the save prompt.
        if (recordId==null) {
            if (TalkTextView_List.size() > 1) {
                showRequestAlert();
            } else {
                TalkActivity.this.finish();
            }
        }
        else {
            TalkActivity.this.finish();
        }
    }

    /**
     * Turns off keep-screen-on and always shows the mic as off. A running recognizer is stopped
     * and remembered in onPause so onResume can restart it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        talk_mic.setImageDrawable(getDrawable(R.drawable.ic_mic_off_black_24dp));
        if (sound2Text_switch){
            if (btn_order_dialect_selecta.getText().toString().equals("中文(简体)")){
                rasrService.stopRasrNotSaveFiles();
            }else {
                try {
                    RtAsrClient.startRtAs(handler,2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                RtAsrClient.stopRasrNotSaveFiles();
            }
            sound2Text_switch=false;
            onPause=true;
        }
    }
    /**
     * True only when onPause stopped a running recognizer; onResume reads and clears it.
     */
    private boolean onPause=false;
    /**
     * Keeps the screen on while visible. Recognition restarts only if onPause had stopped it, so a
     * mic that was off stays off.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (onPause){
            onPause=false;
            talk_mic.setImageDrawable(getDrawable(R.drawable.ic_mic_black_24dp));
            if (btn_order_dialect_selecta.getText().toString().equals("中文(简体)")){
                rasrService.startRasr(handler,saveFilePath, saveFileName, false);
            }else {
                try {
                    transformation();
                    RtAsrClient.startRtAs(handler,1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            sound2Text_switch=true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * TTS callbacks arrive off the main thread, so the events are posted to handler instead of
     * touching views here.
     */
    private class TtsProgress extends UtteranceProgressListener {

        @Override
        public void onStart(String utteranceId) {//播放开始回调
            Message TEXT_SHOW_msg = new Message();
            TEXT_SHOW_msg.what = TEXT_SHOW;
            handler.sendMessage(TEXT_SHOW_msg);
        }

        @Override
        public void onDone(String utteranceId) {//播放完成回调
            Message TEXT_HIDE_msg = new Message();
            TEXT_HIDE_msg.what = TEXT_HIDE;
            handler.sendMessage(TEXT_HIDE_msg);
        }

        /**
         * Errors are only logged, with no TEXT_HIDE sent, so recognition is not restarted on this
         * path.
         */
        @Override
        public void onError(String utteranceId) {
            EsdLog.e(TAG, "文字转语音 报错");
        }

    }

    /**
     * QUEUE_FLUSH drops any utterance still queued or speaking. The utterance id is passed so
     * TtsProgress receives onStart and onDone for this text. With mTts null nothing is spoken and
     * the flags are left as they are.
     */
    private void localTextToSound(String text){
        if (mTts!=null){
            text2Sound_switch=true;
            mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "ctTTS");
        }
    }

    /**
     * Applies the server's translation to the newest translation bubble and reopens recognition
     * results.
     */
    private Handler translationHandler= new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // Every entry overwrites the same view, so the last "dst" wins. An empty array
                // or a failed request (msg.obj null) leaves the text unchanged.
                JSONArray result = (JSONArray) msg.obj;
                for (int i = 0; i <result.length() ; i++) {
                    org.json.JSONObject entry = result.getJSONObject(i);
                    String dst = entry.getString("dst");
                    translationView.setBackgroundResource(R.drawable.textview_gray);
                    translationView.setTextSize(16f);
                    translationView.setText(dst);
                    acceptResults =true;
                  }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs after success, an empty array and any exception alike, so a failed translation
            // never leaves results blocked.
            acceptResults = true;
        }
    };

    /**
     * Asks the server to translate recognized text into the current target label with
     * textFrom=auto. The result, or an empty message on failure, always reaches
     * translationHandler, which is how acceptResults gets reset.
     */
    private void requestTranslation(final String recognizing){

        CommonOkHttpUtils http = new CommonOkHttpUtils();
        http.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                EsdLog.i(TAG,"================================"+response.code());
                try {
                    org.json.JSONObject jsonObject = new org.json.JSONObject(response.body().string());
                    Message msg = Message.obtain();
                    msg.obj=new JSONArray(jsonObject.get("result").toString());
                    translationHandler.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                    // A body or parse error sends an empty message so translationHandler still
                    // resets acceptResults.
                    translationHandler.sendEmptyMessage(0);
                }
            }

            @Override
            public void onFailure() {
                translationHandler.sendEmptyMessage(0);
            }
        });
        String otherName = btn_order_dialect_selectb.getText().toString();
        Map<String,String> data=new HashMap<>();
        // 识别文本作为查询参数传递前先做 URL 编码
        String transText = recognizing;
        try {
            // UTF-8 percent-encoding keeps spaces, "&" and Chinese text from breaking the query;
            // "你好" becomes "%E4%BD%A0%E5%A5%BD". The target label is appended as it is.
            if (recognizing != null) transText = URLEncoder.encode(recognizing, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String url=Util.serverUrl + "/textT/textTrans?transText="+transText+"&textTo="+otherName+"&textFrom=auto";
        http.postFormAsynsRequest(url,data);
    }

    /**
     * 初始化弹框控件
     */
    private void initDialectCustomOptionPicker() {
        // Source-language picker. Its selection writes the chosen label into the source text view.
        // Taps outside are disabled, so only finish or cancel closes it, and both restart
        // recognition, which the label's click had stopped.
        dialectCustomOptions = new OptionsPickerBuilder(TalkActivity.this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                String options1Item = dialectItem.get(options1).getPickerViewText();
                btn_order_dialect_selecta.setText(options1Item);
            }
        })
        .setLayoutRes(R.layout.pickerview_custom_options, new CustomListener() {
          @Override
          public void customLayout(View v) {
              final TextView tvFinish = (TextView) v.findViewById(R.id.tv_finish);
              final ImageView ivCancel = (ImageView) v.findViewById(R.id.iv_cancel);
              tvFinish.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                      // returnData applies the picked row before dismiss; recognition then starts
                      // with the newly chosen source label.
                      dialectCustomOptions.returnData();
                      dialectCustomOptions.dismiss();
                      talk_mic.setImageDrawable(getDrawable(R.drawable.ic_mic_black_24dp));
                      if (btn_order_dialect_selecta.getText().toString().equals("中文(简体)")){
                          rasrService.startRasr(handler,saveFilePath, saveFileName, false);
                      }else {
                          try {
                              transformation();
                              RtAsrClient.startRtAs(handler,1);
                          } catch (Exception e) {
                              e.printStackTrace();
                          }

                      }
                      sound2Text_switch=true;
                  }
              });
              ivCancel.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                      // Cancel keeps the old label and restarts recognition with it, even if
                      // recognition was off before the picker opened.
                      dialectCustomOptions.dismiss();
                      talk_mic.setImageDrawable(getDrawable(R.drawable.ic_mic_black_24dp));
                      if (btn_order_dialect_selecta.getText().toString().equals("中文(简体)")){
                          rasrService.startRasr(handler,saveFilePath, saveFileName, false);
                      }else {
                          try {
                              transformation();
                              RtAsrClient.startRtAs(handler,1);
                          } catch (Exception e) {
                              e.printStackTrace();
                          }
                      }
                      sound2Text_switch=true;
                  }
              });
          }
          })
            .isDialog(true)
            .setOutSideCancelable(false)
            .build();
            // The picker shows dialectItem, the same list that languageLabelsHandler appends to.
            dialectCustomOptions.setPicker(dialectItem);//添加数据源
    }
    private void initDialectCustomOptionPickerb() {
            // Target-language picker. It sets only the target label, and its buttons restart
            // recognition chosen by the source label, because the recognizer depends on the source
            // label alone.
            dialectCustomOptionsb = new OptionsPickerBuilder(TalkActivity.this, new OnOptionsSelectListener() {
                @Override
                public void onOptionsSelect(int options1, int option2, int options3, View v) {
                    //返回的分别是三个级别的选中位置
                    String options1Item = dialectItem.get(options1).getPickerViewText();
                    btn_order_dialect_selectb.setText(options1Item);
                }
            })
            .setLayoutRes(R.layout.pickerview_custom_options, new CustomListener() {
                @Override
                public void customLayout(View v) {
                    final TextView tvFinish = (TextView) v.findViewById(R.id.tv_finish);
                    final ImageView ivCancel = (ImageView) v.findViewById(R.id.iv_cancel);
                    tvFinish.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialectCustomOptionsb.returnData();
                            dialectCustomOptionsb.dismiss();
                            talk_mic.setImageDrawable(getDrawable(R.drawable.ic_mic_black_24dp));
                            if (btn_order_dialect_selecta.getText().toString().equals("中文(简体)")){
                                rasrService.startRasr(handler,saveFilePath, saveFileName, false);
                            }else {
                                try {
                                    transformation();
                                    RtAsrClient.startRtAs(handler,1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            sound2Text_switch=true;
                        }
                    });

                    ivCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialectCustomOptionsb.dismiss();
                            talk_mic.setImageDrawable(getDrawable(R.drawable.ic_mic_black_24dp));
                            if (btn_order_dialect_selecta.getText().toString().equals("中文(简体)")){
                                rasrService.startRasr(handler,saveFilePath, saveFileName, false);
                            }else {
                                try {
                                    transformation();
                                    RtAsrClient.startRtAs(handler,1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            sound2Text_switch=true;
                        }
                    });
                }
            })
            .isDialog(true)
            .setOutSideCancelable(false)
            .build();
            // Shares dialectItem with the source picker, so both offer the same labels.
            dialectCustomOptionsb.setPicker(dialectItem);//添加数据源
    }

    /**
     * Turns the label list reply into picker rows by dropping quotes and brackets and splitting on
     * commas: ["英语","日语"] becomes "英语,日语" and then rows 0 and 1. Rows are appended, not replaced.
     */
    private Handler languageLabelsHandler= new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                String text = msg.obj.toString();
                String labels = text.replace("\"","").replace("[", "").replace("]", "");
                ArrayList<String> list = new ArrayList<String>(Arrays.asList(labels.split(",")));
                EsdLog.i(TAG,"================================aaaaa6"+list);
                for (int i = 0; i < list.size(); i++) {
                    dialectItem.add(new CardBean(i, list.get(i)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Fetches the label list with an empty form; failures are ignored, leaving the pickers without
     * rows.
     */
    private void getLanguageLabels(){
        CommonOkHttpUtils http = new CommonOkHttpUtils();
        http.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                try {
                    String jsonObject = response.body().string();
                    Message msg = Message.obtain();
                    msg.obj=jsonObject;
                    languageLabelsHandler.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure() {

            }
        });
        Map<String,String> data=new HashMap<>();
        String url=Util.serverUrl + "/textT/abbAll";
        http.postFormAsynsRequest(url,data);
    }

    /**
     * Maps the source label to the short code kept in s_dialectc, so "日语" gives "jp" and "英语"
     * gives "en". A label with no match, such as "中文(简体)", stays as the label text; that label
     * normally uses rasrService instead.
     */
    private void transformation(){
        s_dialectc = btn_order_dialect_selecta.getText().toString();
        if (s_dialectc.equals("英语")){
            s_dialectc="en";
        }else if (s_dialectc.equals("中文(粤语)")){
            s_dialectc="yue";
        }else if (s_dialectc.equals("日语")){
            s_dialectc="jp";
        }else if (s_dialectc.equals("韩语")){
            s_dialectc="kor";
        }else if (s_dialectc.equals("法语")){
            s_dialectc="fra";
        }else if (s_dialectc.equals("西班牙语")){
            s_dialectc="spa";
        }else if (s_dialectc.equals("泰语")){
            s_dialectc="th";
        }else if (s_dialectc.equals("阿拉伯语")){
            s_dialectc="ara";
        }else if (s_dialectc.equals("俄语")){
            s_dialectc="ru";
        }else if (s_dialectc.equals("葡萄牙语")){
            s_dialectc="pt";
        }else if (s_dialectc.equals("德语")){
            s_dialectc="de";
        }else if (s_dialectc.equals("意大利语")){
            s_dialectc="it";
        }else if (s_dialectc.equals("希腊语")){
            s_dialectc="el";
        }else if (s_dialectc.equals("荷兰语")){
            s_dialectc="nl";
        }else if (s_dialectc.equals("波兰语")){
            s_dialectc="pl";
        }else if (s_dialectc.equals("保加利亚语")){
            s_dialectc="bul";
        }else if (s_dialectc.equals("丹麦语")){
            s_dialectc="dan";
        }else if (s_dialectc.equals("芬兰语")){
            s_dialectc="fin";
        }else if (s_dialectc.equals("捷克语")){
            s_dialectc="cs";
        }else if (s_dialectc.equals("罗马尼亚语")){
            s_dialectc="rom";
        }else if (s_dialectc.equals("瑞典语")){
            s_dialectc="swe";
        }else if (s_dialectc.equals("匈牙利语")){
            s_dialectc="hu";
        }else if (s_dialectc.equals("越南语")){
            s_dialectc="vie";
        }else if (s_dialectc.equals("印尼语")){
            s_dialectc="id";
        }else if (s_dialectc.equals("加泰罗尼亚语")){
            s_dialectc="cat";
        }else if (s_dialectc.equals("希伯来语")){
            s_dialectc="heb";
        }else if (s_dialectc.equals("印地语")){
            s_dialectc="hi";
        }else if (s_dialectc.equals("马来语")){
            s_dialectc="may";
        }else if (s_dialectc.equals("挪威语")){
            s_dialectc="nor";
        }else if (s_dialectc.equals("冰岛语")){
            s_dialectc="ice";
        }else if (s_dialectc.equals("菲律宾语")){
            s_dialectc="fil";
        }else if (s_dialectc.equals("高棉语")){
            s_dialectc="hkm";
        }else if (s_dialectc.equals("克罗地亚语")){
            s_dialectc="hrv";
        }else if (s_dialectc.equals("拉脱维亚语")){
            s_dialectc="lav";
        }else if (s_dialectc.equals("孟加拉语")){
            s_dialectc="ben";
        }else if (s_dialectc.equals("尼泊尔语")){
            s_dialectc="nep";
        }else if (s_dialectc.equals("南非荷兰语")){
            s_dialectc="afr";
        }else if (s_dialectc.equals("斯洛伐克语")){
            s_dialectc="sk";
        }else if (s_dialectc.equals("僧伽罗语")){
            s_dialectc="sin";
        }else if (s_dialectc.equals("塞尔维亚语")){
            s_dialectc="srp";
        }else if (s_dialectc.equals("斯瓦希里语")){
            s_dialectc="swa";
        }else if (s_dialectc.equals("土耳其语")){
            s_dialectc="tr";
        }else if (s_dialectc.equals("乌克兰语")){
            s_dialectc="ukr";
        }else if (s_dialectc.equals("亚美尼亚语")){
            s_dialectc="arm";
        }
    }

    /**
     * Unwraps the JSONP reply by keeping what lies between the first "(" and the last character,
     * so callback({"u":"x"}) becomes {"u":"x"}. body.string() consumes the original body, so a new
     * body with the same media type is built in its place.
     */
    private class JsonpHandleInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Response orignalResponse = chain.proceed(chain.request());
            //洗掉回调（callback）只留下数据ｊｓｏｎ
            ResponseBody body = orignalResponse.body();
            MediaType mediaType = body.contentType();
            String content = body.string();
            int  startIndex = content.indexOf("(");
            // Without a "(", the content is passed on unchanged.
            if (startIndex != -1) {
                content = content.substring(startIndex + 1,content.length()-1);
            }
            return orignalResponse.newBuilder()
                    .body(ResponseBody.create(mediaType,content)) .build();
        }
    }

}
