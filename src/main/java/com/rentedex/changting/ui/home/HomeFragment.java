/*
 * Builds the home screen: it inflates fragment_home, starts three network loads (banner list,
 * member status, recommended staff list) and wires the feature buttons to open other activities.
 * Results come back through three Handlers, each created with the no-argument constructor so it is
 * bound to the thread that builds the fragment, where the UI work is done. Banner maps fill
 * bannerUrls and drive the AdapterViewFlipper, staff JSON becomes SignView rows in the tj
 * container, and the member response sets the member string. Several buttons need RECORD_AUDIO
 * permission and member equal to "0"; while member is still null those buttons show the membership
 * dialog instead.
 */
package com.rentedex.changting.ui.home;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterViewFlipper;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.rentedex.changting.AdviceActivity;
import com.rentedex.changting.HtmlActivity;
import com.rentedex.changting.OrderActivity;
import com.rentedex.changting.R;
import com.rentedex.changting.SignListActivity;
import com.rentedex.changting.StudyActivity;
import com.rentedex.changting.SubtitleActivity;
import com.rentedex.changting.TalkActivity;
import com.rentedex.changting.TitleActivity;
import com.rentedex.changting.common.CommonOkHttpUtils;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.OkHttpListener;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.rasr.RASRActivity;
import com.rentedex.changting.service.AudioChatWebSocketClient;
import com.rentedex.changting.sy.UncActicity;
import com.rentedex.changting.view.SignView;
import com.rentedex.changting.view.SignViewData;
import com.rentedex.changting.wxapi.WXPayEntryActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * Key under which newInstance stores its argument; the shown code never reads it back.
     */
    private static final String ARG_SHOW_TEXT = "text";
    /**
     * Set in onCreateView; slide, addSign and shortcut find their views through it, so they only
     * work after inflation.
     */
    private View root;
    private static AudioChatWebSocketClient webSocketClient;
    private static final String TAG = "HomeFragment";
    /**
     * Taken from getContext() in onCreateView and reused for Glide, dialogs, intents and dp
     * conversion.
     */
    private Context context;
    private AdapterViewFlipper flipper;
    private LinearLayout BAN_HUIYUAN;

    /**
     * Each entry holds "image" and "url" from one banner. Because it is an instance field, it
     * outlives the view: a later onCreateView on the same fragment finds it non-empty and calls
     * slide() without refetching.
     */
    List<Map<String, Object>> bannerUrls = new ArrayList<>();
    /**
     * Carries no data; it only signals that bannerUrls is filled, so slide() runs on this
     * handler's thread.
     */
    Handler getSlideUrlsHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            slide();
        }
    };

    /**
     * Expects msg.obj to be the JSONArray sent by getRecommendSig and turns each element into one
     * SignView row.
     */
    Handler getRecommendSigHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            try {


                JSONArray sigs = (JSONArray) msg.obj;
                for (int i = 0; i < sigs.length(); i++) {
                    SignViewData data = new SignViewData();
                    JSONObject jsonObject = sigs.getJSONObject(i);
                    // Any missing key or wrong type below throws, jumping to the catch; rows
                    // already added stay and the remaining entries are skipped.
                    EsdLog.i(TAG, "mssage[" + i + "]: " + sigs.get(i));
                    data.setId(jsonObject.getString("id"));
                    data.setName(jsonObject.getString("name"));
                    data.setPhoneNum(jsonObject.getString("phoneNum"));
                    data.setImageUrl(jsonObject.getString("imageUrl"));
                    data.setServiceNum(jsonObject.getInt("serviceNum"));
                    data.setStarLevel(jsonObject.getString("starLevel"));
                    // 方言列表
                    JSONArray jsonArray = jsonObject.getJSONArray("dialectList");
                    // Example: dialectList ["A","B","C"] becomes "A | B | C"; an empty list yields
                    // an empty string.
                    StringBuilder stringBuilder = new StringBuilder();
                    // 逐个添加方言并在各项之间添加分隔符
                    for (int j = 0; j < jsonArray.length(); j++) {
                        stringBuilder.append(jsonArray.get(j).toString());
                        if (j < jsonArray.length() - 1) {
                            // 不是最后一个元素时添加分隔符
                            stringBuilder.append(" | ");
                        }
                    }
                    // 方言
                    data.setDialect(stringBuilder.toString());

                    //简介
                    data.setDes(jsonObject.getString("training"));


                    data.setLocation(jsonObject.getString("location"));


                    data.setIsonline(jsonObject.getString("isonline"));

                    // Copies member as it stands when this message is handled, so it is null if
                    // the member response has not arrived yet.
                    data.setMember(member);

                    // 翻译类型
                    JSONArray translationTypes = jsonObject.getJSONArray("translationTypeList");
                    // Appends to the list that data already owns instead of setting a new one.
                    for (int j = 0; j < translationTypes.length(); j++) {
                        data.getTranslationTypeList().add(translationTypes.getString(j));

                    }
                    // 调用addSign方法
                    addSign(data);


                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    };

    private boolean hasrefusea;
    /**
     * Holds the "member" field from getHuiYuan's response. It stays null until that response is
     * parsed, and only "0" passes the membership checks.
     */
    String member ;


    /**
     * Puts param1 into the arguments Bundle so it survives fragment recreation.
     */
    public static HomeFragment newInstance(String param1) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SHOW_TEXT, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Posts an empty form to the banner endpoint. Each element's imageUrl and pageUrl are appended
     * to bannerUrls, and the flipper is built only after the whole array has been read.
     */
    private void getSlideUrls() {
        CommonOkHttpUtils commonOkHttpUtils = new CommonOkHttpUtils();
        commonOkHttpUtils.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                try {
                    JSONObject rtnObj = new JSONObject(response.body().string());

                    Object message = rtnObj.get("message");
                    // Reparsing message.toString() accepts "message" either as a nested array or
                    // as a string holding a JSON array.
                    JSONArray jsonArray = new JSONArray(message.toString());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject mssage = (JSONObject) jsonArray.get(i);
                        EsdLog.i(TAG, "mssage[" + i + "]: " + mssage);
                        String imgUrl = mssage.get("imageUrl").toString();
                        String imgHref = mssage.get("pageUrl").toString();
                        Map<String, Object> indexBannerMap = new HashMap<>();
                        indexBannerMap.put("image", imgUrl);
                        indexBannerMap.put("url", imgHref);
                        bannerUrls.add(indexBannerMap);
                    }

                    // Sent only if every entry parsed; an IOException or JSONException skips it,
                    // so slide() is not reached on this call.
                    Message msgMessage = Message.obtain();
                    getSlideUrlsHandler.sendMessage(msgMessage);

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {
                EsdLog.e(TAG, "onFailure: ");
            }
        });
        String slideUrl = Util.serverUrl + "/front/bannerSplash/getBanner";
        Map<String, String> param = new HashMap<>();
        commonOkHttpUtils.postFormAsynsRequest(slideUrl, param);
    }

    /**
     * Builds an adapter over bannerUrls and starts automatic flipping; the flipper reference is
     * reused later when a loaded image resizes it.
     */
    private void slide() {
        flipper = root.findViewById(R.id.flipper);
        BaseAdapter baseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // Read live from bannerUrls on every call.
                return bannerUrls.size();
            }

            @Override
            public Object getItem(int position) {
                // Returns the position itself rather than the banner map; getView reads the map
                // directly.
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }
            @Override
            public ImageView getView(final int position, View convertView, ViewGroup parent) {
                ImageView imageView = new ImageView(context);
                // CENTER applies only until the image arrives; onResourceReady switches it to
                // FIT_XY.
                imageView.setScaleType(ImageView.ScaleType.CENTER);

                int radiusInPixels = 30; // 圆角半径为30像素
                RoundedCorners roundedCorners = new RoundedCorners(radiusInPixels);

                RequestOptions requestOptions = new RequestOptions().fitCenter().transform(roundedCorners);


                final Map<String, Object> map = bannerUrls.get(position);
                Glide.with(context)
                        .load(map.get("image"))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // Returning false lets Glide go on with its normal failure
                                // handling.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                if (imageView == null) {
                                    return false;
                                }
                                if (imageView.getScaleType() != ImageView.ScaleType.FIT_XY) {
                                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                }
                                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                                int vw = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
                                float scale = (float) vw / (float) resource.getIntrinsicWidth();
                                int vh = Math.round(resource.getIntrinsicHeight() * scale) + imageView.getPaddingTop() + imageView.getPaddingBottom();
                                params.height = vh ;
                                // The flipper takes the height of whichever banner finished
                                // loading most recently.
                                flipper.getLayoutParams().height = vh;
                                imageView.setLayoutParams(params);
                                // False so Glide still sets the drawable on the ImageView itself.
                                return false;
                            }
                        })
                        .apply(requestOptions)
                        .into(imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A banner whose url is missing or empty does nothing when tapped.
                        Object link =  map.get("url");
                        if (link == null ||link.equals("")){
                            return;
                        }
                        String url = link.toString();
                        // This exact value opens HtmlActivity with type "friends" and no url
                        // extra; any other value is passed as the "url" extra.
                        if (url.equals("http://hd")){
                            Intent intent = new Intent(context, HtmlActivity.class);
                            intent.putExtra("type","friends");
                            startActivity(intent);
                        }else {
                            EsdLog.i(TAG, "setOnClickListener:" + v);
                            Intent intent = new Intent(context, HtmlActivity.class);
                            intent.putExtra("url", url);
                            startActivity(intent);
                        }

                    }
                });

                return imageView;
            }

        };
        // The adapter must be set before startFlipping, which then cycles through getCount()
        // views.
        flipper.setAdapter(baseAdapter);
        flipper.startFlipping();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((TitleActivity) getActivity()).setTitle(R.string.app_name);
        root = inflater.inflate(R.layout.fragment_home, container, false);
        context = getContext();
        // Started first so member has a chance to arrive before the user taps a members-only
        // button.
        getHuiYuan();

        // Only fetches when the list is empty; otherwise the data kept from an earlier view is
        // shown again.
        if (bannerUrls.size() == 0) {
            getSlideUrls();
        } else {
            slide();
        }


        // Live subtitles: needs both the microphone permission and membership.
        root.findViewById(R.id.sszm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 检查是否已经获得了录音权限
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Asks for permission with request code 1 and stops there; the user must tap
                    // again after granting.
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                } else {
                    // Constant-first equals is null-safe, so a member response that has not
                    // arrived yet counts as non-member.
                    if ("0".equals(member)) {
                        EsdLog.i(TAG, "查看会员状态: "+member);
                        // The intent is built on the application context; the fragment's own
                        // startActivity launches it.
                        Intent intent = new Intent(root.getContext().getApplicationContext(),
                                SubtitleActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    } else {

                        showAlertDialog();
                    }


                }
            }
        });

        // Smart dialogue: same permission and membership gates as sszm, plus a check that live
        // subtitles are off.
        root.findViewById(R.id.zndh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 检查是否已经获得了录音权限
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                } else {
                    if ("0".equals(member)) {
                        // Checked only after membership, so a non-member sees the membership
                        // dialog even when subtitles are on.
                        if (!Util.subtitleState) {
                            Intent intent = new Intent(root.getContext().getApplicationContext(),
                                    TalkActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                        } else {
                            // 实时字幕开启时提示先关闭
                            showRequestSubtitleAlert("提示", "需要先关闭“实时字幕”功能!");
                        }
                    } else {
                        showAlertDialog();
                    }

                }

            }

        });
        // Same three gates as zndh, but opens RASRActivity.
        root.findViewById(R.id.yyzx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                } else {
                    if ("0".equals(member)) {
                        if (!Util.subtitleState) {
                            Intent intent = new Intent(root.getContext().getApplicationContext(),
                                    RASRActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            // 实时字幕开启时提示先关闭
                            showRequestSubtitleAlert("提示", "需要先关闭“实时字幕”功能!");
                        }
                    } else {
                        showAlertDialog();
                    }
                }
            }
        });

        // No permission or membership check; syfw below is gated by membership only.
        root.findViewById(R.id.yjhj).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(root.getContext().getApplicationContext(),
                        SignListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        root.findViewById(R.id.syfw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("0".equals(member)) {
                Intent intent = new Intent(root.getContext().getApplicationContext(),
                        UncActicity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                } else {
                    showAlertDialog();
                }
            }
        });

        // Opens OrderActivity with no gate.
        root.findViewById(R.id.wyyy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(root.getContext().getApplicationContext(),
                        OrderActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // Opens StudyActivity with no gate.
        root.findViewById(R.id.home_study).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(root.getContext().getApplicationContext(),
                        StudyActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // Opens AdviceActivity with no gate.
        root.findViewById(R.id.yjfk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(root.getContext().getApplicationContext(),
                        AdviceActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        // Opens the same SignListActivity as yjhj.
        root.findViewById(R.id.syfy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(root.getContext().getApplicationContext(),
                        SignListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // The banner, member and staff requests are all asynchronous, so the view is returned
        // before any of their data is shown.
        shortcut();
        getRecommendSig();

        return root;
    }

    /**
     * Requests three staff entries and hands the parsed array to getRecommendSigHandler. Per-item
     * parsing and addSign run in that handler because they touch the view tree.
     */
    private void getRecommendSig() {
        CommonOkHttpUtils commonOkHttpUtils = new CommonOkHttpUtils();
        commonOkHttpUtils.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                try {

                    JSONObject rtnObj = new JSONObject(response.body().string());

                    Object message = rtnObj.get("message");
                    JSONArray jsonArray = new JSONArray(message.toString());

                    Message msgMessage = Message.obtain();
                    // The whole array goes to the handler unparsed; a bad element only affects the
                    // rows from that point on.
                    msgMessage.obj = jsonArray;
                    getRecommendSigHandler.sendMessage(msgMessage);

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure() {
                Log.e(TAG, "onFailure: ");
            }
        });
        // Util.serverUrl supplies the host for every endpoint in this class.
        String checkUrl = Util.serverUrl + "/front/serviceStuff/getServiceStuffList";
        Map<String, String> param = new HashMap<>();
        param.put("num", "3");
        commonOkHttpUtils.postFormAsynsRequest(checkUrl, param);
    }

    /**
     * Appends one non-clickable-flagged SignView to the tj container. Margins are set after
     * addView because LinearLayout assigns the LinearLayout.LayoutParams there, which makes the
     * cast valid.
     */
    private void addSign(SignViewData signViewData) {
        // 推荐列表的容器
        LinearLayout signBoxContainer = root.findViewById(R.id.tj);
        SignView signBox = new SignView(context, signViewData, false);
        // 将SignBox视图添加到主视图
        signBoxContainer.addView(signBox);
        // 设置外边距
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) signBox.getLayoutParams();
        // Only a 3dp bottom gap separates the rows.
        params.setMargins(Util.dip2px(context, 0), Util.dip2px(context, 0), Util.dip2px(context, 0), Util.dip2px(context, 3));
    }

    /**
     * Wires the membership banner, which opens WXPayEntryActivity for anyone, member or not.
     */
    private void shortcut() {
        BAN_HUIYUAN = root.findViewById(R.id.BAN_HUIYUAN);
        BAN_HUIYUAN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WXPayEntryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

    }

    /**
     * Shows a one-button dialog; the empty listener just lets the button's default dismiss close
     * it.
     */
    private void showRequestSubtitleAlert(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Runs on a raw Thread because execute() blocks. Any failure, including a bad response body,
     * is printed and member keeps its old value.
     */
    public void getHuiYuan() {
        // 在线程中发送HTTP请求
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 用户名
                    String userName = Util.loginedUsername;
                    String url = Util.serverUrl + "/weixin/getByUserName";
                    // 创建OkHttp客户端
                    OkHttpClient client = new OkHttpClient();
                    // 创建请求体
                    RequestBody requestBody = new FormBody.Builder()
                            .add("userName", userName)
                            .build();
                    // 创建请求
                    Request request = new Request.Builder()
                            .url(url)
                            .post(requestBody)
                            .build();
                    // 发送请求并获取响应
                    Response response = client.newCall(request).execute();
                    // 读取响应内容
                    String responseData = response.body().string();
                    // Posting to HYmHandler is the only way the parsed result reaches member.
                    Message message = new Message();
                    message.obj = responseData;
                    HYmHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Created when the fragment is constructed, before onCreateView can start getHuiYuan.
     */
    Handler HYmHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            try {
                EsdLog.i(TAG, "mssageaaa: " +msg );
                // member 为 0 表示会员
                JSONObject jsonObject = new JSONObject(msg.obj.toString());
                // getString turns a numeric 0 into "0", so numeric and string member values both
                // match the "0" checks.
                member = jsonObject.getString("member");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Shown by every members-only button when member is not "0".
     */
    private void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage("该功能为会员功能！");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

}
