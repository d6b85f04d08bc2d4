/*
 * Drives the interpreter-call flow end to end under Robolectric against a StandInServer started
 * before each test, with both phones in one process by switching Util.loginedUsername before each
 * action. Tests build activities and services, click their views, then poll with
 * BackendSession.waitFor until backend records (AppBackendStandIn, CallsApi) or the application's
 * started-activity queue show the expected result. started and awaitCallScreen drain that queue,
 * so each started intent is seen once. phoneSocket plays a whole phone with a bare websocket that
 * registers by syfyzStart and queues what it receives. Teardown switches work off and waits for
 * the incoming socket to close.
 */
package com.rentedex.changting;

import static com.rentedex.changting.BackendSession.find;
import static com.rentedex.changting.BackendSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.rentedex.changting.common.Util;
import com.rentedex.changting.rtc.RTCActivity;
import com.rentedex.changting.service.AudioChatWebSocketClientUtill;
import com.rentedex.changting.service.IncomingWebSocketClient;
import com.rentedex.changting.service.IncomingWebSocketClientUtill;
import com.rentedex.changting.view.SignView;
import com.rentedex.standin.AppBackendStandIn;
import com.rentedex.standin.BackendState;
import com.rentedex.standin.CallsApi;
import com.rentedex.standin.StandInServer;
import com.shihoo.daemon.DaemonEnv;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The interpreter switches on (MainActivity2 -> DaemonEnv -> MainWorkService -> socket), a
 * member calls from the sign list (SignView -> createService), the interpreter's MainWorkService
 * opens RTCActivity "join", hang-ups reach the other side and the client's rating is stored.
 * Both phones run in this sandbox: Util.loginedUsername is switched to whoever acts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InterpreterCallTest {
    /**
     * Username of the interpreter phone whose presence awaitPresence watches; the sign list shows
     * it under a display name, which row searches for instead.
     */
    private static final String STAFF = "13900000001"; // 王老师
    /**
     * The member phone; the first test marks it paid for thirty days from today, so its sign-list
     * click places a call rather than prompting.
     */
    private static final String CLIENT = "qy0001";
    private Application app;

    @Before
    public void start() throws Exception {
        // The server must run before the two calls below, which both request data from it.
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // Camera and microphone grants let RTCActivity's setup go ahead without a runtime
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Util.requestTranslationTypeAndDialectInfo();
        // Blocks until the scene list has arrived, so later SceneActivity clicks have scenes to
        // call through.
        BackendSession.awaitSceneList();
    }

    /**
     * Runs after every test, including failed ones, so no incoming-call socket stays open into the
     * next test.
     */
    @After
    public void switchOff() throws Exception {
        // As MainActivity2's switch does: the work stops, syfyzEnd is sent and the server closes.
        MainActivity2.isCanStartWorkService = false;
        // The stop broadcast ends the work service's loop; clearing isCanStartWorkService first
        // keeps it from being restarted.
        DaemonEnv.sendStopWorkBroadcast(app);
        // Read once; if no test started the service this is null and the wait below returns at
        // once.
        final IncomingWebSocketClient socket = IncomingWebSocketClientUtill.getWebSocketClient();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return socket == null || socket.isClosed();
            }
        });
    }

    @Test
    public void membersCallReachesTheInterpreterAndHangUpEndsBothSides() throws Exception {
        // The interpreter switches the incoming-call service on.
        Util.loginedUsername = STAFF;
        // setup() takes the activity through create, start and resume, so the switch is live.
        MainActivity2 on = Robolectric.buildActivity(MainActivity2.class).setup().get();
        ((Switch) on.findViewById(R.id.translation_switch_btn)).performClick();
        // Robolectric records start requests instead of running them, so the test takes the intent
        // and builds MainWorkService itself, running onStartCommand through startCommand.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertEquals(MainWorkService.class.getName(), serviceIntent.getComponent().getClassName());
        MainWorkService service = Robolectric.buildService(MainWorkService.class, serviceIntent).create().startCommand(0, 1).get();
        // Static flag the service sets once its incoming-call socket is open.
        assertTrue(MainWorkService.isSocketClient);
        // Presence "1" is online; it becomes "2" while a call is in progress and returns to "1"
        // after hang-up.
        awaitPresence(STAFF, "1");

        // A member calls 王老师 from the sign list.
        AppBackendStandIn.markPaid(CLIENT, LocalDate.now().plusDays(30));
        // Switched only after the interpreter's service is running, so requests from the sign list
        // go out as the member.
        Util.loginedUsername = CLIENT;
        final SignListActivity list = Robolectric.buildActivity(SignListActivity.class).setup().get();
        // member is filled by a backend reply; waiting for it and the row together keeps the click
        // below from taking the non-member path.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.member != null && row(list.findViewById(R.id.sign_list), "王老师") != null;
            }
        });
        row(list.findViewById(R.id.sign_list), "王老师").performClick();

        // The client's screen opens as "create", the interpreter's (from the socket) as "join".
        final List<Intent> calls = new ArrayList<>();
        // One screen is started by createService, the other by MainWorkService when its socket
        // receives the call; started drains the queue on every poll, so results accumulate in
        // calls.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                calls.addAll(started(RTCActivity.class));
                return calls.size() == 2;
            }
        });
        // The two intents may arrive in either order, so they are told apart by role_type.
        Intent join = "join".equals(calls.get(0).getStringExtra("role_type")) ? calls.get(0) : calls.get(1);
        Intent create = join == calls.get(0) ? calls.get(1) : calls.get(0);
        final String room = create.getStringExtra("room_id");
        assertEquals(room, join.getStringExtra("room_id"));
        // The interpreter's screen names the caller: proxy_telephone carries its username,
        // username its display name.
        assertEquals(CLIENT, join.getStringExtra("proxy_telephone"));
        assertEquals("示例银行营业厅", join.getStringExtra("username"));
        awaitPresence(STAFF, "2");

        // The interpreter answers; the client hangs up: the interpreter's screen closes on hangUp.
        Util.loginedUsername = STAFF;
        // Robolectric binds only services registered here, so RTCActivity's bindService receives
        // the binder of the service holding the interpreter's socket.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainWorkService.class), service.onBind(join));
        final RTCActivity staffScreen = Robolectric.buildActivity(RTCActivity.class, join).setup().get();
        // The call record gets a start once the interpreter's screen has joined the room.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return CallsApi.call(room).start != null;
            }
        });
        // Switched before building the client's service so it connects as the member.
        Util.loginedUsername = CLIENT;
        // The client's screen binds the client phone's own MainWorkService.
        MainWorkService clientService = Robolectric.buildService(MainWorkService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainWorkService.class), clientService.onBind(create));
        RTCActivity clientScreen = Robolectric.buildActivity(RTCActivity.class, create).setup().get();
        // Finishing the client's own screen happens synchronously in the click handler.
        clientScreen.findViewById(R.id.rtc_hangup).performClick();
        assertTrue(clientScreen.isFinishing());
        // The interpreter's screen finishes only after the hang-up travels through the server to
        // its socket, so this is polled.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return staffScreen.isFinishing();
            }
        });
        assertNotNull(CallsApi.call(room).end);
        awaitPresence(STAFF, "1");

        // The client rates the call (mode "0": the interpreter found by the room).
        Intent rate = shadowOf(clientScreen).getNextStartedActivity();
        assertEquals(EvaluateActivity.class.getName(), rate.getComponent().getClassName());
        assertEquals("0", rate.getStringExtra("translationModeType"));
        // without a mode no interpreter is looked up, so there is nothing to rate yet
        assertFalse(Robolectric.buildActivity(EvaluateActivity.class).setup().get().findViewById(R.id.submit).isClickable());
        // Built from the rate intent, whose mode "0" makes it look up the interpreter by room.
        final EvaluateActivity evaluate = Robolectric.buildActivity(EvaluateActivity.class, rate).setup().get();
        // The name shows once that lookup returns; rating and submitting before that would have no
        // interpreter to rate.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) evaluate.findViewById(R.id.evaluate_name)).getText().length() > 0;
            }
        });
        ((RatingBar) evaluate.findViewById(R.id.evaluate_rating)).setRating(4);
        evaluate.findViewById(R.id.submit).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return CallsApi.call(room).evaluateRating != null;
            }
        });
        // Integer.valueOf because evaluateRating is boxed and null until a rating arrives.
        assertEquals(Integer.valueOf(4), CallsApi.call(room).evaluateRating);
    }

    @Test
    public void interpretersHangUpReachesTheClientsSocket() throws Exception {
        // Filled on the websocket's own thread and read here with a timed poll.
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();
        // The member phone is played by a bare socket, so the hang-up is checked as the raw
        // message it receives.
        WebSocketClient clientSocket = phoneSocket(CLIENT, got);
        Util.loginedUsername = STAFF;
        // Set directly because the service is started by the test rather than by MainActivity2's
        // switch.
        MainActivity2.isCanStartWorkService = true;
        MainWorkService service = Robolectric.buildService(MainWorkService.class).create().startCommand(0, 1).get();
        awaitPresence(STAFF, "1");

        // The client calls through a scene (SceneActivity); the interpreter hangs up on the socket.
        Util.loginedUsername = CLIENT;
        // A call through a scene, not the sign list.
        Robolectric.buildActivity(SceneActivity.class).setup().get().findViewById(R.id.MEDICAL_TREATMENT).performClick();
        // A join screen proves the call reached the interpreter's service socket.
        final Intent join = awaitCallScreen("join");
        Util.loginedUsername = STAFF;
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainWorkService.class), service.onBind(join));
        RTCActivity staffScreen = Robolectric.buildActivity(RTCActivity.class, join).setup().get();
        staffScreen.findViewById(R.id.rtc_hangup).performClick();
        // poll yields null after ten seconds without a message, which fails the comparison.
        assertEquals("hangUp", got.poll(10, TimeUnit.SECONDS));
        assertNotNull(CallsApi.call(join.getStringExtra("room_id")).end);
        // closeBlocking waits for the close handshake before teardown.
        clientSocket.closeBlocking();
    }

    @Test
    public void interpretersHangUpClosesTheClientsScreenAndTheClientRates() throws Exception {
        // The interpreter's phone is played by the test's own socket.
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        // Registering this socket is what turns the interpreter's presence to "1".
        WebSocketClient staffSocket = phoneSocket(STAFF, got);
        awaitPresence(STAFF, "1");
        Util.loginedUsername = CLIENT;
        Robolectric.buildActivity(SceneActivity.class).setup().get().findViewById(R.id.MEDICAL_TREATMENT).performClick();
        final Intent create = awaitCallScreen("create");
        String room = create.getStringExtra("room_id");
        // The first message the interpreter receives is a callTeacher line for this room; a null
        // from a timed-out poll fails the test by exception.
        assertTrue(got.poll(10, TimeUnit.SECONDS).startsWith("callTeacher," + room + ","));

        // Binding MainWorkService connects the client's phone to the app websocket.
        MainWorkService service = Robolectric.buildService(MainWorkService.class).create().get();
        // The binder from this service gives the client's screen its own app websocket connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainWorkService.class), service.onBind(create));
        final RTCActivity clientScreen = Robolectric.buildActivity(RTCActivity.class, create).setup().get();
        // The client's presence turns "1" only once that connection is registered; sending the
        // hang-up earlier could reach no one.
        awaitPresence(CLIENT, "1");
        // Same command shape as syfyzStart, with syfyzHangUp and the room number added.
        staffSocket.send("{\"type\":\"command\",\"data\":\"syfyzHangUp\",\"username\":\"" + STAFF + "\",\"roomNumber\":\"" + room + "\"}");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return clientScreen.isFinishing();
            }
        });
        assertNotNull(CallsApi.call(room).end);
        Intent rate = shadowOf(clientScreen).getNextStartedActivity();
        assertEquals(EvaluateActivity.class.getName(), rate.getComponent().getClassName());
        // The rate intent here carries the room under roomId.
        assertEquals(room, rate.getStringExtra("roomId"));
        staffSocket.closeBlocking();
    }

    @Test
    public void noInterpreterOnlineIsRefusedAndANonMemberIsStopped() throws Exception {
        // Every interpreter is marked offline, so the scene call below finds no one online.
        for (String phone : new String[]{"13900000001", "13900000002", "13900000003"}) {
            AppBackendStandIn.setPresence(phone, "0");
        }
        Util.loginedUsername = CLIENT;
        Robolectric.buildActivity(SceneActivity.class).setup().get().findViewById(R.id.OTHER_SCENARIOS).performClick();
        // The refusal is reported only as a toast, checked by its text.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "当前没有在线的手语翻译，请稍后再试!".equals(ShadowToast.getTextOfLatestToast());
            }
        });

        // qy0002 has no membership: the row asks to join instead of calling.
        AppBackendStandIn.setPresence(STAFF, "1");
        // A user without membership.
        Util.loginedUsername = "qy0002";
        final SignListActivity list = Robolectric.buildActivity(SignListActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.member != null && row(list.findViewById(R.id.sign_list), "王老师") != null;
            }
        });
        row(list.findViewById(R.id.sign_list), "王老师").performClick();
        // The click shows a dialog instead of calling; its text is searched within the dialog's
        // views.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertNotNull(find(prompt.getWindow().getDecorView(), "请办理会员后呼叫，是否跳转？"));
        // The sleep and a main-looper idle let any delayed start run before checking that no call
        // screen was opened.
        SystemClock.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(started(RTCActivity.class).isEmpty());
        // Presence stays "1" because no call was placed.
        awaitPresence(STAFF, "1");
    }

    @Test
    public void connectingToAnUnreachableServerReturns() throws Exception {
        String url = Util.websocketServerUrl;
        // Restored in finally so later tests reach the real server again.
        Util.websocketServerUrl = "ws://127.0.0.1:1"; // nothing listens there
        try {
            // A separate daemon thread lets the test give up after ten seconds instead of hanging
            // on a connect that never returns.
            Thread connect = new Thread(new Runnable() {
                @Override
                public void run() {
                    AudioChatWebSocketClientUtill.createConnect(new Handler(Looper.getMainLooper()));
                }
            });
            connect.setDaemon(true);
            connect.start();
            connect.join(10000);
            // A thread no longer alive after the join means createConnect returned within the
            // limit.
            assertFalse(connect.isAlive());
            // A client object exists after the failed attempt but is not open.
            assertFalse(AudioChatWebSocketClientUtill.getWebSocketClient().isOpen());
        } finally {
            Util.websocketServerUrl = url;
        }
    }

    /** Another phone's incoming-call socket: registered for that phone, its messages queued. */
    private static WebSocketClient phoneSocket(String phone, final BlockingQueue<String> got) throws Exception {
        // Only onMessage does work; the other callbacks are left empty.
        WebSocketClient socket = new WebSocketClient(new URI(Util.websocketServerUrl)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                // Runs on the socket's thread; LinkedBlockingQueue allows the test thread to poll
                // concurrently.
                got.add(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        // connectBlocking returns false when the handshake fails.
        assertTrue(socket.connectBlocking());
        // syfyzStart registers this socket as the given phone's incoming-call connection.
        socket.send("{\"type\":\"command\",\"data\":\"syfyzStart\",\"username\":\"" + phone + "\"}");
        return socket;
    }

    /** The activities of that class started since the last look. */
    /** Waits for a call screen of the given role ("create" or "join") to be started. */
    private Intent awaitCallScreen(final String role) throws Exception {
        // A one-element array lets the anonymous callable hand back the found intent.
        final Intent[] screen = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Intents of other roles are drained and dropped here, so they cannot be found
                // later.
                for (Intent i : started(RTCActivity.class)) {
                    if (role.equals(i.getStringExtra("role_type"))) {
                        screen[0] = i;
                    }
                }
                return screen[0] != null;
            }
        });
        return screen[0];
    }

    /**
     * Drains the whole started-activity queue and keeps only intents for the given class; all
     * others are lost, so each intent is seen once.
     */
    private List<Intent> started(Class<?> activity) {
        List<Intent> found = new ArrayList<>();
        // The loop ends when the queue returns null.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && activity.getName().equals(i.getComponent().getClassName())) {
                found.add(i);
            }
        }
        return found;
    }

    /**
     * Checks direct children only, returning the first SignView whose views contain the name, or
     * null if none does yet.
     */
    private static SignView row(View list, String name) {
        ViewGroup rows = (ViewGroup) list;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof SignView && find(rows.getChildAt(i), name) != null) {
                return (SignView) rows.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Polls until the backend records the given presence value for the phone.
     */
    private static void awaitPresence(final String phone, final String isonline) throws Exception {
        final BackendState state = AppBackendStandIn.state();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reads under the state's monitor so the user record is checked as one consistent
                // value.
                synchronized (state) {
                    return isonline.equals(state.user(phone).isonline);
                }
            }
        });
    }
}
