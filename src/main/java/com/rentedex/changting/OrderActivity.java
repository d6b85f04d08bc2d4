/*
 * Collects and submits a booking request for a translation service. The form has start and end
 * time pickers, a scene picker and a dialect picker filled from lists in Util, a three-level
 * province/city/area picker, three text fields and an online/offline radio group. The location
 * data is parsed from the asset province.json on a worker thread that mHandler starts; the result
 * is reported back through mHandler, which sets isLoaded so the location picker may open. On
 * submit the times and scene are checked, the scene name is mapped to an id from
 * Util.translationTypeList, and the form is posted asynchronously. A success reply closes the
 * screen.
 */
package com.rentedex.changting;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.rentedex.changting.bean.CardBean;
import com.rentedex.changting.bean.JsonBean;
import com.rentedex.changting.common.CommonOkHttpUtils;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.KeyboardUtil;
import com.rentedex.changting.common.OkHttpListener;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.pickerview.builder.OptionsPickerBuilder;
import com.rentedex.changting.pickerview.builder.TimePickerBuilder;
import com.rentedex.changting.pickerview.listener.CustomListener;
import com.rentedex.changting.pickerview.listener.OnOptionsSelectListener;
import com.rentedex.changting.pickerview.listener.OnTimeSelectChangeListener;
import com.rentedex.changting.pickerview.listener.OnTimeSelectListener;
import com.rentedex.changting.pickerview.view.OptionsPickerView;
import com.rentedex.changting.pickerview.view.TimePickerView;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener itself, so every clickable field registered in onCreate is
 * routed through the single onClick below by view id.
 */
public class OrderActivity extends TitleActivity implements View.OnClickListener {
    private final static String TAG = "OrderActivity";
    /**
     * Built once in onCreate; each one writes its chosen date into its own TextView, and submit
     * later reads that text back.
     */
    private TimePickerView startTime;
    private TimePickerView endTime;
    /**
     * These single-column pickers are bound to sceneItem and dialectItem, so the selected index is
     * also an index into those lists.
     */
    private OptionsPickerView sceneCustomOptions, dialectCustomOptions;
    /**
     * Filled by getSceneData before the pickers are built, because setPicker receives these lists
     * during initialisation.
     */
    private ArrayList<CardBean> sceneItem = new ArrayList<>();
    private ArrayList<CardBean> dialectItem = new ArrayList<>();

    private RadioGroup order_subscribe_type;
    /**
     * Starts as "0" and only changes when the radio group reports a new checked button, so an
     * untouched group submits "0".
     */
    private String subscribeType = "0";//0表示线上 1表示线下

    private TextView order_start_time;
    private TextView order_end_time;
    private TextView btn_order_scene_select;
    private TextView btn_order_dialect_select;
    private TextView btn_order_location;
    private EditText et_order_location_detail;
    private EditText et_order_des;
    private Button btn_order_submit;

    private Context context;

    /**
     * Scene name passed in by the calling screen; it may be null when the screen is opened without
     * it.
     */
    private String scene_home;
    private String serviceStuffPhone;//提供服务人的电话
    private ScrollView scroll;//滚动区域

    /**
     * Clearing all queued messages means a late MSG_LOAD_SUCCESS or MSG_LOAD_FAILED from the parse
     * thread is not handled after the screen is gone.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        // 标题栏文字
        setTitle(R.string.ACTIVITY_TITLE_ORDER);
        // Kept so the anonymous HTTP listener can show messages through this activity.
        context = this;
        Intent intent = this.getIntent();
        // Optional extra; when it is absent the submit step leaves serviceStuffPhone out of the
        // request entirely.
        serviceStuffPhone = intent.getStringExtra("serviceStuffPhone");
        EsdLog.i(TAG, "onCreate: serviceStuffPhone="+serviceStuffPhone);

        this.scene_home = intent.getStringExtra("scene");

        // Must run before the scene and dialect pickers are initialised, since those pickers are
        // given sceneItem and dialectItem as their data.
        getOptionData();

        initStartTimePicker();
        initEndTimePicker();
        initSceneCustomOptionPicker();
        initDialectCustomOptionPicker();
        ImageView order_iv = (ImageView)findViewById(R.id.order_icon);
        // The radius is in pixels; fitCenter is applied first and the rounding after it.
        RoundedCorners roundedCorners = new RoundedCorners(30);//圆角
        RequestOptions requestOptions = new RequestOptions()
                .fitCenter()
                .transform(roundedCorners);
        Glide.with(this)
                .load(R.drawable.yuyue)
                .apply(requestOptions)
                .into(order_iv);

        order_start_time = (TextView) findViewById(R.id.order_start_time);
        order_end_time = (TextView) findViewById(R.id.order_end_time);

        btn_order_scene_select = (TextView) findViewById(R.id.order_scene_select);
        // Prefills the scene so a caller-chosen scene passes the non-empty scene check on submit
        // without opening the picker.
        if(scene_home != null)
            btn_order_scene_select.setText(scene_home);//显示从场景点过来的场景

        btn_order_dialect_select = (TextView) findViewById(R.id.order_dialect_select);
        btn_order_location = (TextView) findViewById(R.id.order_location);
        btn_order_submit = (Button) findViewById(R.id.order_submit);

        order_subscribe_type = (RadioGroup) findViewById(R.id.order_subscribe_type);

        order_start_time.setOnClickListener(this);
        order_end_time.setOnClickListener(this);
        btn_order_scene_select.setOnClickListener(this);
        btn_order_dialect_select.setOnClickListener(this);
        btn_order_location.setOnClickListener(this);
        btn_order_submit.setOnClickListener(this);

        order_subscribe_type.setOnCheckedChangeListener(radioGrouplisten);

        // Starts the background parse of province.json through mHandler. Until MSG_LOAD_SUCCESS
        // arrives, isLoaded stays false and the location field only shows a wait message.
        mHandler.sendEmptyMessage(MSG_LOAD_DATA);

        //自动滚屏+获取焦点
        LinearLayout order_from = (LinearLayout)findViewById(R.id.order_from);
        scroll = (ScrollView) findViewById(R.id.order_from_scroll);
        extendContactEditText = (EditText) findViewById(R.id.extend_contact);
        // Each of the three focus listeners stores the field that most recently gained focus, so
        // the keyboard callback can give focus back to it.
        extendContactEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    requestFocus = extendContactEditText;
                }

            }
        });
        et_order_location_detail = (EditText) findViewById(R.id.order_location_detail);
        et_order_location_detail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    requestFocus = et_order_location_detail;
                }

            }
        });
        et_order_des = (EditText) findViewById(R.id.order_des);
        et_order_des.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    requestFocus = et_order_des;
                }

            }
        });

        // The keyboard listener is what makes the form scroll to the bottom when the soft keyboard
        // opens, keeping the lower fields visible.
        KeyboardUtil keyboardUtil = new KeyboardUtil(this);
        keyboardUtil.setOnKeyboardChangeListener(new KeyboardUtil.KeyboardChangeListener() {
            @Override
            public void onKeyboardShow(int keyboardHight) {
                EsdLog.i(TAG, "监听到键盘弹出");
                // ScrollView.fullScroll(FOCUS_DOWN) also moves focus to the bottom-most visible
                // view, so the next line puts focus back on the field the user was typing in.
                // requestFocus is null until one of the three tracked fields has gained focus.
                scroll.fullScroll(ScrollView.FOCUS_DOWN);
                requestFocus.requestFocus();
            }

            @Override
            public void onKeyboardHide() {
                //监听到键盘收起

            }
        });

    }
    @Override
    public void onClick(View v) {

        // Dispatches on view id. Only the location and submit branches do more than open a picker.
        if (v.getId() == R.id.order_start_time) {
            //时间选择器

            if (startTime != null) {
                // Resetting to the current time on every open means the picker does not reopen on
                // the last chosen value.
                startTime.setDate(Calendar.getInstance());
                startTime.show();
            }
        }else if (v.getId() == R.id.order_end_time) {
            //时间选择器
            if (endTime != null) {
                endTime.setDate(Calendar.getInstance());
                endTime.show();
            }
        }else if (v.getId() == R.id.order_scene_select) {
            //自定义场景选择器
            if (sceneCustomOptions != null) {
                sceneCustomOptions.show();
            }
        }else if (v.getId() == R.id.order_dialect_select) {
            //自定义方言选择器
            if (dialectCustomOptions != null) {
                dialectCustomOptions.show();
            }
        }else if (v.getId() == R.id.order_location) {
            // The picker reads options1/2/3ItemsLoaction, which are only complete after the worker
            // thread has finished and MSG_LOAD_SUCCESS has set isLoaded.
            if (isLoaded) {
                // Hide the Keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Hides the soft keyboard before the bottom picker dialog appears, so the keyboard
                // does not cover it.
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

                showPickerView();
            } else {
                Util.makeText(OrderActivity.this, "Please waiting until the data is parsed", Toast.LENGTH_LONG);
            }
        }else if (v.getId() == R.id.order_submit) {
            // Submit works only from the text shown in the views. An empty string means nothing
            // was chosen, because every picker writes its result into its TextView.
            String orderStartTimeStr = order_start_time.getText().toString();
            String orderEndTimeStr = order_end_time.getText().toString();
            String orderSceneStr = btn_order_scene_select.getText().toString();
            String orderDialectStr = btn_order_dialect_select.getText().toString();
            String orderLocationStr = btn_order_location.getText().toString();
            String orderLocationDetailStr = et_order_location_detail.getText().toString();
            String orderRemarkStr = et_order_des.getText().toString();
            String extendContactStr = extendContactEditText.getText().toString();
            EsdLog.i(TAG, "onSubmit: "+orderStartTimeStr+"|"+orderEndTimeStr+"|"+orderSceneStr+"|"+orderDialectStr+"|"+orderLocationStr);
            EsdLog.i(TAG, "onSubmit: "+orderLocationDetailStr+"|"+orderRemarkStr);

            //做相应的时间判断
            if(orderStartTimeStr.equals("")) {
                Util.makeText(this, "请选择开始时间!", Toast.LENGTH_LONG);
                return;
            }else if(orderEndTimeStr.equals("")) {
                Util.makeText(this, "请选择结束时间!", Toast.LENGTH_LONG);
                return;
            }else {
                // Uses the same pattern as getTime, so any text written by the time pickers
                // parses. Text that does not match this pattern goes to the ParseException branch.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date beginDate,endDate;
                try {
                    beginDate = formatter.parse(orderStartTimeStr);
                    endDate= formatter.parse(orderEndTimeStr);
                    // Only a strictly earlier end time is rejected; an end equal to the start
                    // passes.
                    if (endDate.before(beginDate)) {
                        Util.makeText(this, "您选择的结束时间早于开始时间,请重新选择结束时间!", Toast.LENGTH_LONG);
                        return;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    Util.makeText(this, "时间选择出错请重新选择!", Toast.LENGTH_LONG);
                    return;
                }
            }

            // Scene is the only other required field. Dialect, location, address, contact and
            // remark may all be sent empty.
            if(orderSceneStr.equals("")) {
                Util.makeText(this, "请选择使用场景!", Toast.LENGTH_LONG);
                return;
            }

            // The listener must be registered before postFormAsynsRequest, because the reply is
            // delivered through it.
            CommonOkHttpUtils httpUtils = new CommonOkHttpUtils();
            httpUtils.registerListener(new OkHttpListener() {

                @Override
                public void onResponse(Response response) {

                    try {
                        // The response body is read once as a string and parsed as a JSON object.
                        // A non-JSON body ends in the JSONException branch.
                        JSONObject jsonObj = new JSONObject(response.body().string());
                        // Compares the text of "result" ignoring case, so a boolean true and the
                        // string "TRUE" both count as success. Any other value shows the server's
                        // "message" text instead.
                        if (jsonObj.get("result").toString().equalsIgnoreCase("true")) {
                            //返回主页面
                            finish();
                            Util.showMessage("", "预约成功!" , "toast", context);
                        } else {
                            // When "message" is missing, get throws JSONException and the generic
                            // error message is shown instead.
                            Util.showMessage("", jsonObj.get("message").toString(), "toast", context);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Util.showMessage("", "预约信息提交发生错误!" , "toast", context);
                    }catch (IOException e) {
                        e.printStackTrace();
                        Util.showMessage("", "预约信息提交发生错误!" , "toast", context);
                    }
                }

                @Override
                public void onFailure() {
                    Util.showMessage("", "服务器连接失败请稍后重试!" , "toast", context);
                }
            });

            // Form fields of the POST request; keys are the parameter names sent to the server.
            Map<String, String> input = new HashMap<>();

            //添加使用场景id
            List<Map<String, String>> tempList;
            tempList = Util.translationTypeList;
            // Case-insensitive match of the displayed scene against the "name" of each entry; the
            // first match supplies "id". With no match, translationTypeId is simply left out of
            // the form.
            if (!tempList.isEmpty())
                for (int i = 0; i < tempList.size(); i++) {
                    if (orderSceneStr.equalsIgnoreCase(tempList.get(i).get("name"))) {
                        input.put("translationTypeId", tempList.get(i).get("id"));
                        break;
                    }
                }

            //添加提供服务人的电话
            if(serviceStuffPhone != null) {
                // Only added when the screen was opened with a serviceStuffPhone extra.
                input.put("serviceStuffPhone", serviceStuffPhone);
                EsdLog.i(TAG, "order_submit:serviceStuffPhone=" + serviceStuffPhone);
            }
            // The client is identified by the logged-in user name held in Util rather than by
            // anything entered on this screen.
            input.put("clientPhone", Util.loginedUsername);
            input.put("startServiceTime", orderStartTimeStr);
            input.put("endServiceTime", orderEndTimeStr);
            input.put("dialect",orderDialectStr);
            input.put("location",orderLocationStr);
            input.put("detailedAddress",orderLocationDetailStr);
            input.put("extendContact",extendContactStr);
            input.put("remark", orderRemarkStr);
            // Carries the radio choice: "0" online, "1" offline.
            input.put("subscribeType", subscribeType);

            // Asynchronous: onClick returns at once, and the result arrives later through the
            // listener registered above.
            httpUtils.postFormAsynsRequest("/front/subscribeTranslation/applySubscribe", input);
        }
    }

    /**
     * Message codes for mHandler: one to start the parse thread, and one each to report success or
     * failure from it.
     */
    private static final int MSG_LOAD_DATA = 0x0001;
    private static final int MSG_LOAD_SUCCESS = 0x0002;
    private static final int MSG_LOAD_FAILED = 0x0003;
    /**
     * Per instance: each screen waits for its own parse thread to fill its own lists.
     */
    private boolean isLoaded = false;
    /**
     * Created at most once per activity, so initJsonData cannot append the city and area lists a
     * second time.
     */
    private Thread thread;
    /**
     * Built during activity construction on the main thread, so handleMessage runs on the main
     * looper. That lets it touch isLoaded and show toasts for the worker thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA:
                    // Repeated MSG_LOAD_DATA messages do nothing once the thread exists.
                    if (thread == null) {//如果已创建就不再重新创建子线程了
                        thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                initJsonData();
                            }
                        });
                        thread.start();
                    }
                    break;
                case MSG_LOAD_SUCCESS:
                    // Sent after initJsonData finishes building all three lists, so the location
                    // picker only sees complete data.
                    isLoaded = true;
                    break;
                // Posted by parseData when the JSON cannot be read. initJsonData still posts
                // MSG_LOAD_SUCCESS afterwards, so the picker opens with whatever was parsed,
                // possibly nothing.
                case MSG_LOAD_FAILED:
                    Util.makeText(OrderActivity.this, "Parse Failed", Toast.LENGTH_LONG);
                    break;
            }
        }
    };
    /**
     * Parallel lists for the location picker. options2ItemsLoaction[i] holds the city names of
     * province i, and options3ItemsLoaction[i][c] holds the area names of city c in province i.
     */
    private List<JsonBean> options1ItemsLoaction = new ArrayList<>();
    private ArrayList<ArrayList<String>> options2ItemsLoaction = new ArrayList<>();
    private ArrayList<ArrayList<ArrayList<String>>> options3ItemsLoaction = new ArrayList<>();

    private void showPickerView() {// 弹出选择器

        // A new picker is built on every tap, so it always uses the current lists and starts
        // without a previous selection.
        OptionsPickerView pvOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                String option1tx = options1ItemsLoaction.size() > 0 ?
                        options1ItemsLoaction.get(options1).getPickerViewText() : "";

                // Each level falls back to "" when its list is empty, so a province with no cities
                // yields text with only the province name and trailing separators.
                String option2tx = options2ItemsLoaction.size() > 0
                        && options2ItemsLoaction.get(options1).size() > 0 ?
                        options2ItemsLoaction.get(options1).get(options2) : "";

                String option3tx = options2ItemsLoaction.size() > 0
                        && options3ItemsLoaction.get(options1).size() > 0
                        && options3ItemsLoaction.get(options1).get(options2).size() > 0 ?
                        options3ItemsLoaction.get(options1).get(options2).get(options3) : "";


                // Levels are joined with two spaces, e.g. province "A", city "B" and area "C" give
                // "A  B  C". This exact text is submitted as location.
                String tx = option1tx + "  " + option2tx + "  " + option3tx;
                btn_order_location.setText(tx);
                Util.makeText(OrderActivity.this, tx, Toast.LENGTH_LONG);
            }
        })

                .setTitleText("城市选择")
                .setDividerColor(Color.BLACK)
                .setTextColorCenter(Color.BLACK) //设置选中项文字颜色
                .setContentTextSize(20)
                .build();

        // Hands over the three nested lists whose indexes the select callback above relies on.
        pvOptions.setPicker(options1ItemsLoaction, options2ItemsLoaction, options3ItemsLoaction);
        pvOptions.show();
    }

    /**
     * Runs on the worker thread started by mHandler. It turns the parsed provinces into the
     * per-level lists the location picker needs, then signals completion through mHandler.
     */
    private void initJsonData() {//解析json到三级列表
        // Reads the whole province.json asset as one string.
        String JsonData = new GetJsonDataUtil().getJson(this, "province.json");//获取json文件数据

        ArrayList<JsonBean> jsonBean = parseData(JsonData);//解析json至列表

        // Replaces the first-level list, while the second and third levels below are appended to
        // the existing lists; the single-thread guard is what keeps them from doubling.
        options1ItemsLoaction = jsonBean;

        // Builds the lists so that index i is the same province in all three, and index c is the
        // same city in the city list and the area lists.
        for (int i = 0; i < jsonBean.size(); i++) {//遍历省份
            ArrayList<String> city = new ArrayList<>();//该省的城市列表（第二级）
            ArrayList<ArrayList<String>> province_AreaList = new ArrayList<>();//该省的所有地区列表（第三极）

            for (int c = 0; c < jsonBean.get(i).getCityList().size(); c++) {//遍历该省份的所有城市
                String cityName = jsonBean.get(i).getCityList().get(c).getName();
                city.add(cityName);//添加城市
                ArrayList<String> city_AreaList = new ArrayList<>();//该城市的所有地区列表

                // Copies the area names into a fresh list, so each city gets its own list for the
                // third level.
                city_AreaList.addAll(jsonBean.get(i).getCityList().get(c).getArea());
                province_AreaList.add(city_AreaList);//添加该省所有地区数据
            }

            /**
             * 添加城市数据
             */
            options2ItemsLoaction.add(city);

            /**
             * 添加地区数据
             */
            options3ItemsLoaction.add(province_AreaList);
        }

        // Posted even when parseData reported a failure, so isLoaded ends up true in both cases.
        mHandler.sendEmptyMessage(MSG_LOAD_SUCCESS);
    }

    /**
     * Expects a JSON array of province objects and maps each element to a JsonBean with Gson. On
     * any exception it stops and returns the elements converted so far.
     */
    public ArrayList<JsonBean> parseData(String result) {//Gson 解析
        ArrayList<JsonBean> detail = new ArrayList<>();
        try {
            JSONArray data = new JSONArray(result);
            Gson gson = new Gson();
            for (int i = 0; i < data.length(); i++) {
                // optJSONObject returns null for an element that is not an object; the toString
                // call on it then throws and ends the loop in the catch block.
                JsonBean entity = gson.fromJson(data.optJSONObject(i).toString(), JsonBean.class);
                detail.add(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Called from the worker thread; the failure toast is shown later on the main thread
            // by mHandler.
            mHandler.sendEmptyMessage(MSG_LOAD_FAILED);
        }
        return detail;
    }

    /**
     * The start picker offers year, month, day, hour and minute but no seconds, and shows as a
     * dialog with five visible rows and faded edges. Its selection is written to order_start_time
     * through getTime.
     */
    private void initStartTimePicker() {
        //时间选择器
        startTime = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // Looks the view up again instead of using the field, so it finds the same
                // TextView either way.
                TextView order_start_time = (TextView)findViewById(R.id.order_start_time);
                order_start_time.setText(getTime(date));
                Util.makeText(OrderActivity.this, getTime(date), Toast.LENGTH_LONG);
                EsdLog.i("startTime", "onTimeSelect");
            }
        }).setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
            @Override
            public void onTimeSelectChanged(Date date) {
                EsdLog.i("startTime", "onTimeSelectChanged");
            }
        }).setType(new boolean[]{true, true, true, true, true, false})// 不显示秒
                .isDialog(true)//是否显示为对话框样式
                .addOnCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EsdLog.i("startTime", "onCancelClickListener");
                    }
                })
                .setItemVisibleCount(5)
                .setLineSpacingMultiplier(2.0f)
                .isAlphaGradient(true)
                .build();

        // The dialog exists only because isDialog(true) was set; the null check guards against the
        // non-dialog mode.
        Dialog mDialog = startTime.getDialog();
        if (mDialog != null) {
            // Full-width, bottom-aligned container with no side margins, so the picker spans the
            // screen like a bottom sheet.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            params.leftMargin = 0;
            params.rightMargin = 0;
            startTime.getDialogContainerLayout().setLayoutParams(params);
            // Slide animation, bottom gravity and a dim of 0.3 behind the dialog.
            Window dialogWindow = mDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
                dialogWindow.setDimAmount(0.3f);//设置半透明
            }
        }
    }

    /**
     * Same setup as initStartTimePicker, but selections go to order_end_time. The two pickers are
     * independent, so ordering is only checked on submit.
     */
    private void initEndTimePicker() {
        //时间选择器
        endTime = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                TextView order_end_time = (TextView)findViewById(R.id.order_end_time);
                order_end_time.setText(getTime(date));
                Util.makeText(OrderActivity.this, getTime(date), Toast.LENGTH_LONG);
                EsdLog.i("endTime", "onTimeSelect");
            }
        }).setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
            @Override
            public void onTimeSelectChanged(Date date) {
                EsdLog.i("endTime", "onTimeSelectChanged");
            }
        }).setType(new boolean[]{true, true, true, true, true, false})// 不显示秒
                .isDialog(true)//是否显示为对话框样式
                .addOnCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EsdLog.i("endTime", "onCancelClickListener");
                    }
                })
                .setItemVisibleCount(5)
                .setLineSpacingMultiplier(2.0f)
                .isAlphaGradient(true)
                .build();

        Dialog mDialog = endTime.getDialog();
        if (mDialog != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            params.leftMargin = 0;
            params.rightMargin = 0;
            endTime.getDialogContainerLayout().setLayoutParams(params);
            Window dialogWindow = mDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
                dialogWindow.setDimAmount(0.3f);//设置半透明
            }
        }
    }

    /**
     * Scene picker with a custom layout whose finish and cancel views replace the built-in
     * buttons. A tap outside the dialog does not close it.
     */
    private void initSceneCustomOptionPicker() {//条件选择器初始化，自定义布局

        sceneCustomOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                String tx = sceneItem.get(options1).getPickerViewText();
                // The displayed name is what submit later matches against Util.translationTypeList
                // to find the id.
                btn_order_scene_select.setText(tx);
            }
        }).setLayoutRes(R.layout.pickerview_custom_options, new CustomListener() {

            @Override
            public void customLayout(View v) {
                // Both views must exist in pickerview_custom_options, otherwise setOnClickListener
                // below fails on a null view.
                final TextView tvFinish = (TextView) v.findViewById(R.id.tv_finish);
                final ImageView ivCancel = (ImageView) v.findViewById(R.id.iv_cancel);

                tvFinish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // returnData triggers onOptionsSelect with the current wheel position
                        // before the dialog closes; without it, finish would close the dialog
                        // without updating the text.
                        sceneCustomOptions.returnData();
                        sceneCustomOptions.dismiss();
                    }
                });

                ivCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel closes the dialog without calling returnData, so the current text
                        // stays unchanged.
                        sceneCustomOptions.dismiss();
                    }
                });

            }
        })
                .isDialog(true)
                .setOutSideCancelable(false)
                .build();

        // sceneItem must already be filled; getOptionData runs before this in onCreate.
        sceneCustomOptions.setPicker(sceneItem);//条件选择器
    }

    /**
     * Same structure as the scene picker, but bound to dialectItem and writing to
     * order_dialect_select. Dialect is not required on submit.
     */
    private void initDialectCustomOptionPicker() {
        dialectCustomOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                String tx = dialectItem.get(options1).getPickerViewText();
                btn_order_dialect_select.setText(tx);
            }
        }).setLayoutRes(R.layout.pickerview_custom_options, new CustomListener() {

            @Override
            public void customLayout(View v) {
                final TextView tvFinish = (TextView) v.findViewById(R.id.tv_finish);
                final ImageView ivCancel = (ImageView) v.findViewById(R.id.iv_cancel);

                tvFinish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialectCustomOptions.returnData();
                        dialectCustomOptions.dismiss();
                    }
                });

                ivCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialectCustomOptions.dismiss();
                    }
                });

            }
        })
                .isDialog(true)
                .setOutSideCancelable(false)
                .build();

        // Binds dialectItem, filled by getDialectData earlier in onCreate.
        dialectCustomOptions.setPicker(dialectItem);//条件选择器
    }

    /**
     * Formats a picked date as "yyyy-MM-dd HH:mm:ss", the pattern onClick parses back when
     * checking the times.
     */
    private String getTime(Date date) {
        Log.d("getTime()", "choice date millis: " + date.getTime());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(date);
    }

    /**
     * Copies the scene and dialect names from Util into the picker lists. It only reads what Util
     * holds when the screen is created.
     */
    private void getOptionData() {
        // 添加场景选项和方言选项
        getSceneData();
        getDialectData();
    }

    /**
     * Index i of sceneItem matches index i of Util.translationTypeList. An empty list leaves the
     * scene picker without options.
     */
    private void getSceneData() {
        List<Map<String, String>> tempList;
        tempList = Util.translationTypeList;
        if (!tempList.isEmpty())
            for (int i = 0; i < tempList.size(); i++) {
                // The CardBean id is just the list position, not the scene's server id, which is
                // looked up by name on submit.
                sceneItem.add(new CardBean(i, tempList.get(i).get("name")));
            }
    }

    /**
     * Each dialect string becomes one picker entry, with its position as the id.
     */
    private void getDialectData() {
        List<String> tempList;
        tempList = Util.dialectList;
        if (!tempList.isEmpty())
            for (int i = 0; i < tempList.size(); i++) {
                dialectItem.add(new CardBean(i, tempList.get(i)));
            }
    }

    /**
     * Maps the checked radio button to subscribeType: offline gives "1", online gives "0". Any
     * other id leaves the value unchanged.
     */
    private RadioGroup.OnCheckedChangeListener radioGrouplisten = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            group.getCheckedRadioButtonId();
            // The switch reads the group's current checked id rather than the checkedId parameter.
            switch (group.getCheckedRadioButtonId()) {
                case R.id.order_offline:
                    //响应事件
                    subscribeType = "1";
                    EsdLog.i("subscribeType", subscribeType);
                    break;
                case R.id.order_online:
                    //响应事件
                    subscribeType = "0";
                    EsdLog.i("subscribeType", subscribeType);
                    break;

            }
        }
    };

    /**
     * Extra contact field; its text is sent as extendContact and may be empty.
     */
    private EditText extendContactEditText;
    /**
     * The tracked field that the keyboard-show callback re-focuses after scrolling.
     */
    private EditText requestFocus;
}
