/*
 * Collects a sign-language volunteer application (usage scenes, dialects, location, training,
 * contact and remarks) and posts it to the server, or instead shows the review state the server
 * reports for the logged-in user. onCreate fills the scene and dialect option lists from static
 * lists in Util and builds the scene picker. It then asks mHandler to start a worker thread that
 * parses the bundled province.json into three index-aligned lists used by the dialect and location
 * pickers. mHandler runs on the main thread and is where both the worker's result and the server's
 * status reply become flag and visibility changes. The dialect and location pickers open only
 * after isLoaded has been set by that handler.
 */
package com.rentedex.changting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentedex.changting.bean.CardBean;
import com.rentedex.changting.bean.JsonBean;
import com.rentedex.changting.common.CommonOkHttpUtils;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.KeyboardUtil;
import com.rentedex.changting.common.OkHttpListener;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.pickerview.builder.OptionsPickerBuilder;
import com.rentedex.changting.pickerview.listener.CustomListener;
import com.rentedex.changting.pickerview.listener.OnOptionsSelectListener;
import com.rentedex.changting.pickerview.view.OptionsPickerView;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyActivity extends TitleActivity implements View.OnClickListener {
    /**
     * Per instance: each screen waits for its own parse thread to fill its own lists.
     */
    private boolean isLoaded = false;
    /**
     * The scene, dialect and location fields are TextViews whose text is the value itself; scene
     * and dialect hold comma-separated names that the pickers add to and the delete buttons trim.
     */
    private TextView btn_apply_scene_select;
    private TextView btn_apply_dialect_select;
    private TextView btn_apply_location;
    private Button btn_apply_submit;
    /**
     * Both point at this instance; the network callbacks use them to show messages and to close
     * the screen after a successful submit.
     */
    private Context context;
    private Activity activity;
    private EditText et_apply_des;
    private ImageButton apply_scene_select_del;
    private ImageButton apply_dialect_select_del;
    private static final String TAG = "ApplyActivity";
    /**
     * Scene picker rows, one per entry of Util.translationTypeList in the same order, so the
     * picker's first index maps straight into this list.
     */
    private ArrayList<CardBean> sceneItem = new ArrayList<CardBean>();
    /**
     * Built from Util.dialectList in the same way as sceneItem.
     */
    private ArrayList<CardBean> dialectItem = new ArrayList<CardBean>();
    /**
     * Province beans parsed on the worker thread; initJsonData replaces this list wholesale, so it
     * stays empty until parsing finishes.
     */
    private List<JsonBean> options1ItemsLoaction = new ArrayList<>();
    /**
     * City names per province: entry i lists the cities of options1ItemsLoaction entry i, in the
     * same order.
     */
    private ArrayList<ArrayList<String>> options2ItemsLoaction = new ArrayList<>();
    /**
     * Area names per city: entry [i][c] lists the areas of city c in province i, mirroring the two
     * lists above.
     */
    private ArrayList<ArrayList<ArrayList<String>>> options3ItemsLoaction = new ArrayList<>();
    /**
     * Kept so that a repeated MSG_LOAD_DATA does not start a second parse thread.
     */
    private Thread thread;
    /**
     * Codes for mHandler: LOAD_DATA, SUCCESS and FAILED belong to the province parse, while ZERO,
     * ONE, TWO and THREE carry the identity status from getServiceStuffStatus.
     */
    private static final int MSG_LOAD_DATA = 0x0001;
    private static final int MSG_LOAD_SUCCESS = 0x0002;
    private static final int MSG_LOAD_FAILED = 0x0003;
    private static final int MSG_LOAD_ONE = 0x0004;
    private static final int MSG_LOAD_TWO = 0x0005;
    private static final int MSG_LOAD_THREE = 0x0006;
    private static final int MSG_LOAD_ZERO = 0x0007;
    private EditText extendContactEditText;
    private EditText applyTraining;
    private LinearLayout root;
    private ScrollView scroll;
    /**
     * The last of the three free-text fields to gain focus; the keyboard listener hands focus back
     * to it after scrolling.
     */
    private EditText requestFocus;
    private TextView msg_tv;
    private Button rest_apply;
    private LinearLayout apply_check_show;

    /**
     * Built once in onCreate and reused; the dialect and location pickers are instead built anew
     * on every tap.
     */
    private OptionsPickerView sceneCustomOptions;
    private OptionsPickerView dialectCustomOptions;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any messages still queued, so a parse or status result waiting in the queue is not
        // handled against this screen's views after it is destroyed.
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.ACTIVITY_TITLE_APPLY);
        setContentView(R.layout.activity_apply);
        context = this;
        activity = this;

        // Option data has to be loaded before the scene picker is built, because the picker is
        // handed sceneItem when it is built.
        getOptionData();
        initSceneCustomOptionPicker();

        btn_apply_scene_select = (TextView) this.findViewById(R.id.apply_scene_select);
        btn_apply_dialect_select = (TextView) this.findViewById(R.id.apply_dialect_select);
        btn_apply_location = (TextView) this.findViewById(R.id.apply_location);
        btn_apply_submit = (Button) this.findViewById(R.id.apply_submit);
        apply_scene_select_del = (ImageButton) this.findViewById(R.id.apply_scene_select_del);
        apply_dialect_select_del = (ImageButton) this.findViewById(R.id.apply_dialect_select_del);

        btn_apply_scene_select.setOnClickListener(this);
        apply_scene_select_del.setOnClickListener(this);
        btn_apply_dialect_select.setOnClickListener(this);
        apply_dialect_select_del.setOnClickListener(this);
        btn_apply_location.setOnClickListener(this);
        btn_apply_submit.setOnClickListener(this);


        // The message is handled only after onCreate returns, so the views looked up below are
        // already assigned before any handler case touches them.
        mHandler.sendEmptyMessage(MSG_LOAD_DATA);

        msg_tv = findViewById(R.id.apply_check);
        rest_apply = findViewById(R.id.rest_apply);
        root = findViewById(R.id.apply_from);
        apply_check_show = findViewById(R.id.apply_check_show);
        scroll = findViewById(R.id.apply_from_scroll);

        // Retry button shown in the rejected state: it hides the result panel and brings the form
        // back.
        rest_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                apply_check_show.setVisibility(View.GONE);
                scroll.setVisibility(View.VISIBLE);
            }
        });

        extendContactEditText = findViewById(R.id.apply_extend_contact);
        // Each of the three text fields records itself in requestFocus when it gains focus.
        extendContactEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b == true) {
                    requestFocus = extendContactEditText;
                }
            }
        });

        applyTraining = findViewById(R.id.apply_training);
        applyTraining.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b == true) {
                    requestFocus = applyTraining;
                }
            }
        });

        et_apply_des = findViewById(R.id.apply_des);
        et_apply_des.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b == true) {
                    requestFocus = et_apply_des;
                }
            }
        });

        //实例化键盘工具类
        KeyboardUtil keyboardUtil = new KeyboardUtil(this);
        keyboardUtil.setOnKeyboardChangeListener(new KeyboardUtil.KeyboardChangeListener() {
            //当键盘点击弹出时的动作
            public void onKeyboardShow(int mKeyboardHeight) {
                EsdLog.i(TAG, "监听到键盘弹出");
                // ScrollView.fullScroll moves focus to the bottom-most focusable view, so focus is
                // handed back afterwards to the field the user was typing in.
                scroll.fullScroll(ScrollView.FOCUS_DOWN);
                requestFocus.requestFocus();
            }

            //当键盘点击隐藏时的动作
            public void onKeyboardHide() {
            }
        });

        // The reply selects which of the four handler states is shown: the form, the msg_tv notice
        // as laid out, the approved notice, or the rejected notice with retry.
        getServiceStuffStatus();

    }


    /**
     * Turns a comma-separated selection into a JSON array string, or returns null for null or
     * empty input. Scene names are each replaced by Util.getTranslationTypeIdByName; dialect names
     * are kept as they are, so "A,B" gives ["A","B"].
     */
    private String split2JSONArray(String validation, Boolean isSceneType) {
        String[] optionSelectArray = null;
        JSONArray jsonArray = new JSONArray();
        if (validation != null && !validation.equals("")) {
            optionSelectArray = validation.split(",");
            for (int i = 0; i < optionSelectArray.length; i++) {
                if (isSceneType) {
                    jsonArray.put(Util.getTranslationTypeIdByName(optionSelectArray[i]));
                } else {
                    jsonArray.put(optionSelectArray[i]);
                }
            }
        } else {
            return null;
        }
        return jsonArray.toString();
    }

    @Override
    public void onClick(View v) {

        // The scene picker is handled outside the switch and needs no isLoaded check, because its
        // rows come from Util rather than from the parse thread.
        if (v.getId() == R.id.apply_scene_select) {
            if (sceneCustomOptions != null) {
                sceneCustomOptions.show();
            }
        }

        switch (v.getId()) {
            case R.id.apply_dialect_select:
                // This picker reads the parsed province lists, so it waits for isLoaded; the soft
                // keyboard is hidden before the picker is shown.
                if (isLoaded) {
                    InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
                    this.showDialectPickerView(btn_apply_dialect_select);
                } else {
                    Util.makeText(this, "Please waiting until the data is parsed", Toast.LENGTH_LONG);
                }
                break;

            case R.id.apply_dialect_select_del:
                // Removes only the last comma-separated entry: "A,B,C" becomes "A,B", and a lone
                // "A" becomes empty.
                String str = btn_apply_dialect_select.getText().toString();
                int index = str.lastIndexOf(",");
                if (index != -1) {
                    String substr = str.substring(0, index);
                    btn_apply_dialect_select.setText(substr);
                } else {
                    btn_apply_dialect_select.setText("");
                }
                break;

            case R.id.apply_location:
                if (isLoaded) {
                    InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
                    this.showPickerView(btn_apply_location);
                } else {
                    Util.makeText(this, "Please waiting until the data is parsed", Toast.LENGTH_LONG);
                }
                break;

            case R.id.apply_scene_select_del:
                // Same trimming as the dialect delete button, applied to the scene field.
                String _str = btn_apply_scene_select.getText().toString();
                int _index = _str.lastIndexOf(",");
                if (_index != -1) {
                    String _substr = _str.substring(0, _index);
                    btn_apply_scene_select.setText(_substr);
                } else {
                    btn_apply_scene_select.setText("");
                }
                break;

            case R.id.apply_submit:

                String sceneSelect = btn_apply_scene_select.getText().toString();
                String dialect = btn_apply_dialect_select.getText().toString();
                String location = btn_apply_location.getText().toString();
                String training = applyTraining.getText().toString();
                String des = et_apply_des.getText().toString();
                String extendContact = extendContactEditText.getText().toString();

                EsdLog.i(TAG, "onSubmit: " + sceneSelect + "|" + dialect + "|" + location + "|" + training);

                EsdLog.i(TAG, "onSubmit: " + "|" + des);

                // Scene is the only required field; dialect, location and the free-text fields may
                // be sent empty.
                if (sceneSelect.equals("")) {
                    Util.makeText(this, "请选择使用场景!", Toast.LENGTH_LONG);
                    return;
                }

                CommonOkHttpUtils commonOkHttpUtils = new CommonOkHttpUtils();
                commonOkHttpUtils.registerListener(new OkHttpListener() {
                    @Override
                    public void onResponse(Response response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            // JSONObject.get throws JSONException when "result" is absent, which
                            // lands in the error message below.
                            String resultStr = jsonObject.get("result").toString();
                            // A "result" of true in any letter case counts as success: the status
                            // in Util is set to "1" and this screen is closed.
                            if (resultStr.equalsIgnoreCase("true")) {
                                Util.serviceStuffIdentityAuthenticationStatus = "1";

                                activity.finish();
                                Util.showMessage(
                                        "",
                                        "提交成功!",
                                        "toast",
                                        context
                                );

                            } else {
                                Util.showMessage(
                                        "",
                                        "信息提交发生错误,请稍后重试!",
                                        "toast",
                                        context
                                );
                            }
                        } catch (JSONException e) {
                            Util.showMessage(
                                    "",
                                    "信息提交发生错误!",
                                    "toast",
                                    context
                            );
                            e.printStackTrace();
                        } catch (IOException e) {
                            Util.showMessage(
                                    "",
                                    "信息提交发生错误!",
                                    "toast",
                                    context
                            );
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure() {
                        Util.showMessage(
                                "",
                                "服务器连接失败请稍后重试!",
                                "toast",
                                context
                        );
                    }
                });

                // With the scene already checked, only dialectList can be null here, which happens
                // when no dialect was chosen.
                Map<String, String> map = new HashMap<String, String>();
                map.put("userName", Util.loginedUsername);
                map.put("translationTypeList", split2JSONArray(sceneSelect, true));
                map.put("dialectList", split2JSONArray(dialect, false));
                map.put("location", location);
                map.put("weChatNum", extendContact);
                map.put("training", training);
                map.put("remark", des);
                // The listener is registered before the request is posted, so the response is
                // routed to the callbacks above.
                commonOkHttpUtils.postFormAsynsRequest("/front/serviceStuff/volunteersAuthentication", map);

                break;

        }
    }

    /**
     * Two-level picker over province and city only, since the area lists are not passed to
     * setPicker. The chosen text is the province name, two spaces and the city name; indices (0,
     * 1) give province 0 followed by its second city.
     */
    private void showPickerView(final TextView tv) {// 弹出选择器
        OptionsPickerView pvOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                String opt1tx = options1ItemsLoaction.size() > 0 ? options1ItemsLoaction.get(options1).getPickerViewText() : "";
                // Each level gives "" when its list, or the province's city sublist, is empty, so
                // an empty parse leaves a blank or partial label instead of indexing into an empty
                // list.
                String opt2tx = options2ItemsLoaction.size() > 0 && options2ItemsLoaction.get(options1).size() > 0 ? options2ItemsLoaction.get(options1).get(options2) : "";

                String opt3tx = options2ItemsLoaction.size() > 0 && options3ItemsLoaction.get(options1).size() > 0
                        && options3ItemsLoaction.get(options1).get(options2).size() > 0 ?
                        options3ItemsLoaction.get(options1).get(options2).get(options3) : "";

                String tx = opt1tx + "  " + opt2tx;

                tv.setText(tx);
                Util.makeText(ApplyActivity.this, tx, Toast.LENGTH_LONG);
            }
        })
                .setTitleText("城市选择")
                .setDividerColor(Color.BLACK)
                .setTextColorCenter(Color.BLACK)
                .setContentTextSize(20)
                .build();
        pvOptions.setPicker(options1ItemsLoaction, options2ItemsLoaction);
        pvOptions.show();
    }

    /**
     * Shows the same province and city lists, but only the chosen second-level name is used: it is
     * appended to the field as a new comma-separated entry.
     */
    private void showDialectPickerView(final TextView tv) {// 弹出选择器
        OptionsPickerView pvOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                String opt1tx = options1ItemsLoaction.size() > 0 ? options1ItemsLoaction.get(options1).getPickerViewText() : "";
                String opt2tx = options2ItemsLoaction.size() > 0 && options2ItemsLoaction.get(options1).size() > 0 ? options2ItemsLoaction.get(options1).get(options2) : "";

                String opt3tx = options2ItemsLoaction.size() > 0 && options3ItemsLoaction.get(options1).size() > 0
                        && options3ItemsLoaction.get(options1).get(options2).size() > 0 ?
                        options3ItemsLoaction.get(options1).get(options2).get(options3) : "";

                String str = tv.getText().toString();

                // The duplicate check is a substring search over the whole field, so a name that
                // appears inside any existing entry is also rejected with the "already exists"
                // message.
                int indexCheck = str.indexOf(opt2tx);
                if (indexCheck != -1) {
                    Util.makeText(ApplyActivity.this, opt2tx + "已经存在!", Toast.LENGTH_LONG);
                    return;
                }

                // getText().toString() does not return null, so this branch runs on every accepted
                // pick and shows the delete button.
                if (str != null || str.equals("")) {
                    apply_dialect_select_del.setVisibility(View.VISIBLE);
                }

                // A comma is added only when the field already has text: "X" plus "Y" gives "X,Y",
                // while an empty field just takes "Y".
                if (str != null && !str.equals("")) {
                    str = str + "," + opt2tx;
                    tv.setText(str);
                } else {
                    tv.setText(opt2tx);
                }

                Util.makeText(ApplyActivity.this, opt2tx, Toast.LENGTH_LONG);
            }
        })
                .setTitleText("城市选择")
                .setDividerColor(Color.BLACK)
                .setTextColorCenter(Color.BLACK)
                .setContentTextSize(20)
                .build();
        pvOptions.setPicker(options1ItemsLoaction, options2ItemsLoaction);
        pvOptions.show();
    }

    /**
     * Runs on the worker thread started by MSG_LOAD_DATA and reports back to the main thread only
     * through mHandler.
     */
    private void initJsonData() {
        /**
         * 关键逻辑在于循环体
         *
         * */
        String JsonData = new GetJsonDataUtil().getJson(this, "province.json");//获取assets目录下的json文件数据

        ArrayList<JsonBean> jsonBean = parseData(JsonData);//用Gson 转成实体

        /**
         * 添加省份数据
         *
         * 注意：如果是添加的JavaBean实体，则实体类需要实现 IPickerViewData 接口，
         * PickerView会通过getPickerViewText方法获取字符串显示出来。
         */
        options1ItemsLoaction = jsonBean;

        // Lists are built per province in step with jsonBean, so index i in all three lists refers
        // to the same province; a province with no cities still gets empty lists, which keeps the
        // indices aligned.
        for (int i = 0; i < jsonBean.size(); i++) {//遍历省份
            ArrayList<String> CityList = new ArrayList<>();//该省的城市列表（第二级）
            ArrayList<ArrayList<String>> Province_AreaList = new ArrayList<>();//该省的所有地区列表（第三极）

            for (int c = 0; c < jsonBean.get(i).getCityList().size(); c++) {//遍历该省份的所有城市
                String CityName = jsonBean.get(i).getCityList().get(c).getName();
                CityList.add(CityName);//添加城市

                ArrayList<String> City_AreaList = new ArrayList<>();//该城市的所有地区列表
                City_AreaList.addAll(jsonBean.get(i).getCityList().get(c).getArea());
                Province_AreaList.add(City_AreaList);//添加该省所有地区数据
            }

            /**
             * 添加城市数据
             */
            options2ItemsLoaction.add(CityList);

            /**
             * 添加地区数据
             */
            options3ItemsLoaction.add(Province_AreaList);

        }

        // Sent even after parseData has posted MSG_LOAD_FAILED, so isLoaded becomes true with
        // whatever was parsed, possibly nothing.
        mHandler.sendEmptyMessage(MSG_LOAD_SUCCESS);
    }

    /**
     * A Handler made without a Looper uses the creating thread's Looper, here the main thread
     * during construction, so every case below runs on the UI thread even when sent from the
     * worker or a network callback.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA:
                    // Guards against a second parse thread for this instance if MSG_LOAD_DATA is
                    // sent again.
                    if (thread == null) {//如果已创建就不再重新创建子线程了
                        thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // 写子线程中的操作,解析省市区数据
                                initJsonData();
                            }
                        });
                        thread.start();
                    }
                    break;

                case MSG_LOAD_SUCCESS:
                    // Set on the main thread only after the worker has finished filling all three
                    // lists.
                    isLoaded = true;
                    break;

                case MSG_LOAD_FAILED:
                    Util.makeText(ApplyActivity.this, "Parse Failed", Toast.LENGTH_LONG);
                    break;
                case MSG_LOAD_ONE:
                    // Status "1": the form and submit button are hidden and msg_tv is shown with
                    // the text it has in the layout.
                    scroll.setVisibility(View.GONE);
                    btn_apply_submit.setVisibility(View.GONE);
                    msg_tv.setVisibility(View.VISIBLE);
                    break;
                case MSG_LOAD_TWO: {
                    // Status "2": the form is hidden and msg_tv reports that the volunteer details
                    // were approved.
                    scroll.setVisibility(View.GONE);
                    msg_tv.setText("你的手语翻译志愿者资料已经通过");
                    msg_tv.setVisibility(View.VISIBLE);
                    break;
                }
                case MSG_LOAD_THREE: {
                    // Status "3": reports rejection and also shows the panel with the retry
                    // button, whose click brings the form back.
                    scroll.setVisibility(View.GONE);
                    msg_tv.setText("你的手语翻译志愿者资料未通过");
                    msg_tv.setVisibility(View.VISIBLE);
                    apply_check_show.setVisibility(View.VISIBLE);
                    rest_apply.setVisibility(View.VISIBLE);
                    break;
                }
                case MSG_LOAD_ZERO: {
                    // Status "0": shows the form and submit button; any status other than "0" to
                    // "3" sends no message and leaves the layout as inflated.
                    scroll.setVisibility(View.VISIBLE);
                    btn_apply_submit.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    };

    /**
     * Parses a JSON array of province objects one element at a time with Gson. On any error it
     * posts MSG_LOAD_FAILED and returns the beans parsed before the error, possibly none.
     */
    public ArrayList<JsonBean> parseData(String result) {//Gson 解析
        ArrayList<JsonBean> detail = new ArrayList<>();
        try {
            JSONArray data = new JSONArray(result);
            Gson gson = new Gson();
            for (int i = 0; i < data.length(); i++) {
                JSONObject optObjJson = data.optJSONObject(i);
                JsonBean entity = gson.fromJson(optObjJson.toString(), JsonBean.class);
                detail.add(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(MSG_LOAD_FAILED);
        }
        return detail;
    }

    private void initSceneCustomOptionPicker() {

        // One-level dialog picker over sceneItem with a custom layout; setOutSideCancelable(false)
        // means touching outside does not dismiss it.
        sceneCustomOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // The picked scene is appended using the same comma list and substring duplicate
                // check as the dialect picker.
                String tx = sceneItem.get(options1).getPickerViewText();
                String str = btn_apply_scene_select.getText().toString();

                int indexCheck = str.indexOf(tx);
                if (indexCheck != -1) {
                    Util.makeText(ApplyActivity.this, tx + "已经存在!", Toast.LENGTH_LONG);
                    return;
                }

                if (str != null || str.equals("")) {
                    apply_scene_select_del.setVisibility(View.VISIBLE);
                }

                if (str != null && !str.equals("")) {
                    str = str + "," + tx;
                    btn_apply_scene_select.setText(str);
                } else {
                    btn_apply_scene_select.setText(tx);
                }
            }
        }).setLayoutRes(R.layout.pickerview_custom_options, new CustomListener() {
            @Override
            public void customLayout(View v) {
                final TextView tvSubmit = (TextView) v.findViewById(R.id.tv_finish);
                ImageView ivCancel = (ImageView) v.findViewById(R.id.iv_cancel);
                tvSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // returnData passes the current wheel position to onOptionsSelect above
                        // before the dialog closes; the cancel icon only closes it without
                        // selecting.
                        sceneCustomOptions.returnData();
                        sceneCustomOptions.dismiss();
                    }
                });

                ivCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sceneCustomOptions.dismiss();
                    }
                });
            }
        }).isDialog(true).setOutSideCancelable(false).build();

        sceneCustomOptions.setPicker(sceneItem);
    }

    private void getOptionData() {
        getSceneData();
        getDialectData();
    }

    private void getSceneData() {
        // Reads the static list in Util, which has to be filled before this screen opens; each
        // entry's "name" becomes a row whose id is its position.
        List<Map<String, String>> data = Util.translationTypeList;
        if (!data.isEmpty()) {
            for (int i = 0; i < data.size(); i++) {
                sceneItem.add(new CardBean(i, data.get(i).get("name")));
            }
        }
    }

    private void getDialectData() {
        // Each dialect string becomes a row whose id is its position, as in getSceneData.
        List<String> data = Util.dialectList;
        if (!data.isEmpty()) {
            for (int i = 0; i < data.size(); i++) {
                dialectItem.add(new CardBean(i, data.get(i)));
            }
        }
    }

    /**
     * Posts the logged-in user name and maps the returned "identityStatus" to a handler message,
     * so all resulting view changes happen on the main thread.
     */
    private void getServiceStuffStatus() {
        CommonOkHttpUtils commonOkHttpUtils = new CommonOkHttpUtils();
        commonOkHttpUtils.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // A missing "identityStatus" throws JSONException and shows the error message
                    // below instead of changing any view.
                    String resultStr = jsonObject.get("identityStatus").toString();
                    EsdLog.i(TAG, "getServiceStuffStatus: " + resultStr);
                    if (resultStr.equals("0")) {
                        mHandler.sendEmptyMessage(MSG_LOAD_ZERO);
                    } else if (resultStr.equals("1")) {
                        mHandler.sendEmptyMessage(MSG_LOAD_ONE);
                    } else if (resultStr.equals("2")) {
                        mHandler.sendEmptyMessage(MSG_LOAD_TWO);
                    } else if (resultStr.equals("3")) {
                        mHandler.sendEmptyMessage(MSG_LOAD_THREE);
                    }
                } catch (JSONException e) {
                    Util.showMessage(
                            "",
                            "预约信息提交发生错误!",
                            "toast",
                            context
                    );
                    e.printStackTrace();
                } catch (IOException e) {
                    Util.showMessage(
                            "",
                            "预约信息提交发生错误!",
                            "toast",
                            context
                    );
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure() {
                Util.showMessage(
                        "",
                        "服务器连接失败请稍后重试!",
                        "toast",
                        context
                );
            }
        });
        Map<String, String> map = new HashMap<>();
        map.put("userName", Util.loginedUsername);
        commonOkHttpUtils.postFormSyncRequest("/front/serviceStuff/getServiceStuffStatus", map);
    }
}
