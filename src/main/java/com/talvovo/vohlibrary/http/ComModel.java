/*
 * Implements the library's business calls on top of PartyHttpTool and the IM/AV chat SDK. Login
 * posts credentials, stores the returned session in Global and then logs in to the IM service with
 * the id and token from the reply. A call request first hits the call endpoint. A CALL_SUCCESS
 * reply sets up video and places a video call, while a CALL_LINE reply stores the record id in
 * Global.recordId for later call and cancel requests. CalleeAckEvent registers or removes a single
 * observer that maps SDK callee events onto CalleeAckQuality codes.
 */
package com.talvovo.vohlibrary.http;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.avchat.video.AVChatVideoCapturerFactory;
import com.talvovo.vohlibrary.bean.req.CallCancelReq;
import com.talvovo.vohlibrary.bean.req.CallReq;
import com.talvovo.vohlibrary.bean.req.LoginReq;
import com.talvovo.vohlibrary.bean.req.RecordListReq;
import com.talvovo.vohlibrary.bean.req.RegisterReq;
import com.talvovo.vohlibrary.bean.resp.CallResp;
import com.talvovo.vohlibrary.bean.resp.LoginResp;
import com.talvovo.vohlibrary.bean.vo.DoCallYxMsg;
import com.talvovo.vohlibrary.http.inteface.CallBackQuality;
import com.talvovo.vohlibrary.http.inteface.CalleeAckListener;
import com.talvovo.vohlibrary.http.inteface.CalleeAckQuality;
import com.talvovo.vohlibrary.http.inteface.ComModelInteface;
import com.talvovo.vohlibrary.http.inteface.OnProcessListener;
import com.talvovo.vohlibrary.http.inteface.ProcessListener;
import com.talvovo.vohlibrary.utils.ComUtils;
import com.talvovo.vohlibrary.utils.LogSetNative;
import com.talvovo.vohlibrary.value.Config;
import com.talvovo.vohlibrary.value.Global;
import com.talvovo.vohlibrary.voh.AVChatKit;

public class ComModel implements ComModelInteface{
    /**
     * Set by CalleeAckEvent; the observer forwards every event to the listener set most recently,
     * so registering again replaces the previous one.
     */
    public CalleeAckListener calleeAckListener;

    /**
     * Two-stage login: the IM login starts only after the HTTP login returns data, and the
     * listener's onDone fires only once the IM login succeeds.
     */
    @Override
    public void loginModel( final Context context,  String account,  String token, final OnProcessListener listener) {
        LoginReq req=new LoginReq();
        req.setAccount(account);
        req.setToken(token);
        PartyHttpTool.postObject(context, Config.KEY_LOGIN, req, new ProcessListener() {
            @Override
            public boolean onDone(String key, String code, String params) {
                // With no data there is no session or IM credentials to continue with, so this is
                // reported as code -1.
                if (params==null || params.equals("")){
                    listener.onError("-1",null);
                }else {
                    LoginResp resp= JSONObject.parseObject(params,LoginResp.class);
                    Log.e("http","session received");
                    // Later BaseReq objects pick the session up from Global when they are
                    // constructed, so requests created before this assignment still carry the old
                    // value.
                    Global.session= resp.getSession();
                    // The IM credentials come from the server reply, not from the account and
                    // token passed in.
                    LoginInfo info=new LoginInfo(resp.getNimId(),resp.getNimToken());
                    RequestCallback<LoginInfo> callback =
                            new RequestCallback<LoginInfo>() {
                                @Override
                                public void onSuccess(LoginInfo param) {
                                    // code here is the HTTP result code captured from the
                                    // enclosing onDone, not anything from the IM SDK.
                                    listener.onDone(code,null);
                                }
                                @Override
                                public void onFailed(int code) {
                                   // IM failure codes are turned into strings so callers receive
                                   // them through the same onError path as HTTP errors.
                                   listener.onError(code+"",null);
                                }
                                @Override
                                public void onException(Throwable exception) {
                                    listener.onError("throwable",exception.getMessage());
                                }
                            };
                    // 执行登陆操作
                    AbortableFuture<LoginInfo> loginRequest = NIMClient.getService(AuthService.class).login(info);
                    // 设置回调
                    loginRequest.setCallback(callback);

                }

                // PartyHttpTool ignores this return value.
                return false;
            }

            @Override
            public boolean onError(String key, String code, String desc) {
                listener.onError(code,desc);
                return false;
            }
        });
    }

    /**
     * Posts account and token to the register endpoint and relays the result unchanged.
     */
    @Override
    @Deprecated
    public void registerModel( final Context context, String account, String token, final OnProcessListener listener) {
        RegisterReq req=new RegisterReq();
        req.setAccount(account);
        req.setToken(token);
        PartyHttpTool.postObject(context, Config.KEY_REGISTER, req, new ProcessListener() {
            @Override
            public boolean onDone(String key, String code, String params) {
                listener.onDone(code,params);
                return false;
            }

            @Override
            public boolean onError(String key, String code, String desc) {
                listener.onError(code,desc);
                return false;
            }
        });
    }

    /**
     * Fetches one page of records and passes the raw data string on for the caller to parse; page
     * 0 is still sent, because "0" is not an empty string to getReq.
     */
    @Override
    public void recordListModel( final Context context,  int page, final OnProcessListener listener) {
        RecordListReq req=new RecordListReq();
        req.setPage(page);
        PartyHttpTool.postObject(context, Config.KEY_RECORD_LIST, req, new ProcessListener() {
            @Override
            public boolean onDone(String key, String code, String params) {
                listener.onDone(code,params);
                return false;
            }

            @Override
            public boolean onError(String key, String code, String desc) {
                listener.onError(code,desc);
                return false;
            }
        });
    }



    /**
     * Sends the given code together with any record id already in Global.recordId; a null record
     * id is simply left out of the parameters and the signature. What happens next depends on the
     * server code handled below.
     */
    @Override
    public void callModel( final Context context, String code, final OnProcessListener listener) {
        CallReq req=new CallReq();
        req.setCode(code);
        req.setRecordId(Global.recordId);
        PartyHttpTool.postObject(context, Config.KEY_CALL, req, new ProcessListener() {
            @Override
            public boolean onDone(String key, String code, final String params) {
                // The code parameter of onDone shadows the method argument, so from here on code
                // is the server result code.
                if (code.equals(CallBackQuality.CALL_SUCCESS)){
                    if (params==null || params.equals("")){
                        listener.onError("-1",null);
                    }else {
                        final CallResp resp=JSONObject.parseObject(params,CallResp.class);
                        final String mbl="手机厂商："+ ComUtils.getDeviceBrand()+",手机型号："+ComUtils.getSystemModel()+",系统版本号："+ ComUtils.getSystemVersion();
                        final String version=ComUtils.getVersionCode(context)+"";
                        // RTC and video are enabled and a capturer is attached before call2; both
                        // failure paths below undo these same steps.
                        AVChatManager.getInstance().enableRtc();
                        AVChatNotifyOption notifyOption = new AVChatNotifyOption();
                        // The extension message sent to the callee carries the app version code,
                        // the record number and the device description built above.
                        DoCallYxMsg msg=new DoCallYxMsg();
                        msg.setVersion(version);
                        // A non-numeric record string makes Integer.valueOf throw here, before any
                        // call is placed.
                        msg.setRecord(Integer.valueOf(resp.getRecord()));
                        msg.setMbl(mbl);
                        notifyOption.extendMessage= JSONObject.toJSONString(msg);
                        notifyOption.forceKeepCalling = false;
                        AVChatManager.getInstance().enableVideo();
                        // The camera capturer is created once and cached in AVChatKit; the failure
                        // paths set it back to null so the next call creates a fresh one.
                        if (AVChatKit.mVideoCapturer == null) {
                            AVChatKit.mVideoCapturer = AVChatVideoCapturerFactory.createCameraCapturer(true);
                            AVChatManager.getInstance().setupVideoCapturer(AVChatKit.mVideoCapturer);
                        }

                        // Places the call to the peer id returned by the server.
                        AVChatManager.getInstance().call2(resp.getNeteaseid(), AVChatType.VIDEO, notifyOption, new AVChatCallback<AVChatData>() {
                            @Override
                            public void onSuccess(AVChatData aVChatData) {
                                // The chat id is kept in Global for this call and is reset to 0
                                // when the call fails.
                                Global.avChatDataId=aVChatData.getChatId();
                                LogSetNative.logInFile("call2:"+aVChatData.getChatId());
                                listener.onError("0","SUCCESS");
                            }

                            @Override
                            public void onFailed(int code) {
                                // Failure clears all call state in Global and tears down video,
                                // RTC and captured-audio playback, so a retry starts from a clean
                                // setup.
                                Global.recordId=null;
                                Global.fnimId=null;
                                Global.avChatDataId=0;
                                AVChatManager.getInstance().stopVideoPreview();
                                AVChatManager.getInstance().disableVideo();
                                AVChatManager.getInstance().disableRtc();
                                AVChatManager.getInstance().stopPlayCapturedAudio();
                                AVChatKit.mVideoCapturer = null;

                                LogSetNative.logInFile("call2:error"+code);
                                listener.onError(code+"","");
                            }

                            @Override
                            public void onException(Throwable throwable) {
                                // Same teardown as onFailed; keep the two in step if either one
                                // changes.
                                Global.recordId=null;
                                Global.fnimId=null;
                                Global.avChatDataId=0;
                                AVChatManager.getInstance().stopVideoPreview();
                                AVChatManager.getInstance().disableVideo();
                                AVChatManager.getInstance().disableRtc();
                                AVChatManager.getInstance().stopPlayCapturedAudio();
                                AVChatKit.mVideoCapturer = null;
                                LogSetNative.logInFile("call2:error"+throwable.getMessage());
                                listener.onError("-1",throwable.getMessage());
                            }
                        });
                    }
                }else {
                    // A CALL_LINE reply carries a record id, which is stored so a later callModel
                    // or callCancelModel can send it.
                    if (code.equals(CallBackQuality.CALL_LINE)){
                        if (params==null || params.equals("")){
                            listener.onError("-1",null);
                            // Returning here skips the onDone below, so an empty CALL_LINE reply
                            // produces only onError.
                            return false;
                        }else {
                            final CallResp resp=JSONObject.parseObject(params,CallResp.class);
                            Global.recordId=resp.getRecord();
                        }
                    }
                    // Other codes that PartyHttpTool sends to onDone for the call endpoint
                    // (CALL_LOGOUT, CALL_WORK_TIME, CALL_BIND_PHONE) arrive with null params and
                    // are passed straight through.
                    listener.onDone(code,params);
                }

                return false;
            }

            @Override
            public boolean onError(String key, String code, String error) {
                listener.onError(code,error);
                return false;
            }
        });
    }

    /**
     * Cancels using Global.recordId; with no stored record id it returns at once and the listener
     * is never called.
     */
    @Override
    public void callCancelModel(final Context context,  final OnProcessListener listener) {
        if (Global.recordId==null || Global.recordId.equals("")){
            return;
        }
        CallCancelReq req=new CallCancelReq();
        req.setRecordId(Global.recordId);
        PartyHttpTool.postObject(context, Config.KEY_CANCEL, req, new ProcessListener() {
            @Override
            public boolean onDone(String key, String code, String params) {
                listener.onDone(code,params);
                return false;
            }

            @Override
            public boolean onError(String key, String code, String desc) {
                listener.onError(code,desc);
                return false;
            }
        });
    }

    /**
     * enabled true registers callAckObserver with the SDK and false removes it; the listener is
     * replaced either way.
     */
    @Override
    public void CalleeAckEvent(boolean enabled, CalleeAckListener listener) {
        calleeAckListener=listener;
        AVChatManager.getInstance().observeCalleeAckNotification(callAckObserver, enabled);

    }

    /**
     * Turns each SDK callee event into a CalleeAckQuality code; any event type not listed here is
     * reported as CALLEE_OTHER.
     */
    Observer<AVChatCalleeAckEvent> callAckObserver = new Observer<AVChatCalleeAckEvent>() {
        @Override
        public void onEvent(AVChatCalleeAckEvent ackInfo) {
            LogSetNative.logInFile("AVChatCalleeAckEvent"+ackInfo.getEvent());
            if (ackInfo.getEvent() == AVChatEventType.CALLEE_ACK_BUSY){
                calleeAckListener.onDone(CalleeAckQuality.CALLEE_ACK_BUSY);
            }else if (ackInfo.getEvent() == AVChatEventType.CALLEE_ACK_REJECT){
                calleeAckListener.onDone(CalleeAckQuality.CALLEE_ACK_REJECT);
            }else if (ackInfo.getEvent() == AVChatEventType.CALLEE_ACK_AGREE){
                calleeAckListener.onDone(CalleeAckQuality.CALLEE_ACK_AGREE);
            }else if (ackInfo.getEvent() == AVChatEventType.CALLEE_ONLINE_CLIENT_ACK_AGREE){
                calleeAckListener.onDone(CalleeAckQuality.CALLEE_ONLINE_CLIENT_ACK_AGREE);
            }else if (ackInfo.getEvent() == AVChatEventType.CALLEE_ONLINE_CLIENT_ACK_REJECT){
                calleeAckListener.onDone(CalleeAckQuality.CALLEE_ONLINE_CLIENT_ACK_REJECT);
            }else if (ackInfo.getEvent()==AVChatEventType.CONTROL_NOTIFICATION){
                calleeAckListener.onDone(CalleeAckQuality.CONTROL_NOTIFICATION);
            }else if (ackInfo.getEvent()==AVChatEventType.PEER_HANG_UP){
                calleeAckListener.onDone(CalleeAckQuality.PEER_HANG_UP);
            }else {
                calleeAckListener.onDone(CalleeAckQuality.CALLEE_OTHER);
            }
        }
    };


}
