package com.rentedex.standin;

import com.rentedex.standin.AppBackendStandIn.Call;
import com.rentedex.standin.AppBackendStandIn.Reply;

import org.json.JSONObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the app backend stand-in (AppBackendStandIn): the HTTP side of video calls with an
 * interpreter, and the kiosk picture. All form POSTs; refused calls answer
 * {"result":false,"message"}, which the app shows as it is.
 * /front/signLanguage/createService userName (the caller), roomNumber (new), serviceType (a scene
 * id), translationModeType, serviceStuffPhoneNumber (optional: the interpreter asked for),
 * orderNumber (optional), replaceCallNumber (optional: the number the interpreter sees): picks the
 * named interpreter, or the first online one whose scenes hold serviceType, and pushes
 * "callTeacher,room,phone,name,head" to that interpreter's incoming-call socket (through
 * {@link #pusher}); that interpreter turns busy ("2") and the call is kept as a service record.
 * Refused when the interpreter is busy or offline, when nobody online serves the scene, or when no
 * socket took the push. {"result":true,"message":"正在呼叫<name>"}.
 * /front/signLanguage/startService serviceStuffPhone, roomNumber: the called interpreter answers;
 * the call's time starts. /front/signLanguage/endService roomNumber, userName (either side): the
 * call ends, its length kept (statistics, records); "hangUp" is pushed to the other side's
 * socket (if open); the interpreter is online again when their
 * socket is still open, else offline. {"result":true,"message":"服务已结束，通话时长N秒"}.
 * (getInfoByRoomNumber is OrdersApi's, over the same records.)
 * /front/serviceStuff/getImg phoneNum: {"result":true,"message":{"code":"/appHtml/<phoneNum>.png"}}
 * for an account that has that picture in the seed, else {"result":true,"message":null}.
 *
 * <p>Hooks for the app websocket stand-in: set {@link #pusher}; call {@link #presence} on
 * syfyzStart ("1"), syfyzEnd / socket closed ("0") and syfyzRest; call {@link #hangUp} on
 * syfyzHangUp and send "hangUp" to the phone it returns.
 */
public final class CallsApi implements AppBackendStandIn.Area {
    private static final String S = "/front/signLanguage/";

    /** Delivers one text frame to a user's open incoming-call socket. */
    public interface Pusher {
        /**
         * @return false when that user has no open socket. Called while the backend state's lock is
         *         held: send without waiting on anything that may call back into this class.
         */
        boolean push(String phone, String text);
    }

    /** Set by the app websocket stand-in; null means no socket is open for anyone. */
    public static volatile Pusher pusher;

    @Override
    public void register(Map<String, AppBackendStandIn.Area> routes) {
        routes.put(S + "createService", this);
        routes.put(S + "startService", this);
        routes.put(S + "endService", this);
        routes.put("/front/serviceStuff/getImg", this);
    }

    @Override
    public Reply handle(Call call, BackendState state) throws Exception {
        switch (call.path) {
            case S + "createService":
                return create(call, state);
            case S + "startService": {
                BackendState.ServiceRecord r = room(state, call.param("roomNumber"));
                if (r == null) {
                    return Reply.refuse("房间不存在");
                }
                if (!call.param("serviceStuffPhone").equals(r.staffPhone)) {
                    return Reply.refuse("您不是该房间的手语翻译");
                }
                if (r.end != null || r.start != null) {
                    return Reply.refuse(r.end != null ? "通话已结束" : "服务已开始");
                }
                r.start = LocalDateTime.now();
                r.connected = true;
                return Reply.ok("服务已开始");
            }
            case S + "endService": {
                BackendState.ServiceRecord r = room(state, call.param("roomNumber"));
                String user = call.param("userName");
                if (r == null) {
                    return Reply.refuse("房间不存在");
                }
                if (!user.equals(r.clientPhone) && !user.equals(r.staffPhone)) {
                    return Reply.refuse("您不在该房间");
                }
                if (r.end != null) {
                    return Reply.refuse("服务已结束");
                }
                end(state, r);
                Pusher p = pusher;
                if (p != null) {
                    p.push(user.equals(r.clientPhone) ? r.staffPhone : r.clientPhone, "hangUp");
                }
                return Reply.ok("服务已结束，通话时长" + BackendState.millis(r) / 1000 + "秒");
            }
            default: {
                String phone = call.param("phoneNum");
                if (!state.users.containsKey(phone)) {
                    return Reply.refuse("用户不存在");
                }
                boolean has = state.seed.getJSONObject("images").has(phone + ".png");
                return Reply.ok(has ? new JSONObject().put("code", "/appHtml/" + phone + ".png") : null);
            }
        }
    }

    private static Reply create(Call call, BackendState state) throws Exception {
        BackendState.User client = state.users.get(call.param("userName"));
        if (client == null) {
            return Reply.refuse("用户不存在，请重新登录");
        }
        String roomNumber = call.param("roomNumber");
        if (roomNumber.isEmpty() || room(state, roomNumber) != null) {
            return Reply.refuse("房间号无效");
        }
        String orderNumber = call.param("orderNumber");
        BackendState.Order order = orderNumber.isEmpty() ? null : state.orders.get(orderNumber);
        if (!orderNumber.isEmpty() && (order == null || !client.username.equals(order.clientPhone))) {
            return Reply.refuse("订单不存在");
        }
        List<BackendState.User> candidates = new ArrayList<>();
        String named = call.param("serviceStuffPhoneNumber");
        if (!named.isEmpty()) {
            BackendState.User u = state.users.get(named);
            if (u == null || !BackendState.isInterpreter(u)) {
                return Reply.refuse("手语老师不存在");
            }
            if (!"1".equals(u.isonline)) {
                return Reply.refuse("2".equals(u.isonline) ? "当前手语翻译人员正在忙线!" : "当前手语翻译人员不在线!");
            }
            candidates.add(u);
        } else {
            for (BackendState.User u : state.users.values()) {
                if (BackendState.isInterpreter(u) && "1".equals(u.isonline)
                        && u.translationTypeList.contains(call.param("serviceType"))
                        && !u.username.equals(client.username)) {
                    candidates.add(u);
                }
            }
        }
        String phone = call.param("replaceCallNumber").isEmpty() ? client.username : call.param("replaceCallNumber");
        String text = "callTeacher," + roomNumber + "," + phone + "," + client.name.replace(',', '，') + ","
                + state.url(client.imageUrl);
        Pusher p = pusher;
        for (BackendState.User staff : candidates) {
            if (p != null && p.push(staff.username, text)) {
                BackendState.ServiceRecord r = new BackendState.ServiceRecord();
                r.roomNumber = roomNumber;
                r.clientPhone = client.username;
                r.staffPhone = staff.username;
                r.serviceType = call.param("serviceType");
                r.translationModeType = call.param("translationModeType");
                r.orderNumber = order == null ? null : order.orderNumber;
                state.records.add(r);
                staff.isonline = "2";
                return Reply.ok("正在呼叫" + staff.name);
            }
        }
        return Reply.refuse(named.isEmpty() ? "当前没有在线的手语翻译，请稍后再试!" : "当前手语翻译人员不在线!");
    }

    static BackendState.ServiceRecord room(BackendState state, String roomNumber) {
        for (BackendState.ServiceRecord r : state.records) {
            if (roomNumber.equals(r.roomNumber)) {
                return r;
            }
        }
        return null;
    }

    /** Ends the call now: its length is kept and the interpreter is free again. */
    private static void end(BackendState state, BackendState.ServiceRecord r) {
        r.end = LocalDateTime.now();
        BackendState.User staff = state.users.get(r.staffPhone);
        if (staff != null && "2".equals(staff.isonline)) {
            staff.isonline = state.reachable.contains(staff.username) ? "1" : "0";
        }
    }

    // ---- for the app websocket stand-in ----

    /**
     * Presence from the incoming-call socket: "1" on syfyzStart (reachable; stays "2" while in a
     * call), "0" on syfyzEnd or when the socket closes (unreachable), any other value is set as it is
     * (e.g. syfyzRest). Returns false for a user nobody has.
     */
    public static boolean presence(String phone, String isonline) {
        BackendState state = AppBackendStandIn.state();
        synchronized (state) {
            BackendState.User u = state.users.get(phone);
            if (u == null) {
                return false;
            }
            if ("1".equals(isonline)) {
                state.reachable.add(phone);
                u.isonline = "2".equals(u.isonline) ? "2" : "1";
            } else {
                if ("0".equals(isonline)) {
                    state.reachable.remove(phone);
                }
                u.isonline = isonline;
            }
            return true;
        }
    }

    /**
     * syfyzHangUp from one side of a room: ends the call if it is still going and returns the other
     * side's phone (to send "hangUp" to), or null when the room is unknown or the phone not in it.
     */
    public static String hangUp(String roomNumber, String phone) {
        BackendState state = AppBackendStandIn.state();
        synchronized (state) {
            BackendState.ServiceRecord r = room(state, roomNumber);
            if (r == null || !(phone.equals(r.clientPhone) || phone.equals(r.staffPhone))) {
                return null;
            }
            if (r.end == null) {
                end(state, r);
            }
            return phone.equals(r.clientPhone) ? r.staffPhone : r.clientPhone;
        }
    }

    // ---- for tests ----

    /** The call of that room, or null. */
    public static BackendState.ServiceRecord call(String roomNumber) {
        BackendState state = AppBackendStandIn.state();
        synchronized (state) {
            return room(state, roomNumber);
        }
    }
}
