package com.rentedex.standin;

import com.rentedex.standin.AppBackendStandIn.Call;
import com.rentedex.standin.AppBackendStandIn.Reply;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Part of the app backend stand-in (AppBackendStandIn): the main screen's calls (all form POSTs).
 * /front/bannerSplash/getBanner: {"result":true,"message":[{imageUrl (absolute),pageUrl}]} (seed).
 * /front/serviceStuff/getServiceStuffList num (a count, or "" for all): interpreters (users of type
 * 2/3), online first, {"result":true,"message":[card]}, card = {id,name,phoneNum,imageUrl,
 * serviceNum (int, services given),starLevel (string, mean rating),dialectList,training,
 * translationTypeList (names),location,isonline ("0" offline,"1" online,"2" busy)}.
 * /front/serviceStuff/getServiceStuffInfo phoneNum: {"result":true,"message":card}.
 * /front/serviceStuff/getCountIsOnline: {"result":true,"message":count online}.
 * /weixin/getByUserName userName: {"member":"0" member / "1" not,"memberTime":day or null}.
 * /front/signLanguage/getStatisticsInfo userName: {"translationDuration" (minutes),"callCount",
 * "connectCount"} over the user's service records.
 * /front/userType/getUserType: {"<role name>":"<code>",...} of the selectable roles.
 * /front/userType/setUserType phoneNum, userType, translationTypeList, dialectList (JSON array
 * strings, may be absent), location: {"result":true,"message":{userType,userTypeName}}.
 * /event/commitOpinion username, contentStr, projectId: kept; {"result":true,"msg"}.
 * /apk/checkNewVersion, checkDPNewVersion, checkCPNewVersion versionCode, versionName:
 * {"isNew":true} when versionCode is at least the seed's, else {"isNew":false,"apkPath":url}.
 */
final class MainApi implements AppBackendStandIn.Area {

    @Override
    public void register(Map<String, AppBackendStandIn.Area> routes) {
        routes.put("/front/bannerSplash/getBanner", this);
        routes.put("/front/serviceStuff/getServiceStuffList", this);
        routes.put("/front/serviceStuff/getServiceStuffInfo", this);
        routes.put("/front/serviceStuff/getCountIsOnline", this);
        routes.put("/weixin/getByUserName", this);
        routes.put("/front/signLanguage/getStatisticsInfo", this);
        routes.put("/front/userType/getUserType", this);
        routes.put("/front/userType/setUserType", this);
        routes.put("/event/commitOpinion", this);
        routes.put("/apk/checkNewVersion", this);
        routes.put("/apk/checkDPNewVersion", this);
        routes.put("/apk/checkCPNewVersion", this);
    }

    @Override
    public Reply handle(Call call, BackendState state) throws Exception {
        switch (call.path) {
            case "/front/bannerSplash/getBanner": {
                JSONArray banners = state.seed.getJSONArray("banners");
                JSONArray message = new JSONArray();
                for (int i = 0; i < banners.length(); i++) {
                    JSONObject b = banners.getJSONObject(i);
                    message.put(new JSONObject().put("imageUrl", state.url(b.getString("image")))
                            .put("pageUrl", state.url(b.getString("pageUrl"))));
                }
                return Reply.ok(message);
            }
            case "/front/serviceStuff/getServiceStuffList":
                return staffList(call, state);
            case "/front/serviceStuff/getServiceStuffInfo": {
                BackendState.User u = state.users.get(call.param("phoneNum"));
                if (u == null || !BackendState.isInterpreter(u)) {
                    return Reply.refuse("手语老师不存在");
                }
                return Reply.ok(state.staffCard(u));
            }
            case "/front/serviceStuff/getCountIsOnline": {
                int online = 0;
                for (BackendState.User u : state.users.values()) {
                    online += BackendState.isInterpreter(u) && "1".equals(u.isonline) ? 1 : 0;
                }
                return Reply.ok(online);
            }
            case "/weixin/getByUserName": {
                BackendState.User u = state.users.get(call.param("userName"));
                if (u == null) {
                    return Reply.json(new JSONObject().put("result", false).put("message", "用户不存在")
                            .put("member", "1").put("memberTime", JSONObject.NULL));
                }
                return Reply.json(new JSONObject().put("result", true).put("member", state.isMember(u) ? "0" : "1")
                        .put("memberTime", u.memberTime == null ? JSONObject.NULL : u.memberTime));
            }
            case "/front/signLanguage/getStatisticsInfo":
                return statistics(call, state);
            case "/front/userType/getUserType": {
                JSONObject roles = new JSONObject();
                List<String> codes = BackendState.strings(state.seed.getJSONArray("selectableUserTypes"));
                for (String code : codes) {
                    roles.put(state.typeName(code), code);
                }
                return Reply.json(roles);
            }
            case "/front/userType/setUserType":
                return setUserType(call, state);
            case "/event/commitOpinion": {
                String content = call.param("contentStr");
                if (content.isEmpty() || !state.users.containsKey(call.param("username"))) {
                    return Reply.json(new JSONObject().put("result", false)
                            .put("msg", content.isEmpty() ? "意见内容不能为空" : "用户不存在"));
                }
                state.feedback.add(call.param("username") + ": " + content);
                return Reply.json(new JSONObject().put("result", true).put("msg", "感谢您的反馈！"));
            }
            default:
                return version(call, state);
        }
    }

    private static Reply staffList(Call call, BackendState state) throws Exception {
        int limit = call.param("num").matches("\\d+") ? Integer.parseInt(call.param("num")) : Integer.MAX_VALUE;
        JSONArray message = new JSONArray();
        // Online first, then busy, then offline; within each, in the order they joined.
        for (String presence : new String[]{"1", "2", "0"}) {
            for (BackendState.User u : state.users.values()) {
                if (message.length() < limit && BackendState.isInterpreter(u) && presence.equals(u.isonline)) {
                    message.put(state.staffCard(u));
                }
            }
        }
        return Reply.ok(message);
    }

    private static Reply statistics(Call call, BackendState state) throws Exception {
        String user = call.param("userName");
        if (!state.users.containsKey(user)) {
            return Reply.refuse("用户不存在");
        }
        int calls = 0;
        int connected = 0;
        long millis = 0;
        for (BackendState.ServiceRecord r : state.records) {
            if (user.equals(r.clientPhone) || user.equals(r.staffPhone)) {
                calls++;
                if (r.connected) {
                    connected++;
                    millis += BackendState.millis(r);
                }
            }
        }
        return Reply.json(new JSONObject().put("result", true).put("translationDuration", millis / 60000)
                .put("callCount", calls).put("connectCount", connected));
    }

    private static Reply setUserType(Call call, BackendState state) throws Exception {
        BackendState.User u = state.users.get(call.param("phoneNum"));
        if (u == null) {
            return Reply.refuse("用户不存在");
        }
        String type = call.param("userType");
        if (!BackendState.strings(state.seed.getJSONArray("selectableUserTypes")).contains(type)) {
            return Reply.refuse("角色不存在");
        }
        List<String> scenes = BackendState.strings(call.param("translationTypeList").isEmpty() ? null
                : new JSONArray(call.param("translationTypeList")));
        for (String id : scenes) {
            if (state.translationTypeName(id) == null) {
                return Reply.refuse("翻译场景不存在: " + id);
            }
        }
        List<String> dialects = BackendState.strings(call.param("dialectList").isEmpty() ? null
                : new JSONArray(call.param("dialectList")));
        if (BackendState.isInterpreter(type) && (scenes.isEmpty() || dialects.isEmpty())) {
            return Reply.refuse("请选择翻译场景和手语方言");
        }
        u.userType = type;
        u.translationTypeList = scenes;
        u.dialectList = dialects;
        u.location = call.param("location");
        return Reply.ok(new JSONObject().put("userType", type).put("userTypeName", state.typeName(type)));
    }

    private static Reply version(Call call, BackendState state) throws Exception {
        JSONObject latest = state.seed.getJSONObject("appVersions").getJSONObject(call.path);
        if (!call.param("versionCode").matches("\\d+")) {
            return Reply.refuse("版本号格式错误");
        }
        if (Integer.parseInt(call.param("versionCode")) >= latest.getInt("versionCode")) {
            return Reply.json(new JSONObject().put("isNew", true));
        }
        return Reply.json(new JSONObject().put("isNew", false).put("versionName", latest.getString("versionName"))
                .put("apkPath", state.url("/apk/files/" + latest.getString("file"))));
    }

}
