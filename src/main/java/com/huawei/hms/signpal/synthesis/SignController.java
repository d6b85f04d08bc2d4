/*
 * Coordinates sign-language synthesis: tasks waiting in pendingQueue are started one at a time on
 * the online engine. The engine's events and data come back through engineListener as SignParams
 * segments in segmentQueue, and these are handed to the SignCallback in queue order. The
 * ControllerHandler loop on its own Looper thread and the SynthesisWorker loop each take one step
 * at a time under the shared lock, and wait on its condition when idle; wakeController wakes them.
 * taskHistory holds the live task ids: addSegment drops segments whose id is missing, an end
 * segment removes its id, and clearData reports each remaining task as interrupted.
 */
package com.huawei.hms.signpal.synthesis;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.huawei.hms.network.NetworkKit;
import com.huawei.hms.network.httpclient.HttpClient;
import com.huawei.hms.signpal.GeneratorSetting;
import com.huawei.hms.signpal.SignMotionFragment;
import com.huawei.hms.signpal.SignPalError;
import com.huawei.hms.signpal.SignPalWarning;
import com.huawei.hms.signpal.common.agc.SignPalApplication;
import com.huawei.secure.android.common.ssl.SecureSSLSocketFactoryNew;
import com.huawei.secure.android.common.ssl.SecureX509SingleInstance;
import com.huawei.secure.android.common.ssl.hostname.StrictHostnameVerifier;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SignController {
    /**
     * Logs the language list result: code 0 means success and code 1 means failure. Any other code
     * is ignored.
     */
    public static LanguageProvider.LanguageCallback languageListCallback = new LanguageProvider.LanguageCallback() {
        @Override
        public void onResult(int code) {
            if (code == 0) {
                LogUtil.logInfo(TAG, "requestLanguagerList success");
            } else if (1 == code) {
                LogUtil.logError(TAG, "requestLanguageList fail, begin to load sp or local data");
            }
        }
    };
    private static final String TAG = "SignController";
    /**
     * Maps each live task id to its text length; SignMessageHandler adds the entry when a task is
     * queued. Membership decides whether addSegment keeps a segment and whether data reaches the
     * callback. An end segment or clearData removes entries.
     */
    public final Map<String, Integer> taskHistory = new HashMap<>();
    /**
     * 非线程安全，该状态由controller thread线程管理
     */
    public volatile boolean running = false;
    /**
     * Once true, both controller loops stop, wakeController posts no message and rejectIfShutdown
     * refuses new work.
     */
    public volatile boolean shutdown = false;
    /**
     * While true, hasPendingSegments reports false, so queued segments wait.
     */
    public volatile boolean paused = false;
    /**
     * Only read for log lines in this class.
     */
    public boolean dataDrain = true;
    /**
     * True while no request is in flight. onSynthesisStart clears it, and onEngineError or
     * onDispatchSynthesisEnd sets it again. isReadyToStartSynthesis needs it true, which keeps
     * starts to one task at a time.
     */
    public boolean engineFree = true;
    /**
     * wakeController signals the condition only while this is false, reading it under the lock.
     * The controller sets it false before each await and true after.
     */
    public boolean awaiting = false;
    /**
     * Tasks waiting for the engine: SignMessageHandler adds them and startSynthesis polls the
     * head.
     */
    public PendingQueue pendingQueue;
    public GeneratorSetting generatorSetting;
    /**
     * A concurrent queue, so engine callbacks can offer segments while a controller loop polls
     * them one per step.
     */
    public volatile Queue<SignParams> segmentQueue = new ConcurrentLinkedQueue<>();
    public SignCallback callback;
    /**
     * Engine error code to SignPalError id, used by onEngineError; codes missing from it fall back
     * to 10004 or 10099.
     */
    public Map<Integer, Integer> errorCodeMap = new HashMap<>();
    public HandlerThread handlerThread = null;
    public Handler handler = null;
    public ControllerThread controllerThread;
    public OnlineSynthesisEngine onlineSynthesizer;
    public SynthesisWorker worker;
    /**
     * The lock is shared by the ControllerHandler loop, the SynthesisWorker loop and
     * wakeController; each controller step runs while holding it.
     */
    public Lock lock = new ReentrantLock();
    public Condition condition = lock.newCondition();
    /**
     * Turns engine callbacks into segments or direct callbacks. Start, range and end events become
     * marker segments with empty arrays, so they pass through segmentQueue in order with the same
     * task's data segments.
     */
    public SynthesisListener engineListener = new SynthesisListener() {
        @Override
        public void onEvent(String taskID, int eventType, Bundle bundle) {
            switch (eventType) {
                // Event 0: a marker with start set; processNextSegment only reports it to the
                // event tracker.
                case 0: {
                    //<start> 接收事件
                    LogUtil.logInfo(TAG, "Receive START taskId [" + taskID + "]");

                    SignParams.Builder builder = new SignParams.Builder();
                    builder.taskId = taskID;
                    SignParams.Builder task = builder.setMotionData(new byte[0]).setFaceData(new byte[0]).setDigest(new byte[0]);
                    task.start = true;
                    addSegment(task.build());
                    break;
                }
                // Event 2: a marker carrying startIndex and endIndex. processNextSegment polls it
                // but dispatches nothing for it.
                case 2: {
                    //<mark> 接收事件
                    int startIndex = bundle.getInt("startIndex");
                    int endIndex = bundle.getInt("endIndex");
                    LogUtil.logInfo(TAG, "Receive RANGE_START [" + taskID + "] setRangeStartIndex[" + startIndex + "] setRangeLen[" + endIndex + "]");

                    SignParams.Builder builder = new SignParams.Builder();
                    builder.taskId = taskID;
                    SignParams.Builder task = builder.setMotionData(new byte[0]).setFaceData(new byte[0]).setDigest(new byte[0]);
                    task.range = true;
                    task.rangeStartIndex = startIndex;
                    task.rangeEndIndex = endIndex;
                    addSegment(task.build());
                    break;
                }
                // Event 1: endCode is -1 when interrupted and 1 otherwise. processNextSegment
                // treats either value as the task's end.
                case 1: {
                    //<end> 接收事件
                    boolean interrupted = bundle.getBoolean("interrupted");
                    LogUtil.logInfo(TAG, "Receive END taskId [" + taskID + "] interrupted [" + interrupted + "]");
                    int errorCode = interrupted ? -1 : 1;

                    SignParams.Builder builder = new SignParams.Builder();
                    builder.taskId = taskID;
                    SignParams.Builder task = builder.setMotionData(new byte[0]).setFaceData(new byte[0]).setDigest(new byte[0]);
                    task.endCode = errorCode;
                    addSegment(task.build());
                    break;
                }
                default:
                    break;
            }
        }


        @Override
        public void onEngineError(String taskID, int errorCode, String errorMsg) {
            LogUtil.logPlaceholder(TAG, "Receive engine error taskId[" + taskID + "] errorCode[" + errorCode +
                    "] errorMsg[" + errorMsg + "]");
            // The engine is freed first, so the next queued task can start even though this one
            // failed.
            setEngineFree(true);
            int errId;
            // Example: code 2003 with no map entry gives 10004, because its digits start with "2";
            // code 503 gives 10099.
            if (errorCodeMap.containsKey(errorCode)) {
                errId = errorCodeMap.get(errorCode);
            } else {
                if (String.valueOf(errorCode).startsWith("2")) {
                    errId = 10004;
                } else {
                    errId = 10099;
                }
            }
            // Codes below 200 get a leading zero: 50 becomes "050", while 404 stays "404".
            String extension = errorCode >= 200 ? String.valueOf(errorCode) : "0" + errorCode;
            SignPalError error = new SignPalError.Builder()
                    .setErrorId(errId)
                    .setErrorMsg(errorMsg)
                    .setExtension(extension)
                    .build();
            callback.onDispatchError(taskID, error);
            //接收引擎回调事件执行<end>处理
            Bundle bundle = new Bundle();
            // The interrupted end runs through the normal path: an endCode -1 segment is queued
            // behind the task's earlier segments. That completes the task in order, as long as its
            // id is still in taskHistory.
            bundle.putBoolean("interrupted", true);
            onEvent(taskID, 1, bundle);
        }

        @Override
        public void onSynthesisStart(String taskID) {
            callback.onDispatchSynthesisStart(taskID);
            // The engine counts as busy from here until onEngineError or onDispatchSynthesisEnd
            // frees it.
            setEngineFree(false);
        }

        // The request is over (or stopped), so the next queued task may start. The caller hears
        // of the end through the end segment.
        @Override
        public void onDispatchSynthesisEnd(String taskID) {
            setEngineFree(true);
        }

        @Override
        public void onEngineWarn(String taskID, SignPalWarning warning) {
            // Warnings skip segmentQueue and reach the callback at once, on the thread that raised
            // them.
            callback.onDispatchWarn(taskID, warning);
        }

        @Override
        public void onSegment(SignParams signSegment) {
            // Data segments go through addSegment, which drops them once their task is no longer
            // live.
            addSegment(signSegment);
        }
    };

    /**
     * The engine listener is not attached here; prepare must run before engine events reach this
     * controller.
     */
    public SignController(SignCallback callback, GeneratorSetting setting) {
        this.init(callback, setting);
    }

    /**
     * Runs under the lock from a controller loop. It polls the head task, reports onDispatchStart,
     * and marks the engine busy through the listener's onSynthesisStart. It then builds an HTTP
     * client for the task and submits an engine SynthesisTask to the shared executor. It does
     * nothing when the controller is not running or no task waits.
     */
    private void startSynthesis() {
        if (!running) {
            return;
        }
        QueuedTask qTask;
        if (pendingQueue.queue.isEmpty()) {
            qTask = null;
        } else {
            qTask = pendingQueue.queue.poll();
        }
        if (qTask == null) {
            return;
        }
        callback.onDispatchStart(qTask.taskId);
        OnlineSynthesisEngine engine = onlineSynthesizer;
        LogUtil.logPlaceholder("SynthesisEngine", "startSignSynthesis|event=" + qTask);
        SynthesisListener listener = engine.listener;
        // With no listener attached (before prepare or after release), engineFree is not cleared
        // for this task.
        if (listener != null) {
            listener.onSynthesisStart(qTask.taskId);
        }
        SynthesisRequest request = new SynthesisRequest(qTask.text, qTask.language, qTask.options, qTask.extras);
        Context appContext = SignPalApplication.getInstance().getAppContext();
        NetworkKit.getInstance().initConnectionPool(4, 1L, TimeUnit.SECONDS);
        HttpClient.Builder builder = new HttpClient.Builder();
        // If the secure socket factory cannot be built, the error is only logged. builder keeps
        // its earlier value, so the client is built without that factory and interceptor.
        try {
            builder = builder.sslSocketFactory(SecureSSLSocketFactoryNew.getInstance(appContext),
                    SecureX509SingleInstance.getInstance(appContext)).addNetworkInterceptor(new HttpUtils.IoExceptionInterceptor());
        } catch (IllegalAccessException | GeneralSecurityException | IOException e) {
            LogUtil.logError("HttpUtils", "http client builder init error");
        }
        HttpClient client = builder.hostnameVerifier(new StrictHostnameVerifier()).connectTimeout(15000)
                .callTimeout(15000).readTimeout(15000).build();
        // The client is stored per task id in engine.tasks, under that map's own monitor.
        synchronized (engine.tasks) {
            engine.tasks.put(qTask.taskId, client);
        }
        OnlineSynthesisEngine.SynthesisTask runnable = engine.new SynthesisTask(client, qTask, request);
        TaskExecutor threadPool = TaskExecutor.ExecutorHolder.instance;
        // A shut-down executor is replaced by a new cached pool, so this submission still runs.
        if (threadPool.executor.isShutdown()) {
            threadPool.executor = Executors.newCachedThreadPool(new TaskExecutor.ThreadNamingFactory());
        }
        threadPool.executor.execute(runnable);
        Bundle bundle = new Bundle();
        bundle.putString("language", qTask.language);
        bundle.putInt("textLen", qTask.text.length());
        // Tracker event 0 records the language and text length when the request starts.
        EventTracker.TrackerHolder.instance.update(qTask.taskId, 0, bundle);
    }

    /**
     * Delivers at most one segment per call, under the lock. An end segment completes a live task
     * and removes its id. A start segment is only tracked. A data segment of a live task reaches
     * onDispatchSignDataAvailable while running; otherwise the task is reported complete. A range
     * segment is polled and produces no callback.
     */
    private void processNextSegment() {
        boolean hasSegment = hasPendingSegments();
        if (!hasSegment) {
            return;
        }
        String logMsg = "isDataDrain=" + dataDrain + "; isEngineFree=" + engineFree;
        LogUtil.logPlaceholder(TAG, logMsg);

        // poll can still return null, because clearData can empty the queue without taking the
        // lock.
        SignParams paramSegment = segmentQueue.poll();
        if (paramSegment != null) {
            String taskId = paramSegment.taskId;
            // endCode 1 or -1 marks an end segment, whether interrupted or not.
            boolean isEnd = paramSegment.endCode == 1 || paramSegment.endCode == -1;
            if (isEnd) {
                // An end for an id no longer in taskHistory is dropped without a callback.
                if (taskHistory.containsKey(taskId)) {
                    LogUtil.logInfo(TAG, "TaskId:" + taskId + "is Exist");
                    synchronized (taskHistory) {
                        callback.onDispatchSynthesisComplete(taskId, paramSegment.isEndInterrupted());
                        String msg = "processSegment one signSegment.isEndInterrupted(): " + paramSegment.isEndInterrupted();
                        LogUtil.logInfo(TAG, msg);
                        // Once the id is removed, addSegment drops any later segments of this
                        // task.
                        taskHistory.remove(taskId);
                    }

                }
            } else if (paramSegment.start) {
                Bundle bundle = new Bundle();
                EventTracker.TrackerHolder.instance.update(taskId, 3, bundle);
            } else if (!paramSegment.range) {
                if (taskHistory.containsKey(taskId) && running) {
                    // The arrays are cloned, so the fragment shares no buffers with the queued
                    // segment.
                    SignMotionFragment signMotionFragment = new SignMotionFragment.Builder()
                            .setSignMotionByte(paramSegment.motionData.clone())
                            .setFPS(paramSegment.fps)
                            .setFrameCount(paramSegment.frameCount)
                            .setEmotionBytes(paramSegment.emotionData.clone())
                            .setFaceDateBytes(paramSegment.faceData.clone()).build();
                    // The pair holds (rangeStartIndex, rangeEndIndex).
                    Pair<Integer, Integer> range = new Pair<>(paramSegment.rangeStartIndex, paramSegment.rangeEndIndex);
                    Bundle bundle = new Bundle();
                    bundle.putInt("totalFrameCount", paramSegment.totalFrameCount);
                    callback.onDispatchSignDataAvailable(taskId, signMotionFragment, range, bundle);
                } else {
                    // Reached when the task was cleared or the controller stopped; it reports
                    // completion with the segment's interrupted flag instead of data.
                    LogUtil.logInfo(TAG, "The Task " + taskId + " to be processed has been canceled!");
                    callback.onDispatchSynthesisComplete(taskId, paramSegment.isEndInterrupted());
                }
            }
        }
    }

    /**
     * Every engine segment enters here, on the thread the engine calls from. Segments of unknown
     * ids are dropped; the rest are queued and the controller is woken.
     */
    private void addSegment(SignParams signSegment) {
        String taskId = signSegment.taskId;
        if (!taskHistory.containsKey(taskId)) {
            String msg = "addSegment Task " + taskId + " has been clear, no need add segment";
            LogUtil.logPlaceholder(TAG, msg);
            return;
        }

        boolean result = segmentQueue.offer(signSegment);
        String msg = "queueOfDataSegment size: " + segmentQueue.size() + ", isSuccess = " + result;
        LogUtil.logPlaceholder(TAG, msg);
        wakeController();
    }

    /**
     * Marks the controller running and queues message 2 on the ControllerHandler when one exists.
     * It posts only if no message 2 is already waiting. It then signals the condition, so a loop
     * parked in await wakes up.
     */
    public final void wakeController() {
        running = true;
        if (controllerThread != null) {
            try {
                // Waiting on the latch makes sure controllerThread.handler is set before it is
                // read; this blocks until ControllerThread has run.
                controllerThread.readyLatch.await();
            } catch (InterruptedException e) {
                LogUtil.logInfo(TAG, "Exception:" + e.getMessage());
            }
            Handler controllerHandler;
            // After shutdown no message is posted, and only the condition is signalled.
            if (shutdown) {
                controllerHandler = null;
            } else {
                controllerHandler = controllerThread.handler;
            }
            if (controllerHandler != null && !controllerHandler.hasMessages(2)) {
                controllerHandler.sendEmptyMessage(2);
            }
        }

        LogUtil.logPlaceholder(TAG, "notifyStartThread");
        lock.lock();
        try {
            // Read under the lock: the controller either still has its check ahead or is waiting.
            if (!awaiting) {
                condition.signal();
            }
        } finally {
            lock.unlock();
        }

    }

    /**
     * Starts NetworkKit asynchronously and keeps the callback. It builds settings starting from
     * language CN_CSL, then attaches the caller's setting, and creates the engine and pending
     * queue.
     */
    public final void init(SignCallback callback, GeneratorSetting setting) {
        NetworkKit.init(SignPalApplication.getInstance().getAppContext(), new NetworkKit.Callback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    LogUtil.logInfo(TAG, "Networkkit init success");
                } else {
                    LogUtil.logInfo(TAG, "Networkkit init failed");
                }
            }
        });
        this.callback = callback;
        this.generatorSetting = new GeneratorSetting().setLanguage("CN_CSL");
        this.generatorSetting.attach(setting);

        //在线引擎
        onlineSynthesizer = new OnlineSynthesisEngine();
        pendingQueue = new PendingQueue();
    }

    private boolean hasPendingSegments() {
        // Segments are held back while paused, even if the queue holds some.
        return !segmentQueue.isEmpty() && !paused;
    }

    /**
     * True only when a task waits and the engine is free. An empty queue returns false early, with
     * a log line.
     */
    private boolean isReadyToStartSynthesis() {
        String logMsg = "isDataDrain=" + dataDrain + " ; hasNextEvent[" + pendingQueue.queue.size() + "]; isEngineFree=" + engineFree;
        LogUtil.logPlaceholder(TAG, logMsg);
        QueuedTask head = pendingQueue.queue.isEmpty() ? null : pendingQueue.queue.peek();
        if (head == null) {
            LogUtil.logInfo(TAG, "isReadyToStartSynthesis(), head is null");
            return false;
        }
        return !pendingQueue.queue.isEmpty() && engineFree;
    }

    private void setEngineFree(boolean state) {
        engineFree = state;
    }

    /**
     * Clears running first, so a ControllerHandler loop breaks after its next wake. It then drops
     * waiting tasks and segments. Each task still in taskHistory gets onDispatchSynthesisComplete
     * with interrupted set to true before the map is cleared.
     */
    public final void clearData() {
        running = false;
        int eventSize = pendingQueue.queue.size();
        pendingQueue.queue.clear();
        String logMsg = "Data clear eventManager[" + eventSize + "] taskHistory[" + taskHistory.size() + "]";
        LogUtil.logInfo(TAG, logMsg);
        //segmentQueue队列直接清理
        segmentQueue.clear();
        synchronized (taskHistory) {
            Iterator<String> it = taskHistory.keySet().iterator();
            while (it.hasNext()) {
                String taskID = it.next();
                LogUtil.logInfo(TAG, "clearData():");
                callback.onDispatchSynthesisComplete(taskID, true);
            }
            taskHistory.clear();
        }

    }

    /**
     * Returns true when not shut down, so the caller may go on. When shut down, it reports error
     * 10004 for the task and returns false.
     */
    public final boolean rejectIfShutdown(String taskID) {
        if (!shutdown) {
            return true;
        }
        SignPalError error = new SignPalError.Builder()
                .setErrorId(10004)
                .setErrorMsg("The engine has been shutdown.")
                .build();
        callback.onDispatchError(taskID, error);
        return false;
    }

    public final boolean isFlushMode(int mode) {
        // Tests bit 0: mode 1 or 3 gives true, and mode 2 gives false.
        return (mode & 1) == 1;
    }

    /**
     * Attaches the controller to the engine, so engine events, segments and errors reach it.
     */
    public final void prepare() {
        onlineSynthesizer.listener = engineListener;
    }

    /**
     * Stops the engine, drops all tasks and segments and detaches from the engine.
     */
    public final void release() {
        // The engine is stopped first, then clearData completes each live task. Any engine event
        // arriving before the detach is dropped by addSegment, because taskHistory is by then
        // empty.
        onlineSynthesizer.stopSynthesis();
        clearData();
        onlineSynthesizer.listener = null;
    }

    /**
     * The controller loop, run on the shared executor from construction until shutdown. One step per
     * pass under the lock: start the next task or hand out the next segment, else wait on the
     * condition (at most 100 ms, so a wake that comes between the check and the wait is not lost).
     */
    public class SynthesisWorker implements Runnable {
        @Override
        public void run() {
            while (!shutdown) {
                lock.lock();
                try {
                    // Starting a waiting task takes priority over handing out segments.
                    if (running && !pendingQueue.queue.isEmpty() && isReadyToStartSynthesis()) {
                        startSynthesis();
                    } else if (running && hasPendingSegments()) {
                        processNextSegment();
                    } else {
                        awaiting = false;
                        condition.await(100, TimeUnit.MILLISECONDS);
                        awaiting = true;
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only logged, and the loop goes on until shutdown.
                    LogUtil.logInfo(TAG, "SynthesisWorker interrupted");
                } finally {
                    lock.unlock();
                }
            }
            LogUtil.logInfo(TAG, "SynthesisWorker run over");
        }
    }


    /**
     * The body of a thread that owns a Looper with the ControllerHandler on it. readyLatch opens
     * once the handler exists, and wakeController waits for that.
     */
    public class ControllerThread implements Runnable {

        public final CountDownLatch readyLatch = new CountDownLatch(1);
        public ControllerHandler handler;

        @Override
        public void run() {
            Looper.prepare();
            handler = new ControllerHandler();
            readyLatch.countDown();
            // loop blocks this thread until ControllerHandler quits the Looper on shutdown.
            Looper.loop();
        }

    }

    /**
     * On message 2 it runs the controller loop on the Looper thread until running is cleared or
     * shutdown is set; other messages are ignored. Each pass starts one task or delivers one
     * segment, then releases the lock.
     */
    public class ControllerHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            LogUtil.logInfo(TAG, "ControllerHandler handleMessage: " + msg.what);
            if (msg.what != 2) {
                return;
            }
            while (running && !shutdown) {
                lock.lock();
                try {
                    // This wait has no timeout, so only a signal ends it. Interrupts are
                    // swallowed, and the conditions are checked again.
                    while (!isReadyToStartSynthesis() && !hasPendingSegments() && !shutdown) {
                        try {
                            awaiting = false;
                            condition.await();//此时不再使用cpu资源，等待唤醒
                            awaiting = true;
                        } catch (InterruptedException e) {
                        }
                    }
                    // Rechecked after waking, so clearData ends the loop.
                    if (!running) {
                        break;
                    } else if (isReadyToStartSynthesis()) {
                        startSynthesis();
                    } else if (hasPendingSegments()) {
                        processNextSegment();//controller thread执行
                    } else {
                        LogUtil.logError(TAG, "It should never go here!!");
                    }
                } finally {
                    lock.unlock();
                }
            }
            LogUtil.logInfo(TAG, "ControllerHandler run over");
            // Quitting ends ControllerThread.run. After clearData the Looper stays alive for the
            // next message 2.
            if (shutdown) {
                Looper.myLooper().quit();
            }
        }
    }

    /**
     * Reports to the controller's owner. These are called directly on the thread that triggers
     * them, not posted to any particular thread.
     */
    public interface SignCallback {
        void onDispatchStart(String taskID);

        void onDispatchSynthesisStart(String taskID);

        void onDispatchSignDataAvailable(String taskID, SignMotionFragment fragment, Pair<Integer, Integer> range, Bundle bundle);

        void onDispatchWarn(String taskID, SignPalWarning warning);

        void onDispatchSynthesisEnd(String taskID);

        void onDispatchSynthesisComplete(String taskID, boolean isInterrupt);

        void onDispatchError(String taskID, SignPalError error);
    }
}
