/*
 * Shows a service staff member's profile and lets the user rate them and post a written
 * evaluation. onCreate picks how to find the staff member from the translationModeType extra: mode
 * "0" looks them up by room number, and modes "1" and "2" look them up by the staff phone passed
 * in the intent. On success, either lookup posts the staff JSON to mHandler, which fills the
 * profile views and only then makes the submit button clickable. The submit handler sends the
 * rating and text together with orderNumber and serviceStuffPhone, so it relies on those fields
 * being set from the intent or by the room lookup.
 */
package com.rentedex.changting;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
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

public class EvaluateActivity extends TitleActivity {
    private static final String TAG = "EvaluateActivity";

    /**
     * Room number from the intent; it is used only in mode "0".
     */
    private  String  roomId = "";
    private ImageView iv_head = null;
    private TextView name = null;
    private TextView info = null;
    private RatingBar stars = null;
    private TextView evaluate_training = null;
    private Button submit;
    private EditText evaluateText = null;
    private RatingBar rating = null;
    private Context context;
    private EvaluateActivity evaluateActivity = null ;
    /**
     * orderNumber and serviceStuffPhone come from the intent in modes "1" and "2" but from the
     * lookup response in mode "0". translationModeType is sent back unchanged on submit.
     */
    private String translationModeType,orderNumber,serviceStuffPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.ACTIVITY_TITLE_EVALUALE);
        getBack().setVisibility(View.GONE);
        evaluateActivity =  EvaluateActivity.this;
        context = this;
        roomId =  getIntent().getStringExtra("roomId");
        translationModeType = getIntent().getStringExtra("translationModeType");
        setContentView(R.layout.activity_evaluate);
        evaluate_training = findViewById(R.id.evaluate_training);
        submit = findViewById(R.id.submit);
        // The button stays unclickable until mHandler has shown the staff details.
        submit.setClickable(false);
        evaluateText = findViewById(R.id.evaluateText);
        rating= findViewById(R.id.evaluate_rating);
        name = findViewById(R.id.evaluate_name);
        info = findViewById(R.id.evaluate_info);
        stars = findViewById(R.id.evaluate_stars);
        // A null or unrecognised mode starts no lookup, so mHandler never runs and the button
        // stays unclickable.
        if(translationModeType != null ){
            if(translationModeType.equals("0")){
                getServiceStuffByRoomId(roomId);
            }else if(translationModeType.equals("1") || translationModeType.equals("2")){
                serviceStuffPhone =  getIntent().getStringExtra("serviceStuffPhone");
                orderNumber = getIntent().getStringExtra("orderNumber");
                getServiceStuffByStuffPhone(serviceStuffPhone);
           }
        }

        iv_head = (ImageView)findViewById(R.id.evaluate_userIcon);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CommonOkHttpUtils commonOkHttpUtils = new CommonOkHttpUtils();
                commonOkHttpUtils.registerListener(new OkHttpListener() {
                    @Override
                    public void onResponse(Response response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string());

                            // Compares the text form of "result" ignoring case, so both a JSON
                            // boolean true and a string such as "TRUE" count as success. Anything
                            // else shows the server's "message" text.
                            if(jsonObject.get("result").toString().equalsIgnoreCase("true")){
                                // On success the activity finishes and a completion toast is
                                // shown; the user stays on this screen only on failure.
                                evaluateActivity.finish();
                                Util.showMessage("","评价完成!","toast",context);
                            }else{
                                Util.showMessage("",jsonObject.get("message").toString(),"toast",context);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Util.showMessage("","评价失败!","toast",context);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Util.showMessage("","评价失败!","toast",context);
                        }

                    }

                    @Override
                    public void onFailure() {
                        Util.showMessage("","提交评价信息请求失败!","toast",context);
                    }
                });

                String evaluateContent = evaluateText.getText().toString();
                // An empty box is replaced with a fixed placeholder, so evaluateContent is never
                // sent empty.
                if(evaluateContent.length() == 0)
                    evaluateContent = "用户未填写评价信息";
                // The rating is truncated to a whole number: 3.5 stars is sent as "3".
                String evaluateRating = String.valueOf((int)rating.getRating());
                Map<String, String> evaluateMap = new HashMap<String, String>();
                evaluateMap.put("orderNumber",orderNumber);
                evaluateMap.put("serviceStuffPhone",serviceStuffPhone);
                evaluateMap.put("translationModeType",translationModeType);
                evaluateMap.put("clientPhone",Util.loginedUsername);
                evaluateMap.put("evaluateRating",evaluateRating);
                evaluateMap.put("evaluateContent",evaluateContent);
                String Url = "/front/evaluation/evaluate";
                commonOkHttpUtils.postFormAsynsRequest(Url,evaluateMap);

            }
        });
        // 设置监听会让按钮变为可点击，等人员信息返回后再开放
        submit.setClickable(false);

    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity. Both
     * lookups hand their result here, so views are updated on that thread rather than inside the
     * HTTP callback.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // msg.what is not checked; every message is expected to carry the staff
                // JSONObject. A missing key throws JSONException, which is only printed, and the
                // button stays unclickable.
                JSONObject jsonObject = (JSONObject)msg.obj;
                String training = jsonObject.get("training").toString();
                String staffNumber = jsonObject.get("staffNumber").toString();
                String serviceNum = jsonObject.get("serviceNum").toString();
                String historyServiceTime = jsonObject.get("startLevel").toString();
                String headerImageUrl =  jsonObject.get("headerImageUrl").toString() ;
                String starsnum =  jsonObject.get("startLevel").toString() ;
                String serviceType = jsonObject.get("training").toString() ;
                RoundedCorners roundedCorners = new RoundedCorners(100);
                RequestOptions requestOptions = new RequestOptions().transform(new CenterCrop(), roundedCorners);
                // The response's image value is appended to Util.serverUrl. The picture is
                // centre-cropped, then rounded with a 100-pixel corner radius.
                Glide.with(context).load(Util.serverUrl + headerImageUrl).apply(requestOptions).into(iv_head);

                name.setText(staffNumber);
                info.setText(serviceNum);
                // JSONObject.NULL turns into the string "null", so a staff member with no level
                // keeps the bar's default rating. A value of "4.5" would set 4.5 stars.
                if(!starsnum.equals("null"))
                    stars.setRating(Float.valueOf(starsnum));
                evaluate_training.setText(serviceType);
                // Only this line enables submit, so the button works only after the profile data
                // has been shown.
                submit.setClickable(true);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Asks the server for the staff member assigned to a room and also records the order number
     * and staff phone that submit needs later.
     */
    private void getServiceStuffByRoomId(String roomid){
        CommonOkHttpUtils commonOkHttpUtils = new CommonOkHttpUtils();
        commonOkHttpUtils.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // Both "message" and its "serviceStuff" entry are re-parsed from their string
                    // form. This works whether the server sends them as nested objects or as
                    // JSON-encoded strings.
                    JSONObject messageJson = new JSONObject(jsonObject.get("message").toString());
                    JSONObject staffJson = new JSONObject(messageJson.get("serviceStuff").toString());
                    EsdLog.i(TAG, staffJson);
                    // These values are saved here because mode "0" gets no phone or order number
                    // from the intent.
                    serviceStuffPhone = messageJson.get("serviceStuffPhone").toString();
                    orderNumber = messageJson.get("orderNumber").toString();
                    Message message = new Message();
                    message.what = 0;
                    message.obj = staffJson;
                    mHandler.sendMessage(message);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Util.showMessage("", "接收手语老师信息失败!", "toast", context);
                } catch (IOException e) {
                    e.printStackTrace();
                    Util.showMessage("", "接收手语老师信息失败!", "toast", context);
                }

            }

            @Override
            public void onFailure() {
                Util.showMessage("", "获取手语老师信息失败!", "toast", context);
            }
        });

        Map<String, String> source = new HashMap<String, String>();
        // With no room id the request is never sent, so neither callback fires and submit stays
        // unclickable.
        if (roomid != null) {
            source.put("roomNumber", roomid);
            String Url = "/front/signLanguage/getInfoByRoomNumber";
            commonOkHttpUtils.postFormAsynsRequest(Url, source);
        }
    }

    /**
     * Looks up the staff member by phone. Here "message" itself holds the staff fields, with no
     * order data.
     */
    private void getServiceStuffByStuffPhone(String StuffPhone){
        CommonOkHttpUtils commonOkHttpUtils = new CommonOkHttpUtils();
        commonOkHttpUtils.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    JSONObject staffJson = new JSONObject(jsonObject.get("message").toString());
                    EsdLog.i(TAG, staffJson);
                    Message message = new Message();
                    message.what = 0;
                    message.obj = staffJson;
                    mHandler.sendMessage(message);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Util.showMessage("", "接收手语老师信息失败!", "toast", context);
                } catch (IOException e) {
                    e.printStackTrace();
                    Util.showMessage("", "接收手语老师信息失败!", "toast", context);
                }

            }

            @Override
            public void onFailure() {
                Util.showMessage("", "获取手语老师信息失败!", "toast", context);
            }
        });

        Map<String, String> source = new HashMap<String, String>();
        source.put("phoneNum", StuffPhone);
        String Url = "/front/serviceStuff/getServiceStuff";
        commonOkHttpUtils.postFormAsynsRequest(Url, source);
    }


}
