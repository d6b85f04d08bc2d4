/*
 * Sends every library request as a signed form POST and turns the JSON reply into ProcessListener
 * callbacks. postObject builds a signature string from the request's getters and takes its MD5. It
 * then runs appKey, that MD5, a random nonce and the request's posttime through
 * ComUtils.getCheckSum, and all of these go into headers, while getReq turns the same getters into
 * form parameters. Replies are parsed as BaseResp: errCode "0" goes to onDone, a few call-endpoint
 * codes also go to onDone, and everything else, transport failures included, goes to onError.
 */
package com.talvovo.vohlibrary.http;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;
import com.talvovo.vohlibrary.bean.req.BaseReq;
import com.talvovo.vohlibrary.bean.resp.BaseResp;
import com.talvovo.vohlibrary.http.inteface.CallBackQuality;
import com.talvovo.vohlibrary.http.inteface.ProcessListener;
import com.talvovo.vohlibrary.utils.ComUtils;
import com.talvovo.vohlibrary.utils.LogSetNative;
import com.talvovo.vohlibrary.value.Config;
import com.talvovo.vohlibrary.value.Global;

import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

public class PartyHttpTool {

    /**
     * Shared across all requests and used only for the nonce.
     */
    private static final SecureRandom NONCE_RANDOM = new SecureRandom();

    public static void postObject(Context context, String key, BaseReq req, final ProcessListener processListener) {
        // The signature is built from the same getters that getReq sends, so adding a field to a
        // request changes both the signature and the parameters.
        String sign = PartyHttpTool.getSign(req);
        // nextInt(900000) returns 0..899999, so the nonce always falls in 100000..999999, which is
        // six digits.
        int nonce= NONCE_RANDOM.nextInt(900000) + 100000;
        String md5,sha1;
        try {
            md5= ComUtils.md5(sign);
        }catch (NoSuchAlgorithmException e){
            // If MD5 is unavailable the request is dropped and neither listener method is called.
            return;
        }
        // Plain concatenation: appKey "k", md5 "abc", nonce 123456 and posttime 1000 give
        // "kabc1234561000". The same posttime goes out as curTime so the other side can rebuild
        // this string.
        String checkSumSource=(Global.appKey+md5+nonce+req.getPosttime());
        sha1=ComUtils.getCheckSum(checkSumSource);
        Log.e("http","请求地址："+key+"/n  checkSum前："+checkSumSource);
        Log.e("http","请求地址："+key+"/n  md5："+md5);
        Log.e("http","请求地址："+key+"/n  sha1："+sha1);
        Log.e("http","请求地址："+key+"/n  请求参数："+JSONObject.toJSONString(req));
        Log.e("http","请求地址："+key+"/n  header参数："+"appKey:"+Global.appKey+",nonce:"+nonce+",curTime:"+req.getPosttime()+",checkSum:"+sha1);
        // Tagging with the context lets OkGo cancel this request by that tag.
        OkGo.<String>post(Config.BaseUrl+key)
                .tag(context)
                .headers("appKey", Global.appKey)
                .headers("nonce",nonce+"")
                .headers("curTime",req.getPosttime()+"")
                .headers("checkSum",sha1)
                .headers("md5",md5)
                .params(getReq(req,key))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        LogSetNative.logInFile("请求地址："+key+"/n  返回参数："+response.body());
                        Log.e("http","请求地址："+key+"/n  返回参数："+response.body());
                        BaseResp baseResp = JSON.parseObject(response.body(), BaseResp.class);
                        // An empty body, or one without an error code, fails as a request does.
                        if (baseResp == null || baseResp.getErrCode() == null) {
                            processListener.onError(key, "-1", "请求失败！");
                            return;
                        }
                        // Success passes the data's toString() when data is present, and null
                        // otherwise.
                        if (baseResp.getErrCode().equals("0")) {
                            if (baseResp!=null && baseResp.getData()!=null) {
                                processListener.onDone(key, baseResp.getErrCode(), baseResp.getData().toString());
                            }else{
                                processListener.onDone(key, baseResp.getErrCode(),null);
                            }
                        } else {
                            // For the call endpoint, CALL_LINE, CALL_LOGOUT, CALL_WORK_TIME and
                            // CALL_BIND_PHONE count as outcomes rather than errors; only CALL_LINE
                            // passes data on.
                            if (key.equals(Config.KEY_CALL)){
                                if (baseResp.getErrCode().equals(CallBackQuality.CALL_LINE)){
                                    processListener.onDone(key, baseResp.getErrCode(),baseResp.getData().toString());
                                }else if (baseResp.getErrCode().equals(CallBackQuality.CALL_LOGOUT)){
                                    processListener.onDone(key, baseResp.getErrCode(),null);
                                }else if (baseResp.getErrCode().equals(CallBackQuality.CALL_WORK_TIME)){
                                    processListener.onDone(key, baseResp.getErrCode(),null);
                                }else if (baseResp.getErrCode().equals(CallBackQuality.CALL_BIND_PHONE)){
                                    processListener.onDone(key, baseResp.getErrCode(),null);
                                }else{
                                    processListener.onError(key, baseResp.getErrCode(), baseResp.getErrMsg());
                                }
                            }else {
                                processListener.onError(key, baseResp.getErrCode(), baseResp.getErrMsg());
                            }
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        // Transport or HTTP failures are always reported as code -1 with a fixed
                        // message; the response body is only logged.
                        super.onError(response);
                        LogSetNative.logInFile("请求地址："+key+"/n  返回参数："+response.body());
                        processListener.onError(key, "-1", "请求失败！");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }

    /**
     * Builds the form parameters from every getXxx method declared on the request's class, so
     * getRecordId becomes recordId. Values that are null, or whose string form is empty, are left
     * out.
     */
    private static HttpParams getReq(Object o, String key) {
        HttpParams params = new HttpParams();
        Method[] methods = o.getClass().getDeclaredMethods();//获得方法
        for (Method method : methods) {
            try {
                if (method.getName().startsWith("get")) {
                    String field = method.getName();
                    field = field.substring(field.indexOf("get") + 3);
                    // Lower-cases the whole name, keeps only its first character, then appends the
                    // rest unchanged: "VerCode" becomes "verCode".
                    field = field.toLowerCase().charAt(0) + field.substring(1);
                    // A getter that needs arguments or throws ends up in the catch and is skipped.
                    Object value = method.invoke(o, new Object[]{});
                    if (value!=null && !String.valueOf(value).equals("")){
                        if (value == null) {
                            value = "";
                        }
                        params.put(field, String.valueOf(value));
                    }
                }
            } catch (Exception e) {
            }
        }
        // getDeclaredMethods lists only methods declared on the class itself, so a subclass needs
        // this second pass to pick up the inherited BaseReq getters; for a plain BaseReq the first
        // pass already covered them.
        if(!o.getClass().equals(BaseReq.class)){
            Method[] baseReqMethods = BaseReq.class.getDeclaredMethods();//获得方法
            for (Method method : baseReqMethods) {
                try {
                    if (method.getName().startsWith("get")) {
                        String field = method.getName();
                        field = field.substring(field.indexOf("get") + 3);
                        field = field.toLowerCase().charAt(0) + field.substring(1);
                        Object value = method.invoke(o, new Object[]{});
                        if (value!=null && !String.valueOf(value).equals("")) {
                            if (value == null) {
                                value = "";
                            }
                            params.put(field, String.valueOf(value));
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        return params;
    }

    /**
     * Collects the same non-empty getter values into a TreeMap keyed by field name, so a name
     * found in both passes is stored once. Only the values are then joined, in ascending key
     * order. Example: channel 1, posttime 5, session "s", sys 0 and no verCode give "15s0".
     */
    public static String getSign(Object o) {
        TreeMap<String,String> map=new TreeMap<String,String>();
        Method[] methods = o.getClass().getDeclaredMethods();
        for (Method method : methods) {
            try {
                if (method.getName().startsWith("get")) {
                    String field = method.getName();
                    field = field.substring(field.indexOf("get") + 3);
                    field = field.toLowerCase().charAt(0) + field.substring(1);
                    Object value = method.invoke(o, new Object[]{});
                    String valueStr = value == null ? "" : value.toString();
                    if (valueStr == null || valueStr.equals("")) {
                    } else {
                        map.put(field,valueStr);
                    }
                }
            } catch (Exception e) {
            }
        }
        if (!o.getClass().equals(BaseReq.class)) {
            methods = BaseReq.class.getDeclaredMethods();//获得方法
            for (Method method : methods) {
                try {
                    if (method.getName().startsWith("get")) {
                        String field = method.getName();
                        field = field.substring(field.indexOf("get") + 3);
                        field = field.toLowerCase().charAt(0) + field.substring(1);
                        Object value = method.invoke(o, new Object[]{});
                        String valueStr = value == null ? "" : value.toString();
                        if (valueStr == null || valueStr.equals("")) {
                        } else {
                            map.put(field,valueStr);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        // No keys or separators go into the result, so any change to field names changes the value
        // order and therefore the signature.
        StringBuilder sb=new StringBuilder();
        for(Map.Entry<String,String> entry:map.entrySet()){
            sb.append(entry.getValue());
        }
        return sb.toString();
    }
}
