/*
 * Runs the video-call library through ComModel and the AVChatKit, AVImKit and AVSubtitleKit
 * singletons, using StandInServer for HTTP and NimCloud for messaging, with the test acting as the
 * called agent. Every callback appends a tagged string such as "login:done:0:null" to events.
 * await polls that list while spinning the main looper, so expectations are written as event
 * prefixes. connect does the shared setup: register the agent, log the caller in, register the ack
 * listener and the chat observer, then place a call that the agent accepts. tearDown removes each
 * kit and logs out, so no listeners carry over between tests.
 */
package com.talvovo.vohlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.netease.nimlib.NimCloud;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.rentedex.standin.StandInServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talvovo.vohlibrary.bean.vo.ImMsg;
import com.talvovo.vohlibrary.bean.vo.SubtitleBean;
import com.talvovo.vohlibrary.http.ComModel;
import com.talvovo.vohlibrary.http.inteface.CalleeAckListener;
import com.talvovo.vohlibrary.http.inteface.GetImMessageListener;
import com.talvovo.vohlibrary.http.inteface.GetSubtitleMessageListener;
import com.talvovo.vohlibrary.http.inteface.HangUpListener;
import com.talvovo.vohlibrary.http.inteface.OnProcessListener;
import com.talvovo.vohlibrary.http.inteface.PcHangUpListener;
import com.talvovo.vohlibrary.http.inteface.RequestSendImListener;
import com.talvovo.vohlibrary.http.inteface.SimpleAVChatStateObserverListener;
import com.talvovo.vohlibrary.value.Global;
import com.talvovo.vohlibrary.voh.AVChatKit;
import com.talvovo.vohlibrary.voh.AVChatSurfaceView;
import com.talvovo.vohlibrary.voh.AVImKit;
import com.talvovo.vohlibrary.voh.AVSubtitleKit;
import com.talvovo.vohlibrary.voh.VohSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The video-call library through VohSdk/ComModel and its kits, against the backend stand-in
 * (Config.BaseUrl) and the NIM cloud stand-in, where the test plays the called agent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VohSdkTest {
    /**
     * Synchronized because callbacks may add to it from other threads; await also locks it while
     * iterating.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final ComModel model = new ComModel();
    private Context context;

    @Before
    public void setUp() {
        StandInServer.start();
        context = RuntimeEnvironment.getApplication();
        VohSdk.init(context, "voh-test-key");
    }

    @After
    public void tearDown() {
        AVImKit.getInstance().remove();
        AVSubtitleKit.getInstance().remove();
        AVChatKit.remove();
        VohSdk.logOut();
    }

    @Test
    public void loginReachesSuccessWithTheBackendSession() {
        login("13800000001", "tk1");
        // The messaging account is the phone number with the prefix voh_.
        assertEquals("voh_13800000001", NimCloud.get().loggedInAccount());
        // The session the backend gave is what later calls carry: the records call is accepted.
        model.recordListModel(context, 1, listener("records"));
        // Success with an empty list, the answer for a new user.
        await("records:done:0:[]");
    }

    @Test
    public void failedLoginReachesTheErrorPath() {
        register("13800000002", "tk2");
        model.loginModel(context, "13800000002", "wrong", listener("login"));
        // The wrong token gives code 10 with the backend's message, and no messaging account ends
        // up logged in.
        await("login:error:10:账号或令牌错误");
        assertNull(NimCloud.get().loggedInAccount());
    }

    @Test
    public void callReachesCalleeAckAndHangUpListeners() {
        NimCloud.Peer agent = connect("13800000003", "13900000003");
        // connect leaves the called agent's account in Global.fnimId.
        assertEquals(agent.account, Global.fnimId);
        AVChatSurfaceView.getInstance().hangeUp(new HangUpListener() {
            @Override
            public void onSuccess() {
                events.add("hangUp");
            }

            @Override
            public void onFailed(int code) {
                events.add("hangUp:failed:" + code);
            }

            @Override
            public void onException(Throwable exception) {
                events.add("hangUp:" + exception);
            }
        });
        await("hangUp");
        // Hanging up also ends the call on the agent's side.
        assertFalse(agent.inCall());

        // The agent hangs up the next call.
        AVChatSurfaceView.getInstance().observeHangUpNotification(new PcHangUpListener() {
            @Override
            public void onSuccess() {
                events.add("peerHangUp");
            }
        }, true);
        // call clears events, so only this second call's peerHangUp can satisfy the wait.
        call(agent, "13900000003");
        agent.accept();
        agent.hangUp();
        await("peerHangUp");
        // Unregisters the observer so it does not outlive the test.
        AVChatSurfaceView.getInstance().observeHangUpNotification(null, false);
    }

    @Test
    public void messagesAndSubtitlesReachTheOtherSide() {
        NimCloud.Peer agent = connect("13800000004", "13900000004");
        final List<ImMsg> received = new ArrayList<>();
        AVImKit.getInstance().init(new GetImMessageListener() {
            @Override
            public void onSuccess(ArrayList<ImMsg> list) {
                received.addAll(list);
                events.add("im");
            }
        });
        AVImKit.getInstance().sendMsgText("你好", new RequestSendImListener() {
            @Override
            public void onSuccess() {
                events.add("sent");
            }

            @Override
            public void onFailed(int code) {
                events.add("sent:failed:" + code);
            }

            @Override
            public void onException(Throwable exception) {
                events.add("sent:" + exception);
            }
        });
        await("sent");
        // The agent's side records the message with the caller's account as sender.
        IMMessage got = agent.received().get(0);
        assertEquals("voh_13800000004", got.getFromAccount());
        assertEquals("你好", got.getContent());

        agent.sendText("请讲");
        await("im");
        assertEquals(agent.account, received.get(0).getSendFrom());
        assertEquals("请讲", received.get(0).getContext());
        // Text from the agent arrives as a non-picture ImMsg that carries its sender account.
        assertFalse(received.get(0).getPic());

        final List<SubtitleBean> subtitles = new ArrayList<>();
        AVSubtitleKit.getInstance().init(new GetSubtitleMessageListener() {
            @Override
            public void onSuccess(SubtitleBean subtitle) {
                subtitles.add(subtitle);
                events.add("subtitle");
            }
        });
        // Only the third notification becomes a subtitle: neither the bare "3" nor the "2@" one is
        // delivered, which the size check confirms. The @ inside the content survives, so only the
        // first @ separates the type from the JSON.
        agent.sendCustomNotification("3");
        agent.sendCustomNotification("2@{\"content\":\"不是字幕\"}");
        agent.sendCustomNotification("3@{\"account\":\"voh_13900000004\",\"content\":\"您好@请讲\",\"translation\":\"hello\"}");
        await("subtitle");
        assertEquals(1, subtitles.size());
        assertEquals("您好@请讲", subtitles.get(0).getContent());
        assertEquals("hello", subtitles.get(0).getTranslation());
    }

    @Test
    public void emptyAnswerReachesTheErrorPath() throws Exception {
        // A server that answers every request with an empty body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Reads the whole request body before answering.
                exchange.getRequestBody().readAllBytes();
                // A length of -1 sends the headers with no response body at all.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        String baseUrl = com.talvovo.vohlibrary.value.Config.BaseUrl;
        // Config.BaseUrl is a static field, so it is swapped for this call only and restored in
        // finally for later tests.
        com.talvovo.vohlibrary.value.Config.BaseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            model.recordListModel(context, 1, listener("records"));
            // The empty body reaches onError with code -1 and an empty message.
            await("records:error:-1:");
        } finally {
            com.talvovo.vohlibrary.value.Config.BaseUrl = baseUrl;
            server.stop(0);
        }
    }

    // Logs the caller in, and has the agent (registered, online on the NIM cloud) answer its call.
    private NimCloud.Peer connect(String caller, String agentAccount) {
        // register returns the agent's nimId, and NimCloud.peer gives that account's side of the
        // cloud.
        NimCloud.Peer agent = NimCloud.peer(register(agentAccount, "agent"));
        login(caller, "tk");
        // This listener must see code 3 once the agent accepts; CalleeAckEvent(false, null)
        // removes it again before connect returns.
        model.CalleeAckEvent(true, new CalleeAckListener() {
            @Override
            public void onDone(int code) {
                events.add("ack:" + code);
            }
        });
        AVChatKit.init(context, new SimpleAVChatStateObserverListener() {
            @Override
            public void onCallEstablished() {
                events.add("established");
            }

            @Override
            public void onUserJoined(String account) {
                events.add("joined:" + account);
            }

            @Override
            public void onFirstVideoFrameAvailable(String account) {
            }

            @Override
            public void onNetworkQuality(int quality, boolean isOther) {
            }

            @Override
            public void onReportSpeaker(int speakerLevel) {
            }
        });
        AVChatSurfaceView.getInstance().init(context);
        call(agent, agentAccount);
        agent.accept();
        await("ack:3");
        await("established");
        await("joined:" + agent.account);
        model.CalleeAckEvent(false, null);
        return agent;
    }

    private void call(NimCloud.Peer agent, String agentAccount) {
        // Clearing events here means await sees only this call's callbacks.
        events.clear();
        model.callModel(context, agentAccount, listener("call"));
        // callModel reports success through onError with code 0 and message SUCCESS, not through
        // onDone.
        await("call:error:0:SUCCESS");
        // The call carries the backend's record to the agent.
        assertTrue(agent.ringing(), JSONObject.parseObject(agent.ringing()).getIntValue("record") > 1000);
    }

    private String register(String account, String token) {
        events.clear();
        model.registerModel(context, account, token, listener("register"));
        // The data after the prefix is the backend's JSON, and its nimId field is returned.
        String data = await("register:done:0:").substring("register:done:0:".length());
        return JSONObject.parseObject(data).getString("nimId");
    }

    private void login(String account, String token) {
        register(account, token);
        model.loginModel(context, account, token, listener("login"));
        await("login:done:0:null");
        // A successful login stores a 32-character session in Global.session.
        assertEquals(32, Global.session.length());
    }

    /**
     * Tags each callback as name:done:code:data or name:error:code:msg; both methods return false.
     */
    private OnProcessListener listener(final String name) {
        return new OnProcessListener() {
            @Override
            public boolean onDone(String code, String data) {
                events.add(name + ":done:" + code + ":" + data);
                return false;
            }

            @Override
            public boolean onError(String code, String msg) {
                events.add(name + ":error:" + code + ":" + msg);
                return false;
            }
        };
    }

    // Waits for the first event starting with the given text, and returns it.
    private String await(String event) {
        // Allows ten seconds of wall time. Between checks the lock is released and the main looper
        // idled, so callbacks posted to the main thread can run.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            synchronized (events) {
                for (String e : events) {
                    if (e.startsWith(event)) {
                        return e;
                    }
                }
            }
            // fail throws, so the loop ends either with a match or with an AssertionError that
            // lists the events seen.
            if (System.currentTimeMillis() > end) {
                fail("no " + event + " in " + events);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
