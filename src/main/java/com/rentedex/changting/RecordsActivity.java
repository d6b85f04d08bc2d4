/*
 * Shows the logged-in user's chat records as a list of rows and lets the user open or delete each
 * one. getRecords posts a form request. Its listener parses the "message" array and passes it to
 * getRecordsHandler, which turns each entry into a row through addRecord. A delete starts at a
 * row's button, goes through showAlert's confirm callback and into delRecords. When the server
 * answers with result true, delRecordsHandler clears the list and calls getRecords again, so after
 * a delete the rows are rebuilt from the server rather than edited in place. The talkRecords
 * container is the shared state all of these write to.
 */
package com.rentedex.changting;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentedex.changting.common.CommonOkHttpUtils;
import com.rentedex.changting.common.CustomDialog;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.OkHttpListener;
import com.rentedex.changting.common.Util;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordsActivity extends com.rentedex.changting.TitleActivity {
    /**
     * Message code that delRecordsHandler reacts to; any other code is ignored.
     */
    private static final int DEL = 100;
    private static final String TAG = "RecordsActivity";

    /**
     * Container that every record row is appended to. It is only set in onCreate after
     * setContentView, so the handlers and addRecord rely on onCreate having run.
     */
    LinearLayout talkRecords = null;
    private Context context = null;
    private SimpleDateFormat dateformat = null;

    /**
     * Built with no looper argument, so it runs on the thread that created the activity and row
     * views are made there rather than in the network callback. It expects msg.obj to be the
     * JSONArray sent from getRecords.
     */
    Handler getRecordsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {

                JSONArray jsonArray = (JSONArray) msg.obj;
                String fkId = "";
                String textTime = "";
                String textContext = "";

                for (int i = 0; i < jsonArray.length(); i++) {
                    EsdLog.i(TAG, "onResponse: " + jsonArray.getJSONObject(i));

                    JSONObject json = jsonArray.getJSONObject(i);

                    // A missing "fkId", "textTime" or "textContext" key makes get throw, which
                    // ends the loop in the catch below; rows already added for earlier entries
                    // stay on screen.
                    fkId = json.get("fkId").toString();
                    textTime = json.get("textTime").toString();
                    textContext = json.get("textContext").toString();

                    addRecord(fkId, textTime, textContext);

                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "handleMessage: json 转换失败");
            }
        }
    };


    Handler delRecordsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DEL:
                    // Clearing first is needed because addRecord only appends; without it the
                    // reloaded list would land after the old rows and every remaining record would
                    // show twice.
                    talkRecords.removeAllViews();

                    getRecords(Util.loginedUsername, null, null);
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("聊天记录");

        setContentView(com.rentedex.changting.R.layout.activity_records);
        talkRecords = (LinearLayout) findViewById(R.id.talkRecords);

        // Kept for showAlert, which builds its dialog from this context.
        context = this;
        getRecords(Util.loginedUsername, null, null);

    }


    /**
     * 获取聊天记录
     *
     * @param userName
     * @param startTime
     * @param endTime
     */
    private void getRecords(String userName, String startTime, String endTime) {


        CommonOkHttpUtils okHttpClient = new CommonOkHttpUtils();
        okHttpClient.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                try {
                    // OkHttp lets a response body be read once, so the parsed object is what the
                    // rest of the method works from.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    Log.d(TAG, "onResponse: " + jsonObject);
                    EsdLog.i(TAG, "onResponse: " + String.valueOf(jsonObject.get("message").getClass()));
                    // Turning "message" into text and parsing it again accepts both a real array
                    // and a string holding array text; anything else throws JSONException, no
                    // message is sent and no rows are added.
                    JSONArray message = new JSONArray(jsonObject.get("message").toString());

                    Message msg = Message.obtain();
                    msg.obj = message;
                    getRecordsHandler.sendMessage(msg);

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Logged after the try, so the status code appears even when parsing failed.
                EsdLog.i(TAG, "onResponse: " + response.code());

            }

            @Override
            public void onFailure() {
                EsdLog.i(TAG, "================================onFailure");
                Log.e(TAG, "onFailure: ");

            }
        });

        String serverUrl = Util.serverUrl + "/front/intelligentConversation/getChatRecord";


        // The request body is built from Util.loginedUsername and a fixed start time. The end time
        // is the current moment from getCurrentTime.
        Map<String, String> datas = new HashMap<>();
        datas.put("userName", Util.loginedUsername);
        datas.put("startTime", "2019-11-18 11:45:22");
        datas.put("endTime", getCurrentTime());

        okHttpClient.postFormAsynsRequest(serverUrl, datas);

    }


    /**
     * 添加聊天记录到界面
     *
     * @param time
     * @param title
     */
    private void addRecord(final String fkId, final String time, final String title) {
        LayoutInflater factory = LayoutInflater.from(this);
        // Passing talkRecords with attachToRoot false gives the row the container's layout params
        // without adding it; the addView at the end adds it, so rows appear in array order.
        View view = factory.inflate(R.layout.activity_records_detail, talkRecords, false);

        RelativeLayout record_detail = (RelativeLayout) view.findViewById(R.id.record_detail);


        TextView record_detail_tv_time = (TextView) view.findViewById(R.id.record_detail_tv_time);
        TextView record_detail_tv_title = (TextView) view.findViewById(R.id.record_detail_tv_title);
        Button record_detail_btn_Del = (Button) view.findViewById(R.id.record_detail_btn_Del);

        record_detail_tv_time.setText(time);

        // Titles longer than 14 characters are cut: a 20-character text shows its first 14
        // characters plus "...", 17 in all, while a text of exactly 14 is shown unchanged.
        if (title.length() > 14) {
            record_detail_tv_title.setText(title.substring(0, 14) + "...");
        } else {
            record_detail_tv_title.setText(title);
        }

        // Tapping the row body opens TalkActivity for this record's fkId; the delete button below
        // has its own listener.
        record_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(getApplicationContext(), TalkActivity.class);

                intent.putExtra("fkId", fkId);
                // The key carries the time, not the title; TalkActivity reads it as "title".
                intent.putExtra("title", time);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });


        record_detail_btn_Del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EsdLog.i(TAG, "onClick: 点击删除按钮");

                // Deletion waits for the dialog's confirm button; only then does delRecords send a
                // request.
                showAlert("警告", "是否删除聊天记录!", fkId);

            }
        });

        talkRecords.addView(view);
    }

    private void delRecords(String fkId) {


        CommonOkHttpUtils okHttpClient = new CommonOkHttpUtils();
        okHttpClient.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    Object flag = jsonObject.get("result");
                    EsdLog.i(TAG, "delRecords: " + flag);
                    if (flag != null) {
                        // The check compares text, so both a JSON boolean true and the string
                        // "true" trigger a reload; any other value leaves the list as it is.
                        if (flag.toString().equals("true")) {
                            // Posting to the handler moves the clear-and-reload onto the handler's
                            // thread instead of touching views in this callback.
                            delRecordsHandler.sendEmptyMessage(DEL);


                        }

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
                EsdLog.i(TAG, "================================onFailure");
                Log.e(TAG, "onFailure: ");

            }
        });

        String serverUrl = Util.serverUrl + "/front/intelligentConversation/deleteChatRecord";


        Map<String, String> datas = new HashMap<>();
        datas.put("fkId", fkId);


        okHttpClient.postFormAsynsRequest(serverUrl, datas);


    }


    /**
     * Formats the current moment in the default time zone as zero-padded year-month-day and
     * 24-hour time to the second, the same shape as the request's start time.
     */
    private String getCurrentTime() {


        dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String t = dateformat.format(new Date());
        Log.d(TAG, "getCurrentTime: " + t);

        return t;
    }

    private void showAlert(String title, final String type, final String fkId) {
        CustomDialog dialog = new CustomDialog(context);

        String dialogTitle = title;
        String dialogMessage = "是否删除聊天记录?";
        String dialogCancel = "取消";
        String dialogConfirm = "确定";

        dialog.setTitle(dialogTitle);
        dialog.setMessage(dialogMessage);
        // Cancelling runs no code, so nothing is deleted.
        dialog.setCancel(dialogCancel, new CustomDialog.IOnCancelListener() {
            @Override
            public void onCancel(CustomDialog dialog) {
            }
        });
        dialog.setConfirm(dialogConfirm, new CustomDialog.IOnConfirmListener() {
            @Override
            public void onConfirm(CustomDialog dialog) {
                // fkId is final so this callback can capture it; it is the record of the row whose
                // button opened the dialog.
                delRecords(fkId);
            }
        });
        dialog.show();
    }

}
