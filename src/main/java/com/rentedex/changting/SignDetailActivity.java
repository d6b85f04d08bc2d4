/*
 * Shows one service worker's profile. onCreate takes the phone number from the intent and posts it
 * to the service-staff info endpoint, and the reply's "message" object goes to a handler on the UI
 * thread. The handler copies the JSON fields into a SignViewData and sets the call button from the
 * online status. addSign then fills the layout and builds the star, type and dialect views in
 * code. The call button starts a designated translation request only when the status is "1".
 */
package com.rentedex.changting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.rentedex.changting.common.CommonOkHttpUtils;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.OkHttpListener;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.ui.home.SignLanguageTranslationOkHttp;
import com.rentedex.changting.view.SignViewData;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignDetailActivity extends TitleActivity {
	private static final String TAG = "SignDetailActivity";
	private String phoneNum;//服务人员手机号

	private Context context;

	/**
	 * Built without a Looper on the thread that creates the activity, so handleMessage runs on the
	 * UI thread and may touch views. A missing key or a wrong type throws into the catch below,
	 * which only prints the trace, so nothing after the failing line is applied.
	 */
	Handler getRecommendSigHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				JSONObject jsonObject = (JSONObject) msg.obj;
				SignViewData svd = new SignViewData();
				svd.setId(jsonObject.getString("id"));
				svd.setName(jsonObject.getString("name"));
				svd.setPhoneNum(jsonObject.getString("phoneNum"));
				svd.setImageUrl(jsonObject.getString("imageUrl"));
				svd.setStarLevel(jsonObject.getString("starLevel"));
				svd.setServiceNum(jsonObject.getInt("serviceNum"));
				JSONArray dialectList = jsonObject.getJSONArray("dialectList");
				// Joins dialects with " | " between items: ["a","b","c"] gives "a | b | c", one
				// item gives just that item, and an empty array gives "".
				StringBuilder des = new StringBuilder();
				for (int i = 0; i < dialectList.length(); i++) {
					des.append(dialectList.get(i).toString());
					if (i < dialectList.length() - 1) {
						des.append(" | ");
					}
				}
                svd.setDialect(des.toString());
				svd.setDes(jsonObject.getString("training"));
				jsonObject.getJSONArray("translationTypeList");
				svd.setLocation(jsonObject.getString("location"));
				svd.setIsonline(jsonObject.getString("isonline"));
				setOnline(jsonObject.getString("isonline"));
				JSONArray jsonArrayTranslationTypeList = jsonObject.getJSONArray("translationTypeList");
				// Each type name goes into the list SignViewData returns, which addSign later
				// splits across two rows.
				for(int i = 0;i<jsonArrayTranslationTypeList.length();i++){
					svd.getTranslationTypeList().add(jsonArrayTranslationTypeList.getString(i));
				}
				addSign(svd);

			}catch (Exception e){
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.ACTIVITY_TITLE_INFO);
		setContentView(R.layout.activity_sign_detail);
		this.context = this;
		Intent intent = getIntent();
		// A missing extra gives null, which is still put in the request form and is also used
		// later when the call button is pressed.
		phoneNum = intent.getStringExtra("phoneNum");
		getRecommendSig(phoneNum);
	}

	private void getRecommendSig(String num) {
		CommonOkHttpUtils http = new CommonOkHttpUtils();
		http.registerListener(new OkHttpListener() {
			@Override
			public void onResponse(Response response) {
				try {
					// The body is read once and the whole reply is logged. Only its "message"
					// member is passed on, so if that member is not an object the handler's cast
					// throws.
					JSONObject jsonObject = new JSONObject(response.body().string());
					Log.d(TAG, "getRecommendSig Response: " + jsonObject);
					Message msg = Message.obtain();
					msg.obj = jsonObject.get("message");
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
		String url = Util.serverUrl + "/front/serviceStuff/getServiceStuffInfo";
		Map<String, String> map = new HashMap<>();
		map.put("phoneNum", num);
		http.postFormAsynsRequest(url, map);
	}
	private void setOnline(final String isonline){
		EsdLog.i(TAG, "onCreate: isonline="+isonline);
		// A null status leaves the button with its layout text and no click listener. A value
		// other than 0, 1 or 2 changes no label but still gets the listener below.
		if (isonline!=null) {
			Button call = (Button) findViewById(R.id.sign_detail_call);
			if (isonline.equals("0")) {//0离线、1在线、2忙线
				call.setText("已离线");
				call.setBackgroundResource(R.drawable.sign_0_selector);
			} else if(isonline.equals("1")) {

				call.setTextColor(Color.BLACK);
				call.setText("立即呼叫");
				call.setBackgroundResource(R.drawable.sign_1_selector);
			}
			else if(isonline.equals("2")) {

				call.setText("忙线中");
				call.setBackgroundResource(R.drawable.sign_2_selector);
			}
			call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checks the status captured when the button was set up, so offline or busy
					// buttons do nothing when pressed.
					if (isonline.equals("1")) {
						String translationTypeId= Util.getTranslationTypeIdByName("其他场景");
						// Requests this worker directly, using the phoneNum field, the type id
						// looked up by a fixed scene name, and the fixed arguments "0" and null.
						SignLanguageTranslationOkHttp.requestSignLanguageTranslationDesignateServiceStuffWithPhoneNumber(phoneNum, context, translationTypeId, "0", null);
					}
				}
			});

		}
	}

	private void addSign(SignViewData signData){
		ImageView head_image = (ImageView) findViewById(R.id.sign_detail_txUrl);
		// Center-crops the avatar, then rounds its corners with a 100-pixel radius.
		RequestOptions options = new RequestOptions().transform(new CenterCrop(), new RoundedCorners(100));
		Glide.with(this).load(signData.getImageUrl()).apply(options).into(head_image);

		TextView textView = (TextView) findViewById(R.id.sign_detail_xm);
		textView.setText(signData.getName());

		TextView fwcs_text = (TextView) findViewById(R.id.sign_detail_fwcs);
		fwcs_text.setText(signData.getServiceNum().toString());

		TextView dz_text = (TextView) findViewById(R.id.sign_detail_dz);
		dz_text.setText(signData.getLocation());

		LinearLayout star_xj = (LinearLayout) findViewById(R.id.sign_detail_xj);

		// The parsed level sets the star count: "3" adds three stars, while "0" or a negative
		// value adds none. A non-numeric value throws into the handler's catch. The avatar, name,
		// count and location are already set by then, but the description, types and dialect stay
		// empty.
		int starLevel =Integer.valueOf(signData.getStarLevel());
		for(int i =0;i<starLevel;i++){
			this.starImageView(star_xj);
		}

		TextView des_text = (TextView) findViewById(R.id.sign_detail_pxjl);
		des_text.setText(signData.getDes());
		des_text.setPadding(Util.dip2px(getApplicationContext(),20),
				Util.dip2px(getApplicationContext(),10),
				Util.dip2px(getApplicationContext(),20),
				Util.dip2px(getApplicationContext(),10));

		//服务类型
		LinearLayout typeList = (LinearLayout) findViewById(R.id.sign_detail_ly);
		LinearLayout typeList2 = (LinearLayout) findViewById(R.id.sign_detail_ly2);
		List<String> translationTypeList = signData.getTranslationTypeList();
		// The first four types go into sign_detail_ly and the rest into sign_detail_ly2, so six
		// types give four in the first row and two in the second.
		if ((translationTypeList!=null)&& (!translationTypeList.isEmpty())) {
			for (int i = 0; i < translationTypeList.size(); i++) {
				if(i<4)doMainTextView(translationTypeList.get(i), typeList);
				else doMainTextView(translationTypeList.get(i), typeList2);
			}
		}
		//服务方言
		serviceDialectTextView((LinearLayout)findViewById(R.id.sign_detail_fy),signData.getDialect());

	}


	/**
	 * Adds one 12dp-square star with a 3dp left margin, centered in star_xj.
	 */
	private ImageView starImageView(LinearLayout star_xj){
		ImageView imageView = new ImageView(getApplicationContext());
		int viewSize = Util.dip2px(getApplicationContext(),12);
		int viewSize2 = Util.dip2px(getApplicationContext(),12);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(viewSize, viewSize2);
		imageView.setLayoutParams(params);
		imageView.setImageResource(R.drawable.star);
		star_xj.addView(imageView);
		// This cast works only after addView. Adding the child makes the LinearLayout swap the
		// plain ViewGroup params for its own LinearLayout.LayoutParams, and margins and gravity
		// can be set only on that type.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
		layoutParams.setMargins(Util.dip2px(getApplicationContext(),3),
				Util.dip2px(getApplicationContext(),0),
				Util.dip2px(getApplicationContext(),0),
				Util.dip2px(getApplicationContext(),0));
		layoutParams.gravity= Gravity.CENTER;
		return imageView;
	}



	/**
	 * Builds one white 14sp label on the login_selector background and appends it to the given
	 * row, with 10dp of right spacing between labels.
	 */
	private TextView doMainTextView(String name, LinearLayout typeList){
		TextView textView = new TextView(getApplicationContext());
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textView.setLayoutParams(params);
		textView.setText(name);
		textView.setTextSize(14);
		textView.setPadding(Util.dip2px(getApplicationContext(),6),
				Util.dip2px(getApplicationContext(),3),
				Util.dip2px(getApplicationContext(),6),
				Util.dip2px(getApplicationContext(),3));
		textView.setTextColor(Color.WHITE);
		textView.setBackgroundResource(R.drawable.login_selector);
		typeList.addView(textView);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
		layoutParams.setMargins(Util.dip2px(getApplicationContext(),0),
				Util.dip2px(getApplicationContext(),0),
				Util.dip2px(getApplicationContext(),10),
				Util.dip2px(getApplicationContext(),0));
		return textView;
	}

	/**
	 * Shows the whole joined dialect string as one bold label with zero margins, so all dialects
	 * share a single view.
	 */
	private TextView serviceDialectTextView(LinearLayout parent,String name){
		TextView textView = new TextView(getApplicationContext());
		textView.setText(name);
		textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textView.setLayoutParams(params);
		parent.addView(textView);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
		layoutParams.setMargins(Util.dip2px(getApplicationContext(),0),
				Util.dip2px(getApplicationContext(),0),
				Util.dip2px(getApplicationContext(),0),
				Util.dip2px(getApplicationContext(),0));
		return textView;
	}

}
