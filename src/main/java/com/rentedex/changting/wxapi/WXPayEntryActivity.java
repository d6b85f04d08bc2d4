/*
 * Lets the user buy a membership: the screen shows the yearly card price, reads the payment method
 * from a radio group and asks the server for a prepay order when confirm is pressed. A background
 * thread posts the order form and hands the server's JSON to mHandler on the main thread, which
 * builds a WeChat PayReq and sends it through msgApi. WeChat returns the outcome to this activity
 * through handleIntent, which ends in onResp. On cancel, onResp closes the order using the
 * outTradeNo saved from the prepay reply. A second request loads the user's membership status, and
 * hmHandler shows its expiry date.
 */
package com.rentedex.changting.wxapi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.rentedex.changting.MembershipActivity;
import com.rentedex.changting.R;
import com.rentedex.changting.TitleActivity;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.wxapi.util.WeiXinConstants;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends TitleActivity implements IWXAPIEventHandler {

    private static final String TAG = "WXPayEntryActivity";

    /**
     * Passes incoming WeChat intents on to onResp; onCreate, onStart and onResume each create a
     * fresh instance.
     */
    private IWXAPI api;
    private Context context;
    /**
     * Registered with APP_ID in onCreate before any payment request is sent through it.
     */
    private IWXAPI msgApi;


    //微信支付
    public static final int WE_CHAT = 0;
    //支付宝支付
    public static final int ALI_PAY = 1;
    public static final int SDK_PAY_FLAG = 3;
    /**
     * Holds WE_CHAT or ALI_PAY, set by moren from the checked button's label; if the label matches
     * neither, it keeps its previous value, which is null at first.
     */
    Integer payType;

    /**
     * Order number from the prepay reply, kept so CloseOrder can close that order when the user
     * cancels in WeChat.
     */
    String outTradeNo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wxpay);
        setTitle(R.string.ACTIVITY_TITLE_WXPAY);
        // nianKa binds the confirm button and moren sets payType, so both are ready before the
        // user can tap confirm.
        nianKa();
        moren();
        // Starts the membership status request; hmHandler shows its reply later.
        getHuiYuan();
        context = this;

        msgApi = WXAPIFactory.createWXAPI(this, null);
        // 将该app注册到微信
        msgApi.registerApp(WeiXinConstants.APP_ID);

        api = WXAPIFactory.createWXAPI(this, WeiXinConstants.APP_ID);

        // Handles the launching intent in case WeChat opened this activity with a payment result.
        api.handleIntent(getIntent(), this);


        findViewById(R.id.hyxy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MembershipActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        // Tapping the yearly card again resets its button image, the total and the confirm
        // listener.
        findViewById(R.id.nian).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nianKa();

            }
        });
        final RadioGroup rg = (RadioGroup) findViewById(R.id.rd_group);
        // Each change of payment method refreshes payType, so the next order uses the new choice.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                moren();
            }
        });
    }
    /**
     * Maps the checked button's label to a payment type by comparing its text with the two literal
     * labels; any other text leaves payType unchanged.
     */
    private void  moren () {
        RadioGroup rg = (RadioGroup) findViewById(R.id.rd_group);
        RadioButton m = (RadioButton) findViewById(rg.getCheckedRadioButtonId());
        String string =m.getText().toString();
        if (string.equals("微信支付")){
            payType=WE_CHAT;
        }
        if (string.equals("支付宝支付")){
            payType=ALI_PAY;
        }
    EsdLog.i("WXPayEntryActivity",payType+"支付");
    }

    /**
     * Selects the yearly card: sets its button background, shows a total of 360 yuan and binds
     * confirm to order 360 with the yearly card description. Each call replaces the previous
     * confirm listener.
     */
    private TextView nianKa() {
        final TextView amountView = new TextView(getApplicationContext());
        findViewById(R.id.nian).setBackgroundResource(R.drawable.button_njy);// 设置按钮背景图片
        ((TextView) findViewById(R.id.zongJi))
                .setText("总计：360元");
        final Integer money = 360;
        findViewById(R.id.qrzf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String desc = "畅听无碍会员年卡";
                qrzfu(money, desc);
            }
        });
        return amountView;
    }
    /**
     * Passes the current payType, the amount and the description to getPayDate; the request runs
     * on another thread, so this returns at once.
     */
    private TextView qrzfu(final Integer money, String desc) {
        TextView amountView =new TextView(getApplicationContext());
        EsdLog.i("WXPayEntryActivity",payType+"支付");

        // 服务器请求支付的预订单；
        getPayDate(payType,money,desc);

        return amountView;
    }


        // 收到预订单后调起微信支付
        private Handler mHandler = new Handler() {

            // Runs on the main thread, because the Handler was built there with the default
            // looper, and receives the prepay JSON from getPayDate. It copies the server-signed
            // fields into a PayReq, saves out_trade_no for CloseOrder, and opens WeChat. A missing
            // key throws JSONException, and then no payment starts.
            public void handleMessage(Message msg) {
                try {
                    EsdLog.i("WXPayEntryActivity", "mssageaaa: "+msg);
                    JSONObject json = new JSONObject(msg.obj.toString());
                    String partnerid = json.getString("partnerid");
                    String prepayid = json.getString("prepayid");
                    String noncestr = json.getString("noncestr");
                    String timestamp = json.getString("timestamp");
                    String sign = json.getString("sign");
                    outTradeNo = json.getString("out_trade_no");

                    PayReq req = new PayReq();

                    req.appId = WeiXinConstants.APP_ID;// 你的微信appid
                    req.partnerId = partnerid;// 商户号
                    req.prepayId = prepayid;// 预支付交易会话ID
                    // WeChat app payments expect this fixed package value rather than one sent by
                    // the server.
                    req.packageValue = "Sign=WXPay";
                    req.nonceStr = noncestr;// 随机字符串
                    req.timeStamp =timestamp;// 时间戳
                    req.sign = sign;// 签名
                    msgApi.sendReq(req);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };


    /**
     * Posts the amount, desc and the logged-in username (as attach) to create_order on a new
     * thread, because network calls cannot run on the main thread. The reply body goes to mHandler
     * with payType in what. On any failure the exception is only printed and no payment opens.
     */
    public void getPayDate(final int payType, final Integer money, final String desc) {// type 为支付类型
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    FormBody body = new FormBody.Builder().
                            add("amount",String.valueOf(money)).
                            add("desc", desc).
                            add("attach", Util.loginedUsername).
                            build();
                    String username=Util.loginedUsername;


                    EsdLog.i("a","121212123"+username);
                    Request request = new Request.Builder()
                            .url(Util.serverUrl + "/weixin/create_order")
                            .post(body)
                            .build();

                    Response response = client.newCall(request).execute();
                    String mssage = response.body().string();
                    Message messages = new Message();
                    messages.what = payType;
                    messages.obj = mssage;
                    mHandler.sendMessage(messages);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }).start();
    }

    //用户选择取消支付时关闭订单
    public void CloseOrder() {
        // Sends a GET to closeOrder with the saved outTradeNo on a background thread without
        // reading the reply; the log line below may run before the request finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(Util.serverUrl + "/weixin/closeOrder?outTradeNo=" + outTradeNo)
                            .build();

                    Response response = client.newCall(request).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }).start();
        EsdLog.i("a","121212123"+outTradeNo);


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Recreates api and handles the current intent again each time the activity becomes
        // visible, so a result carried by getIntent is processed once more.
        api = WXAPIFactory.createWXAPI(this, WeiXinConstants.APP_ID);
        api.handleIntent(this.getIntent(), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        api = WXAPIFactory.createWXAPI(this, WeiXinConstants.APP_ID);

        api.handleIntent(this.getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    /**
     * Called through handleIntent with WeChat's answer. For payment responses, 0, -1 and -2 each
     * show a toast, and -2 also closes the order; any other code shows nothing. Every payment
     * response then restarts this screen.
     */
    @Override
    public void onResp(BaseResp resp) {
        // 判断后，在对应的页面提示支付结果
        String result = null;
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // 支付结束
            Log.e("info", "onPayFinish,errCode=" + resp.errCode);
            if (resp.errCode == 0) {
                result = "支付成功";
                Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
            } else if (resp.errCode == -1) {
                result = "配置错误";
                Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
            } else if (resp.errCode == -2) {
                result = "取消支付关闭订单";
                Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
                EsdLog.i("a","121212123订单已经关闭了");

                CloseOrder();
            }

            // Opens a fresh copy of this screen after any payment result, including codes that are
            // not handled above.
            startActivity(new Intent(this, WXPayEntryActivity.class));
        } else {
            // Responses that are not payments only show their error string.
            Toast.makeText(this, resp.errStr, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // Replaces the stored intent so that the handleIntent calls in onStart and onResume see
        // the new one.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    /**
     * Posts the logged-in username to getByUserName on a background thread and forwards the raw
     * reply to hmHandler; failures are only printed.
     */
    public void getHuiYuan() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    FormBody body = new FormBody.Builder().
                            add("userName",Util.loginedUsername).
                            build();
                    Request request = new Request.Builder()
                            .url(Util.serverUrl + "/weixin/getByUserName")
                            .post(body)
                            .build();

                    Response response = client.newCall(request).execute();
                    String mssage = response.body().string();
                    Message messages = new Message();
                    messages.obj = mssage;
                    hmHandler.sendMessage(messages);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }).start();
    }
    private  Handler hmHandler  = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            try {
                JSONObject json = new JSONObject(msg.obj.toString());
                String member=json.getString("member");
                String memberTime=json.getString("memberTime");
                if (member.equals("0")){
                    TextView hysj = (TextView)findViewById(R.id.hysj);
                    hysj.setTextColor(Color.RED);
                    hysj.setTextSize(20);
                    hysj.setText("尊敬的会员用户您好,您的会员到期时间为："+memberTime);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

}
