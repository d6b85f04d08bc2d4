/*
 * Runs a live speech-to-text recording screen: a toggle button starts and stops Rasr_New_Service,
 * which posts recognition results, errors, state changes and low-volume warnings back through
 * handler. Final results build up in finalResult, and once more than 150 new characters have
 * arrived a paragraph break goes in after the last sentence-ending punctuation; partial results
 * are shown after that text but not stored in it. A chronometer keeps counting recording time
 * across pauses. The text can be edited and written to a .txt file, and leaving with text on
 * screen asks whether to keep or delete the .txt, .wav and .pcm files that share saveFileName.
 * ButterKnife.bind in onCreate fills shengbotu, switchBtn, status and playBtn, so it must run
 * before click is reached.
 */
package com.rentedex.changting.rasr;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import butterknife.ButterKnife;

import com.rentedex.changting.FilesActivity;
import com.rentedex.changting.R;
import com.rentedex.changting.TitleActivity;
import com.rentedex.changting.common.CustomDialog;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.iflytek.util.IflytekFileUtil;
import com.rentedex.changting.view.WaveView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class RASRActivity extends TitleActivity {
    private static final String TAG ="RASRActivity";
    /**
     * Package-private so RASRActivity_ViewBinding can assign it, together with switchBtn, status
     * and playBtn, when ButterKnife.bind runs.
     */
    ImageView shengbotu;
    ImageView switchBtn;
    TextView status;
    ImageView playBtn;      //编辑
    private LinearLayout play_layout, share_layout; //按钮区域
    private EditText rasr_edit;
    private Button rasr_edit_save;
    private Button rasr_edit_cancel;
    private LinearLayout edit_layout;
    private ScrollView rasr_scroll;         //滚动查看框

    /**
     * Path prefix for saved files; names are built by plain concatenation, so it must end with a
     * separator for the files to land inside that directory.
     */
    public static String saveFilePath = Util.recordSaveFilePath;
    /**
     * Set once in onCreate to the current time in milliseconds; the service, the edit save and the
     * discard path all use it as the shared base file name.
     */
    private String saveFileName;

    private Rasr_New_Service rasrService = Rasr_New_Service.getInstance();

    /**
     * True for delayMillis after the user touches the transcript, which keeps new results from
     * scrolling the view to the bottom while they read.
     */
    private boolean onTouch = false;
    private int delayMillis = 5 * 1000;

    private Activity thisActivity;

    private WaveView waveView_new;

    private TextView tv_stream_msg;

    /**
     * Paragraph separator inserted into finalResult.
     */
    private String breakPoint = "\r\n\r\n";
    /**
     * Stopping the recording uses this to decide whether lastPartial still has to be committed
     * into finalResult.
     */
    private boolean intoFinal = false;        //判断是否进入了final
    private String batchId = "";
    /**
     * Latest partial text. It is shown after finalResult but stays out of it until recording
     * stops.
     */
    private String lastPartial = "";
    private StringBuilder finalResult = new StringBuilder("");    //连接所有的识别结果加到一起
    /**
     * Counts characters of final text received since the last inserted break, not the total
     * length.
     */
    private int finalResultLength = 0;      //final信息长度
    /**
     * Elapsed-realtime value taken at the last stop, or 0 before the first start; used to shift
     * the chronometer base when recording resumes.
     */
    private long recordTime = 0;
    /**
     * Created on the main thread, so callbacks run there; what 0 carries results, 2 errors, 3
     * state changes, 4 low volume, and other codes are ignored.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg == null) return false;
            switch (msg.what) {
                //识别结果返回
                case 0: {
                    // Copy of the committed text, so a partial result can be displayed after it
                    // without altering finalResult.
                    StringBuffer tempTextResult = new StringBuffer().append(finalResult.toString());
                    String tempSentence;
                    // Every what-0 message must carry both RESULTS_PARTIALFINAL and
                    // results_recognizing, since toString is called on them directly.
                    if (msg.getData().get("RESULTS_PARTIALFINAL").toString().equalsIgnoreCase("true")) {
                        String tempFinalResult = finalResult.toString();
                        finalResultLength += msg.getData().get("results_recognizing").toString().length();
                        // A break is due once more than 150 final characters have built up since
                        // the last break; shorter segments are appended as they are.
                        if (finalResultLength > 150) {
                            String tempMsg = msg.getData().get("results_recognizing").toString();
                            // If finalResult is empty or already ends right after punctuation, the
                            // break follows the new segment; for "好。" the index is 2, equal to its
                            // length.
                            if (getBreakPointIndex(tempFinalResult) == tempFinalResult.length()) {
                                finalResult.append(tempMsg + breakPoint);
                            } else {
                                // Otherwise the break goes after the last punctuation in the
                                // combined text: "你好。我们" plus "在开会" becomes "你好。", the break, then
                                // "我们在开会"; with no punctuation at all the index is 0 and the break
                                // lands at the start.
                                finalResult.append(tempMsg);
                                tempFinalResult = finalResult.toString();
                                int breakPointIndex = getBreakPointIndex(tempFinalResult);
                                finalResult = new StringBuilder();
                                finalResult.append(tempFinalResult.substring(0, breakPointIndex));
                                finalResult.append(breakPoint);
                                finalResult.append(tempFinalResult.substring(breakPointIndex));
                            }
                            // The count restarts only after a break has been inserted.
                            finalResultLength = 0;
                        } else {
                            finalResult.append(msg.getData().get("results_recognizing").toString());
                        }
                        tempSentence = finalResult.toString();
                        intoFinal = true;
                    } else {
                        intoFinal = false;
                        // Kept so that stopping mid-sentence can still commit this text.
                        lastPartial = msg.getData().get("results_recognizing").toString();
                        tempSentence = tempTextResult.append(msg.getData().get("results_recognizing").toString()).toString();
                    }

                    // Mirrors the displayed text into the service as well as the view.
                    rasrService.setRasrTextResult(tempSentence);
                    tv_stream_msg.setText(tempSentence);
                    if (!onTouch) {
                        rasr_scroll.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }
                break;
                //识别错误
                case 2: {
                    System.out.println("识别发生错误。");
                    System.out.println(msg.getData().get("error"));
                    System.out.println(msg.getData().get("errorMessage"));
                }
                break;
                //状态改变
                case 3: {
                    System.out.println("通知应用状态发生改变。");
                    System.out.println(msg.getData().get("state"));
                    System.out.println(msg.getData().get("params"));
                }
                break;
                //音量过小
                case 4: {
                    System.out.println("声音太小");
                    Util.makeText(getApplicationContext(), "您当前录音音量过小,可能会影响转换效果!", Toast.LENGTH_LONG);
                }
                break;
                default:
                    break;
            }
            return true;
        }
    });

    @Override
    protected void onResume() {
        super.onResume();
        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //关闭屏幕常亮
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The permission request is asynchronous, so setup continues while the dialog is on
        // screen.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, 1);
        setContentView(R.layout.activity_rasr);
        setTitle(R.string.ACTIVITY_TITLE_OFFICE);
        // With n of 0 this only reloads Util.vipRemainingNumber from the file and deducts nothing.
        getVipAndShowNumber(0);
        thisActivity = this;
        batchId = UUID.randomUUID().toString().replace("-", "");
        initView();

        play_layout = findViewById(R.id.play_layout);
        share_layout = findViewById(R.id.share_layout);

        ch = findViewById(R.id.test);
        ch.setText("00:00:00");
        // Pads the chronometer to HH:MM:SS on every tick: "05:12" becomes "00:05:12" and "1:05:12"
        // becomes "01:05:12"; padding applies only while useIflytekRasr is false.
        ch.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                //补齐为 HH:MM:SS 格式
                if (!useIflytekRasr) {
                    String curTime = chronometer.getText().toString();
                    String[] times = curTime.split(":");
                    if (times.length < 3) {
                        chronometer.setText("00:" + curTime);
                    } else {
                        if (Integer.parseInt(times[0]) < 10) {
                            chronometer.setText("0" + curTime);
                        }
                    }
                }
            }
        });

        rasr_scroll = findViewById(R.id.rasr_scroll);

        ButterKnife.bind(this);

        waveView_new = findViewById(R.id.wave_view);
        saveFileName = String.valueOf(System.currentTimeMillis());

        //改写返回键
        getBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!tv_stream_msg.getText().toString().equals("")) {
                    showRequestAlert();
                    if (RASRActivity.this.iflytekRasrIsRecording) {
                        getVipAndShowNumber(1);
                    }
                } else {
                    finish();
                }
            }
        });

        rasrEditInit();
    }

    @Override
    public void onBackPressed() {
        if (!tv_stream_msg.getText().toString().equals("")) {
            showRequestAlert();
        } else {
            finish();
        }
    }

    /**
     * Shows a two-choice dialog; either choice ends with finish.
     */
    private void showRequestAlert(){
        CustomDialog cd = new CustomDialog(this);
        cd.setTitle("提示");
        cd.setMessage("是否保存记录？");
        cd.setCancel("不保存", new CustomDialog.IOnCancelListener() {
            @Override
            public void onCancel(CustomDialog dialog) {
                // Discarding deletes all three files built from saveFileName, and skips any that
                // do not exist.
                File fileTxt = new File(RASRActivity.saveFilePath +saveFileName+".txt");
                File wav = new File(RASRActivity.saveFilePath +saveFileName+".wav");
                File pcm = new File(RASRActivity.saveFilePath +saveFileName+".pcm");

                if(fileTxt.exists()) {
                    fileTxt.delete();
                }
                if(wav.exists()) {
                    wav.delete();
                }
                if (pcm.exists()) {
                    pcm.delete();
                }
                finish();
            }
        });

        cd.setConfirm("保存", new CustomDialog.IOnConfirmListener() {
            @Override
            public void onConfirm(CustomDialog dialog) {
                // Saving keeps whatever files already exist and only closes the screen.
                finish();
            }
        });
        cd.show();
    }

    private void initView() {
        tv_stream_msg = findViewById(R.id.tv_stream_msg);
        tv_stream_msg.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Any press on the transcript pauses auto-scrolling and schedules it to resume.
        tv_stream_msg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    onTouch = true;
                    clearTouchAfterDelay();
                }
                // Returning false lets the text view still handle the touch, so it can scroll.
                return false;
            }
        });
    }

    /**
     * Posts a reset of onTouch to the main thread after delayMillis; each press schedules its own
     * reset.
     */
    public void clearTouchAfterDelay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onTouch = false;
            }
        }, delayMillis);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the shared service release what it holds when this screen is destroyed.
        rasrService.onDestroy();
    }

    //读取VIP剩余次数,n不为0时扣减并写回
    private void getVipAndShowNumber(int n) {
        // parseInt throws if the stored text is not an integer.
        Util.vipRemainingNumber = Integer.parseInt(IflytekFileUtil.getInfoFromFile());
        if (n == 0) {
            return;
        }
        // The count is lowered only while positive and clamped at 0, so 3 with n of 1 writes 2,
        // while 0 stays 0.
        if (Util.vipRemainingNumber > 0) {
            Util.vipRemainingNumber -= n;
        }
        if (Util.vipRemainingNumber < 0) {
            Util.vipRemainingNumber = 0;
        }
        IflytekFileUtil.writeFile(String.valueOf(Util.vipRemainingNumber));
    }

    /**
     * Reached through RASRActivity_ViewBinding for the rasr_shengbo, switchbtn, play and share
     * views.
     */
    void click(View v) {
        switch (v.getId()) {
            case R.id.switchbtn:
                // Both recording flags must be false for this press to start; otherwise the same
                // button stops.
                if (!rasrIsRecording && !iflytekRasrIsRecording) {
                    if (Util.checkIsNetworkConnected(thisActivity)) {
                        // On a restart the base moves forward by the paused span, so a stop at 100
                        // s and a resume at 130 s adds 30 s and the display carries on from where
                        // it stopped.
                        if (recordTime == 0) {
                            ch.setBase(SystemClock.elapsedRealtime());
                        } else {
                            long intervalTime = SystemClock.elapsedRealtime() - recordTime;
                            ch.setBase(ch.getBase() + intervalTime);
                        }
                        ch.start();
                        status.setText("录音中...");
                        rasrService.setWaveView(waveView_new);
                        // Results come back asynchronously as messages to handler.
                        rasrService.startRasr(handler, saveFilePath, saveFileName, true);
                        rasrIsRecording = true;
                        switchBtn.setImageDrawable(getDrawable(R.drawable.huiyi_1));
                        shengbotu.setVisibility(View.GONE);
                        play_layout.setVisibility(View.INVISIBLE);
                        share_layout.setVisibility(View.INVISIBLE);
                    } else {
                        new AlertDialog.Builder(thisActivity)
                                .setTitle("提示")
                                .setMessage("您与服务器的连接发生异常,请确认网络是否连接正常!")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).create().show();
                    }
                } else {
                    //停止录音
                    recordTime = SystemClock.elapsedRealtime();
                    // If the last message was partial, commit lastPartial with a separator. If no
                    // partial has arrived yet, only the separator is added.
                    if (!intoFinal) {
                        finalResult.append(lastPartial + breakPoint);
                    }
                    ch.stop();
                    status.setText("停止录音");

                    rasrService.stopRasr();
                    rasrService.setWaveView(null);
                    // Clearing the flag lets the next press start again, and recordTime lets the
                    // chronometer resume correctly.
                    rasrIsRecording = false;
                    switchBtn.setImageDrawable(getDrawable(R.drawable.huiyi_2));

                    play_layout.setVisibility(View.VISIBLE);
                    share_layout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.share:
                Intent intent = new Intent(this, FilesActivity.class);
                // NEW_TASK starts the file list in its own task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.play:
                // Editing needs some transcript; an empty view only shows a notice.
                if (tv_stream_msg.getText().toString().length() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                    builder.setTitle("提示:");
                    builder.setMessage("暂无可编辑内容!");

                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                } else {
                    // Changes reach the transcript only when save is pressed; cancel drops them.
                    rasr_edit.setText(tv_stream_msg.getText().toString());
                    edit_layout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.rasr_shengbo:
                break;
            default:
                break;
        }
    }

    /**
     * Shows a one-button notice that the usage time has run out.
     */
    private void noTimeAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
        builder.setTitle("提示:");
        builder.setMessage("使用时长已耗尽,请您购买使用时长!");


        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Looks up the edit panel views and wires save and cancel; both hide the soft keyboard and
     * close the panel.
     */
    private void rasrEditInit() {
        edit_layout = findViewById(R.id.edit_layout);
        rasr_edit = findViewById(R.id.rasr_edit);
        rasr_edit_save = findViewById(R.id.rasr_edit_save);
        rasr_edit_cancel = findViewById(R.id.rasr_edit_cancel);

        rasr_edit_cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // peekDecorView can return null before the window exists, so the keyboard is only
                // hidden when a view is there.
                View view = getWindow().peekDecorView();
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                edit_layout.setVisibility(View.GONE);
            }
        });

        rasr_edit_save.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                String rasr_edit_data = rasr_edit.getText().toString();
                tv_stream_msg.setText(rasr_edit_data);
                // Replacing finalResult means later recognition results are appended to the edited
                // text rather than the earlier one.
                finalResult = new StringBuilder(rasr_edit_data);
                try {
                    File fileTxt = new File(RASRActivity.saveFilePath +saveFileName+".txt");
                    if (!fileTxt.exists()) {
                        fileTxt.createNewFile();
                    }

                    // FileOutputStream truncates, so the file ends up holding only the edited
                    // text; getBytes uses the platform default charset.
                    FileOutputStream out = new FileOutputStream(fileTxt);
                    if (rasr_edit_data != null) {
                        out.write(rasr_edit_data.getBytes());
                    }
                    out.close();
                } catch (IOException e) {
                    // If the write fails, the trace is printed and the panel still closes, with
                    // the view already showing the edit.
                    e.printStackTrace();
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = getWindow().peekDecorView();
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                edit_layout.setVisibility(View.GONE);
            }
        });
    }

    //返回最后一个句末标点之后的位置
    private int getBreakPointIndex(String str) {
        // lastIndexOf gives -1 for a missing mark, so after sorting the largest index is in slot
        // 5; "a.b?c" gives 3 + 1 = 4, and a string with no mark gives -1 + 1 = 0.
        int[] breakPoints = new int[6];
        breakPoints[0] = str.lastIndexOf(".");
        breakPoints[1] = str.lastIndexOf("?");
        breakPoints[2] = str.lastIndexOf("!");
        breakPoints[3] = str.lastIndexOf("。");
        breakPoints[4] = str.lastIndexOf("？");
        breakPoints[5] = str.lastIndexOf("！");
        Arrays.sort(breakPoints);
        return breakPoints[5] + 1;
    }

    /**
     * Chronometer padding runs only while this is false.
     */
    private boolean useIflytekRasr = false;

    //讯飞实时转写
    private boolean iflytekRasrIsRecording = false;

    /**
     * Package-private and null until onCreate finds it, so click depends on onCreate having run.
     */
    Chronometer ch = null;

    /**
     * Together with iflytekRasrIsRecording, this decides whether the switch button starts or stops
     * a recording.
     */
    private boolean rasrIsRecording = false;        //标记是否正在录音


}
