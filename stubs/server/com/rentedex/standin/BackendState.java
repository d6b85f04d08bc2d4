package com.rentedex.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the app backend stand-in (AppBackendStandIn): the in-memory state every area shares:
 * users (clients, interpreters of type 2/3, enterprise accounts of type 4), sessions, SMS codes,
 * orders, service records (calls and ended orders, with their ratings), feedback, volunteer
 * applications and membership. Seeded from seed.json; guarded by its own monitor.
 */
public final class BackendState {
    static final String COOKIE = "JSESSIONID";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    final JSONObject seed;
    final String baseUrl;
    final SecureRandom random = new SecureRandom();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final List<ServiceRecord> records = new ArrayList<>();
    final List<String> feedback = new ArrayList<>();
    // Membership, calls and talk areas (MembershipApi, CallsApi, TalkApi): pay orders by out_trade_no,
    // identity uploads by user and side, conversations by key, interpreters whose call socket is open.
    final Map<String, MembershipApi.PayOrder> payOrders = new LinkedHashMap<>();
    final Map<String, Map<String, MembershipApi.Upload>> identityUploads = new HashMap<>();
    final Map<String, TalkApi.Conversation> conversations = new LinkedHashMap<>();
    final java.util.Set<String> reachable = new java.util.HashSet<>();
    private int orderSeq;

    static final class Session {
        final String id;
        boolean isNew;
        String username;

        Session(String id) {
            this.id = id;
        }
    }

    public static final class User {
        public String username;
        public String pwd;
        public String userType = "1";
        public String name = "";
        public String staffNumber = "";
        public String imageUrl;
        public String training = "";
        public List<String> dialectList = new ArrayList<>();
        public List<String> translationTypeList = new ArrayList<>();
        public String location = "";
        public String weChatNum = "";
        public String memberTime;
        public String isonline = "0";
        public String invitationCode;
        public String usersIdentityAuthenticationStatus = "0";
        public String serviceStuffIdentityAuthenticationStatus = "0";
        /** Volunteer application: "0" none, "1" under review, "2" approved, "3" refused. */
        public String applicationStatus = "0";
        public Map<String, String> application;
    }

    public static final class Order {
        public String orderNumber;
        public String clientPhone;
        public String serviceStuffPhone;
        public String translationTypeId;
        public String startServiceTime;
        public String endServiceTime;
        public String dialect;
        public String location;
        public String detailedAddress;
        public String extendContact;
        public String remark;
        public String subscribeType;
        /** 0 new, 1 accepted, 2 done, 3 cancelled by the client, 4 stopped by the interpreter,
         *  5 revoked, 6 timed out (nobody accepted before the start), 7 waiting to end (past its end). */
        public String serviceStatus = "0";
        public Integer evaluateRating;
        public String evaluateContent;
    }

    /** One service given: a call (added by the calls side) or an ended order. */
    public static final class ServiceRecord {
        public String roomNumber;
        public String clientPhone;
        public String staffPhone;
        public String serviceType;
        public String translationModeType;
        public String orderNumber;
        public LocalDateTime start;
        public LocalDateTime end;
        public boolean connected;
        public Integer evaluateRating;
    }

    BackendState(JSONObject seed, String baseUrl) throws JSONException {
        this.seed = seed;
        this.baseUrl = baseUrl;
        JSONArray interpreters = seed.getJSONArray("interpreters");
        for (int i = 0; i < interpreters.length(); i++) {
            JSONObject s = interpreters.getJSONObject(i);
            User u = newUser(s.getString("phoneNum"));
            u.pwd = s.getString("pwd");
            u.userType = s.getString("userType");
            u.name = s.getString("name");
            u.staffNumber = s.getString("staffNumber");
            u.imageUrl = s.getString("imageUrl");
            u.training = s.getString("training");
            u.dialectList = strings(s.getJSONArray("dialectList"));
            u.translationTypeList = strings(s.getJSONArray("translationTypeList"));
            u.location = s.getString("location");
            u.weChatNum = s.getString("weChatNum");
            u.serviceStuffIdentityAuthenticationStatus = "2";
        }
        JSONArray enterprises = seed.getJSONArray("enterprises");
        for (int i = 0; i < enterprises.length(); i++) {
            JSONObject e = enterprises.getJSONObject(i);
            User u = newUser(e.getString("username"));
            u.pwd = e.getString("password");
            u.userType = "4";
            u.name = e.getString("name");
        }
    }

    static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    User newUser(String username) {
        User u = new User();
        u.username = u.name = username;
        u.pwd = token(12);
        u.imageUrl = seed.optString("defaultHeader");
        u.invitationCode = Integer.toString(100000 + users.size() * 7919 % 900000, 36).toUpperCase() + users.size();
        users.put(username, u);
        return u;
    }

    String token(int length) {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) {
            b.append(chars.charAt(random.nextInt(chars.length())));
        }
        return b.toString();
    }

    /** The user, or an IllegalArgumentException for a name nobody has. */
    public User user(String username) {
        User u = users.get(username);
        if (u == null) {
            throw new IllegalArgumentException("no such user: " + username);
        }
        return u;
    }

    Session session(String cookieHeader) {
        if (cookieHeader != null) {
            for (String part : cookieHeader.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) {
                    Session s = sessions.get(kv[1]);
                    s.isNew = false;
                    return s;
                }
            }
        }
        Session s = new Session(token(24).toUpperCase());
        s.isNew = true;
        sessions.put(s.id, s);
        return s;
    }

    String url(String path) {
        return path == null || path.isEmpty() || path.startsWith("http") ? path : baseUrl + path;
    }

    static boolean isInterpreter(User u) {
        return isInterpreter(u.userType);
    }

    static boolean isInterpreter(String userType) {
        return "2".equals(userType) || "3".equals(userType);
    }

    /** A member is paid up to today or later. */
    boolean isMember(User u) {
        return u.memberTime != null && !LocalDate.parse(u.memberTime).isBefore(LocalDate.now());
    }

    String typeName(String code) {
        return seed.optJSONObject("userTypes").optString(code, "");
    }

    String translationTypeName(String id) throws JSONException {
        JSONArray types = seed.getJSONArray("translationTypes");
        for (int i = 0; i < types.length(); i++) {
            if (types.getJSONObject(i).getString("id").equals(id)) {
                return types.getJSONObject(i).getString("name");
            }
        }
        return null;
    }

    /** The message of a login: every field the login callers read. */
    JSONObject loginMessage(User u) throws JSONException {
        return new JSONObject()
                .put("pwd", u.pwd)
                .put("userType", u.userType)
                .put("userTypeName", typeName(u.userType))
                .put("memberTime", u.memberTime == null ? JSONObject.NULL : u.memberTime)
                .put("headerImageUrl", url(u.imageUrl))
                .put("usersIdentityAuthenticationStatus", u.usersIdentityAuthenticationStatus)
                .put("serviceStuffIdentityAuthenticationStatus", u.serviceStuffIdentityAuthenticationStatus)
                .put("showType", seed.getString("showType"))
                .put("invitationCode", u.invitationCode);
    }

    int serviceNum(User staff) {
        int n = 0;
        for (ServiceRecord r : records) {
            n += staff.username.equals(r.staffPhone) && r.connected ? 1 : 0;
        }
        return n;
    }

    /** The rounded mean of the staff member's ratings, 0 when none. */
    int starLevel(User staff) {
        int sum = 0;
        int count = 0;
        for (ServiceRecord r : records) {
            if (staff.username.equals(r.staffPhone) && r.evaluateRating != null) {
                sum += r.evaluateRating;
                count++;
            }
        }
        return count == 0 ? 0 : Math.round((float) sum / count);
    }

    /** An interpreter card (list and detail). */
    JSONObject staffCard(User u) throws JSONException {
        JSONArray types = new JSONArray();
        for (String id : u.translationTypeList) {
            String name = translationTypeName(id);
            if (name != null) {
                types.put(name);
            }
        }
        return new JSONObject()
                .put("id", u.staffNumber.isEmpty() ? u.username : u.staffNumber)
                .put("name", u.name)
                .put("phoneNum", u.username)
                .put("imageUrl", url(u.imageUrl))
                .put("serviceNum", serviceNum(u))
                .put("starLevel", String.valueOf(starLevel(u)))
                .put("dialectList", new JSONArray(u.dialectList))
                .put("training", u.training)
                .put("translationTypeList", types)
                .put("location", u.location)
                .put("isonline", u.isonline);
    }

    /** The staff object the rating screen reads. */
    JSONObject staffForRating(User u) throws JSONException {
        return new JSONObject()
                .put("training", u.training)
                .put("staffNumber", u.staffNumber)
                .put("serviceNum", serviceNum(u))
                .put("startLevel", starLevel(u))
                .put("headerImageUrl", u.imageUrl);
    }

    /** Moves an order by the clock: nobody accepted before the start, or accepted and past its end. */
    void refresh(Order o) {
        LocalDateTime now = LocalDateTime.now();
        if ("0".equals(o.serviceStatus) && now.isAfter(LocalDateTime.parse(o.startServiceTime, TIME))) {
            o.serviceStatus = "6";
        } else if ("1".equals(o.serviceStatus) && now.isAfter(LocalDateTime.parse(o.endServiceTime, TIME))) {
            o.serviceStatus = "7";
        }
    }

    String nextOrderNumber() {
        orderSeq++;
        return "DD" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                + String.format("%04d", orderSeq);
    }

    /** The record of an ended order: its booked times. */
    ServiceRecord recordOrder(Order o) {
        ServiceRecord r = new ServiceRecord();
        r.clientPhone = o.clientPhone;
        r.staffPhone = o.serviceStuffPhone;
        r.serviceType = o.translationTypeId;
        r.translationModeType = "0".equals(o.subscribeType) ? "1" : "2";
        r.orderNumber = o.orderNumber;
        r.start = LocalDateTime.parse(o.startServiceTime, TIME);
        r.end = LocalDateTime.parse(o.endServiceTime, TIME);
        r.connected = true;
        records.add(r);
        return r;
    }

    static long millis(ServiceRecord r) {
        return r.start == null || r.end == null ? 0 : Duration.between(r.start, r.end).toMillis();
    }

    void review(String phone, boolean approved) {
        User u = user(phone);
        if (!"1".equals(u.applicationStatus)) {
            throw new IllegalStateException("no application under review for " + phone);
        }
        u.applicationStatus = approved ? "2" : "3";
        u.serviceStuffIdentityAuthenticationStatus = u.applicationStatus;
        if (approved) {
            u.userType = "3";
            Map<String, String> a = u.application;
            u.training = a.get("training");
            u.weChatNum = a.get("weChatNum");
            u.location = a.get("location");
            try {
                u.translationTypeList = strings(a.get("translationTypeList") == null ? null : new JSONArray(a.get("translationTypeList")));
                u.dialectList = strings(a.get("dialectList") == null ? null : new JSONArray(a.get("dialectList")));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
