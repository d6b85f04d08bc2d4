/*
 * Logs a company account in: it checks that both fields are filled and sends them through
 * LoginOkHttp. On a reply whose "result" is true, it copies profile values from the nested
 * "message" JSON into Util's static fields. It then writes the returned password and the typed
 * username to a file when storage-read permission is granted, marks the session as logged in,
 * loads translation type data if it is missing, and opens BusinessActivity. Any other reply shows
 * the server's "message" text in a dialog. Parse errors, I/O errors and request failure show a
 * generic retry dialog.
 */
package com.rentedex.changting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.rentedex.changting.common.OkHttpListener;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.service.LoginOkHttp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class TzqyActivity extends TitleActivity {

    private static final String TAG = "TzqyActivity";
    private Context context;
    private Activity thisActivity;
    private Context thisContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.ACTIVITY_TITLE_QIYE);
        setContentView(R.layout.activity_qiyelogin);

        context = this;

        Button button = (Button)findViewById(R.id.qylogin);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //获取文本框
                EditText nameView = (EditText)findViewById(R.id.qyusername);
                EditText psdView = (EditText)findViewById(R.id.qypassword);
                final String username = nameView.getText().toString();
                final String password = psdView.getText().toString();

                //检查用户名密码的合法性
                //检查用户名
                if(username.length()==0){
                    Util.makeText(view.getContext(),"请输入账号！",Toast.LENGTH_LONG);
                    return;
                }
                // Both checks return before any request is built, so an empty field never reaches
                // the server.
                if(password.length()==0){
                    Util.makeText(view.getContext(),"请输入密码！",Toast.LENGTH_LONG);
                    return;
                }

                //发起登录请求
                LoginOkHttp loginOkHttp = new LoginOkHttp();
                loginOkHttp.registerListener(new OkHttpListener() {
                    @Override
                    public void onResponse(Response response) {
                        Message message = new Message();
                        message.what = 0;
                        try {
                            // body().string() consumes the response body, so the body can be read
                            // only this once.
                            JSONObject resultJson = new JSONObject(response.body().string());
                            if(resultJson.get("result").toString().equalsIgnoreCase("true")){
                                JSONObject messageJson = new JSONObject(resultJson.get("message").toString());
                                // Util.password takes the server's "pwd" value rather than the
                                // typed password, and that stored value is what goes into the
                                // file.
                                Util.password = messageJson.get("pwd").toString();
                                Util.userType = messageJson.get("userType").toString();
                                Util.userTypeName = messageJson.get("userTypeName").toString();
                                Util.headerImageUrl = messageJson.get("headerImageUrl").toString();
                                Util.usersIdentityAuthenticationStatus = messageJson.get("usersIdentityAuthenticationStatus").toString();
                                Util.serviceStuffIdentityAuthenticationStatus = messageJson.get("serviceStuffIdentityAuthenticationStatus").toString();
                                Util.serviceInfoShowType = messageJson.get("showType").toString();
                                Util.invitationCode = messageJson.get("invitationCode").toString();

                                //登录成功将用户名密码写入手机
                                context.getPackageManager();
                                // The file is written only when READ_EXTERNAL_STORAGE is granted.
                                // Without it, login still completes, just without saving.
                                boolean permission = (PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission("android.permission.READ_EXTERNAL_STORAGE"));
                                if (permission) {
                                    File pathFile = new File(Util.upfFileSaveFilePath);
                                    if (!pathFile.exists()) {//目录不存在则创建全部目录
                                        pathFile.mkdirs();
                                    }
                                    File usernamePasswordFile = new File(Util.upfFileSaveFilePath + Util.usernamePasswordFileName);
                                    // Any earlier file is removed, so the file holds only this
                                    // login's entry.
                                    if(usernamePasswordFile.exists()){//如果存在则删除
                                        usernamePasswordFile.delete();
                                    }
                                    // An IOException while writing lands in the generic failure
                                    // dialog, even though the Util profile fields were already
                                    // filled above.
                                    FileOutputStream outUserInfo = new FileOutputStream(usernamePasswordFile);
                                    // The line is the password, then Util.splitText, then the
                                    // username. For example, "p1" and "bob" give "p1" + splitText
                                    // + "bob".
                                    String statusText = Util.password+Util.splitText+username+""; //格式化密码和用户名
                                    outUserInfo.write(statusText.getBytes());
                                    outUserInfo.close();
                                }

                                //全部信息验证成功之后在跳转主页
                                Util.isLogin = true;
                                Util.loginedUsername=username;
                                //加载翻译类型和方言类型
                                if (Util.translationTypeList == null) Util.requestTranslationTypeAndDialectInfo();
                                Intent intent = new Intent(getApplicationContext(), BusinessActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                // finish() removes the login screen, so pressing back in
                                // BusinessActivity does not return here.
                                finish();
                            }else{
                               // The server's own message text is shown as the dialog body when
                               // "result" is anything other than "true".
                               Util.showMessage("错误",resultJson.get("message").toString(),"alertDialog",context);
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
                        Message message = new Message();
                        message.what = 0;
                        Util.showMessage("错误","请求失败，请稍后重试！","alertDialog",context);
                    }
                });
                // Runs after the listener is registered, so the outcome is delivered through
                // onResponse or onFailure above.
                loginOkHttp.qyrequestLoginOrRegister(username, password,context);

            }
        });
    }
}
