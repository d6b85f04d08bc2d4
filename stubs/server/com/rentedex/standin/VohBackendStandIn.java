package com.rentedex.standin;

import com.netease.nimlib.NimCloud;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the video-call library's (com.talvovo.vohlibrary) backend, at the address of the
 * system property changting.vohBaseUrl (default http://127.0.0.1:18087), with its state in memory.
 * Every request is a signed form POST: headers appKey (not empty), nonce, curTime (= the posttime
 * param), md5 = MD5 of the param values in param-name order, checkSum = SHA-1 of
 * appKey + md5 + nonce + curTime (lower-case hex); a bad signature is errCode "1".
 * Answers {"errCode","errMsg","data"}; errCode "0" is success.
 * /app/third/client/register account, token: a user with NIM id "voh_" + account; data
 * {account, nimId}; "12" when the account is taken with another token.
 * /app/third/client/login account, token: data {session, nimId, nimToken} (the NIM cloud's token
 * for that id); "10" for an unknown account or a wrong token.
 * With a session ("11" when it is missing or unknown):
 * /app/third/client/call code (the callee's account), recordId (one of the caller's records to
 * call again): a record in state "calling", data {record, neteaseid}; "20" when the callee is no
 * user or is the caller.
 * /app/third/client/cancelCall recordId: the caller's record turns "canceled"; "21" when it is not
 * theirs or not calling.
 * /record/getRecordList page (from 1): the caller's records, PAGE_SIZE a page, newest first.
 */
final class VohBackendStandIn implements HttpHandler {
    static final int PAGE_SIZE = 10;

    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final List<JSONObject> records = new ArrayList<>();
    private final AtomicInteger lastRecord = new AtomicInteger(1000);

    static AutoCloseable start() throws IOException {
        URI uri = URI.create(System.getProperty("changting.vohBaseUrl", "http://127.0.0.1:18087"));
        return StandInServer.serveHttp(uri, "/", new VohBackendStandIn());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            // Form params by name (a TreeMap: the order the signature is computed in).
            Map<String, String> form = new TreeMap<>();
            AppBackendStandIn.Call.parseQuery(new String(SignPalStandIn.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), form);
            answer = signed(exchange, form) ? serve(exchange.getRequestURI().getPath(), form) : error("1", "签名校验失败");
        } catch (JSONException e) {
            answer = null;
        }
        byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 500 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject serve(String path, Map<String, String> form) throws JSONException {
        String account = form.get("account");
        String token = form.get("token");
        switch (path) {
            case "/app/third/client/register":
                if (account == null || token == null) {
                    return error("10", "账号或令牌为空");
                }
                String old = tokens.putIfAbsent(account, token);
                if (old != null && !old.equals(token)) {
                    return error("12", "账号已被注册");
                }
                return ok(new JSONObject().put("account", account).put("nimId", nimId(account)));
            case "/app/third/client/login":
                if (account == null || token == null || !token.equals(tokens.get(account))) {
                    return error("10", "账号或令牌错误");
                }
                String session = UUID.randomUUID().toString().replace("-", "");
                sessions.put(session, account);
                return ok(new JSONObject().put("session", session).put("nimId", nimId(account))
                        .put("nimToken", NimCloud.tokenOf(nimId(account))));
            default:
                break;
        }
        String caller = form.get("session") == null ? null : sessions.get(form.get("session"));
        if (caller == null) {
            return error("11", "未登录或登录已失效");
        }
        synchronized (records) {
            switch (path) {
                case "/app/third/client/call":
                    String callee = form.get("code");
                    if (callee == null || !tokens.containsKey(callee) || callee.equals(caller)) {
                        return error("20", "被叫不存在");
                    }
                    JSONObject record = record(caller, form.get("recordId"));
                    if (record == null) {
                        record = new JSONObject().put("record", String.valueOf(lastRecord.incrementAndGet()))
                                .put("caller", caller);
                        records.add(record);
                    }
                    record.put("callee", callee).put("state", "calling").put("time", System.currentTimeMillis());
                    return ok(new JSONObject().put("record", record.getString("record")).put("neteaseid", nimId(callee)));
                case "/app/third/client/cancelCall":
                    JSONObject canceled = record(caller, form.get("recordId"));
                    if (canceled == null || !"calling".equals(canceled.getString("state"))) {
                        return error("21", "会话记录不存在");
                    }
                    canceled.put("state", "canceled");
                    return ok(null);
                case "/record/getRecordList":
                    int page = form.get("page") == null ? 1 : Math.max(1, Integer.parseInt(form.get("page")));
                    List<JSONObject> mine = new ArrayList<>();
                    for (JSONObject r : records) {
                        if (caller.equals(r.getString("caller"))) {
                            mine.add(0, r);
                        }
                    }
                    JSONArray list = new JSONArray();
                    for (int i = (page - 1) * PAGE_SIZE; i < Math.min(mine.size(), page * PAGE_SIZE); i++) {
                        list.put(mine.get(i));
                    }
                    return ok(list);
                default:
                    return error("404", "接口不存在");
            }
        }
    }

    private JSONObject record(String caller, String id) throws JSONException {
        for (JSONObject r : records) {
            if (r.getString("record").equals(id) && caller.equals(r.getString("caller"))) {
                return r;
            }
        }
        return null;
    }

    private static String nimId(String account) {
        return "voh_" + account;
    }

    private static boolean signed(HttpExchange exchange, Map<String, String> form) {
        String appKey = exchange.getRequestHeaders().getFirst("appKey");
        String nonce = exchange.getRequestHeaders().getFirst("nonce");
        String curTime = exchange.getRequestHeaders().getFirst("curTime");
        String md5 = exchange.getRequestHeaders().getFirst("md5");
        String checkSum = exchange.getRequestHeaders().getFirst("checkSum");
        if (appKey == null || appKey.isEmpty() || nonce == null || curTime == null || !curTime.equals(form.get("posttime"))) {
            return false;
        }
        StringBuilder values = new StringBuilder();
        for (String value : form.values()) {
            values.append(value);
        }
        String expectedMd5 = hex("MD5", values.toString());
        return expectedMd5.equals(md5) && hex("SHA-1", appKey + expectedMd5 + nonce + curTime).equals(checkSum);
    }

    private static JSONObject ok(Object data) throws JSONException {
        JSONObject answer = new JSONObject().put("errCode", "0").put("errMsg", "成功");
        return data == null ? answer : answer.put("data", data);
    }

    private static JSONObject error(String code, String msg) throws JSONException {
        return new JSONObject().put("errCode", code).put("errMsg", msg);
    }

    private static String hex(String algorithm, String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
