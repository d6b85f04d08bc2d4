/*
 * Runs on the given Looper and turns messages into controller actions. Message 4 queues a
 * QueuedTask and registers it as live, 7 stops the engine and clears all controller data, and 8
 * reports an error built from the message bundle and obj.
 */
package com.huawei.hms.signpal.synthesis;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.hms.signpal.SignPalError;

public class SignMessageHandler extends Handler {
    public final SignController controller;

    public SignMessageHandler(SignController controller, Looper mainLooper) {
        super(mainLooper);
        this.controller = controller;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 4:
                Object object = msg.obj;
                // Messages whose obj is not a QueuedTask are ignored.
                if (object instanceof QueuedTask) {
                    QueuedTask qTask = (QueuedTask) object;
                    //记录主事件id
                    controller.pendingQueue.queue.add(qTask);
                    LogUtil.logInfo("SignController", "eventManager size[" + controller.pendingQueue.queue.size() + "]");

                    //记录taskid, 该id下的所有segment被abort后，直接丢弃
                    controller.taskHistory.put(qTask.taskId, qTask.text.length());

                    //打点
                    EventTracker.TrackerHolder.instance.start(qTask.taskId, "/v1/signpal/translate");
                    controller.wakeController();
                }
                break;
            case 7: {
                controller.onlineSynthesizer.stopSynthesis();
                controller.clearData();
                break;
            }
            case 8: {
                Bundle data = msg.getData();
                String taskID = data.getString("taskId");
                String errMsg = data.getString("errMsg");
                int errId = data.getInt("errId");
                // obj is passed on unchanged as the error extension.
                Object extension = msg.obj;
                SignPalError error = new SignPalError.Builder().setErrorId(errId).setErrorMsg(errMsg).setExtension(extension).build();
                controller.callback.onDispatchError(taskID, error);
                break;
            }
            default:
                break;
        }

    }
}
