/*
 * Shows a chat screen. Microphone speech becomes left-side bubbles through a streaming recognition
 * service, and typed text becomes right-side bubbles that the platform TextToSpeech engine reads
 * aloud. Recognition and speech are interlocked through two flags. Speaking a bubble stops
 * recognition, and the speech-done callback posts a message that starts recognition again. Every
 * bubble is appended to TalkTextView_List: the first one posts startService, which creates
 * ActivityKey, and on leaving, the list from index 1 onward is sent to saveChatRecord under that
 * key. When started with an "fkId" extra, the screen instead fetches a stored conversation and
 * replays it as bubbles, and a dialect picker is filled from a server label list.
 */
package com.rentedex.changting;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.rentedex.changting.bean.CardBean;
import com.rentedex.changting.common.CommonOkHttpUtils;
import com.rentedex.changting.common.CustomDialog;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.OkHttpListener;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.pickerview.builder.OptionsPickerBuilder;
import com.rentedex.changting.pickerview.listener.CustomListener;
import com.rentedex.changting.pickerview.listener.OnOptionsSelectListener;
import com.rentedex.changting.pickerview.view.OptionsPickerView;
import com.rentedex.changting.rasr.Rasr_New_Service;
import com.rentedex.changting.view.TalkTextView;

import java.io.IOException;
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
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkActivitybf extends TitleActivity {

    private static final String TAG = "TalkActivityb";

    /**
     * Null means a live conversation. A non-null value, read from the "fkId" intent extra, means
     * history viewing: the input area is hidden, right bubbles are neither spoken nor tappable,
     * and leaving skips the save prompt.
     */
    private String fKId = null;
    /**
     * Session key sent with saveChatRecord and textToVoice. It stays null until postActivityKey
     * runs for the first bubble, which replaces it with a fresh 32-character hex string.
     */
    String ActivityKey = null;

    private LinearLayout leftLinearLayout;
    private LinearLayout root;
    private ScrollView scroll;

    /**
     * Holds every bubble in the order it was added to root. A size of 0 marks the next bubble as
     * the first one, a size above 1 makes leaving ask about saving, and collectRecord skips index
     * 0.
     */
    private List<TalkTextView> TalkTextView_List = new ArrayList<>();
    private List<Map<String, String>> TalkTextView_Data_List = new ArrayList<>();

    private SimpleDateFormat dateformat = null;

    private EditText editTalk = null;

    /**
     * Used for the speech bubbles and the records button; translation bubbles use a fixed 16
     * instead.
     */
    private float textSize = 20F;

    /**
     * True while a new utterance may be started. It is false from the moment the TTS onStart is
     * handled until onDone is handled, and taps on right bubbles are ignored during that window.
     */
    private boolean text2Sound_switch = true;  //打开文字转语音
    /**
     * True while the recognition service is running. The mic button, speech playback, onPause and
     * onResume all flip it, and the mic icon is kept in step with it.
     */
    private boolean sound2Text_switch = false; //关闭语音转文字
    private ImageButton talk_mic = null;
    private TextView talk_pos = null;

    private ArrayList<CardBean> dialectItem = new ArrayList<CardBean>();

    private TextToSpeech mTts;
    /**
     * Bubble that is receiving partial recognition results. It is cleared when a final result
     * arrives, so the next partial opens a new bubble.
     */
    private TalkTextView soundTalkTextView_Left = null;
    /**
     * Last bubble created by addTranslationItem.
     */
    private TalkTextView soundTalkTextView_LeftTo = null;
    private TextView btn_order_dialect_select;
    private OptionsPickerView dialectCustomOptions;
    private MediaPlayer player = null;         //添加播放器

    private Rasr_New_Service rasrService = Rasr_New_Service.getInstance();
    /**
     * Recording location and base name passed to every startRasr call, so each recognition session
     * reuses the same temp file name.
     */
    private String saveFilePath = Util.recordTempFileSaveFilePath;
    private String saveFileName = "talkTemp";

    private static final int COMPLETED = 0;

    /**
     * Message codes handled by handler: MSG_POS comes from the playback progress thread, while
     * TEXT_SHOW and TEXT_HIDE come from TtsProgress.
     */
    private final int MSG_POS = 10;      //进度条 消息
    private final int TEXT_HIDE = 31;    //进度条隐藏 消息
    private final int TEXT_SHOW = 32;
    /**
     * Loop condition for the playback progress thread. It is set false on TEXT_HIDE and on
     * MediaPlayer completion, which ends the polling.
     */
    private boolean isPlaying = true;   //Player当前状态
    /**
     * Playback percentage, written by the progress thread and read on MSG_POS.
     */
    private Float pos = 0.0F;
    /**
     * Central message sink for the recognition service (passed to every startRasr call),
     * TtsProgress and the progress thread. Its what-codes 0, 2, 3 and 4 come from recognition, and
     * the rest from playback.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {

            if (message == null){
                return false;
            }
            switch (message.what) {

                case COMPLETED:
                    // The recognition bundle carries the text under "results_recognizing" and a
                    // "true"/"false" string under "RESULTS_PARTIALFINAL" that marks a final
                    // result.
                    String result = message.getData().get("results_recognizing").toString();

                    // Results that are exactly the bracketed noise marker are dropped and never
                    // become a bubble.
                    if (!result.equals("[噪声]")) {
                        // For a final result, the open bubble gets the final text and the
                        // reference is cleared. If no bubble is open when a final arrives, the
                        // final text is not shown.
                        if (message.getData().get("RESULTS_PARTIALFINAL").toString().equalsIgnoreCase("true")) {
                            if (soundTalkTextView_Left != null) {
                                soundTalkTextView_Left.setText(result);
                                soundTalkTextView_Left = null;
                                String s = btn_order_dialect_select.getText().toString();
                            }
                        } else {
                            // The first partial creates a bubble (addLeftItem stores it in
                            // soundTalkTextView_Left), and later partials overwrite it. For
                            // example, partials "he" and "hello" followed by the final "hello
                            // there" leave one bubble reading "hello there".
                            if (soundTalkTextView_Left == null) {
                                addLeftItem(root, result, null);
                            } else {
                                soundTalkTextView_Left.setText(result);
                            }
                        }
                    }
                    break;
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
                case 4:
                    // A low-volume report only warns with a long toast; recognition keeps running.
                    System.out.println("声音太小");
                    Util.makeText(getApplicationContext(),"您当前录音音量过小,可能会影响转换效果!",Toast.LENGTH_LONG);
                    break;
                case MSG_POS:
                    // Shows the truncated percentage; for example, pos 42.7 displays as 42%.
                    talk_pos.setText("语音播放进度:" + pos.intValue() + "%");
                    break;
                case TEXT_SHOW:
                    // Handled when TtsProgress.onStart fires, so it blocks new utterances until
                    // TEXT_HIDE.
                    text2Sound_switch = false;
                    isPlaying = true;
                    talk_pos.setText("正在播放语音");
                    talk_pos.setVisibility(View.VISIBLE);
                    break;
                case TEXT_HIDE:
                    // Handled when TtsProgress.onDone fires. If recognition is off at that moment
                    // it is started again, whether the speech stopped it or the user had turned it
                    // off, and then speaking is allowed again.
                    isPlaying = false;
                    talk_pos.setVisibility(View.GONE);
                    if (!sound2Text_switch) {
                        talk_mic.setImageDrawable(getDrawable(R.drawable.ic_mic_black_24dp));
                        rasrService.startRasr(handler, saveFilePath, saveFileName, false);
                        sound2Text_switch = true;
                    }
                    text2Sound_switch = true;
                    break;
            }
            return true;
        }
    });

    /**
     * Permissions are requested asynchronously and onCreate continues without waiting. The dialect
     * labels are fetched and the picker is built over the same dialectItem list that the label
     * response fills later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.CAMERA}, 1);
        setTitle(R.string.ACTIVITY_TITLE_TALK);
        setContentView(R.layout.activity_talk);
        root = (LinearLayout) this.findViewById(R.id.talk_root);
        scroll = (ScrollView) this.findViewById(R.id.talk_scroll);
        talk_pos = (TextView) this.findViewById(R.id.talk_pos);


        getLanguageLabels();
        initDialectCustomOptionPicker();
        btn_order_dialect_select = (TextView) findViewById(R.id.order_dialect_selecta);
        btn_order_dialect_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialectCustomOptions.show();
            }
        });
        // The addLeftItem and addTranslationItem methods build their own local layouts of the same
        // name rather than using this field.
        leftLinearLayout = new LinearLayout(root.getContext());

        Util.hideNavBar(this);
        // rk3288 主板：先短暂录音一次以重置音频输入
        if( "rk3288".equalsIgnoreCase(Build.MODEL) ){
            resetAudio();
        }

        // Whitespace-only input is ignored. Otherwise addRightItem adds the bubble and, in live
        // mode, speaks it, after which the field is cleared.
        this.findViewById(R.id.talkting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = (EditText) findViewById(R.id.editTalk);
                String editTalk = editText.getText().toString();
                if (editTalk.trim().equals("")) {
                    return;
                }
                addRightItem(root, editTalk, null);
                editText.setText("");
            }
        });

        editTalk = (EditText) this.findViewById(R.id.editTalk);
        editTalk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Uses the same rule as onBackPressed: with at most one bubble, or in viewer mode, the
        // screen just finishes; otherwise the save dialog decides.
        getBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fKId == null) {
                    if (TalkTextView_List.size() > 1) {
                        showRequestAlert();
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        });

        getExt().setVisibility(View.VISIBLE);
        getExt().setText(R.string.ACTIVITY_TITLE_RECORDS);
        getExt().setTextSize(textSize);
        // Opens RecordsActivity. With more than one bubble in live mode, the save dialog runs
        // first; otherwise the screen finishes directly and onDestroy still posts an empty record
        // list.
        getExt().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fKId == null) {
                    if (TalkTextView_List.size() > 1) {
                        showRequestAlertThenRecords();
                    } else {
                        Intent intent = new Intent(getApplicationContext(), RecordsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    Intent intent = new Intent(getApplicationContext(), RecordsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        });

        // Each new bubble changes root's layout, which triggers a scroll to the bottom so the
        // newest bubble stays visible.
        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {
                scroll.fullScroll(ScrollView.FOCUS_DOWN);  //滚动到底部
            }
        });

        talk_mic = (ImageButton) findViewById(R.id.talk_mic);

        //控制麦克风开关的监听
        this.findViewById(R.id.talk_mic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles recognition: starting it switches the icon to the active mic, and
                // stopping it discards recorded files and switches to the muted icon.
                if (!sound2Text_switch) {
                    talk_mic.setImageDrawable(getDrawable(R.drawable.ic_mic_black_24dp));
                    rasrService.startRasr(handler, saveFilePath, saveFileName, false);

                    sound2Text_switch = true;
                } else if (sound2Text_switch) {
                    talk_mic.setImageDrawable(getDrawable(R.drawable.ic_mic_off_black_24dp));
                    rasrService.stopRasrNotSaveFiles();

                    sound2Text_switch = false;
                }
            }
        });

        // The extra is read after the listeners are wired. Those listeners read fKId only when
        // clicked, so they see this value.
        fKId = getIntent().getStringExtra("fkId");
        EsdLog.i(TAG, "fkId: " + fKId);
        // Viewer mode: the input area becomes INVISIBLE, so it keeps its layout space. The records
        // button is removed, the title becomes the "title" extra, and the stored conversation is
        // requested.
        if (fKId != null) {
            this.findViewById(R.id.talkView).setVisibility(View.INVISIBLE);
            getExt().setVisibility(View.GONE);

            String createTime = getIntent().getStringExtra("title");
            EsdLog.i(TAG, "createTime: " + createTime);
            setTitle(createTime);

            getDetailRecords(fKId);
        }

        // TTS starts asynchronously. On success the greeting is added through addRightItem, which
        // in live mode also speaks it. Its position relative to replayed history bubbles depends
        // on which asynchronous result arrives first.
        mTts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // 设置音调
                    mTts.setPitch(1.0F);//pitch表示语调的高度，在0.0到2.0之间，默认值为1；
                    // 设置语速
                    mTts.setSpeechRate(1.0F);//语速，在0.0到2.0之间，默认值为1；
                    // 设置中文
                    int result = mTts.setLanguage(Locale.CHINA);
                    // 判断是否支持中文
                    if (result == TextToSpeech.LANG_MISSING_DATA
                            || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        EsdLog.i(TAG, "语言数据丢失或不支持该语言");
                        Util.showMessage("错误", "语言数据丢失或不支持该语言！", "alertDialog", getApplicationContext());
                    } else {
                        // When this greeting is the first bubble it becomes index 0, which
                        // collectRecord leaves out of the saved list.
                        addRightItem(root, "您好!请对着我说话，我会将您的声音转换成文字。", null);
                    }
                } else {
                    EsdLog.i(TAG, "初始化失败");
                    Util.showMessage("错误", "初始化失败！", "alertDialog", getApplicationContext());
                }
            }
        });
        // The progress listener feeds TEXT_SHOW and TEXT_HIDE into handler, and those messages
        // drive the speak-then-resume-recognition cycle.
        mTts.setOnUtteranceProgressListener(new TtsProgress());
    }

    /**
     * Opens a 16 kHz mono 16-bit recorder with the minimum buffer size, reads one buffer without
     * blocking, then stops and releases it. Any exception, such as a start on a recorder that
     * failed to initialize, is caught and printed.
     */
    private void resetAudio(){
        try {
            int SAMP_RATE = 16000;// 时钟
            int chanConfig = AudioFormat.CHANNEL_IN_MONO;
            int format = AudioFormat.ENCODING_PCM_16BIT;
            int minSize = AudioRecord.getMinBufferSize(SAMP_RATE, chanConfig, format);
            byte[] simpleBuffer = new byte[minSize];
            int source=MediaRecorder.AudioSource.DEFAULT;
            final AudioRecord audioRecord = new AudioRecord(
                    source, SAMP_RATE, chanConfig,format, minSize);
            audioRecord.startRecording();
            audioRecord.read(simpleBuffer, 0, minSize,AudioRecord.READ_NON_BLOCKING);
            audioRecord.stop();
            audioRecord.release();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Moves TTS progress callbacks onto handler as messages so the view updates run there. onError
     * only logs, so a failed utterance does not restart recognition.
     */
    private class TtsProgress extends UtteranceProgressListener {

        @Override
        public void onStart(String utteranceId) {
            Message message = new Message();//开始播放
            message.what = TEXT_SHOW;
            handler.sendMessage(message);
        }

        @Override
        public void onDone(String utteranceId) {
            Message message = new Message();//播放结束时隐藏进度条
            message.what = TEXT_HIDE;
            handler.sendMessage(message);
        }

        @Override
        public void onError(String utteranceId) {
            EsdLog.e(TAG,"文字转语音 报错");
        }
    }

    /**
     * Returns true only while no bubble exists. Both add methods call it before appending, so
     * startService is posted once per screen, for the first bubble.
     */
    private boolean getRecordsFirst() {
        if (TalkTextView_List.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Builds a white-on-blue right bubble with a 60 dp left margin. In live mode the bubble can be
     * tapped to replay it, and it is spoken immediately if no utterance is pending; in viewer mode
     * it is only displayed.
     */
    @SuppressLint("WrongConstant")
    private void addRightItem(LinearLayout root, final String text, String detail) {
        if (getRecordsFirst()) {
            postActivityKey(ActivityKey);
        }

        LinearLayout rightLinearLayout = new LinearLayout(root.getContext());
        rightLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) rightLinearLayout.getLayoutParams()).setMargins(Util.dip2px(this, 60F), Util.dip2px(this, 20F), Util.dip2px(this, 10F), Util.dip2px(this, 10F));
        rightLinearLayout.setGravity(Gravity.RIGHT);
        // The margins were changed on the existing params object, and setting the params again
        // makes the view lay out with them.
        rightLinearLayout.setLayoutParams(rightLinearLayout.getLayoutParams());

        TalkTextView talkTextView = new TalkTextView(this);
        talkTextView.setPadding(Util.dip2px(this, 10F), Util.dip2px(this, 10F), Util.dip2px(this, 10F), Util.dip2px(this, 10F));
        talkTextView.setText(text);
        talkTextView.setTime(getCurrentTime());
        talkTextView.setLocation(TalkTextView.LOCATION_RIGHT);
        talkTextView.setBackgroundResource(R.drawable.talk_right_selector);
        talkTextView.setTextColor(Color.WHITE);
        talkTextView.setTextSize(textSize);
        rightLinearLayout.addView(talkTextView);

        if (fKId == null) {
            rightLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while an utterance is between onStart and onDone.
                    if (!text2Sound_switch) {
                        return;
                    } else {
                        // Recognition is stopped and the mic shown muted before speaking; the
                        // TEXT_HIDE handling starts it again after the utterance ends.
                        if (sound2Text_switch) {
                            rasrService.stopRasrNotSaveFiles();
                            talk_mic.setImageDrawable(getDrawable(R.drawable.ic_mic_off_black_24dp));
                            sound2Text_switch = false;
                        }
                        // localTextToSound sets the flag back to true just before speak, so the
                        // blocking window really begins when TEXT_SHOW arrives; this false remains
                        // only if mTts is null.
                        text2Sound_switch = false;
                        localTextToSound(text);
                    }
                }
            });

            // A new bubble is spoken only if no utterance is pending; otherwise its text is shown
            // but not spoken.
            if (text2Sound_switch) {
                if (sound2Text_switch) {
                    rasrService.stopRasrNotSaveFiles();
                    talk_mic.setImageDrawable(getDrawable(R.drawable.ic_mic_off_black_24dp));
                    sound2Text_switch = false;
                }
                text2Sound_switch = false;
                localTextToSound(text);
            }
        }

        root.addView(rightLinearLayout);
        TalkTextView_List.add(talkTextView);
    }

    /**
     * Builds a black-on-light left bubble with margins mirrored from the right bubble. It records
     * the bubble as soundTalkTextView_Left, so later partial recognition results overwrite it;
     * replayed history bubbles set that reference too.
     */
    @SuppressLint("WrongConstant")
    private void addLeftItem(LinearLayout root, String result, String detail) {
        if (getRecordsFirst()) {
            postActivityKey(ActivityKey);
        }

        LinearLayout leftLinearLayout = new LinearLayout(root.getContext());
        leftLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) leftLinearLayout.getLayoutParams()).setMargins(Util.dip2px(root.getContext(), 10F), Util.dip2px(root.getContext(), 20F), Util.dip2px(root.getContext(), 60F), Util.dip2px(this, 5F));
        leftLinearLayout.setGravity(Gravity.LEFT);
        leftLinearLayout.setLayoutParams(leftLinearLayout.getLayoutParams());


        TalkTextView talkTextView = new TalkTextView(this);
        talkTextView.setText(result);
        talkTextView.setTime(getCurrentTime());
        talkTextView.setLocation(TalkTextView.LOCATION_LEFT);
        talkTextView.setPadding(Util.dip2px(this, 10F), Util.dip2px(this, 10F), Util.dip2px(this, 10F), Util.dip2px(this, 10F));
        talkTextView.setBackgroundResource(R.drawable.talk_left_selector);
        talkTextView.setTextColor(Color.BLACK);
        talkTextView.setTextSize(textSize);
        leftLinearLayout.addView(talkTextView);
        root.addView(leftLinearLayout);
        soundTalkTextView_Left = talkTextView;
        TalkTextView_List.add(talkTextView);
    }


    /**
     * Builds a gray 16-size bubble with no top or bottom margin so it sits right under the
     * previous bubble. It does not trigger startService, but it still counts toward the saved list
     * and the save prompt.
     */
    @SuppressLint("WrongConstant")
    private void addTranslationItem(LinearLayout root,String result){
        LinearLayout leftLinearLayout = new LinearLayout(root.getContext());
        leftLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams)leftLinearLayout.getLayoutParams()).setMargins(Util.dip2px(root.getContext(), 10F), Util.dip2px(root.getContext(), 0F), Util.dip2px(root.getContext(), 60F), Util.dip2px(this, 0F));
        leftLinearLayout.setGravity(Gravity.LEFT);
        leftLinearLayout.setLayoutParams(leftLinearLayout.getLayoutParams());


        TalkTextView talkTextView = new TalkTextView(this);
        talkTextView.setText(result);
        talkTextView.setTime(getCurrentTime());
        talkTextView.setLocation(TalkTextView.LOCATION_LEFT);
        talkTextView.setPadding(Util.dip2px(this, 10F), Util.dip2px(this, 10F), Util.dip2px(this, 10F), Util.dip2px(this, 10F));
        talkTextView.setBackgroundResource(R.drawable.textview_gray);
        talkTextView.setTextColor(Color.BLACK);
        talkTextView.setTextSize(16F);
        leftLinearLayout.addView(talkTextView);
        root.addView(leftLinearLayout);
        soundTalkTextView_LeftTo=talkTextView;
        TalkTextView_List.add(talkTextView);

    }

    /**
     * Each message holds one stored record. A "type" of "RIGHT" replays through addRightItem and
     * anything else through addLeftItem, so the first replayed bubble also posts startService. A
     * record missing "type" or "textContext" is logged and skipped.
     */
    private Handler getDetailRecordsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                JSONObject mssageObj = new JSONObject(msg.obj.toString());
                String type = mssageObj.get("type").toString();
                String content = mssageObj.get("textContext").toString();
                if (type.equals("RIGHT")) {
                    addRightItem(root, content, null);
                } else {
                    addLeftItem(root, content, null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "handleMessage: json 转换失败");
            }

        }
    };

    /**
     * Posts fkId to getChatRecordInfo. The "message" value is converted to a string and parsed as
     * a JSON array, which accepts both a real array and a string that holds one. One handler
     * message is sent per element, so bubbles appear in array order, and a parse error stops the
     * remaining elements.
     */
    private void getDetailRecords(String keyStr) {
        CommonOkHttpUtils commonOkHttpClient = new CommonOkHttpUtils();
        commonOkHttpClient.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                try {
                    JSONObject jsonObj = new JSONObject(response.body().string());
                    Log.d(TAG, "getDetailRecordson Response: " + jsonObj);
                    EsdLog.i(TAG, "getDetailRecordson Response: " + jsonObj.get("message").getClass());
                    JSONArray messageArray = new JSONArray(jsonObj.get("message").toString());
                    for (int i = 0; i < messageArray.length(); i++) {
                        EsdLog.i(TAG, "mssage[" + i + "]: " + messageArray.getJSONObject(i));
                        Message msg = Message.obtain();
                        msg.obj = messageArray.getJSONObject(i);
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
                Log.e(TAG, "onFailure: ");
            }
        });
        String url = Util.serverUrl + "/front/intelligentConversation/getChatRecordInfo";
        Map<String, String> params = new HashMap<String, String>();
        params.put("fkId", keyStr);
        commonOkHttpClient.postFormAsynsRequest(url, params);
    }

    /**
     * Serializes bubbles from index 1 onward, each with user name, side, time, text and a fresh
     * 32-hex textId. For example, a list of 3 bubbles yields 2 entries. When upload is true an
     * empty array is not sent, and when upload is false an empty string is always posted under the
     * current key.
     */
    private void collectRecord(boolean upload) {

        JSONArray jsonArray = new JSONArray();
        for (int i = 1; i < TalkTextView_List.size(); i++) {
            String uuidStr = UUID.randomUUID().toString().replaceAll("-", "");
            TalkTextView talkTextView = TalkTextView_List.get(i);
            Map<String, Object> params = new HashMap<>();
            params.put("userName", Util.loginedUsername);
            params.put("type", talkTextView.getLocation());
            params.put("textTime", talkTextView.getTime());
            params.put("textContext", talkTextView.getText());
            params.put("textId", uuidStr);
            jsonArray.put(new JSONObject(params));
            EsdLog.i(TAG, "|u:" + Util.loginedUsername + "|l:" + talkTextView.getLocation() + "|d:" + talkTextView.getTime() + "|t:" + talkTextView.getText() + "|k" + uuidStr);
        }
        EsdLog.i(TAG, "onDestroy: " + jsonArray.toString());
        if (upload) {
            if (jsonArray.length() != 0) {
                postRecords(jsonArray.toString());
            }
        } else {
            postRecords("");
        }
    }

    /**
     * 退出时 释放资源
     */
    @Override
    protected void onDestroy() {
        // The TTS engine is stopped and shut down first. After that, collectRecord(false) posts an
        // empty list, which also happens after a confirmed save.
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
        }
        super.onDestroy();
        collectRecord(false);
        EsdLog.i(TAG, "onDestroy: ");

        // Recognition is stopped only if it is still running; the player is stopped and its
        // reference dropped.
        if (sound2Text_switch) {
            rasrService.stopRasrNotSaveFiles();
        }

        if (player != null) {
            player.stop();
            player = null;
        }
    }


    /**
     * The text argument is not sent. A new key is assigned to ActivityKey synchronously, before
     * the request is queued, so bubbles and posts that follow see it immediately, and only the
     * status code of the response is logged.
     */
    private void postActivityKey(String text) {
        CommonOkHttpUtils commonOkHttpClient = new CommonOkHttpUtils();
        commonOkHttpClient.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                EsdLog.i(TAG, "postActivityKey onResponse: " + response.code());

            }

            @Override
            public void onFailure() {
                EsdLog.i(TAG, "postActivityKey onFailure: ");
            }
        });
        String url = Util.serverUrl + "/front/intelligentConversation/startService";
        ActivityKey = UUID.randomUUID().toString().replaceAll("-", "");
        EsdLog.i(TAG, "postActivityKey: " + ActivityKey);
        Map<String, String> params = new HashMap<String, String>();
        params.put("key", ActivityKey);
        params.put("userName", Util.loginedUsername);
        commonOkHttpClient.postFormAsynsRequest(url, params);
    }


    /**
     * Posts the serialized list with ActivityKey as form fields; success and failure are only
     * logged.
     */
    private void postRecords(String jsonArrayStr) {
        CommonOkHttpUtils commonOkHttpClient = new CommonOkHttpUtils();
        commonOkHttpClient.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                EsdLog.i(TAG, "onResponse: " + response.code());

            }

            @Override
            public void onFailure() {
                EsdLog.i(TAG, "================================onFailure");
                Log.e(TAG, "onFailure: ");
            }
        });
        String url = Util.serverUrl + "/front/intelligentConversation/saveChatRecord";
        Map<String, String> params = new HashMap<String, String>();
        params.put("list", jsonArrayStr);
        params.put("key", ActivityKey);
        commonOkHttpClient.postFormAsynsRequest(url, params);
    }


    /** 文字转语音：去掉JSONP回调包装  */
    private class JsonpHandleInterceptor implements Interceptor {
        /**
         * Reads the whole body, which consumes it, so a new body with the same media type is
         * built. When a '(' is present, everything up to it and the final character are cut; for
         * example, callback({"u":"x"}) becomes {"u":"x"}. A body without '(' passes through
         * unchanged.
         */
        @Override
        public Response intercept(Chain chain) throws IOException {
            Response response = chain.proceed(chain.request());
            ResponseBody responseBody = response.body();
            MediaType mediaType = responseBody.contentType();
            String content = responseBody.string();
            int headIndex = content.indexOf("(");
            if (headIndex != -1) {
                content = content.substring(headIndex + 1, content.length() - 1);
            }
            return response.newBuilder().body(ResponseBody.create(mediaType, content)).build();
        }
    }



    /**
     * 文字转语音 OKhttp
     * @param text
     *
     */
    private void textToSound(String text) {
        // The text is Base64-encoded from its default-charset bytes and sent as query parameter
        // "b". A new client carrying the wrapper-stripping interceptor is built for each call.
        final String b64txt = Base64.encodeToString(text.getBytes(), Base64.DEFAULT);

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new JsonpHandleInterceptor())
                .build();

        HttpUrl.Builder httpBuilder = HttpUrl.parse("http://voice.service.example/ws/textToSound").newBuilder();

        httpBuilder.addQueryParameter("callback", "callback");
        httpBuilder.addQueryParameter("b", b64txt);
        httpBuilder.addQueryParameter("s", "0");
        Request.Builder builder = new Request.Builder();


        builder.addHeader("Referer", "http://app.service.example/");
        Request request = builder.url(httpBuilder.build()).build();
        // The unwrapped response is parsed as JSON and passed to textToSoundHandler, and a network
        // failure shows a toast.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Util.showMessage("", "请求失败，请检查您的网络稍后重试！", "toast", TalkActivitybf.this);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    Message msg = Message.obtain();
                    msg.obj = new JSONObject(response.body().string());
                    textToSoundHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Runs as soon as the playback request is queued, whatever the outcome of that request.
        sendTextToVoiceRecord(text);
    }

    /**
     * Plays the audio URL from the "u" key. prepare is synchronous, so the call waits until the
     * stream is ready. A background thread polls every 100 ms while isPlaying and posts MSG_POS,
     * and the completion listener repeats the TEXT_HIDE steps so recognition resumes.
     */
    private Handler textToSoundHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                JSONObject mssageObj = (JSONObject) msg.obj;
                player = new MediaPlayer();
                String url = mssageObj.get("u").toString();
                EsdLog.i(TAG, "textToSoundHandler:" + url);
                player.setDataSource(url);
                player.prepare();
                player.start();
                isPlaying = true;
                talk_pos.setVisibility(View.VISIBLE); //显示进度条
                //子线程更新进度条
                 new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (isPlaying) {
                                long position = player.getCurrentPosition(); //获取当前位置信息
                                long length = player.getDuration(); //获取歌曲总时长
                                // The percentage snaps to 100 above 95; for example, 4800 of 5000
                                // ms gives 96, which is shown as 100.
                                pos = Float.valueOf(position) / Float.valueOf(length) * 100;
                                if (pos > 95){
                                    pos = 100F;
                                }
                                //发送消息更新UI
                                Message message = new Message();
                                message.what = MSG_POS;
                                handler.sendMessage(message);

                                Thread.sleep(100);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        isPlaying = false;
                        talk_pos.setVisibility(View.GONE);
                        if (!sound2Text_switch) {
                            talk_mic.setImageDrawable(getDrawable(R.drawable.ic_mic_black_24dp));
                            rasrService.startRasr(handler, saveFilePath, saveFileName, false);
                            sound2Text_switch = true;
                        }
                        text2Sound_switch = true;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Formats the current moment to seconds in the device's default time zone, and the result is
     * stored on each bubble as its textTime.
     */
    private String getCurrentTime() {
        dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String result = dateformat.format(new Date());
        Log.d(TAG, "getCurrentTime: " + result);
        return result;
    }


    /**
     * Cancel finishes without uploading, although onDestroy still posts an empty list; confirm
     * uploads the non-empty list and then finishes.
     */
    private void showRequestAlert() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitle("提示:");
        dialog.setMessage("是否保存聊天记录？");
        dialog.setCancel("取消", new CustomDialog.IOnCancelListener() {
            @Override
            public void onCancel(CustomDialog dialog) {
                finish();
            }
        });
        dialog.setConfirm("确定", new CustomDialog.IOnConfirmListener() {
            @Override
            public void onConfirm(CustomDialog dialog) {
                collectRecord(true);
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Both choices open RecordsActivity and finish. Cancel explicitly posts an empty list, and
     * confirm uploads the collected bubbles.
     */
    private void showRequestAlertThenRecords() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitle("提示:");
        dialog.setMessage("是否保存聊天记录？");
        dialog.setCancel("取消", new CustomDialog.IOnCancelListener() {
            @Override
            public void onCancel(CustomDialog dialog) {
                collectRecord(false);
                Intent intent = new Intent(getApplicationContext(), RecordsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        dialog.setConfirm("确定", new CustomDialog.IOnConfirmListener() {
            @Override
            public void onConfirm(CustomDialog dialog) {
                collectRecord(true);

                Intent intent = new Intent(getApplicationContext(), RecordsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        dialog.show();

    }

    /**
     * Posts the spoken text with ActivityKey and an empty textId; the response's "result" field is
     * only logged.
     */
    private void sendTextToVoiceRecord(String text) {
        CommonOkHttpUtils commonOkHttpClient = new CommonOkHttpUtils();
        commonOkHttpClient.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                try {
                    String result = response.body().string();
                    Log.d(TAG, "onResponse: " + result);
                    JSONObject object = new JSONObject(result);
                    Log.d(TAG, "onResponse: " + object.get("result").toString());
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
        String url = "/front/intelligentConversation/textToVoice";
        Map<String, String> params = new HashMap<>();
        params.put("uuid", ActivityKey);
        params.put("textId", "");
        params.put("text", text);
        commonOkHttpClient.postFormAsynsRequest(url, params);
    }

    /**
     * With more than one bubble in live mode, the save dialog decides; otherwise the screen
     * finishes at once.
     */
    @Override
    public void onBackPressed() {
        if (fKId == null) {
            if (TalkTextView_List.size() > 1) {
                showRequestAlert();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Set only when recognition was running at pause time, so onResume restarts recognition just
     * for that case.
     */
    private boolean onPause = false;

    /**
     * The mic icon is always shown muted here, but recognition is stopped only if it was running.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        talk_mic.setImageDrawable(getDrawable(R.drawable.ic_mic_off_black_24dp));
        if (sound2Text_switch) {
            rasrService.stopRasrNotSaveFiles();
            sound2Text_switch = false;
            onPause = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Screen-on is held only while the screen is in the foreground, paired with the clearFlags
        // call in onPause.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // onPause is only set when recognition was running at pause time; the resume that
        // restarts recognition clears it.
        if (onPause) {
            onPause = false;
            talk_mic.setImageDrawable(getDrawable(R.drawable.ic_mic_black_24dp));
            rasrService.startRasr(handler, saveFilePath, saveFileName, false);
            sound2Text_switch = true;
        }
    }



    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * QUEUE_FLUSH discards any utterance already queued or playing, and every utterance shares the
     * id "ctTTS". If the engine is null nothing is spoken and the flag keeps the caller's value.
     */
    private void localTextToSound(String text) {
        if (mTts != null) {
            text2Sound_switch = true;
            mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "ctTTS");
        }
    }


    public static String result;

    /** 方言列表 */
    Handler languageLabelsHandler = new Handler() {
        // Strips every quote and square bracket from the raw body and splits it on commas. Each
        // piece becomes a CardBean whose id is its index; for example ["a","b"] gives a with id 0
        // and b with id 1, and a label containing a comma would become two items.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
           try {
                String labels = msg.obj.toString().replace("\"","").replace("[","").replace("]","");
                String[] dialectParse = labels.split(",");
               ArrayList<String> data = new ArrayList<>(Arrays.asList(dialectParse));
               for (int  i= 0; i < data.size(); i++){
                   dialectItem.add(new CardBean(i, data.get(i)));
               }


            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Each element's "dst" value becomes a translation bubble, and an element without "dst" stops
     * the ones after it.
     */
    Handler translationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String result = "";
             try {
            JSONArray items = (JSONArray)msg.obj;
                 for(int i = 0; i < items.length(); i++){
                     JSONObject object = items.getJSONObject(i);
                     //获取翻译结果
                    result = object.getString("dst");
                     TalkActivitybf.this.addTranslationItem(TalkActivitybf.this.root,result);
                }
            }catch (Exception e){
            e.printStackTrace();
            }
        }
    };


    /**  数据翻译  **/
    private  void requestTranslation(final String result){
        // The source text, the current dialect button label as target, and "auto" as source are
        // appended to the URL as query parameters, and the form body is empty. The response's
        // "result" value is parsed as an array and passed to translationHandler.
        CommonOkHttpUtils commonOkHttpClient = new CommonOkHttpUtils();
        commonOkHttpClient.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                EsdLog.i(TAG, "================================" + response.code());
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    Message message = Message.obtain();
                    message.obj = new JSONArray(jsonObject.get("result").toString());
                    translationHandler.sendMessage(message);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure() {

            }
        });

       String text = btn_order_dialect_select.getText().toString();
        String url = Util.serverUrl + "/textT/textTrans";
        url += "?transText="+result;
        url += "&textTo="+text;
        url += "&textFrom="+"auto";
        //提交请求，连接服务器
        Map<String, String> params = new HashMap<String, String>();
        commonOkHttpClient.postFormAsynsRequest(url, params);
    }

    /** 方言类别 OptionsPickerView  */
    private void initDialectCustomOptionPicker() {//条件选择器初始化，自定义布局

        // options1 indexes dialectItem, and the chosen label becomes the dialect button's text,
        // which requestTranslation later reads as the target language. The custom finish button
        // calls returnData, which fires this listener, and then dismisses; the cancel icon only
        // dismisses. Taps outside the dialog do not close it.
        dialectCustomOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                String result_Dialect = dialectItem.get(options1).getPickerViewText();
                btn_order_dialect_select.setText(result_Dialect);

            }
        })

                .setLayoutRes(R.layout.pickerview_custom_options, new CustomListener() {
                    @Override
                    public void customLayout(View v) {
                        final TextView tvSubmit = v.findViewById(R.id.tv_finish);
                        final ImageView ivCancel = v.findViewById(R.id.iv_cancel);

                        tvSubmit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialectCustomOptions.returnData();
                                dialectCustomOptions.dismiss();
                            }
                        });

                        ivCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialectCustomOptions.dismiss();
                            }
                        });
                    }
                })
                .isDialog(true)
                .setOutSideCancelable(false)
                .build();
        dialectCustomOptions.setPicker(dialectItem);
    }

    /**  连接服务器 获取数据 */
    private void getLanguageLabels(){
        // Posts an empty form to abbAll and hands the raw body string to languageLabelsHandler. On
        // failure nothing is done, so the picker list stays empty.
        CommonOkHttpUtils commonOkHttpClient = new CommonOkHttpUtils();
        commonOkHttpClient.registerListener(new OkHttpListener() {

            @Override
            public void onResponse(Response response) {
                try {
                    String jsonString = response.body().string();
                    Message message = Message.obtain();
                    message.obj = jsonString;
                    languageLabelsHandler.sendMessage(message);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {

            }
        });
        String url = Util.serverUrl + "/textT/abbAll";

        Map<String, String> params = new HashMap<String, String>();
        commonOkHttpClient.postFormAsynsRequest(url, params);

    }
}
