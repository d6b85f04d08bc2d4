// Stand-in for the NetEase NIM IM/RTC cloud (com.netease.nimlib, not served): one in-process cloud
// serving this device's client (AuthService, MsgService, MsgServiceObserve, and AVChatManager's
// calls) and the other accounts, which a test plays through peer(account). Events reach the client's
// observers on the main thread, as NIM delivers them.
package com.netease.nimlib;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatStateObserverLite;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NimCloud implements AuthService, MsgService, MsgServiceObserve {
    public static final int CODE_WRONG_TOKEN = 302;
    public static final int CODE_NO_ACCOUNT = 404;
    public static final int CODE_NOT_LOGGED_IN = 1000;
    public static final int CODE_UPLOAD_FAILED = 1001;
    public static final int CODE_RTC_OFF = 11000;
    public static final int CODE_PEER_OFFLINE = 11001;
    public static final int CODE_NO_SUCH_CALL = 11002;

    private static final NimCloud INSTANCE = new NimCloud();

    public final List<Observer<AVChatCalleeAckEvent>> ackObservers = new CopyOnWriteArrayList<>();
    public final List<AVChatStateObserverLite> stateObservers = new CopyOnWriteArrayList<>();
    public final List<Observer<AVChatCommonEvent>> hangUpObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<List<IMMessage>>> messageObservers = new CopyOnWriteArrayList<>();
    private final List<Observer<CustomNotification>> notificationObservers = new CopyOnWriteArrayList<>();
    private final Map<String, Peer> peers = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private File storage = new File(System.getProperty("java.io.tmpdir"), "nim-standin");
    private String clientAccount;
    private Call call;
    private long lastChatId = System.currentTimeMillis();

    public static NimCloud get() {
        return INSTANCE;
    }

    /** The token the cloud gives an account (what the app's backend hands out with the NIM id). */
    public static String tokenOf(String account) {
        return sha1(("nim:" + account).getBytes(StandardCharsets.UTF_8));
    }

    private static String sha1(byte[] bytes) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The account a test plays: online from now on, it can answer calls and talk to the client. */
    public static Peer peer(String account) {
        Peer peer = INSTANCE.peers.get(account);
        if (peer == null) {
            peer = new Peer(account);
            INSTANCE.peers.put(account, peer);
        }
        return peer;
    }

    public static <T> void register(List<T> observers, T observer, boolean register) {
        observers.remove(observer);
        if (register) {
            observers.add(observer);
        }
    }

    public synchronized void init(SDKOptions options) {
        if (options.sdkStorageRootPath != null) {
            storage = new File(options.sdkStorageRootPath);
        }
    }

    public synchronized String loggedInAccount() {
        return clientAccount;
    }

    // ---- AuthService ----

    @Override
    public AbortableFuture<LoginInfo> login(final LoginInfo info) {
        Future<LoginInfo> future = new Future<>();
        if (info.getAccount() == null || info.getAccount().isEmpty()) {
            future.fail(CODE_NO_ACCOUNT);
        } else if (!tokenOf(info.getAccount()).equals(info.getToken())) {
            future.fail(CODE_WRONG_TOKEN);
        } else {
            synchronized (this) {
                clientAccount = info.getAccount();
            }
            future.succeed(info);
        }
        return future;
    }

    @Override
    public synchronized void logout() {
        clientAccount = null;
        if (call != null) {
            call.peer.call = null;
            call = null;
        }
    }

    // ---- MsgService / MsgServiceObserve ----

    @Override
    public InvocationFuture<Void> sendMessage(IMMessage message, boolean resend) {
        Future<Void> future = new Future<>();
        Message m = (Message) message;
        String from = loggedInAccount();
        if (from == null) {
            future.fail(CODE_NOT_LOGGED_IN);
        } else if (m.getSessionId() == null || m.getSessionId().isEmpty()) {
            future.fail(CODE_NO_ACCOUNT);
        } else if (m.attachment != null && !upload(m.attachment)) {
            future.fail(CODE_UPLOAD_FAILED);
        } else {
            m.from = from;
            peer(m.getSessionId()).received.add(m);
            future.succeed(null);
        }
        return future;
    }

    @Override
    public void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register) {
        register(messageObservers, observer, register);
    }

    @Override
    public void observeCustomNotification(Observer<CustomNotification> observer, boolean register) {
        register(notificationObservers, observer, register);
    }

    // Stores the image in the cloud's storage under its content's SHA-1 and gives it that address.
    private boolean upload(ImageAttachment image) {
        File source = new File(image.getPath());
        try {
            String name = sha1(Files.readAllBytes(source.toPath()));
            String shown = image.getDisplayName() == null ? source.getName() : image.getDisplayName();
            File stored = new File(new File(storage, "nos"), name + (shown.contains(".") ? shown.substring(shown.lastIndexOf('.')) : ""));
            stored.getParentFile().mkdirs();
            Files.copy(source.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The url becomes a file URI in the local storage folder under the content's SHA-1.
            // NIM itself sets the address of the uploaded file on its storage service.
            image.setUrl(stored.toURI().toString());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ---- calls (AVChatManager) ----

    public void call(String account, boolean rtcEnabled, String extendMessage, final AVChatCallback<AVChatData> callback) {
        final int failure;
        final AVChatData data;
        final boolean busy;
        synchronized (this) {
            Peer peer = peers.get(account);
            failure = clientAccount == null ? CODE_NOT_LOGGED_IN : !rtcEnabled ? CODE_RTC_OFF
                    : peer == null ? CODE_PEER_OFFLINE : 0;
            data = failure == 0 ? new AVChatData(++lastChatId) : null;
            busy = failure == 0 && peer.call != null;
            if (failure == 0 && !busy) {
                call = new Call(data.getChatId(), peer, extendMessage);
                peer.call = call;
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (failure != 0) {
                    callback.onFailed(failure);
                    return;
                }
                callback.onSuccess(data);
                if (busy) {
                    for (Observer<AVChatCalleeAckEvent> o : ackObservers) {
                        o.onEvent(new AVChatCalleeAckEvent(AVChatEventType.CALLEE_ACK_BUSY));
                    }
                }
            }
        });
    }

    public void hangUp(long chatId, final AVChatCallback<Void> callback) {
        final boolean found;
        synchronized (this) {
            found = call != null && call.chatId == chatId;
            if (found) {
                call.peer.call = null;
                call = null;
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (found) {
                    callback.onSuccess(null);
                } else {
                    callback.onFailed(CODE_NO_SUCH_CALL);
                }
            }
        });
    }

    public void remoteRenderReady(final String account) {
        synchronized (this) {
            if (call == null || !call.established || !call.peer.account.equals(account)) {
                return;
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                for (AVChatStateObserverLite o : stateObservers) {
                    o.onFirstVideoFrameAvailable(account);
                }
            }
        });
    }

    private static final class Call {
        final long chatId;
        final Peer peer;
        final String extendMessage;
        boolean established;

        Call(long chatId, Peer peer, String extendMessage) {
            this.chatId = chatId;
            this.peer = peer;
            this.extendMessage = extendMessage;
        }
    }

    /** Another account on the cloud, played by a test. */
    public static final class Peer {
        public final String account;
        final List<IMMessage> received = Collections.synchronizedList(new ArrayList<IMMessage>());
        Call call;

        Peer(String account) {
            this.account = account;
        }

        /** The messages the client sent to this account, oldest first. */
        public List<IMMessage> received() {
            synchronized (received) {
                return new ArrayList<>(received);
            }
        }

        /** The extendMessage of the call ringing here, or null when none rings. */
        public String ringing() {
            synchronized (INSTANCE) {
                return call != null && !call.established ? call.extendMessage : null;
            }
        }

        public boolean inCall() {
            synchronized (INSTANCE) {
                return call != null;
            }
        }

        /** Answers the ringing call: the caller gets AGREE, then the peer joins and the call is up. */
        public void accept() {
            synchronized (INSTANCE) {
                if (ringing() == null) {
                    throw new IllegalStateException(account + ": no call ringing");
                }
                call.established = true;
            }
            INSTANCE.main.post(new Runnable() {
                @Override
                public void run() {
                    ack(AVChatEventType.CALLEE_ACK_AGREE);
                    for (AVChatStateObserverLite o : INSTANCE.stateObservers) {
                        o.onUserJoined(account);
                        o.onCallEstablished();
                    }
                }
            });
        }

        /** Refuses the ringing call, or hangs up the one in progress. */
        public void hangUp() {
            final boolean established;
            synchronized (INSTANCE) {
                if (call == null) {
                    throw new IllegalStateException(account + ": no call");
                }
                established = call.established;
                INSTANCE.call = null;
                call = null;
            }
            INSTANCE.main.post(new Runnable() {
                @Override
                public void run() {
                    if (!established) {
                        ack(AVChatEventType.CALLEE_ACK_REJECT);
                        return;
                    }
                    for (Observer<AVChatCommonEvent> o : INSTANCE.hangUpObservers) {
                        o.onEvent(new AVChatCommonEvent());
                    }
                }
            });
        }

        public void sendText(String text) {
            deliver(new Message(MsgTypeEnum.text, INSTANCE.loggedInAccount(), SessionTypeEnum.P2P, account, text, null));
        }

        /** A custom notification to the client, e.g. a subtitle "3@{json}". */
        public void sendCustomNotification(String content) {
            requireClient();
            final CustomNotification n = new CustomNotification(content);
            INSTANCE.main.post(new Runnable() {
                @Override
                public void run() {
                    for (Observer<CustomNotification> o : INSTANCE.notificationObservers) {
                        o.onEvent(n);
                    }
                }
            });
        }

        private void deliver(IMMessage message) {
            requireClient();
            final List<IMMessage> batch = Collections.singletonList(message);
            INSTANCE.main.post(new Runnable() {
                @Override
                public void run() {
                    for (Observer<List<IMMessage>> o : INSTANCE.messageObservers) {
                        o.onEvent(batch);
                    }
                }
            });
        }

        private static void requireClient() {
            if (INSTANCE.loggedInAccount() == null) {
                throw new IllegalStateException("the client is not logged in");
            }
        }

        private void ack(AVChatEventType event) {
            for (Observer<AVChatCalleeAckEvent> o : INSTANCE.ackObservers) {
                o.onEvent(new AVChatCalleeAckEvent(event));
            }
        }
    }

    /** A message on the cloud (one to one: the session type is always P2P). */
    public static final class Message implements IMMessage {
        private final MsgTypeEnum type;
        private final String sessionId;
        private final String content;
        private final ImageAttachment attachment;
        private String from;

        /**
         * The sessionType argument is ignored and not kept. NIM's messages keep the session type
         * they were built with and report it back.
         */
        public Message(MsgTypeEnum type, String sessionId, SessionTypeEnum sessionType, String from, String content, ImageAttachment attachment) {
            this.type = type;
            this.sessionId = sessionId;
            this.from = from;
            this.content = content;
            this.attachment = attachment;
        }

        @Override
        public MsgTypeEnum getMsgType() {
            return type;
        }

        @Override
        public String getSessionId() {
            return sessionId;
        }

        @Override
        public String getFromAccount() {
            return from;
        }

        @Override
        public String getContent() {
            return content;
        }

        @Override
        public MsgAttachment getAttachment() {
            return attachment;
        }
    }

    // The answer of a request, handed to its callback on the main thread once both are there.
    private final class Future<T> implements AbortableFuture<T> {
        private RequestCallback<T> callback;
        private boolean done;
        private T result;
        private int code;

        synchronized void succeed(T value) {
            result = value;
            done = true;
            deliver();
        }

        synchronized void fail(int failure) {
            code = failure;
            done = true;
            deliver();
        }

        @Override
        public synchronized void setCallback(RequestCallback<T> callback) {
            this.callback = callback;
            deliver();
        }

        private void deliver() {
            if (!done || callback == null) {
                return;
            }
            final RequestCallback<T> cb = callback;
            final T value = result;
            final int failure = code;
            callback = null;
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (failure == 0) {
                        cb.onSuccess(value);
                    } else {
                        cb.onFailed(failure);
                    }
                }
            });
        }
    }
}
