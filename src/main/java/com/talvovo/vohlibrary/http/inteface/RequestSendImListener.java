/*
 * Send-result callback: success, failure with an integer code, or a thrown exception.
 */
package com.talvovo.vohlibrary.http.inteface;

//发送消息
public interface RequestSendImListener {
    void onSuccess();//发送成功

    void onFailed(int code);

    void onException(Throwable exception);//发送错误
}
