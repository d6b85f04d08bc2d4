/*
 * Lets the user pick a role and, for roles whose type value is "2" or "3", also usage scenes, a
 * dialect and a location, then posts the choice to the server. onCreate fills the scene and
 * dialect pickers from lists held in Util. It then asks the handler to parse the bundled province
 * file on a background thread, and requests the role map from the server behind a loading dialog.
 * Worker threads and network callbacks report back through mHandler messages, which build the role
 * picker, set isLoaded, close the dialog or leave the screen. The location picker opens only after
 * isLoaded is set, and submit validates the text views and sends their contents.
 */
package com.rentedex.changting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentedex.changting.bean.CardBean;
import com.rentedex.changting.bean.JsonBean;
import com.rentedex.changting.common.CommonOkHttpUtils;
import com.rentedex.changting.common.DialogLoadding;
import com.rentedex.changting.common.EsdLog;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRoleActivity extends TitleActivity implements View.OnClickListener {
    /**
     * Message codes for mHandler: 1 to 3 cover the province parse, 4 and 5 the role fetch, and 6 a
     * confirmed role change.
     */
    private static final int MSG_LOAD_DATA = 1;
    private static final int MSG_LOAD_FAILED = 3;
    private static final int MSG_LOAD_SUCCESS = 2;
    private static final int MSG_USER_ROLES_CHANGE_SUCCESS = 6;
    private static final int MSG_USER_ROLES_LOAD_FAILED = 5;
    private static final int MSG_USER_ROLES_LOAD_SUCCESS = 4;
    private static final String TAG = "OrderActivity";
    private Button btn_user_role_submit;
    private Context context;
    /**
     * The three option pickers start as null. Scene and dialect are built in onCreate, but the
     * role picker only after MSG_USER_ROLES_LOAD_SUCCESS, so onClick checks each one for null
     * before show().
     */
    private OptionsPickerView dialectCustomOptions;
    private DialogLoadding dialogLoadding;
    /**
     * Intent extra "from". The value "login" sends a successful change on to MainActivity instead
     * of only closing this screen.
     */
    private String referrer;
    private EditText requestFocus;
    private OptionsPickerView sceneCustomOptions;
    /**
     * Intent extra "scene". When present it pre-fills the scene text view, so submit can pass the
     * scene check without the picker being opened.
     */
    private String scene_home;
    private ScrollView scroll;
    private Thread thread;
    private OptionsPickerView userRoleCustomOptions;
    private LinearLayout userRoleDialectLayout;
    private LinearLayout userRoleLocationLayout;
    private LinearLayout userRoleSceneLayout;
    private TextView user_role_location_text_view;
    private TextView btn_user_role_scene_select = null;
    private TextView btn_user_role_dialect_select = null;
    private TextView btn_user_role_select = null;
    /**
     * Picker entries. sceneItem and dialectItem are filled once in onCreate, and rolesItem is
     * filled by the role-fetch callback before the role picker is built.
     */
    private ArrayList<CardBean> sceneItem = new ArrayList<>();
    private ArrayList<CardBean> dialectItem = new ArrayList<>();
    private ArrayList<CardBean> rolesItem = new ArrayList<>();
    /**
     * Province data in three index-aligned levels: entry i of the second list holds the city names
     * of province i, and entry [i][c] of the third holds the areas of city c. The parse thread
     * writes them, and showPickerView reads them once isLoaded is true.
     */
    private List<JsonBean> options1ItemsLoaction = new ArrayList<>();
    private ArrayList<ArrayList<String>> options2ItemsLoaction = new ArrayList<>();
    private ArrayList<ArrayList<ArrayList<String>>> options3ItemsLoaction = new ArrayList<>();
    private String subscribeType = "0";
    /**
     * Created on the activity's main thread, so the parse thread and network callbacks post here
     * for any work that touches views or calls finish().
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA:
                    // The thread field makes the province parse start at most once per instance,
                    // even if MSG_LOAD_DATA is sent again.
                    if (thread == null) {
                        thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                initJsonData();
                            }
                        });
                        thread.start();
                        return;
                    }
                    return;
                // This flag is the only gate on the location picker in onClick.
                case MSG_LOAD_SUCCESS:
                    isLoaded = true;
                    return;
                case MSG_LOAD_FAILED:
                    Util.makeText(UserRoleActivity.this, "Parse Failed", Toast.LENGTH_LONG);
                    return;
                // rolesItem is fully filled by the time this message arrives, so the picker is
                // built from the complete role list.
                case MSG_USER_ROLES_LOAD_SUCCESS:
                    initUserRoleCustomOptionPicker();
                    closeDialog();
                    return;
                case MSG_USER_ROLES_LOAD_FAILED:
                    closeDialog();
                    return;
                case MSG_USER_ROLES_CHANGE_SUCCESS:
                    // Any other referrer, including a missing extra, just closes this screen.
                    if (!"login".equals(referrer)) {
                        finish();
                        return;
                    }
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required because the start uses the application
                    // context instead of the activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Maps each role display name to its type value string as sent by the server. Submit looks up
     * the role text view's content here, so that text must be one of these keys.
     */
    private Map<String, String> userRoles = new HashMap<>();
    /**
     * Kept across the asynchronous post so the success callback can copy them into Util once the
     * server confirms.
     */
    private String changedUserType = "";
    private String changedUserTypeName = "";

    /**
     * Shows two columns only, provinces and their cities. The area level built by initJsonData is
     * not passed to setPicker.
     */
    private void showPickerView() {
        OptionsPickerView pvOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // Builds "province  city" with two spaces between. For example, options1 = 0 and
                // option2 = 2 give the first province's name, two spaces, then its third city. An
                // empty outer or inner list yields an empty part instead of an index lookup.
                String str = (options1ItemsLoaction.size() > 0 ? options1ItemsLoaction.get(options1).getPickerViewText() : "")
                        + "  "
                        + (options2ItemsLoaction.size() > 0 && options2ItemsLoaction.get(options1).size() > 0
                        ? options2ItemsLoaction.get(options1).get(option2)
                        : "");
                user_role_location_text_view.setText(str);
            }
        }).setTitleText("城市选择").setDividerColor(Color.BLACK).setTextColorCenter(Color.BLACK).setContentTextSize(20).build();
        pvOptions.setPicker(this.options1ItemsLoaction, this.options2ItemsLoaction);
        pvOptions.show();
    }

    /**
     * Per instance: each screen waits for its own parse thread to fill its own lists.
     */
    private boolean isLoaded = false;

    /**
     * Runs on the parse thread. For each province it collects city names and per-city area lists
     * in the same order, then posts MSG_LOAD_SUCCESS. If parseData fails, its MSG_LOAD_FAILED is
     * followed by this success message, so isLoaded still becomes true over whatever elements were
     * decoded.
     */
    private void initJsonData() {
        ArrayList<JsonBean> jsonBean = parseData(new GetJsonDataUtil().getJson(this, "province.json"));
        // Assigned before the loop, so the province list is visible while the city lists are still
        // growing. isLoaded keeps the picker closed until the loop ends.
        this.options1ItemsLoaction = jsonBean;
        for (int i = 0; i < jsonBean.size(); i++) {
            ArrayList<String> cityList = new ArrayList<>();
            ArrayList<ArrayList<String>> province_AreaList = new ArrayList<>();
            for (int c = 0; c < jsonBean.get(i).getCityList().size(); c++) {
                String cityName = jsonBean.get(i).getCityList().get(c).getName();
                cityList.add(cityName);
                ArrayList<String> city_AreaList = new ArrayList<>();
                city_AreaList.addAll(jsonBean.get(i).getCityList().get(c).getArea());
                province_AreaList.add(city_AreaList);
            }
            this.options2ItemsLoaction.add(cityList);
            this.options3ItemsLoaction.add(province_AreaList);
        }
        this.mHandler.sendEmptyMessage(MSG_LOAD_SUCCESS);
    }

    /**
     * Decodes a JSON array text element by element into JsonBean objects with Gson. Any exception
     * stops the loop, posts MSG_LOAD_FAILED and returns the elements decoded so far. The returned
     * list is never null.
     */
    public ArrayList<JsonBean> parseData(String result) {
        ArrayList<JsonBean> detail = new ArrayList<>();
        try {
            JSONArray data = new JSONArray(result);
            Gson gson = new Gson();
            for (int i = 0; i < data.length(); i++) {
                JsonBean entity = gson.fromJson(data.optJSONObject(i).toString(), JsonBean.class);
                detail.add(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.mHandler.sendEmptyMessage(MSG_LOAD_FAILED);
        }
        return detail;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops messages already queued, so a pending parse or network result does not build
        // pickers or call finish() after the screen is destroyed.
        if (this.mHandler != null) {
            this.mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_role);
        setTitle(R.string.ACTIVITY_TITLE_USER_ROLE);
        this.context = this;
        this.scene_home = getIntent().getStringExtra("scene");
        this.referrer = getIntent().getStringExtra("from");
        // Runs first so sceneItem and dialectItem already hold their entries when the two pickers
        // are built and given those lists.
        getOptionData();
        initSceneCustomOptionPicker();
        initDialectCustomOptionPicker();
        this.btn_user_role_scene_select = (TextView) findViewById(R.id.user_role_scene_select);
        if (this.scene_home != null) {
            this.btn_user_role_scene_select.setText(this.scene_home);
        }
        this.btn_user_role_dialect_select = (TextView) findViewById(R.id.user_role_dialect_select);
        this.btn_user_role_submit = (Button) findViewById(R.id.user_role_submit);
        this.btn_user_role_select = (TextView) findViewById(R.id.user_role_select);
        this.user_role_location_text_view = (TextView) findViewById(R.id.user_role_location);
        this.btn_user_role_scene_select.setOnClickListener(this);
        this.btn_user_role_dialect_select.setOnClickListener(this);
        this.btn_user_role_submit.setOnClickListener(this);
        this.btn_user_role_select.setOnClickListener(this);
        this.user_role_location_text_view.setOnClickListener(this);
        this.userRoleSceneLayout = (LinearLayout) findViewById(R.id.user_role_scene_layout);
        this.userRoleDialectLayout = (LinearLayout) findViewById(R.id.user_role_dialect_layout);
        this.userRoleLocationLayout = (LinearLayout) findViewById(R.id.user_role_location_layout);
        // Starts the province parse through the handler. The message is handled only after
        // onCreate returns.
        this.mHandler.sendEmptyMessage(MSG_LOAD_DATA);
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.user_role_from);
        this.scroll = (ScrollView) findViewById(R.id.user_role_from_scroll);
        // Shows the loading dialog and requests the role map. The role picker exists only after
        // this request succeeds.
        getUserRoleInfo();
    }

    @Override
    public void onClick(View v) {
        // A picker button opens its dialog only once that picker is built, so a tap on the role
        // button before the fetch completes does nothing.
        if (v.getId() == R.id.user_role_scene_select && this.sceneCustomOptions != null) {
            this.sceneCustomOptions.show();
        } else if (v.getId() == R.id.user_role_dialect_select && this.dialectCustomOptions != null) {
            this.dialectCustomOptions.show();
        } else if (v.getId() == R.id.user_role_select && this.userRoleCustomOptions != null) {
            this.userRoleCustomOptions.show();
        }
        switch (v.getId()) {
            case R.id.user_role_location:
                if (isLoaded) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    showPickerView();
                    return;
                }
                Util.makeText(this, "Please waiting until the data is parsed", Toast.LENGTH_LONG);
                return;
            case R.id.user_role_submit:
                // Values come straight from the displayed text. The scene text is the comma-joined
                // list built by the scene picker.
                String translateScene = this.btn_user_role_scene_select.getText().toString();
                String dialect = this.btn_user_role_dialect_select.getText().toString();
                String userRole = this.btn_user_role_select.getText().toString();
                String location = this.user_role_location_text_view.getText().toString();
                EsdLog.i(TAG, "onSubmit: |" + translateScene + "|" + dialect + "|" + userRole);
                // An empty role blocks submit. A role with type value "2" or "3" also needs scene,
                // dialect and location, while other roles send those fields with whatever they
                // hold.
                if (userRole.equals("")) {
                    Util.makeText(this, "请选择角色之后再点击提交!", Toast.LENGTH_LONG);
                    return;
                } else if (this.userRoles.get(userRole).equals("2") || this.userRoles.get(userRole).equals("3")) {
                    if (translateScene.equals("")) {
                        Util.makeText(this, "请选择使用场景!", Toast.LENGTH_LONG);
                        return;
                    } else if (dialect.equals("")) {
                        Util.makeText(this, "请选择方言!", Toast.LENGTH_LONG);
                        return;
                    } else if (location.equals("")) {
                        Util.makeText(this, "请选择所在地区!", Toast.LENGTH_LONG);
                        return;
                    }
                }
                this.changedUserType = this.userRoles.get(userRole);
                this.changedUserTypeName = userRole;
                CommonOkHttpUtils request = new CommonOkHttpUtils();
                request.registerListener(new OkHttpListener() {
                    @Override
                    public void onResponse(Response response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            EsdLog.i(TAG, "==================" + jsonObject.toString());
                            String result = jsonObject.get("result").toString();
                            // Only a "result" field whose text is "true", in any letter case,
                            // counts as success. The message then leaves the screen, and Util's
                            // user type and name are set to the new role.
                            if (result.equalsIgnoreCase("true")) {
                                mHandler.sendEmptyMessage(MSG_USER_ROLES_CHANGE_SUCCESS);
                                Util.userType = changedUserType;
                                Util.userTypeName = changedUserTypeName;
                                Util.showMessage("", "修改完成!", "toast", context);
                                return;
                            }
                            // Any other result, or a reply without a parseable "result", leaves
                            // the screen open so the user can submit again.
                            Util.showMessage("", "信息提交发生错误,请稍后重试!", "toast", context);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Util.showMessage("", "变更角色信息发生错误!", "toast", context);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Util.showMessage("", "变更角色信息发生错误!", "toast", context);
                        }
                    }

                    @Override
                    public void onFailure() {
                        Util.showMessage("", "服务器连接失败请稍后重试!", "toast", context);
                    }
                });
                // Lists travel as JSON array text. An empty scene or dialect becomes null through
                // split2JSONArray, and the location goes as shown, province and city.
                Map<String, String> postMap = new HashMap<>();
                postMap.put("phoneNum", Util.loginedUsername);
                postMap.put("userType", this.changedUserType);
                postMap.put("translationTypeList", split2JSONArray(translateScene, true));
                postMap.put("dialectList", split2JSONArray(dialect, false));
                postMap.put("location", location);
                System.out.println(postMap.toString());
                request.postFormAsynsRequest("/front/userType/setUserType", postMap);
                return;
            default:
                return;
        }
    }

    /**
     * Scene selection appends rather than replaces. For example, text "A" plus pick "B" gives
     * "A,B", and picking "A" again only shows an already-exists toast.
     */
    private void initSceneCustomOptionPicker() {
        OptionsPickerBuilder optionsPickerBuilder = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int option1, int option2, int options3, View v) {
                String selectedScene = sceneItem.get(option1).getPickerViewText();
                String currentSelectScenes = btn_user_role_scene_select.getText().toString();
                // This is a substring search, so a name contained inside an already chosen name
                // also counts as present.
                if (currentSelectScenes.indexOf(selectedScene) != -1) {
                    Util.makeText(UserRoleActivity.this, selectedScene + "已经存在!", Toast.LENGTH_LONG);
                } else if (currentSelectScenes != null && !currentSelectScenes.equals("")) {
                    btn_user_role_scene_select.setText(currentSelectScenes + "," + selectedScene);
                } else {
                    btn_user_role_scene_select.setText(selectedScene);
                }
            }
        });
        // Finish calls returnData() and then dismisses, while cancel only dismisses.
        // setOutSideCancelable(false) keeps taps outside the dialog from closing it.
        this.sceneCustomOptions = optionsPickerBuilder.setLayoutRes(R.layout.pickerview_custom_options, new CustomListener() {
            @Override
            public void customLayout(View v) {
                TextView tvSubmit = (TextView) v.findViewById(R.id.tv_finish);
                ImageView ivCancel = (ImageView) v.findViewById(R.id.iv_cancel);
                tvSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sceneCustomOptions.returnData();
                        sceneCustomOptions.dismiss();
                    }
                });
                ivCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sceneCustomOptions.dismiss();
                    }
                });
            }
        }).isDialog(true).setOutSideCancelable(false).build();
        this.sceneCustomOptions.setPicker(this.sceneItem);
    }

    /**
     * A single dialect choice: each confirmed pick replaces the text, unlike scenes, which
     * accumulate. The dialog buttons behave as in the scene picker.
     */
    private void initDialectCustomOptionPicker() {
        OptionsPickerBuilder optionsPickerBuilder = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int option1, int option2, int options3, View v) {
                String tx = dialectItem.get(option1).getPickerViewText();
                btn_user_role_dialect_select.setText(tx);
            }
        });
        this.dialectCustomOptions = optionsPickerBuilder.setLayoutRes(R.layout.pickerview_custom_options, new CustomListener() {
            @Override
            public void customLayout(View v) {
                TextView tvSubmit = (TextView) v.findViewById(R.id.tv_finish);
                ImageView ivCancel = (ImageView) v.findViewById(R.id.iv_cancel);
                tvSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialectCustomOptions.returnData();
                        dialectCustomOptions.dismiss();
                    }
                });
                ivCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialectCustomOptions.dismiss();
                    }
                });
            }
        }).isDialog(true).setOutSideCancelable(false).build();
        this.dialectCustomOptions.setPicker(this.dialectItem);
    }

    private void getOptionData() {
        getSceneData();
        getDialectData();
    }

    /**
     * Turns the "name" of each entry in Util.translationTypeList into a scene card, using the list
     * index as the card id.
     */
    private void getSceneData() {
        List<Map<String, String>> scenes = Util.translationTypeList;
        if (!scenes.isEmpty()) {
            for (int i = 0; i < scenes.size(); i++) {
                this.sceneItem.add(new CardBean(i, scenes.get(i).get("name")));
            }
        }
    }

    /**
     * Dialect cards are built the same way from Util.dialectList, with the index as the id.
     */
    private void getDialectData() {
        List<String> dialects = Util.dialectList;
        if (!dialects.isEmpty()) {
            for (int i = 0; i < dialects.size(); i++) {
                this.dialectItem.add(new CardBean(i, dialects.get(i)));
            }
        }
    }

    /**
     * Built on the main thread from the filled rolesItem. Cards carry the server's type value as
     * their id, but selection reads only the display text.
     */
    private void initUserRoleCustomOptionPicker() {
        OptionsPickerBuilder optionsPickerBuilder = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int option1, int option2, int options3, View v) {
                String tx = rolesItem.get(option1).getPickerViewText();
                btn_user_role_select.setText(tx);
                // Only this role name shows the scene, dialect and location sections. GONE hides
                // them and frees their space.
                if (tx.equalsIgnoreCase("手语翻译")) {
                    userRoleSceneLayout.setVisibility(View.VISIBLE);
                    userRoleDialectLayout.setVisibility(View.VISIBLE);
                    userRoleLocationLayout.setVisibility(View.VISIBLE);
                    return;
                }
                userRoleSceneLayout.setVisibility(View.GONE);
                userRoleDialectLayout.setVisibility(View.GONE);
                userRoleLocationLayout.setVisibility(View.GONE);
            }
        });
        this.userRoleCustomOptions = optionsPickerBuilder.setLayoutRes(R.layout.pickerview_custom_options, new CustomListener() {
            @Override
            public void customLayout(View v) {
                TextView tvSubmit = (TextView) v.findViewById(R.id.tv_finish);
                ImageView ivCancel = (ImageView) v.findViewById(R.id.iv_cancel);
                tvSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        userRoleCustomOptions.returnData();
                        userRoleCustomOptions.dismiss();
                    }
                });
                ivCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        userRoleCustomOptions.dismiss();
                    }
                });
            }
        }).isDialog(true).setOutSideCancelable(false).build();
        this.userRoleCustomOptions.setPicker(this.rolesItem);
    }

    /**
     * Requests the role map. Each key of the reply object is a role name whose value is a numeric
     * string, and each pair goes into userRoles and into a card with the parsed number as its id.
     * For example, {"X":"2"} adds X→"2" and card (2, "X"). Success and failure each post a message
     * that closes the loading dialog.
     */
    private void getUserRoleInfo() {
        this.dialogLoadding = new DialogLoadding(this.context);
        this.dialogLoadding.showDialog();
        CommonOkHttpUtils request = new CommonOkHttpUtils();
        request.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    EsdLog.i(TAG, "==================" + jsonObject.toString());
                    Iterator<String> list = jsonObject.keys();
                    while (list.hasNext()) {
                        String key = list.next();
                        // The cast requires every value to be a string, and Integer.parseInt then
                        // requires it to be decimal digits.
                        String value = (String) jsonObject.get(key);
                        userRoles.put(key, value);
                        rolesItem.add(new CardBean(Integer.parseInt(value), key));
                    }
                    mHandler.sendEmptyMessage(MSG_USER_ROLES_LOAD_SUCCESS);
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_USER_ROLES_LOAD_FAILED);
                    Util.showMessage("", "获取角色信息发生错误!", "toast", context);
                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_USER_ROLES_LOAD_FAILED);
                    Util.showMessage("", "获取角色信息发生错误!", "toast", context);
                }
            }

            @Override
            public void onFailure() {
                mHandler.sendEmptyMessage(MSG_USER_ROLES_LOAD_FAILED);
                Util.showMessage("", "服务器连接失败请稍后重试!", "toast", context);
            }
        });
        request.postFormAsynsRequest("/front/userType/getUserType", null);
    }

    // Turns a comma-separated list into a JSON array string; scene names are mapped to their type ids.
    private String split2JSONArray(String str, Boolean isTranslation) {
        // For example, "A,B" with isTranslation false returns ["A","B"], and with true each
        // element is Util's type id for that name. Null or empty input returns null, not "[]".
        JSONArray jA = new JSONArray();
        if (str != null && !str.equals("")) {
            String[] temp = str.split(",");
            for (int i = 0; i < temp.length; i++) {
                if (isTranslation) {
                    jA.put(Util.getTranslationTypeIdByName(temp[i]));
                } else {
                    jA.put(temp[i]);
                }
            }
            return jA.toString();
        }
        return null;
    }

    /**
     * Called from the handler on the main thread. It waits 500 ms before closing, so the loading
     * dialog stays up at least that long after a reply.
     */
    private void closeDialog() {
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.dialogLoadding.closeDialog();
    }
}
