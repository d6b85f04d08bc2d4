/*
 * Runs a verification screen where the user photographs both sides of an ID card and a disability
 * certificate, has each photo read by the OCR SDK, and uploads every photo with its recognized
 * fields before asking the server to start a review. Each button launches CameraActivity for a
 * result, and onActivityResult sends the photo to recIDCard or RecognizeService; their callbacks
 * call postFrontData, postBackData or postDisabledData. Every capture and every preview uses the
 * path from FileUtil.getSaveFile. The two upload flags set by the front and back callbacks gate
 * authenticationSumbit. The OCR token and camera model are set up in onCreate and released in
 * onDestroy.
 */
package com.rentedex.changting.ocr;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.IDCardParams;
import com.baidu.ocr.sdk.model.IDCardResult;
import com.baidu.ocr.ui.camera.CameraActivity;
import com.baidu.ocr.ui.camera.CameraNativeHelper;
import com.rentedex.changting.R;
import com.rentedex.changting.TitleActivity;
import com.rentedex.changting.common.CommonOkHttpUtils;
import com.rentedex.changting.common.EsdLog;
import com.rentedex.changting.common.KeyboardUtil;
import com.rentedex.changting.common.OkHttpListener;
import com.rentedex.changting.common.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import okhttp3.Response;

public class IDCardActivity extends TitleActivity {

    private static final String TAG ="IDCardActivity";
    private boolean hasGotToken = false;

    /**
     * One builder is shared by alertText and alertTextAndFinish. Each call resets the title,
     * message and OK button before showing a new dialog, so settings from one call do not leak
     * into the next.
     */
    private AlertDialog.Builder alertDialog;

    /**
     * Code 102 serves both ID card sides, because onActivityResult reads the returned content type
     * to tell front from back. Code 108 carries the certificate photo, and 201 and 202 are the
     * gallery picks handled in onActivityResult.
     */
    private static final int REQUEST_CODE_CAMERA = 102;
    private static final int REQUEST_CODE_GENERAL_BASIC = 106;
    private static final int REQUEST_CODE_ACCURATE_BASIC = 107;
    private static final int REQUEST_CODE_ACCURATE = 108;
    private static final int REQUEST_CODE_PICK_IMAGE_FRONT = 201;
    private static final int REQUEST_CODE_PICK_IMAGE_BACK = 202;

    /**
     * bitmap_dis holds the decoded certificate preview; all three are handed to recycleBitmap in
     * onDestroy, which skips nulls.
     */
    private Bitmap bitmap_front=null,bitmap_back=null,bitmap_dis=null;

    private TextView infoTextView;
    private EditText disabledCardText;

    private ScrollView scroll;
    private EditText requestFocus;

    /**
     * Set to true from the upload response callbacks, and read by authenticationSumbit to refuse a
     * submit until both ID sides have reached the server.
     */
    private Boolean idCardFrontUploaded=false,idCardBackUploaded=false;

    /**
     * Returns true only if read access is already granted; otherwise it fires an asynchronous
     * request with code 1000 and returns false, so a caller must try again after the user answers.
     */
    private boolean checkGalleryPermission() {
        int ret = ActivityCompat.checkSelfPermission(
                this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (ret != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1000);
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_idcard);

        setTitle("实名认证");

        // The token is requested first, then the native camera model is set up with the license
        // from the same OCR instance. The ID camera intents ask for manual model handling, so this
        // init and the release in onDestroy are the only ones.
        initAccessToken();
        alertDialog=new AlertDialog.Builder(this);
        CameraNativeHelper.init(this, OCR.getInstance(this).getLicense(),
                new CameraNativeHelper.CameraNativeInitCallback() {
                    @Override
                    public void onError(int errorCode, Throwable e) {
                        // Every branch, the default included, only breaks, so a model init error
                        // has no effect on this screen.
                        switch (errorCode){
                            case 10:
                                break;
                            case 11:
                                break;
                            case 12:
                                break;
                            default:
                                break;
                        }
                    }
                });

        scroll=(ScrollView)findViewById(R.id.idCard_scroll);
        disabledCardText=(EditText)findViewById(R.id.disabledCard);
        // Records the certificate field as the view to refocus when the soft keyboard appears.
        disabledCardText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) { requestFocus=disabledCardText;}
            }
        });
        KeyboardUtil keyboardUtil=new KeyboardUtil(this);
        keyboardUtil.setOnKeyboardChangeListener(new KeyboardUtil.KeyboardChangeListener() {
            @Override
            public void onKeyboardShow(int keyboardHight) {

                EsdLog.i(TAG,"监听到键盘弹出");
                // Scrolls to the bottom first, then gives focus back to the recorded field, so the
                // field stays in view above the keyboard.
                scroll.fullScroll(ScrollView.FOCUS_DOWN);
                requestFocus.requestFocus();
            }

            @Override
            public void onKeyboardHide() {

            }
        });

            //提交审核资料
        findViewById(R.id.idcard_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                authenticationSumbit();
            }
        });


        //残疾证识别
        findViewById(R.id.general_basic_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: empty text, then characters, then length, then the 21st
                // character. For example, "12345678901234567890B1" (22 chars, index 20 is B) opens
                // the camera, "12345678901234567890C1" is refused, any 21-char alphanumeric entry
                // passes, and a 19-char entry is refused on length.
                String s=disabledCardText.getText().toString();
                if(s!=null&&!s.equals("")){
                    if(!isLetterDigitOrChinese(s)){
                        alertText("错误提示","只能输入英文和数字");
                        return;
                    }
                    if(s.length()>=20&&s.length()<=22){
                        if(s.length()==22&&!s.substring(20,21).equals("B")){
                            alertText("错误提示","22位残疾证号第21位必须是大写字母B");
                            return;
                        }
                        // 拍照文件
                        Intent intent = new Intent(IDCardActivity.this, CameraActivity.class);
                        intent.putExtra(CameraActivity.KEY_OUTPUT_FILE_PATH,
                                FileUtil.getSaveFile(IDCardActivity.this.getApplication()).getAbsolutePath());
                        intent.putExtra(CameraActivity.KEY_CONTENT_TYPE,
                                CameraActivity.CONTENT_TYPE_GENERAL);
                        startActivityForResult(intent, REQUEST_CODE_ACCURATE);
                    }else {
                        alertText("错误提示","残疾证号必须在大于等于20小于等于22之间");
                        return;
                    }
                }else {
                    alertText("错误提示","输入正确的残疾证号后才能上传照片");
                }
            }
        });
        // 身份证正面扫描
        findViewById(R.id.id_card_front_button_native).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 身份证正面拍照
                Intent intent = new Intent(IDCardActivity.this, CameraActivity.class);
                intent.putExtra(CameraActivity.KEY_OUTPUT_FILE_PATH,
                        FileUtil.getSaveFile(IDCardActivity.this.getApplication()).getAbsolutePath());
                intent.putExtra(CameraActivity.KEY_NATIVE_ENABLE,
                        true);
                // KEY_NATIVE_MANUAL设置了之后CameraActivity中不再自动初始化和释放模型
                // 请手动使用CameraNativeHelper初始化和释放模型
                intent.putExtra(CameraActivity.KEY_NATIVE_MANUAL,
                        true);
                intent.putExtra(CameraActivity.KEY_CONTENT_TYPE,
                        CameraActivity.CONTENT_TYPE_ID_CARD_FRONT);
                startActivityForResult(intent, REQUEST_CODE_CAMERA);
            }
        });


        findViewById(R.id.id_card_back_button_native).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 身份证反面拍照
                Intent intent = new Intent(IDCardActivity.this, CameraActivity.class);
                intent.putExtra(CameraActivity.KEY_OUTPUT_FILE_PATH,
                        FileUtil.getSaveFile(IDCardActivity.this.getApplication()).getAbsolutePath());
                intent.putExtra(CameraActivity.KEY_NATIVE_ENABLE,
                        true);
                // KEY_NATIVE_MANUAL设置了之后CameraActivity中不再自动初始化和释放模型
                // 请手动使用CameraNativeHelper初始化和释放模型
                intent.putExtra(CameraActivity.KEY_NATIVE_MANUAL,
                        true);
                intent.putExtra(CameraActivity.KEY_CONTENT_TYPE,
                        CameraActivity.CONTENT_TYPE_ID_CARD_BACK);
                startActivityForResult(intent, REQUEST_CODE_CAMERA);
            }
        });

    }

    /**
     * Shows an OCR result or message in a dialog with an empty title.
     */
    private void infoPopText(final String result) {
        alertText("",result);
    }

    /**
     * Builds recognition parameters for one card side and runs recognition asynchronously. A front
     * result updates the front preview and is uploaded only when an ID number was found. A back
     * result updates the back preview and is always uploaded. The preview is decoded from the save
     * file, not from filePath, so a gallery pick uploads filePath while showing the last camera
     * capture.
     */
    private void recIDCard(String idCardSide, final String filePath) {
        IDCardParams param = new IDCardParams();
        param.setImageFile(new File(filePath));
        // 设置身份证正反面
        param.setIdCardSide(idCardSide);
        // 设置方向检测
        param.setDetectDirection(true);
        // 设置图像压缩质量
        param.setImageQuality(20);

        OCR.getInstance(this).recognizeIDCard(param, new OnResultListener<IDCardResult>() {
            @Override
            public void onResult(IDCardResult result) {
                if (result != null) {

                    // The returned side string selects the branch; any side other than "front" or
                    // "back" is neither shown nor uploaded.
                    if (result.getIdCardSide().equals("front")){
                        //地址，民族，出生日期,姓名,性别,身份证号

                        EsdLog.i(TAG,"filePath: "+filePath);
                        File f=FileUtil.getSaveFile(IDCardActivity.this.getApplicationContext());
                        final ImageView imageView=(ImageView)findViewById(R.id.id_card_front_jpg);
                        // The preview is posted through runOnUiThread so the ImageView is touched
                        // on the main thread, whichever thread delivers the OCR result.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
                            }
                        });
                        EsdLog.i(TAG,"run: "+f.getAbsolutePath());
                        EsdLog.i(TAG,"result: "+result.toString());
                        // The front image is uploaded only when OCR found an ID number. Without
                        // one, idCardFrontUploaded stays false and the final submit is refused.
                        if(result.getIdNumber()!=null){
                            //提交前面的照片
                            postFrontData(result,filePath);
                        }

                    }else if(result.getIdCardSide().equals("back")){
                        //有效期,签发机构,签发日期
                        //文件的路径
                        EsdLog.i(TAG,"filePath: "+filePath);
                        File f=FileUtil.getSaveFile(IDCardActivity.this.getApplicationContext());
                        final ImageView imageView=(ImageView)findViewById(R.id.id_card_back_jpg);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
                            }
                        });
                        EsdLog.i(TAG,"run: "+f.getAbsolutePath());
                        EsdLog.i(TAG,"result: "+result.toString());
                        //提交后面的照片
                        postBackData(result,filePath);
                    }
                }
            }
            @Override
            public void onError(OCRError error) {
                // Recognition errors reach the user only as a dialog with the SDK message; no
                // upload flag changes.
                alertText("", error.getMessage());
            }
        });
    }

    /**
     * Sends the photo as a multipart file together with the userName and only those front fields
     * that OCR returned as non-null. Any response, whatever its HTTP status, marks the front as
     * uploaded; onFailure only logs, leaving the flag false.
     */
    private void postFrontData(IDCardResult result,String filePath) {

        CommonOkHttpUtils httpUtils=new CommonOkHttpUtils();
        httpUtils.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                EsdLog.i(TAG,"postFrontData onResponse: "+response.code());
                idCardFrontUploaded=true;
            }

            @Override
            public void onFailure() {
                EsdLog.i(TAG,"postFrontData onFailure: ");
            }
        });
        // Front, back and certificate uploads all post to this endpoint; the idCardSide value
        // ("front" or "back" from OCR, or the fixed "disabled") is the only field that tells them
        // apart.
        String actionUrl=Util.serverUrl+"/front/usersIdentityAuthentication/add";
        List<String> filePaths=new ArrayList<>();
        filePaths.add(filePath);
        Map<String,String> map=new HashMap<>();
        map.put("userName",Util.loginedUsername);
        if(result!=null){
            if(result.getAddress()!=null){
                map.put("address",result.getAddress().toString());
            }
            if (result.getIdNumber()!=null){
                map.put("idNumber",result.getIdNumber().toString());
            }
            if(result.getBirthday()!=null){
                map.put("birthday",result.getBirthday().toString());
            }
            if(result.getName()!=null){
                map.put("name",result.getName().toString());
            }
            if(result.getGender()!=null){
                map.put("gender",result.getGender().toString());
            }
            if(result.getEthnic()!=null){
                map.put("ethnic",result.getEthnic().toString());
            }
            if(result.getIdCardSide()!=null){
                map.put("idCardSide",result.getIdCardSide());
            }
        }
        httpUtils.postFileAsynsSubmit(actionUrl,map,filePaths);
    }
    /**
     * Same flow as postFrontData but with the issue date, expiry date and issuing authority. Any
     * response marks the back as uploaded.
     */
    private void postBackData(IDCardResult result,String filePath) {

        CommonOkHttpUtils httpUtils=new CommonOkHttpUtils();
        httpUtils.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                EsdLog.i(TAG,"postFrontData onResponse: "+response.code());
                idCardBackUploaded=true;
            }

            @Override
            public void onFailure() {
                EsdLog.i(TAG,"postFrontData onFailure: ");
            }
        });
        String actionUrl=Util.serverUrl+"/front/usersIdentityAuthentication/add";
        List<String> filePaths=new ArrayList<>();
        filePaths.add(filePath);
        Map<String,String> map=new HashMap<>();
        map.put("userName",Util.loginedUsername);
        if(result!=null){
            if(result.getSignDate()!=null){
                map.put("signDate",result.getSignDate().toString());
            }
            if (result.getExpiryDate()!=null){
                map.put("expiryDate",result.getExpiryDate().toString());
            }
            if(result.getIssueAuthority()!=null){
                map.put("issueAuthority",result.getIssueAuthority().toString());
            }
            if(result.getIdCardSide()!=null){
                map.put("idCardSide",result.getIdCardSide());
            }
        }
        httpUtils.postFileAsynsSubmit(actionUrl,map,filePaths);
    }

    /**
     * Uploads the certificate photo with the typed certificate number, the raw OCR text under
     * "result" and the fixed side "disabled". No flag is set here, so the final submit does not
     * wait for this upload.
     */
    private void postDisabledData(String result,String filePath) {

        CommonOkHttpUtils httpUtils=new CommonOkHttpUtils();
        httpUtils.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                EsdLog.i(TAG,"postFrontData onResponse: "+response.code());
            }

            @Override
            public void onFailure() {
                EsdLog.i(TAG,"postFrontData onFailure: ");
            }
        });
        String actionUrl=Util.serverUrl+"/front/usersIdentityAuthentication/add";
        List<String> filePaths=new ArrayList<>();
        filePaths.add(filePath);
        Map<String,String> map=new HashMap<>();
        // When the field text is null, nothing is sent at all, not even the photo.
        if(disabledCardText.getText()!=null){
            String disabledCard = disabledCardText.getText().toString();
            map.put("userName",Util.loginedUsername);
            map.put("disabledCard",disabledCard);
            map.put("idCardSide","disabled");
            map.put("result",result);

            httpUtils.postFileAsynsSubmit(actionUrl,map,filePaths);
        }

    }

    /**
     * Requests an access token with the license method using the application context. Success sets
     * hasGotToken; failure prints the stack trace and shows the SDK message.
     */
    private void initAccessToken() {
        OCR.getInstance(this).initAccessToken(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken result) {
                result.getAccessToken();
                hasGotToken = true;
            }
            @Override
            public void onError(OCRError error) {
                error.printStackTrace();
                alertText("licence方式获取token失败", error.getMessage());
            }
        },getApplicationContext());
    }

    /**
     * Refuses to submit until both upload flags are set, checking the front first, so a user
     * missing both sides is told about the front only. It then posts a form holding only userName
     * to the submit endpoint.
     */
    private void authenticationSumbit() {

        EsdLog.i(TAG,"authenticationSumbit: 提交实名审核申请");
        if(!idCardFrontUploaded) { alertText("提示","请上传身份证正面照");return;}
        if(!idCardBackUploaded) { alertText("提示","请上传身份证背面照");return;}
        CommonOkHttpUtils httpUtils=new CommonOkHttpUtils();
        httpUtils.registerListener(new OkHttpListener() {
            @Override
            public void onResponse(Response response) {
                EsdLog.i(TAG,"authenticationSumbit onResponse: "+response.code());
                // Only a reply whose "result" is true marks the status "1"; a refusal shows the
                // server's message. The dialog's OK button then closes this screen.
                try {
                    // A body that is not JSON or lacks "result" throws and ends in the generic
                    // failure dialog. For example {"result":true} and {"result":"TRUE"} both pass
                    // because of the case-insensitive compare, while
                    // {"result":false,"message":"x"} shows x and keeps the screen open.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if(!jsonObject.get("result").toString().equalsIgnoreCase("true")){
                        alertText("提示",jsonObject.get("message").toString());
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    alertText("错误","提交失败，请稍后重试！");
                    return;
                }
                // The status string is changed only after the server accepted the submit, and
                // before the closing dialog appears.
                Util.usersIdentityAuthenticationStatus ="1";
                alertTextAndFinish("提示","审核资料已经提交，需要3-5个工作日请耐心等待！");
            }

            @Override
            public void onFailure() {
                // A transport failure is only logged, so the user sees no dialog and can tap
                // submit again.
                EsdLog.i(TAG,"authenticationSumbit onFailure: ");
            }
        });
        String action=Util.serverUrl+"/front/usersIdentityAuthentication/authenticationSumbit";
        Map<String,String> map=new HashMap<>();
        map.put("userName",Util.loginedUsername);
        httpUtils.postFormAsynsRequest(action,map);


    }

    /**
     * The four checks are independent ifs on the request code; any result other than RESULT_OK is
     * ignored, so cancelling the camera leaves the previews and flags as they were.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 残疾证拍照回调，通用文字识别
        if (requestCode == REQUEST_CODE_ACCURATE && resultCode == Activity.RESULT_OK) {
            // The certificate photo is read with general text recognition from the save file. The
            // callback decodes it into bitmap_dis for the preview and then uploads the same file
            // with the recognized text.
            RecognizeService.recGeneralBasic(IDCardActivity.this,
                    FileUtil.getSaveFile(getApplicationContext()).getAbsolutePath(),
                    new RecognizeService.ServiceListener() {
                        @Override
                        public void onResult(String result) {
                            File f=FileUtil.getSaveFile(IDCardActivity.this.getApplicationContext());
                            ImageView imageView=(ImageView)findViewById(R.id.id_card_dis_jpg);
                            bitmap_dis = BitmapFactory.decodeFile(f.getAbsolutePath());
                            imageView.setImageBitmap(bitmap_dis);
                            EsdLog.i(TAG,"run: "+f.getAbsolutePath());
                            postDisabledData(result,f.getAbsolutePath());
                        }
                    });
        }

        if (requestCode == REQUEST_CODE_PICK_IMAGE_FRONT && resultCode == Activity.RESULT_OK) {
            // Gallery picks arrive as content URIs and are turned into file paths before
            // recognition, because IDCardParams takes a File.
            String filePath = getRealPathFromURI(data.getData());
            recIDCard(IDCardParams.ID_CARD_SIDE_FRONT, filePath);
        }

        if (requestCode == REQUEST_CODE_PICK_IMAGE_BACK && resultCode == Activity.RESULT_OK) {
            String filePath = getRealPathFromURI(data.getData());
            recIDCard(IDCardParams.ID_CARD_SIDE_BACK, filePath);
        }

        if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
            // The side comes from the content type extra that CameraActivity returns; a missing,
            // empty or unknown type starts no recognition.
            if (data != null) {
                    String contentType = data.getStringExtra(CameraActivity.KEY_CONTENT_TYPE);
                    String filePath = FileUtil.getSaveFile(getApplicationContext()).getAbsolutePath();
                    if (!TextUtils.isEmpty(contentType)) {
                        if (CameraActivity.CONTENT_TYPE_ID_CARD_FRONT.equals(contentType)) {
                            recIDCard(IDCardParams.ID_CARD_SIDE_FRONT, filePath);
                        } else if (CameraActivity.CONTENT_TYPE_ID_CARD_BACK.equals(contentType)) {
                            recIDCard(IDCardParams.ID_CARD_SIDE_BACK, filePath);
                        }
                    }
            }
        }
    }

    /**
     * Posts to the main thread so network and OCR callbacks can call it directly; the OK button
     * only dismisses the dialog.
     */
    private void alertText(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertDialog.setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("确定", null)
                        .show();
            }
        });
    }
    /**
     * Same as alertText, but pressing OK finishes the activity, which then runs the releases in
     * onDestroy.
     */
    private void alertTextAndFinish(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertDialog.setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                        IDCardActivity.this.finish();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Asks the content resolver for the URI. With no cursor, the URI's own path is used; otherwise
     * the DATA column of the first row gives the file path, and the cursor is closed before
     * returning.
     */
    private String getRealPathFromURI(Uri contentURI) {
        String result;
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) {
            result = contentURI.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            result = cursor.getString(idx);
            cursor.close();
        }
        return result;
    }


    @Override
    protected void onDestroy() {
        // The native model is released first because the camera intents asked for manual handling.
        // The OCR instance and the bitmaps are released after super.onDestroy.
        CameraNativeHelper.release();
        super.onDestroy();
        // 释放内存资源
        OCR.getInstance(this).release();
        recycleBitmap(bitmap_back,bitmap_front,bitmap_dis);
    }

    /**
     * A null array returns at once, and null or already recycled entries are skipped. For example,
     * passing (null, a live bitmap, a recycled bitmap) recycles only the live one.
     */
    public static void recycleBitmap(Bitmap... bitmaps) {
        if (bitmaps == null) {
            return;
        }
        for (Bitmap bm : bitmaps) {
            if (null != bm && !bm.isRecycled()) {
                bm.recycle();
            }
        }
    }
    public static boolean isLetterDigitOrChinese(String str) {
        String regex = "^[a-z0-9A-Z\u4e00-\u9fa5]+$";
        return str.matches(regex);
    }


}
