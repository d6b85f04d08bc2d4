/*
 * Public entry point that turns text into sign-motion tasks: the constructor builds a
 * SignController, and startup() wires in its callback, error-code map, language-list request,
 * worker and message handler. text2SignMotion validates input, makes a task id and posts messages
 * to the controller's handler (4 carries a QueuedTask, 7 is the message stop() also posts, 8
 * carries an error bundle), so task work runs on the handler's thread and the worker. Results
 * return through the anonymous SignCallback, which logs, updates EventTracker and forwards to the
 * GeneratorCallback given to setCallback. shutdown() tears down the handler thread, executor and
 * worker.
 */
package com.huawei.hms.signpal;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.huawei.hms.framework.network.grs.GrsApp;
import com.huawei.hms.network.NetworkKit;
import com.huawei.hms.network.httpclient.HttpClient;
import com.huawei.hms.signpal.common.agc.SignPalApplication;
import com.huawei.hms.signpal.synthesis.EventTracker;
import com.huawei.hms.signpal.synthesis.TaskExecutor;
import com.huawei.hms.signpal.synthesis.LanguageListCallback;
import com.huawei.hms.signpal.synthesis.LanguageProvider;
import com.huawei.hms.signpal.synthesis.LogUtil;
import com.huawei.hms.signpal.synthesis.SignPalUtils;
import com.huawei.hms.signpal.synthesis.HaLogProvider;
import com.huawei.hms.signpal.synthesis.SignController;
import com.huawei.hms.signpal.synthesis.SignMessageHandler;
import com.huawei.hms.signpal.synthesis.QueuedTask;
import com.huawei.hms.signpal.synthesis.HttpUtils;
import com.huawei.secure.android.common.ssl.SecureSSLSocketFactoryNew;
import com.huawei.secure.android.common.ssl.SecureX509SingleInstance;
import com.huawei.secure.android.common.ssl.hostname.StrictHostnameVerifier;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class SignGenerator {
    public static final String TAG = "SignGenerator";
    public static final int TEXT_UPPER_LIMIT = 5000;
    /**
     * Null until setCallback is called. The validation error paths in text2SignMotion and
     * updateSetting call it without a null check, so a listener must be set before calling them.
     */
    public GeneratorCallback mOnProgressListener;
    /**
     * Created in the constructor; startup() then gives it its handler, worker and callback, and
     * every public method here reads it.
     */
    public SignController mSynthesisController;
    /**
     * Each method acts only when a listener is set and the id is non-null. It logs the event and,
     * for most events, also records an EventTracker update for that id.
     */
    public SignController.SignCallback callback = new SignController.SignCallback() {

        @Override
        public void onDispatchStart(String id) {
            if (SignGenerator.this.mOnProgressListener != null && id != null) {
                LogUtil.logInfo(SignGenerator.TAG, "CALLBACK:[" + id + "] onDispatchStart;");
                SignGenerator.this.mOnProgressListener.onEvent(id, GeneratorConstants.EVENT_START, null);
            }
        }

        @Override
        public void onDispatchSynthesisStart(String id) {
            if (SignGenerator.this.mOnProgressListener != null && id != null) {
                LogUtil.logInfo(SignGenerator.TAG, "CALLBACK:[" + id + "] onDispatchSynthesisStart");
                SignGenerator.this.mOnProgressListener.onEvent(id, GeneratorConstants.EVENT_DOWNLOADING, null);
                Bundle bundle = new Bundle();
                EventTracker.TrackerHolder.instance.update(id, 1, bundle);
            }
        }

        @Override
        public void onDispatchSignDataAvailable(String id, SignMotionFragment fragment, Pair<Integer, Integer> range, Bundle bundle) {
            if (SignGenerator.this.mOnProgressListener != null && id != null) {
                // fragment and range are dereferenced for the log, so the controller must pass
                // them non-null.
                LogUtil.logInfo(SignGenerator.TAG, "CALLBACK:[" + id + "] onSignDataAvailable" + ", data[" + fragment.getSignMotionDataMap().size() + "]" + ",textStart[" + range.first + "]" + ", textEnd[" + range.second + "]");
                // The tracker gets a separate Bundle holding the same entries, so whatever it adds
                // to its copy does not appear in the Bundle handed to the listener.
                Bundle dataToEngine = new Bundle();
                dataToEngine.putAll(bundle);
                EventTracker.TrackerHolder.instance.update(id, 4, dataToEngine);
                SignGenerator.this.mOnProgressListener.onSignDataAvailable(id, fragment, range, bundle);
            }
        }

        @Override
        public void onDispatchSynthesisEnd(String id) {
            if (SignGenerator.this.mOnProgressListener != null && id != null) {
                LogUtil.logInfo(SignGenerator.TAG, "CALLBACK:[" + id + "] onDispatchSynthesisEnd");
                SignGenerator.this.mOnProgressListener.onEvent(id, GeneratorConstants.EVENT_DOWNLOADING, null);
            }
        }

        @Override
        public void onDispatchSynthesisComplete(String id, boolean interrupted) {
            if (SignGenerator.this.mOnProgressListener != null && id != null) {
                // The listener receives the flag under the "interrupted" key, and the tracker
                // receives the inverse as isSuccess; for example, interrupted=false gives
                // isSuccess=true.
                Bundle bundle = new Bundle();
                bundle.putBoolean(GeneratorConstants.EVENT_STOP_INTERRUPTED, interrupted);
                LogUtil.logInfo(SignGenerator.TAG, "CALLBACK:[" + id + "] onDispatchSynthesisComplete; interrupted[" + interrupted + "]");
                SignGenerator.this.mOnProgressListener.onEvent(id, GeneratorConstants.EVENT_STOP, bundle);
                Bundle eventData = new Bundle();
                eventData.putBoolean("isSuccess", !interrupted);
                EventTracker eventTracker = EventTracker.TrackerHolder.instance;
                eventTracker.update(id, 2, eventData);
                EventTracker.TrackerHolder.instance.update(id, 6, eventData);
                // stop(id) comes after both updates so that they are recorded before tracking for
                // this id ends.
                EventTracker.TrackerHolder.instance.stop(id);
            }
        }

        // Sends the listener the same EVENT_STOP bundle shape as onDispatchSynthesisComplete, but
        // records only one tracker update and does not stop tracking for the id.
        public void onDispatchStop(String id, boolean isUserStop) {
            if (SignGenerator.this.mOnProgressListener != null && id != null) {
                Bundle bundle = new Bundle();
                bundle.putBoolean(GeneratorConstants.EVENT_STOP_INTERRUPTED, isUserStop);
                LogUtil.logInfo(SignGenerator.TAG, "CALLBACK:[" + id + "] onDispatchStop; interrupted[" + isUserStop + "]");
                SignGenerator.this.mOnProgressListener.onEvent(id, GeneratorConstants.EVENT_STOP, bundle);
                Bundle eventData = new Bundle();
                eventData.putBoolean("isInterrupt", !isUserStop);
                EventTracker.TrackerHolder.instance.update(id, 7, eventData);
            }
        }

        @Override
        public void onDispatchWarn(String id, SignPalWarning warning) {
            if (SignGenerator.this.mOnProgressListener != null && id != null) {
                LogUtil.logInfo(SignGenerator.TAG, "CALLBACK:[" + id + "] onDispatchWarn[" + warning + "];");
                Bundle bundle = new Bundle();
                bundle.putBoolean("isSmooth", false);
                EventTracker.TrackerHolder.instance.update(id, 5, bundle);
                SignGenerator.this.mOnProgressListener.onWarning(id, warning);
            }
        }

        @Override
        public void onDispatchError(String id, SignPalError error) {
            if (SignGenerator.this.mOnProgressListener != null && id != null) {
                // error is dereferenced here, so the controller must pass it non-null.
                LogUtil.logInfo(SignGenerator.TAG, "CALLBACK:[" + id + "] onDispatchError[" + error.getErrorId() + "] ;");
                SignGenerator.this.mOnProgressListener.onError(id, error);
                Bundle bundle = new Bundle();
                bundle.putString("errCode", String.valueOf(error.getErrorId()));
                EventTracker.TrackerHolder.instance.update(id, 8, bundle);
            }
        }

        // Only logs; the range is not forwarded to the listener.
        public void onDispatchRangeStart(String id, int rangStart, int rangEnd) {
            if (SignGenerator.this.mOnProgressListener != null && id != null) {
                LogUtil.logInfo(SignGenerator.TAG, "CALLBACK:[" + id + "] onDispatchRangestart[" + rangStart + "," + rangEnd + "];");
            }
        }
    };

    /**
     * Reads the provider's cached language JSON, falling back to a one-element array holding
     * CN_CSL when the cache is empty, then parses it into a Set. The result is a fresh list in the
     * Set's iteration order. It throws NullPointerException if the controller is null.
     */
    public List<String> getLanguageSupport() {
        Objects.requireNonNull(this.mSynthesisController);
        LanguageProvider languageProvider = LanguageProvider.ProviderHolder.instance;
        String json = languageProvider.getCachedJson();
        JSONArray tempArray;
        if (!TextUtils.isEmpty(json)) {
            tempArray = SignPalUtils.parseJsonArray(json);
        } else {
            tempArray = SignPalUtils.parseJsonArray("[\"CN_CSL\"]");
        }
        Set<String> langList = languageProvider.parseLanguages(tempArray);
        return new ArrayList<>(langList);
    }

    /**
     * Returns LANGUAGE_AVAILABLE only when the cached list holds an exact, case-sensitive match
     * for language. With no fallback list here, an empty cache never yields AVAILABLE, even for
     * CN_CSL.
     */
    public int isLanguageAvailable(String language) {
        Objects.requireNonNull(this.mSynthesisController);
        LanguageProvider languageProvider = LanguageProvider.ProviderHolder.instance;
        String json = languageProvider.getCachedJson();
        JSONArray tempArray = SignPalUtils.parseJsonArray(json);
        if (!TextUtils.isEmpty(json)) {
            Iterator<String> it = languageProvider.parseLanguages(tempArray).iterator();
            while (it.hasNext()) {
                if (TextUtils.equals(language, it.next())) {
                    return GeneratorConstants.LANGUAGE_AVAILABLE;
                }
            }
            return languageProvider.loading ? GeneratorConstants.LANGUAGE_NOT_SUPPORT : GeneratorConstants.LANGUAGE_UPDATING;
        }
        return languageProvider.loading ? GeneratorConstants.LANGUAGE_NOT_SUPPORT : GeneratorConstants.LANGUAGE_UPDATING;
    }

    /**
     * startup() finishes before the constructor returns, so the handler and worker exist before
     * any public method can be called.
     */
    public SignGenerator(GeneratorSetting setting) {
        LogUtil.logInfo(TAG, "API:create instance [" + this + "] Version:[1.5.0.300]");
        this.mSynthesisController = new SignController(this.callback, setting);
        startup();
    }

    public void setCallback(GeneratorCallback callback) {
        this.mOnProgressListener = callback;
    }

    /**
     * setting must be non-null because getLanguage is called on it. The merge goes into the
     * controller's shared GeneratorSetting, so it affects only tasks created afterwards, since
     * each task copies its values when text2SignMotion builds it.
     */
    public void updateSetting(GeneratorSetting setting) {
        if (TextUtils.isEmpty(setting.getLanguage())) {
            SignPalError error = new SignPalError.Builder().setErrorId(10002).setErrorMsg("the language setting is illegal").build();
            this.mOnProgressListener.onError("", error);
        }
        LogUtil.logInfo(TAG, "[" + this + "] API:updateConfig " + setting);
        SignController controller = this.mSynthesisController;
        Objects.requireNonNull(controller);
        controller.generatorSetting.attach(setting);
    }

    /**
     * Checks run in order: country code, empty text, then length. Each failure reports an error
     * with an empty task id and returns "", so no task is created.
     */
    public String text2SignMotion(String text, int mode) {
        // Proceeds only when the issue country code for the app context equals "CN".
        if (!GrsApp.getInstance().getIssueCountryCode(SignPalApplication.getInstance().getAppContext()).equals("CN")) {
            SignPalError error = new SignPalError.Builder().setErrorId(10002).setErrorMsg("Signpalkit can be used only in China. Please check the countryCode in the log.").build();
            this.mOnProgressListener.onError("", error);
            return "";
        } else if (TextUtils.isEmpty(text)) {
            SignPalError error = new SignPalError.Builder().setErrorId(10001).setErrorMsg("the input text is empty or null").build();
            this.mOnProgressListener.onError("", error);
            return "";
        } else if (text.length() > TEXT_UPPER_LIMIT) {
            SignPalError error = new SignPalError.Builder().setErrorId(10002).setErrorMsg("the input text is too long.").build();
            this.mOnProgressListener.onError("", error);
            return "";
        } else {
            LogUtil.logInfo(TAG, "[" + this + "] API:text2SignMotion text[" + text.length() + "] | Mode[" + mode + "]");
            SignController controller = this.mSynthesisController;
            Objects.requireNonNull(controller);
            // Task id: current time in milliseconds followed by three random digits
            StringBuilder idBuilder = new StringBuilder().append(System.currentTimeMillis());
            // Capacity 3 holds the random digits. If no SecureRandom algorithm is available, the
            // catch leaves this empty and the id is just the timestamp.
            StringBuilder randomDigits = new StringBuilder(3);
            try {
                // API 26 and above use getInstanceStrong; older devices use SHA1PRNG.
                SecureRandom random = Build.VERSION.SDK_INT >= 26 ? SecureRandom.getInstanceStrong()
                        : SecureRandom.getInstance("SHA1PRNG");
                for (int i = 0; i < 3; i++) {
                    randomDigits.append("0123456789".charAt(random.nextInt(10)));
                }
            } catch (NoSuchAlgorithmException e) {
                LogUtil.logInfo("Utils", "generateRandomString exception e: " + e.getMessage());
            }
            // For example, a timestamp of 123456 ms and digits 0, 4, 2 give the id "123456042".
            String id = idBuilder.append(randomDigits.toString()).toString();
            // Messages are posted only when rejectIfShutdown(id) returns true, but the generated
            // id is returned to the caller either way.
            if (controller.rejectIfShutdown(id)) {
                if (text.length() == 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("taskId", id);
                    bundle.putInt("errId", 10001);
                    bundle.putString("errMsg", "text is null or text size is 0");
                    Message message = Message.obtain();
                    message.what = 8;
                    message.obj = "0106";
                    message.setData(bundle);
                    controller.handler.sendMessage(message);
                } else {
                    // Flush mode stops the running task before the new one is queued
                    if (controller.isFlushMode(mode)) {
                        Message message = Message.obtain();
                        // The same message code that stop() posts, so the handler treats it as a
                        // stop.
                        message.what = 7;
                        controller.handler.sendMessage(message);
                    }
                    String language = controller.generatorSetting.getLanguage();
                    boolean flushMode = controller.isFlushMode(mode);
                    boolean enableRiskDetect = controller.generatorSetting.isEnableRiskDetect();
                    int faceDataType = controller.generatorSetting.getFaceDataType();
                    // The task copies language, risk-detect flag and face data type now; later
                    // updateSetting calls do not change it.
                    QueuedTask task = new QueuedTask(text, null, language, id, flushMode, enableRiskDetect, faceDataType);
                    if (controller.isFlushMode(mode)) {
                        Message message = Message.obtain();
                        message.what = 4;
                        message.obj = task;
                        // Delayed by 100 ms, so it is dispatched after the stop message posted
                        // just above. Flush mode also bypasses the queue-size limit below.
                        controller.handler.sendMessageDelayed(message, 100L);
                    } else if (controller.pendingQueue.queue.size() >= 10) {
                        Bundle bundle = new Bundle();
                        bundle.putString("taskId", id);
                        bundle.putInt("errId", 10004);
                        bundle.putString("errMsg",
                                "The number of tasks queued at the same time exceeds the upper limit, which is 10");
                        Message message = Message.obtain();
                        message.what = 8;
                        message.obj = "0198";
                        message.setData(bundle);
                        controller.handler.sendMessage(message);
                    } else {
                        Message message = Message.obtain();
                        message.what = 4;
                        message.obj = task;
                        controller.handler.sendMessage(message);
                    }
                }
            }
            LogUtil.logInfo(TAG, "[" + this + "] API:text2SignMotion return ID [" + id + "]");
            return id;
        }
    }

    /**
     * Order matters: the tracker and callback are set first, then the error-code map is filled,
     * the language list is requested, the worker is started, and the handler is created last. A
     * token failure breaks out of only the language block, so the rest still runs.
     */
    private void startup() {
        SignController controller = this.mSynthesisController;
        Objects.requireNonNull(controller);
        EventTracker eventTracker = EventTracker.TrackerHolder.instance;
        Context appContext = SignPalApplication.getInstance().getAppContext();
        // The tracker is turned on unless isHaForbidden reports otherwise. That check is consulted
        // only when the system-app check passes and appInfo is non-null; every other case enables
        // it.
        if (!eventTracker.enabled) {
            HaLogProvider haLogProvider = HaLogProvider.instance;
            boolean hiLogForbidden;
            if (haLogProvider.isHmsCoreSystemApp(appContext.getApplicationContext()) && haLogProvider.appInfo != null) {
                LogUtil.logError("HaLogProvider", "forbiddenHiLog openHa = " + haLogProvider.appInfo.openHa);
                hiLogForbidden = haLogProvider.isHaForbidden();
            } else {
                hiLogForbidden = false;
            }
            if (!hiLogForbidden) {
                LogUtil.logInfo("HaAdapter", "Start ha moudle");
                eventTracker.enabled = true;
            }
        }
        controller.callback = this.callback;
        // Maps server and engine error codes to public SignPal error ids
        controller.errorCodeMap.put(401, 10005);
        controller.errorCodeMap.put(2002, 10005);
        controller.errorCodeMap.put(2003, 10002);
        controller.errorCodeMap.put(2010, 10002);
        // 2001, 2004 to 2009 and 2011 to 2017 all become 10004, so the public id cannot tell them
        // apart; 2003 and 2010 become 10002.
        controller.errorCodeMap.put(2001, 10004);
        controller.errorCodeMap.put(2004, 10004);
        controller.errorCodeMap.put(2005, 10004);
        controller.errorCodeMap.put(2007, 10004);
        controller.errorCodeMap.put(2006, 10004);
        controller.errorCodeMap.put(2009, 10004);
        controller.errorCodeMap.put(2008, 10004);
        controller.errorCodeMap.put(2011, 10004);
        controller.errorCodeMap.put(2012, 10004);
        controller.errorCodeMap.put(2013, 10004);
        controller.errorCodeMap.put(2014, 10004);
        controller.errorCodeMap.put(2015, 10004);
        controller.errorCodeMap.put(2017, 10004);
        controller.errorCodeMap.put(2016, 10004);
        controller.errorCodeMap.put(503, 10004);
        controller.errorCodeMap.put(2051, 10004);
        controller.errorCodeMap.put(2050, 10001);
        controller.errorCodeMap.put(2060, 10001);
        // 100 to 103 and 198 become 10004, 104 and 105 become 10003, and 199 becomes 10099.
        controller.errorCodeMap.put(100, 10004);
        controller.errorCodeMap.put(101, 10004);
        controller.errorCodeMap.put(102, 10004);
        controller.errorCodeMap.put(103, 10004);
        controller.errorCodeMap.put(104, 10003);
        controller.errorCodeMap.put(105, 10003);
        controller.errorCodeMap.put(198, 10004);
        controller.errorCodeMap.put(199, 10099);
        // 110001 to 110003 map one-to-one onto 10006 to 10008.
        controller.errorCodeMap.put(110001, 10006);
        controller.errorCodeMap.put(110002, 10007);
        controller.errorCodeMap.put(110003, 10008);
        LanguageProvider languageProvider = LanguageProvider.ProviderHolder.instance;
        LanguageProvider.LanguageCallback languageListener = SignController.languageListCallback;
        Objects.requireNonNull(languageProvider);
        long currentTimeMillis = System.currentTimeMillis();
        // The labeled block lets the token-failure path skip the request while still reaching the
        // worker and handler setup below.
        languageRequest: {
            // Requests closer than 300 ms to the previous one are ignored
            if (currentTimeMillis - languageProvider.lastUpdate > 300L) {
                // lastUpdate advances whenever the window has passed, even when a load is already
                // running and only onResult(0) is reported. For example, with lastUpdate 1000, a
                // call at 1250 does nothing, while a call at 1400 proceeds and stores 1400.
                languageProvider.lastUpdate = currentTimeMillis;
                if (languageProvider.loading) {
                    languageListener.onResult(0);
                } else {
                    Context context = SignPalApplication.getInstance().getAppContext();
                    NetworkKit.getInstance().initConnectionPool(4, 1L, TimeUnit.SECONDS);
                    HttpClient.Builder builder = new HttpClient.Builder();
                    try {
                        builder = builder.sslSocketFactory(SecureSSLSocketFactoryNew.getInstance(context),
                                SecureX509SingleInstance.getInstance(context)).addNetworkInterceptor(new HttpUtils.IoExceptionInterceptor());
                    } catch (IllegalAccessException | GeneralSecurityException | IOException e) {
                        LogUtil.logError("HttpUtils", "http client builder init error");
                    }
                    // Connect, call and read timeouts are each 15000 ms.
                    HttpClient client = builder.hostnameVerifier(new StrictHostnameVerifier()).connectTimeout(15000)
                            .callTimeout(15000).readTimeout(15000).build();
                    try {
                        // A NullPointerException while fetching the authorization token reports
                        // onResult(1) to the listener and breaks out without sending the request.
                        SignPalApplication.getInstance().getAuthorizationToken();
                    } catch (NullPointerException e) {
                        LogUtil.logError("LanguageProvider", e.getMessage());
                        languageListener.onResult(1);
                        break languageRequest;
                    }
                    EventTracker.TrackerHolder.instance.start("LanguageProvider", "/v1/signpal/support/language");
                    HttpUtils httpUtils = HttpUtils.HttpUtilsHolder.INSTANCE;
                    LanguageListCallback languageCallback = new LanguageListCallback(languageProvider, languageListener, currentTimeMillis);
                    // The URL is the first GRS URL plus the language path, so the GRS list must be
                    // non-empty. The call is enqueued asynchronously, and LanguageListCallback
                    // receives the provider, listener and request timestamp.
                    client.newSubmit(httpUtils.buildRequest(client,
                            HttpUtils.normalizeUrl(SignPalUtils.getGrsUrls(SignPalApplication.getInstance().getAppContext(), false)
                            .get(0) + "/v1/signpal/support/language"), "", "", "LanguageProvider")).enqueue(languageCallback);
                }
            }
        }
        // The new worker is stored on the controller and run on the shared TaskExecutor pool.
        // Because shutdown() calls shutdownNow on that pool, a pool found shut down is replaced,
        // so a generator created after another's shutdown still gets a running worker.
        SignController.SynthesisWorker worker = controller.worker = controller.new SynthesisWorker();
        TaskExecutor taskExecutor = TaskExecutor.ExecutorHolder.instance;
        if (taskExecutor.executor.isShutdown()) {
            taskExecutor.executor = Executors.newCachedThreadPool(new TaskExecutor.ThreadNamingFactory());
        }
        taskExecutor.executor.execute(worker);
        controller.prepare();
        controller.handlerThread = new HandlerThread("ControllerThread");
        controller.handlerThread.start();
        // The handler is bound to the new thread's looper, so every message posted by
        // text2SignMotion and stop() is handled on ControllerThread.
        controller.handler = new SignMessageHandler(controller, controller.handlerThread.getLooper());
    }

    /**
     * Runs only when rejectIfShutdown returns true. It sets the shutdown flag first, then clears
     * and disables the tracker, releases the controller, quits the handler thread (dropping its
     * pending messages) and calls shutdownNow on the shared executor.
     */
    public void shutdown() {
        LogUtil.logInfo(TAG, "[" + this + "] API:shutdown");
        SignController controller = this.mSynthesisController;
        if (controller.rejectIfShutdown("null")) {
            controller.shutdown = true;
            EventTracker eventTracker = EventTracker.TrackerHolder.instance;
            if (eventTracker.enabled) {
                LogUtil.logInfo("HaAdapter", "Stop ha moudle");
                eventTracker.records.clear();
                eventTracker.enabled = false;
            }
            controller.release();
            controller.handlerThread.quit();
            TaskExecutor.ExecutorHolder.instance.executor.shutdownNow();
            // running is cleared before signaling under the lock, so a thread woken from
            // controller.condition sees the new value.
            controller.running = false;
            controller.lock.lock();
            try {
                controller.condition.signal();
            } finally {
                controller.lock.unlock();
            }
            controller.worker = null;
        }
    }

    /**
     * Posts the same message 7 that flush mode uses. Unlike shutdown(), it leaves the handler and
     * worker usable for later tasks.
     */
    public void stop() {
        LogUtil.logInfo(TAG, "[" + this + "] API:stop");
        SignController controller = this.mSynthesisController;
        if (controller.rejectIfShutdown("null")) {
            Message message = Message.obtain();
            message.what = 7;
            controller.handler.sendMessage(message);
        }
    }
}
