/*
 * Shows the membership screen and, on a background thread, posts the logged-in user name to the
 * server's getByUserName endpoint with a plain OkHttp client. The raw reply text goes to hmHandler
 * inside a Message, where it is parsed as JSON. For a member value of "0", the handler writes the
 * expiry into a text view. Network and parse errors are only printed, leaving the screen as laid
 * out.
 */
package com.rentedex.changting;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.rentedex.changting.common.Util;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayaActivity extends TitleActivity {
    private static final String TAG = "WXPayaActivity";
    /**
     * Every message is treated as a reply body. getString throws if "member" or "memberTime" is
     * missing, and that JSONException skips the update.
     */
    private Handler hmHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                JSONObject jsonObject = new JSONObject(msg.obj.toString());
                String result = jsonObject.getString("member");
                String memberTime = jsonObject.getString("memberTime");
                // Only a member value of "0" shows the expiry line, in red at 20 sp.
                if (result.equals("0")) {
                    TextView tv = (TextView) WXPayaActivity.this.findViewById(R.id.hysja);
                    tv.setTextColor(Color.RED);
                    tv.setTextSize(20.0f);
                    tv.setText("尊敬的" + Util.loginedUsername + "会员用户您好,您的会员到期时间为：" + memberTime);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxpaya);
        setTitle(R.string.ACTIVITY_TITLE_WXPAY);
        getHuiYuan();
        Util.hideNavBar(this);
    }

    public void getHuiYuan() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient okHttpClient = new OkHttpClient();
                    RequestBody requestBody = new FormBody.Builder().add("userName", Util.loginedUsername).build();
                    Request request = new Request.Builder().url(Util.serverUrl + "/weixin/getByUserName").post(requestBody).build();
                    // execute() blocks until the reply arrives, which is why this runs on its own
                    // thread. The view is touched only through hmHandler.
                    Response response = okHttpClient.newCall(request).execute();
                    String responseData = response.body().string();
                    Message msg = new Message();
                    msg.obj = responseData;
                    WXPayaActivity.this.hmHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
