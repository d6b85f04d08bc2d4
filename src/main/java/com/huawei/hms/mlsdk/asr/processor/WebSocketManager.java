/*
 * Manages one OkHttp websocket and its timers for a session. open() stores the session handler,
 * resets to the first server and calls connect(), which sets state 2 and starts the handshake. Its
 * listener then drives state, socket, fallback through the static accessors, and the error
 * reports. Heartbeat and timeout run as posts on the main-thread Handler. cleanup() ends
 * everything: it detaches the handler, removes both posts, closes the socket with code 1000 and
 * returns to state 0. All managers share one OkHttpClient.
 */
package com.huawei.hms.mlsdk.asr.processor;

import android.os.Handler;
import android.os.Looper;

import com.huawei.hms.mlsdk.asr.engine.utils.SmartLogger;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;

/**
 * One websocket to the speech server, over OkHttp. The server list is comma-separated; a failed
 * connection falls back to the next one (WebSocketClientListener.onFailure). States: 0 idle,
 * 2 connecting, 1 open, 3 closing, -1 failed. The session handler is detached on cleanup, so a
 * closed session reports nothing more.
 */
public class WebSocketManager {
    private static final String TAG = "WebSocketManager";

    private static final long HEARTBEAT_MS = 30000L;

    /**
     * Shared by every manager. A read timeout of 0 disables it, so a quiet socket is not dropped
     * while waiting for speech; connecting gives up after 10 s.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build();

    private final List<String> urls;

    private final long timeoutMillis;

    private final boolean heartbeatEnabled;

    /**
     * Timer posts run on the main thread; OkHttp's send only enqueues, so the heartbeat does not
     * block it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Runnable timeoutTask = new TimeoutRunnable(this);

    /**
     * Reposts itself every 30 s until stopHeartbeat removes it; the beat is the plain text
     * heartbeat.
     */
    private final Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            send("heartbeat");
            mainHandler.postDelayed(this, HEARTBEAT_MS);
        }
    };

    private volatile int state;

    /**
     * Null means detached; each report path checks it, so a cleaned-up session stays silent.
     */
    private volatile AsrSessionHandler sessionHandler;

    private volatile WebSocket socket;

    private volatile boolean released;

    private volatile boolean reconnecting;

    /**
     * The server in use; open() resets it to 0 and fallback advances it.
     */
    private int urlIndex;

    /**
     * open() does not reset it; only setRetryCount lowers it.
     */
    private int retryCount;

    /**
     * @param serverUrls    one speech server address or several, comma-separated
     * @param timeoutMillis how long a session may stay open
     */
    public WebSocketManager(String serverUrls, long timeoutMillis, boolean heartbeatEnabled) {
        // A space after a comma stays in the entry until connect() trims it.
        this.urls = Arrays.asList(serverUrls.split(","));
        this.timeoutMillis = timeoutMillis;
        this.heartbeatEnabled = heartbeatEnabled;
    }

    /**
     * Opens a new session on the first server.
     */
    public synchronized void open(AsrSessionHandler handler) {
        sessionHandler = handler;
        urlIndex = 0;
        connect(this, urls.get(0).trim());
    }

    /**
     * False while no socket is set (before the listener stores one, or after cleanup) and when
     * OkHttp refuses the frame because the socket is closing. Text sent then is lost, which is why
     * the processor queues audio until its start.
     */
    public boolean send(String text) {
        WebSocket webSocket = socket;
        return webSocket != null && webSocket.send(text);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Marks the session as ended by its owner: a failure from now on is not retried elsewhere.
     */
    public void release() {
        released = true;
    }

    public static AsrSessionHandler getSessionHandler(WebSocketManager manager) {
        return manager.sessionHandler;
    }

    /**
     * Ends the session: no more reports, timers off, socket closed normally.
     */
    public static void cleanup(WebSocketManager manager) {
        // Detached first, so callbacks that arrive while closing are dropped.
        manager.sessionHandler = null;
        manager.mainHandler.removeCallbacks(manager.timeoutTask);
        stopHeartbeat(manager);
        WebSocket webSocket = manager.socket;
        // Cleared before closing, so a concurrent send() sees null instead of a closing socket.
        manager.socket = null;
        if (webSocket != null) {
            webSocket.close(1000, "end");
        }
        manager.state = 0;
    }

    public static void stopHeartbeat(WebSocketManager manager) {
        // removeCallbacks drops every pending post of the task, so one call ends the chain even if
        // it was started twice.
        manager.mainHandler.removeCallbacks(manager.heartbeatTask);
    }

    public static void startHeartbeat(WebSocketManager manager) {
        manager.mainHandler.postDelayed(manager.heartbeatTask, HEARTBEAT_MS);
    }

    public static boolean isHeartbeatEnabled(WebSocketManager manager) {
        return manager.heartbeatEnabled;
    }

    public static boolean isReleased(WebSocketManager manager) {
        return manager.released;
    }

    /**
     * A connection that could not be made: code 7 when no server answered, 40 with the HTTP
     * status as sub code when one refused the websocket.
     */
    public static void notifyError(WebSocketManager manager, Throwable throwable, Response response) {
        // Read once into a local, so a concurrent cleanup cannot null it between the check and the
        // use.
        AsrSessionHandler handler = manager.sessionHandler;
        if (handler == null) {
            return;
        }
        // No response means no HTTP answer at all, such as a refused or timed-out connection,
        // giving code 7. A refused upgrade with status 403 gives code 40 with sub code 403.
        if (response == null) {
            handler.processor.notifyError(7, "Network unavailable: " + throwable, 0);
        } else {
            handler.processor.notifyError(40, "Service unavailable: HTTP " + response.code(), response.code());
        }
    }

    public static boolean isMultiUrl(WebSocketManager manager) {
        return manager.urls.size() > 1;
    }

    public static List<String> getUrls(WebSocketManager manager) {
        return manager.urls;
    }

    public static void incrementUrlIndex(WebSocketManager manager) {
        manager.urlIndex++;
    }

    public static int getUrlIndex(WebSocketManager manager) {
        return manager.urlIndex;
    }

    public static void connect(WebSocketManager manager, String url) {
        SmartLogger.i(TAG, "connect " + url);
        manager.state = 2;
        // Request.Builder.url throws IllegalArgumentException for a malformed address, up to the
        // caller.
        Request request = new Request.Builder().url(url.trim()).build();
        // The returned WebSocket is not kept; socket stays null until setSocket stores one.
        HTTP_CLIENT.newWebSocket(request, new WebSocketClientListener(manager));
    }

    public static void retry(WebSocketManager manager) {
        // Only counts and flags; nothing connects here.
        manager.retryCount++;
        manager.reconnecting = true;
    }

    public static void setReconnecting(WebSocketManager manager, boolean reconnecting) {
        manager.reconnecting = reconnecting;
    }

    public static void setRetryCount(WebSocketManager manager, int retryCount) {
        manager.retryCount = retryCount;
    }

    public static int getRetryCount(WebSocketManager manager) {
        return manager.retryCount;
    }

    public static void setSocket(WebSocketManager manager, WebSocket socket) {
        manager.socket = socket;
    }

    /**
     * A socket that opens after the session ended is closed at once.
     */
    public static void onConnected(WebSocketManager manager) {
        if (manager.sessionHandler == null) {
            cleanup(manager);
        }
    }

    public static Handler getMainHandler(WebSocketManager manager) {
        return manager.mainHandler;
    }

    public static Runnable getTimeoutTask(WebSocketManager manager) {
        return manager.timeoutTask;
    }

    public static long getTimeoutMillis(WebSocketManager manager) {
        return manager.timeoutMillis;
    }
}
