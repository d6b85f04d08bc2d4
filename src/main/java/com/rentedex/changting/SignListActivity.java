/*
 * Lists the service workers. onCreate starts a background thread that asks the server whether the
 * logged-in user is a member, then requests the worker list. Both answers come back through
 * handlers created on the UI thread. The membership handler stores the flag in member. The list
 * handler turns each JSON entry into a SignViewData carrying that flag and appends a SignView row
 * to the sign_list layout.
 */
package com.rentedex.changting;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;

import com.rentedex.changting.common.CommonOkHttpUtils;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.OkHttpListener;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.view.SignView;
import com.rentedex.changting.view.SignViewData;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignListActivity extends TitleActivity {
	
	private static final String TAG = "SignListActivity";
	private Context context;


	public static String result;
	String member;//是否是会员
	/**
	 * Created on the thread that builds the activity, so rows can be added to views here. A
	 * missing key or a wrong type in any entry stops the loop at that entry: rows already added
	 * stay, and the rest are dropped.
	 */
	Handler getRecommendSigHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
            try {
               JSONArray jsonArray = (JSONArray) msg.obj;
               for(int i = 0;i<jsonArray.length();i++){
				   SignViewData svd = new SignViewData();
                   JSONObject object = jsonArray.getJSONObject(i);
				   EsdLog.i(TAG, "mssage["+i+"]: "+jsonArray.get(i));
				   svd.setId(object.getString("id"));
				   svd.setName(object.getString("name"));
				   svd.setPhoneNum(object.getString("phoneNum"));
				   svd.setImageUrl(object.getString("imageUrl"));
				   svd.setStarLevel(object.getString("starLevel"));
				   svd.setServiceNum(object.getInt("serviceNum"));
                   JSONArray dialectList = object.getJSONArray("dialectList");
                   StringBuilder des = new StringBuilder();
                   // Same " | " join as the detail screen: two dialects give "a | b", and none
                   // give "".
                   for (int j = 0; j < dialectList.length(); j++) {
                       des.append(dialectList.get(j).toString());
                       if (j < dialectList.length() - 1) {
                           des.append(" | ");
                       }
                   }
                   svd.setDialect(des.toString());
				   svd.setDes(object.getString("training"));
                   object.getJSONArray("translationTypeList");
				   svd.setLocation(object.getString("location"));
				   svd.setIsonline(object.getString("isonline"));
				   //获得是否是会员
				   svd.setMember(member);
                   JSONArray jsonArrayTranslationTypeList = object.getJSONArray("translationTypeList");
                   for(int k = 0;k<jsonArrayTranslationTypeList.length();k++){
                       svd.getTranslationTypeList().add(jsonArrayTranslationTypeList.getString(k));
                   }
				   addSign(svd);
			   }
            } catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Handler onlineCountHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				JSONObject jsonObject = new JSONObject(msg.obj.toString());
				String message = jsonObject.get("message").toString();
				getExt().setText("在线客服(" + message + ")");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	//判断是否是会员
	Handler HYmHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try{
				EsdLog.i(TAG, "mssageaaa: "+msg);
				// The body arrives as a string, and only its "member" value is kept. A body
				// without that key throws here and leaves member as it was, null at first.
				JSONObject jsonobject = new JSONObject(msg.obj.toString());
				member = jsonobject.getString("member");
			}catch (JSONException e){
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		setTitle(R.string.ACTIVITY_TITLE_SIGN);
		setContentView(R.layout.activity_sign_list);
		// The list is requested once the membership answer is in, as each row keeps the member flag.
		getHuiYuan();

        // Only devices that report the rk3288 model get the navigation bar hidden.
        if ("rk3288".equalsIgnoreCase(Build.MODEL)) {
            Util.hideNavBar(this);
        }


	}

	private void getRecommendSig() {
		CommonOkHttpUtils http = new CommonOkHttpUtils();
		http.registerListener(new OkHttpListener() {
			@Override
			public void onResponse(Response response) {
				try {
					JSONObject jsonObject = new JSONObject(response.body().string());
					Log.d(TAG, "getRecommendSig Response: " + jsonObject);
					Message msg = Message.obtain();
					// "message" is re-parsed as an array from its string form. If it is not an
					// array, the JSONException is caught and no rows are posted.
					JSONArray array = new JSONArray(jsonObject.get("message").toString());
					msg.obj = array;
					getRecommendSigHandler.sendMessage(msg);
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
        String url = Util.serverUrl + "/front/serviceStuff/getServiceStuffList";
        Map<String, String> map = new HashMap<>();
        // The list request sends "num" as an empty string.
        map.put("num", "");
        http.postFormAsynsRequest(url, map);
	}
	
	/**
	 * Asks for microphone and camera access, with request code 1, before each row is appended.
	 */
	private void addSign(SignViewData svd){
        //添加权限
        ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.RECORD_AUDIO,
                        android.Manifest.permission.CAMERA},
                1);
		LinearLayout signList = (LinearLayout) findViewById(R.id.sign_list);
		SignView signView = new SignView(context, svd,true);
		signList.addView(signView);
		// The cast relies on addView having turned the row's params into
		// LinearLayout.LayoutParams. The 3dp bottom margin spaces the rows apart.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) signView.getLayoutParams();
		layoutParams.setMargins(Util.dip2px(getApplicationContext(),0),
				Util.dip2px(getApplicationContext(),0),
				Util.dip2px(getApplicationContext(),0),
				Util.dip2px(getApplicationContext(),3));
	}

	private void getCount(){
		CommonOkHttpUtils http = new CommonOkHttpUtils();
		http.registerListener(new OkHttpListener() {
			@Override
			public void onResponse(Response response) {
				EsdLog.i(TAG, "================================"+response.code());
				try {
					JSONObject jsonObject = new JSONObject(response.body().string());
					EsdLog.i(TAG, jsonObject);
					Message message = Message.obtain();
					message.obj = jsonObject;
					onlineCountHandler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure() {

			}
		});
		String url = Util.serverUrl + "/front/serviceStuff/getCountIsOnline";
		Map<String, String> maptext = new HashMap<>();
		http.postFormAsynsRequest(url, maptext);
	}



	public void getHuiYuan(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // Runs a blocking call on this new thread, so the UI thread never waits on it.
                    // The result reaches the UI only through HYmHandler.
                    OkHttpClient client = new OkHttpClient();
                    FormBody formBody = new FormBody.Builder()
                            .add("userName", Util.loginedUsername)
                            .build();
                    Request request = new Request.Builder()
                            .url(Util.serverUrl + "/weixin/getByUserName")
                            .post(formBody)
                            .build();
					//得到请求结果
                    Response response = client.newCall(request).execute();
					String body = response.body().string();

					Message message = new Message();
					message.obj = body;
					HYmHandler.sendMessage(message);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Runs after the try block even when the membership call fails, so the list still
                // loads with member left null. The membership message is queued first on the same
                // UI-thread queue, so member is set before the list reply is handled.
                getRecommendSig();
            }
        }).start();
    }
	@Override
	protected void onPause() {
		super.onPause();
	}
}
