package com.rentedex.standin;

import com.rentedex.standin.AppBackendStandIn.Call;
import com.rentedex.standin.AppBackendStandIn.Reply;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the app backend stand-in (AppBackendStandIn): saved talk conversations and text
 * translation. All form POSTs; refused calls answer {"result":false,"message"}.
 * /front/intelligentConversation/startService key, userName: opens the conversation "key".
 * /front/intelligentConversation/saveChatRecord key, list (a JSON array of {userName,type
 * ("LEFT"/"RIGHT"),textTime,textContext,textId}): the list becomes the conversation's records; an
 * empty or absent list changes nothing. getChatRecord userName, startTime, endTime: the user's
 * conversations with records, newest first, whose first record's time is in [startTime, endTime],
 * {"result":true,"message":[{fkId (the key),textTime (first record's),textContext (first record's
 * text)}]}. getChatRecordInfo fkId: {"result":true,"message":[{type,textContext,textTime,textId}]}
 * in order. deleteChatRecord fkId: {"result":true} when it was there. textToVoice uuid, textId,
 * text: kept with the conversation, {"result":true,"message":{textId,text}}.
 * /textT/abbAll: the bare compact JSON array of the seed's language labels (the app strips quotes
 * and brackets and splits on commas). /textT/textTrans transText, textTo (a label), textFrom:
 * {"result":[{"src":text,"dst":"[<code of textTo>] "+text}]}; an unknown label or empty text gives
 * {"result":[],"error_msg"}.
 * For tests: conversation.
 */
public final class TalkApi implements AppBackendStandIn.Area {
    private static final String S = "/front/intelligentConversation/";

    /** One talk conversation: its owner, records in order, and the texts asked to be spoken. */
    public static final class Conversation {
        public String key;
        public String userName;
        public LocalDateTime started;
        public final List<JSONObject> records = new ArrayList<>();
        public final List<String> spoken = new ArrayList<>();
    }

    @Override
    public void register(Map<String, AppBackendStandIn.Area> routes) {
        for (String name : new String[]{"startService", "saveChatRecord", "getChatRecord", "getChatRecordInfo",
                "deleteChatRecord", "textToVoice"}) {
            routes.put(S + name, this);
        }
        routes.put("/textT/abbAll", this);
        routes.put("/textT/textTrans", this);
    }

    @Override
    public Reply handle(Call call, BackendState state) throws Exception {
        String name = call.path.substring(call.path.lastIndexOf('/') + 1);
        switch (name) {
            case "startService": {
                String key = call.param("key");
                if (key.isEmpty() || !state.users.containsKey(call.param("userName"))) {
                    return Reply.refuse(key.isEmpty() ? "缺少会话标识" : "用户不存在");
                }
                if (state.conversations.containsKey(key)) {
                    return Reply.refuse("会话已存在");
                }
                Conversation c = new Conversation();
                c.key = key;
                c.userName = call.param("userName");
                c.started = LocalDateTime.now();
                state.conversations.put(key, c);
                return Reply.ok(key);
            }
            case "saveChatRecord":
                return save(call, state);
            case "getChatRecord":
                return list(call, state);
            case "getChatRecordInfo": {
                Conversation c = state.conversations.get(call.param("fkId"));
                if (c == null) {
                    return Reply.refuse("聊天记录不存在");
                }
                JSONArray message = new JSONArray();
                for (JSONObject r : c.records) {
                    message.put(new JSONObject().put("type", r.getString("type"))
                            .put("textContext", r.getString("textContext")).put("textTime", r.getString("textTime"))
                            .put("textId", r.getString("textId")));
                }
                return Reply.ok(message);
            }
            case "deleteChatRecord":
                if (state.conversations.remove(call.param("fkId")) == null) {
                    return Reply.refuse("聊天记录不存在");
                }
                return Reply.ok("删除成功");
            case "textToVoice": {
                Conversation c = state.conversations.get(call.param("uuid"));
                if (c == null || call.param("text").isEmpty()) {
                    return Reply.refuse(c == null ? "会话不存在" : "文本不能为空");
                }
                c.spoken.add(call.param("text"));
                String textId = call.param("textId").isEmpty() ? state.token(32) : call.param("textId");
                return Reply.ok(new JSONObject().put("textId", textId).put("text", call.param("text")));
            }
            case "abbAll": {
                JSONArray labels = new JSONArray();
                JSONArray languages = state.seed.getJSONArray("languages");
                for (int i = 0; i < languages.length(); i++) {
                    labels.put(languages.getJSONArray(i).getString(0));
                }
                return new Reply(200, "application/json;charset=UTF-8", labels.toString().getBytes(StandardCharsets.UTF_8));
            }
            default:
                return translate(call, state);
        }
    }

    private static Reply save(Call call, BackendState state) throws Exception {
        String list = call.param("list");
        JSONArray items = list.isEmpty() ? new JSONArray() : new JSONArray(list);
        if (items.length() == 0) {
            return Reply.ok("没有新的聊天记录");
        }
        String key = call.param("key");
        Conversation c = state.conversations.get(key);
        if (c == null) {
            String owner = items.getJSONObject(0).optString("userName");
            if (key.isEmpty() || !state.users.containsKey(owner)) {
                return Reply.refuse(key.isEmpty() ? "缺少会话标识" : "用户不存在");
            }
            c = new Conversation();
            c.key = key;
            c.userName = owner;
            c.started = LocalDateTime.now();
            state.conversations.put(key, c);
        }
        List<JSONObject> records = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            for (String field : new String[]{"type", "textTime", "textContext", "textId"}) {
                if (!item.has(field)) {
                    return Reply.refuse("聊天记录缺少" + field);
                }
            }
            records.add(item);
        }
        c.records.clear();
        c.records.addAll(records);
        return Reply.ok("保存成功，共" + records.size() + "条");
    }

    private static Reply list(Call call, BackendState state) throws Exception {
        String user = call.param("userName");
        if (!state.users.containsKey(user)) {
            return Reply.refuse("用户不存在");
        }
        LocalDateTime from;
        LocalDateTime to;
        try {
            from = call.param("startTime").isEmpty() ? LocalDateTime.MIN
                    : LocalDateTime.parse(call.param("startTime"), BackendState.TIME);
            to = call.param("endTime").isEmpty() ? LocalDateTime.MAX
                    : LocalDateTime.parse(call.param("endTime"), BackendState.TIME);
        } catch (DateTimeParseException e) {
            return Reply.refuse("时间格式错误");
        }
        List<JSONObject> found = new ArrayList<>();
        for (Conversation c : state.conversations.values()) {
            if (!user.equals(c.userName) || c.records.isEmpty()) {
                continue;
            }
            JSONObject first = c.records.get(0);
            LocalDateTime time;
            try {
                time = LocalDateTime.parse(first.getString("textTime"), BackendState.TIME);
            } catch (DateTimeParseException e) {
                time = c.started;
            }
            if (!time.isBefore(from) && !time.isAfter(to)) {
                found.add(0, new JSONObject().put("fkId", c.key).put("textTime", time.format(BackendState.TIME))
                        .put("textContext", first.getString("textContext")));
            }
        }
        return Reply.ok(new JSONArray(found));
    }

    private static Reply translate(Call call, BackendState state) throws Exception {
        String text = call.param("transText");
        String code = null;
        JSONArray languages = state.seed.getJSONArray("languages");
        for (int i = 0; i < languages.length(); i++) {
            if (languages.getJSONArray(i).getString(0).equals(call.param("textTo"))) {
                code = languages.getJSONArray(i).getString(1);
            }
        }
        if (code == null || text.isEmpty()) {
            return Reply.json(new JSONObject().put("result", new JSONArray())
                    .put("error_msg", code == null ? "不支持的目标语言" : "翻译内容不能为空"));
        }
        return Reply.json(new JSONObject().put("result", new JSONArray()
                .put(new JSONObject().put("src", text).put("dst", "[" + code + "] " + text))));
    }

    // ---- for tests ----

    /** The conversation by its key, or null. */
    public static Conversation conversation(String key) {
        BackendState state = AppBackendStandIn.state();
        synchronized (state) {
            return state.conversations.get(key);
        }
    }
}
