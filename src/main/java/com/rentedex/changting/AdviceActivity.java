/*
 * Lets the user type feedback and posts it as a form to the server's commitOpinion endpoint.
 * sendAdvice registers a listener on a new CommonOkHttpUtils and then starts the asynchronous
 * post. The listener turns a parsable reply into a COMPLETED message for the Handler, which shows
 * a confirmation dialog that closes the screen. Failures only raise a toast, and the typed text
 * stays in place.
 */
package com.rentedex.changting;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.rentedex.changting.common.CommonOkHttpUtils;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.OkHttpListener;
import com.rentedex.changting.common.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AdviceActivity extends TitleActivity {
    private static final String TAG = "AdviceActivity";
    private Context context;
    private EditText et = null;
    private Button btn = null;
    /**
     * The listener sends this code and the Handler checks it, so both must see the same value.
     */
    private int COMPLETED = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EsdLog.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_advice);
        context = this;

        et = findViewById(R.id.advice_edit);
        btn = findViewById(R.id.advice_send);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = et.getText().toString();
                sendAdvice(content);
            }
        });
    }

    /**
     * Each click builds its own helper and listener, so repeated clicks each send a separate
     * request.
     */
    private void sendAdvice(String contentStr) {
        CommonOkHttpUtils commonOkHttpUtils = new CommonOkHttpUtils();
        commonOkHttpUtils.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                try {
                    // The success dialog appears only if the body parses as JSON with a msg key;
                    // otherwise the user is told the submission failed.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    String msg = jsonObject.get("msg").toString();
                    handler.sendEmptyMessage(COMPLETED);
                } catch (IOException e) {
                    e.printStackTrace();
                    Util.showMessage("","提交失败，请稍后重试！","toast",context);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Util.showMessage("","提交失败，请稍后重试！","toast",context);
                }

                // The HTTP status is only logged, after either outcome; success is decided by the
                // body alone.
                EsdLog.i(TAG, "onResponse: " + response.code());
            }

            @Override
            public void onFailure() {
                Log.e(TAG, "onFailure: ");
                Util.showMessage("","提交失败，请稍后重试！","toast",context);
            }
        });

        // The form carries the logged-in username from Util, the typed text under contentStr and a
        // fixed projectId.
        String url = Util.serverUrl + "/event/commitOpinion";
        Map<String, String> map = new HashMap<String, String>();
        map.put("username", Util.loginedUsername);
        map.put("contentStr", contentStr);
        map.put("projectId", "YOUR_PROJECT_ID");

        // This returns at once; the outcome arrives later through the listener registered above.
        commonOkHttpUtils.postFormAsynsRequest(url, map);
    }

    /**
     * Android creates the activity on the main thread, so this Handler is bound to the main looper
     * and handleMessage builds the dialog there.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == COMPLETED) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setMessage("提交成功，感谢您的支持");
                // Not cancelable, so the dialog can only be left through its button, which also
                // finishes the activity.
                dialog.setCancelable(false);
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AdviceActivity.this.finish();
                    }
                });
                dialog.show();
            }
        }
    };
}
