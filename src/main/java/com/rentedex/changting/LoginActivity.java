/*
 * Runs sign-in by phone number and one-time code. The text filters cap the number at 11 characters
 * and the code at 6. Both buttons are gated on the agreement checkbox through the shared isReading
 * flag. Requests go through a fresh LoginOkHttp with an OkHttpListener registered before each
 * call. On a successful login reply, profile fields from the nested message object are copied into
 * static Util fields, the returned password and username may be written to a file, Util.isLogin is
 * set and MainActivity replaces this screen. Requesting a code also starts a 60-second countdown
 * on the send button.
 */
package com.rentedex.changting;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rentedex.changting.common.CountDownTimerUtils;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.OkHttpListener;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.service.LoginOkHttp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Tag passed to every EsdLog call in this class.
     */
    private static final String TAG = "LoginActivity";
    /**
     * Written into Message.what in both login callbacks.
     */
    private static final int COMPLETED = 0;
    /**
     * True only during the 2000 ms window after a first back press; a second press inside that
     * window finishes the activity.
     */
    private boolean isExit;
    private Context context;
    private CheckBox login_cb;
    /**
     * Mirrors the agreement checkbox and is set only by its listener; it starts false, so the box
     * must be ticked after every creation of this screen before either button does anything.
     */
    private Boolean isReading = false;

    //设置actionBar样式
    private  void setActionBar(){
        // getSupportActionBar returns null when the theme provides no action bar, so the custom
        // title layout is applied only when one exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.activity_main_title);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here and never reaches super, so the default back
        // behaviour does not run on this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isExit) {
                finish();
            } else {
                Util.makeText(LoginActivity.this, "再按一次退出", Toast.LENGTH_SHORT);
                isExit = true;
                // Resets the flag after 2 seconds: a press at t=0 shows the toast, a press at
                // t=1.5 s finishes, but a press at t=2.5 s only shows the toast again.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        isExit = false;
                    }
                }, 2000);
            }
            return true;
        }return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBar();
        // Kept so the anonymous listeners and network callbacks can reach this activity.
        context=this;
        setContentView(R.layout.activity_login);
        setTitle(R.string.title_login);
        EditText username = findViewById(R.id.username);
        // The 11-character cap means the send-code length check below can only ever fail on
        // shorter input.
        username.setFilters(new InputFilter[] {new InputFilter.LengthFilter(11)});//手机号码最大长度
        // Pre-fills the number stored on the last successful login, which the login callback sets
        // further down.
        if(!Util.loginedUsername.equals("")){username.setText(Util.loginedUsername);}else{username.setText("");}
        login_cb=findViewById(R.id.login_cb);
        login_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Each toggle updates the gate and logs its new value.
                if(b){
                    isReading=true;
                    EsdLog.d(TAG,"isReading:"+String.valueOf(isReading));
                }else{
                    isReading=false;
                    EsdLog.d(TAG,"isReading:"+String.valueOf(isReading));
                }
            }
        });
        final EditText password = findViewById(R.id.password);
        // Caps the code at 6 characters; login only checks that it is non-empty, so shorter codes
        // are still sent.
        password.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});//验证码最大长度
        final Button loginButton = findViewById(R.id.login);
        final TextView sendCodeBtn = findViewById(R.id.sendCode);
        final TextView login_service=findViewById(R.id.login_service);
        final TextView login_agreement=findViewById(R.id.login_agreement);
        final TextView tzqy = findViewById(R.id.tzqy);
        // Both links open HtmlActivity, and the "type" extra selects which document it shows:
        // "agreement" here, "privacy" below.
        login_service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, HtmlActivity.class);
                intent.putExtra("type", "agreement");
                startActivity(intent);
            }
        });
        login_agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, HtmlActivity.class);
                intent.putExtra("type", "privacy");
                startActivity(intent);
            }
        });
        // Opens TzqyActivity with no extras.
        tzqy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, TzqyActivity.class);
                startActivity(intent);
            }
        });
        // When read permission is missing, the click only requests read and write storage with
        // request code 1 and returns. This class does not override onRequestPermissionsResult, so
        // the user must press login again after granting.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //登陆之前先判断是否获取SD卡权限
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // 申请外部存储读写权限
                    ActivityCompat.requestPermissions(LoginActivity.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                }else{
                    if(!isReading){
                        AlertDialog dlg = new AlertDialog.Builder(context).setTitle("提示")
                                        .setMessage("请先阅读并同意“畅听无碍”用户协议与隐私政策！")
                                        .setPositiveButton("确定", null).create();
                                dlg.show();
                    }else{
                        // The fields are read at click time, so they reflect whatever the user
                        // typed last.
                        String usernameText = username.getText().toString();
                        String passwordText = password.getText().toString();
                        // Only emptiness is checked here, unlike the send-code path, which
                        // requires exactly 11 characters.
                        if (usernameText.length() == 0) {
                            Util.makeText(v.getContext(),"请输入手机号码！",Toast.LENGTH_LONG);
                            return;
                        }
                        if (passwordText.length() == 0) {
                            Util.makeText(v.getContext(),"请输入验证码！",Toast.LENGTH_LONG);
                            return;
                        }
                        // A new client and listener are created per click, and the listener is
                        // registered before the request call so the reply has a receiver.
                        LoginOkHttp loginOkHttp=new LoginOkHttp();
                        loginOkHttp.registerListener(new OkHttpListener(){

                            @Override
                            public void onResponse(Response response) {
                                Message message = new Message();
                                message.what = COMPLETED;
                                String responseData;
                                EsdLog.i(TAG,"自动登录没有成功1: "+Util.translationTypeList);
                                try {
                                    // The body can be read only once; an IOException here falls
                                    // into the generic failure dialog.
                                    responseData = response.body().string();
                                    JSONObject returnObject = new JSONObject(responseData);
                                    Object result = returnObject.get("result");
                                    // The comparison is textual and ignores case, so both a JSON
                                    // boolean true and the string "true" pass.
                                    if(result.toString().equalsIgnoreCase("true")){
                                        EsdLog.i(TAG,"自动登录没有成功2: "+Util.translationTypeList);
                                        // On success "message" holds a nested JSON object, but on
                                        // failure it is shown as plain error text, so its shape
                                        // depends on "result".
                                        JSONObject messageObject = new JSONObject(returnObject.get("message").toString());
                                        // get throws JSONException for any missing key, which
                                        // leads to the generic failure dialog. Util fields
                                        // assigned before the missing key keep their new values,
                                        // while isLogin stays unset.
                                        String passwordReturn = messageObject.get("pwd").toString();//返回用户密码
                                        Util.userType = messageObject.get("userType").toString();//返回用户类型
                                        Util.userTypeName = messageObject.get("userTypeName").toString();//返回用户类型名称
                                        Util.headerImageUrl = messageObject.get("headerImageUrl").toString();//返回用户头像地址
                                        Util.usersIdentityAuthenticationStatus = messageObject.get("usersIdentityAuthenticationStatus").toString();//返回用户身份认证状态
                                        Util.serviceStuffIdentityAuthenticationStatus = messageObject.get("serviceStuffIdentityAuthenticationStatus").toString();
                                        Util.serviceInfoShowType = messageObject.get("showType").toString();
                                        Util.invitationCode = messageObject.get("invitationCode").toString();//返回邀请码
                                        context.getPackageManager();
                                        //应用是否有读取外部存储即SD卡的权限，是则保存密码，否则不保存密码
                                        boolean permission = (PackageManager.PERMISSION_GRANTED ==
                                                        context.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE));
                                        // The file is written only when read permission is
                                        // granted; without it, login still completes and nothing
                                        // is saved.
                                        if (permission) {
                                            //在SD卡文件系统中当前位置
                                            File fildPath = new File(Util.upfFileSaveFilePath);
                                            //判断文件夹是否存在，没有则创建该文件目录
                                            if (!fildPath.exists()){
                                                // Creates any missing parent directories; its
                                                // boolean result is not checked, so a failure
                                                // surfaces as an IOException when the stream opens.
                                                fildPath.mkdirs();
                                            }
                                            File fileIn=new File(Util.upfFileSaveFilePath+Util.usernamePasswordFileName);//保存用户密码的文件
                                            // Deleting first means the file holds only this
                                            // login's pair, never an older one.
                                            if(fileIn.exists()){
                                                //若存在则删除该文件
                                                fileIn.delete();
                                            }
                                            //内容为返回的密码+用户名（手机号）
                                            FileOutputStream fileOutputStream = new FileOutputStream(fileIn);
                                            // Layout is password, then Util.splitText, then
                                            // username; a returned pwd "abc" with number
                                            // "13900000000" gives "abc", the separator, then
                                            // "13900000000".
                                            String config=passwordReturn+Util.splitText+usernameText;
                                            // getBytes uses the platform default charset. An
                                            // IOException here or at close goes to the failure
                                            // dialog before isLogin is set, so the user is not
                                            // treated as logged in.
                                            fileOutputStream.write(config.getBytes());
                                            fileOutputStream.close();
                                        }
                                        // Login state is set only after the optional file write
                                        // succeeds.
                                        Util.isLogin=true;
                                        // This value pre-fills the number field the next time this
                                        // screen is created.
                                        Util.loginedUsername=usernameText;
                                        EsdLog.i(TAG,"自动登录没有成功3: "+Util.translationTypeList);
                                        //加载翻译类型和方言类型
                                        if (Util.translationTypeList == null) Util.requestTranslationTypeAndDialectInfo();
                                        Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                        // NEW_TASK is set because the intent is started with the
                                        // application context; finish then removes the login
                                        // screen so back does not return to it.
                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(i);
                                        finish();
                                        Util.showMessage("","登录成功!","toast",context);

                                    }else{
                                        //返回的错误信息
                                        Util.showMessage("错误",returnObject.get("message").toString(),"alertDialog",context);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Util.showMessage("错误","登录失败，请稍后重试！","alertDialog",context);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Util.showMessage("错误","登录失败，请稍后重试！","alertDialog",context);
                                }

                            }

                            @Override
                            public void onFailure() {
                                // Called when no usable response arrives, as opposed to a response
                                // reporting failure.
                                Message message = new Message();
                                message.what = COMPLETED;
                                Util.showMessage("错误","请求失败，请稍后重试！","alertDialog",context);
                            }
                        });
                        // Sends the number and code; the reply arrives through the listener
                        // registered above.
                        loginOkHttp.requestLoginOrRegisterWithTestDevice(usernameText,passwordText,context);
                    }

                }
            }
        });

        sendCodeBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // Same agreement gate as login, checked before the number's length.
                if(!isReading){
                    AlertDialog dlg = new AlertDialog.Builder(context).setTitle("提示")
                            .setMessage("请先阅读并同意“畅听无碍”用户协议与隐私政策！")
                            .setPositiveButton("确定", null).create();
                    dlg.show();
                }else{
                    //编辑文本中需要输入的手机号码
                    String codePhone = username.getText().toString();
                    // Only the length is checked: 10 characters are rejected and 11 accepted, and
                    // the content is not checked for digits.
                    if (codePhone.length()< 11 || codePhone.length() > 11) {
                        Util.makeText(view.getContext(),"请输入正确的手机号码！",Toast.LENGTH_LONG);
                        return;
                    }
                    LoginOkHttp loginOkHttp=new LoginOkHttp();
                    loginOkHttp.registerListener(new OkHttpListener(){

                        @Override
                        public void onResponse(Response response) {
                            String responseData;
                            EsdLog.i(TAG,"获取验证码成功返回信息 ");
                            try {
                                responseData = response.body().string();
                                JSONObject returnObject = new JSONObject(responseData);
                                // This reply uses the keys "isSuccess" and "msg", not login's
                                // "result" and "message".
                                Object result = returnObject.get("isSuccess");
                                if(result.toString().equalsIgnoreCase("true")){
                                    Util.showMessage("","验证码已发送!","toast",context);
                                }else{
                                    //返回的错误信息
                                    Util.showMessage("错误",returnObject.get("msg").toString(),"alertDialog",context);
                                }
                            }catch (JSONException e) {
                                Util.showMessage("错误","验证码发送失败请稍后重试!","alertDialog",context);
                                e.printStackTrace();
                            } catch (IOException e) {
                                Util.showMessage("错误","验证码发送失败请稍后重试!","alertDialog",context);
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure() {
                            Util.showMessage("错误","验证码请求失败!","alertDialog",context);
                        }
                    });
                    // The countdown starts as soon as the request is issued, not on confirmed
                    // delivery, so it runs even when sending fails. It lasts 60000 ms with 1000 ms
                    // ticks, which is 60 ticks.
                    loginOkHttp.getCode(codePhone);
                    //启用工具类 新建对象，传入参数，60s.60000ms倒计时间隔时间设置为1000ms
                    CountDownTimerUtils timer = new CountDownTimerUtils(sendCodeBtn, 60000, 1000);
                    //启动定时
                    timer.start();
                }
            }
        });
    }
}
