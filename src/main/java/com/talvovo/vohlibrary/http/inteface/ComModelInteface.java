package com.talvovo.vohlibrary.http.inteface;

import android.content.Context;

public interface ComModelInteface {
    /**
     * 注册
     *
     * @param activity
     * @param account
     * @param token
     * @param listener
     */
    @Deprecated
    void registerModel(Context activity, String account, String token, OnProcessListener listener);

    /**
     * 登入
     *  @param activity
     * @param account
     * @param token
     * @param listener
     */
    void loginModel(Context activity, String account, String token, OnProcessListener listener);

    /**
     * 会话记录列表
     *  @param activity
     * @param page
     * @param listener
     */
    void recordListModel(Context activity, int page, OnProcessListener listener);
    /**
     * 呼叫
     *  @param activity 当前页面
     * @param calleeMobile 受话人ID
     * @param listener
     * */
    void callModel(Context activity, String calleeMobile, OnProcessListener listener);
    /**
     * 取消会话
     *  @param activity 当前页面
     * @param listener
     * */
    void callCancelModel(Context activity, OnProcessListener listener);

    /**
     * The capitalised name differs from the other methods. The boolean registers (true) or
     * unregisters (false) the callee-ack observer. The result comes back through
     * CalleeAckListener, not OnProcessListener.
     */
    void CalleeAckEvent(boolean enabled, CalleeAckListener listener);

}
