package com.rentedex.standin;

import com.rentedex.standin.AppBackendStandIn.Call;
import com.rentedex.standin.AppBackendStandIn.Reply;

import org.json.JSONObject;

import java.util.Map;

/**
 * Part of the app backend stand-in (AppBackendStandIn): accounts, as LoginOkHttp and
 * Util.requestTranslationTypeAndDialectInfo call them (all form POSTs, /loginOut a GET).
 * POST /sms/getCode receiver: makes a 6-digit code for an 11-digit phone, keeps and logs it
 * ({"isSuccess":true,"msg"}; refused {"isSuccess":false,"msg"}).
 * POST /register checkCode, username: the kept code must match (it is used up); registers a new
 * phone as type "1"; logs in. POST /login username, password (the pwd a login gave).
 * POST /qylogin username, checkCode = password of an enterprise account (type "4", seed).
 * Each login answers {"result":true,"message":{pwd,userType,userTypeName,memberTime,
 * headerImageUrl,usersIdentityAuthenticationStatus,serviceStuffIdentityAuthenticationStatus,showType,
 * invitationCode}}, binds the session and sends Set-Cookie; refused {"result":false,"message"}.
 * GET /loginOut: ends the cookie's login ({"result":true}; refused when nobody is logged in).
 * POST /front/translationType/getTranslationTypeAndDialectInfo: {"result":true,"message":
 * {"translationTypeList":[{id,name}],"dialectList":[names]}} from the seed.
 */
final class AccountsApi implements AppBackendStandIn.Area {

    @Override
    public void register(Map<String, AppBackendStandIn.Area> routes) {
        routes.put("/sms/getCode", this);
        routes.put("/register", this);
        routes.put("/login", this);
        routes.put("/qylogin", this);
        routes.put("/loginOut", this);
        routes.put("/front/translationType/getTranslationTypeAndDialectInfo", this);
    }

    @Override
    public Reply handle(Call call, BackendState state) throws Exception {
        switch (call.path) {
            case "/sms/getCode":
                return getCode(call, state);
            case "/register":
                return register(call, state);
            case "/login":
                return login(call, state);
            case "/qylogin":
                return qylogin(call, state);
            case "/loginOut":
                if (call.session.username == null) {
                    return Reply.refuse("未登录");
                }
                call.session.username = null;
                return Reply.json(new JSONObject().put("result", true).put("message", "成功退出"));
            default:
                return Reply.ok(new JSONObject()
                        .put("translationTypeList", state.seed.getJSONArray("translationTypes"))
                        .put("dialectList", state.seed.getJSONArray("dialects")));
        }
    }

    private static Reply getCode(Call call, BackendState state) throws Exception {
        String phone = call.param("receiver");
        if (!phone.matches("1\\d{10}")) {
            return Reply.json(new JSONObject().put("isSuccess", false).put("msg", "手机号码格式不正确"));
        }
        String code = String.format("%06d", state.random.nextInt(1000000));
        state.smsCodes.put(phone, code);
        System.out.println("AppBackendStandIn: SMS code for " + phone + ": " + code);
        return Reply.json(new JSONObject().put("isSuccess", true).put("msg", "验证码已发送"));
    }

    private static Reply register(Call call, BackendState state) throws Exception {
        String phone = call.param("username");
        String code = call.param("checkCode");
        if (phone.isEmpty() || code.isEmpty()) {
            return Reply.refuse("手机号和验证码不能为空");
        }
        String kept = state.smsCodes.get(phone);
        if (kept == null) {
            return Reply.refuse("请先获取验证码");
        }
        if (!kept.equals(code)) {
            return Reply.refuse("验证码错误");
        }
        state.smsCodes.remove(phone);
        BackendState.User u = state.users.get(phone);
        if (u == null) {
            u = state.newUser(phone);
        } else if ("4".equals(u.userType)) {
            return Reply.refuse("企业账号请使用企业登录");
        }
        return loggedIn(call, state, u);
    }

    private static Reply login(Call call, BackendState state) throws Exception {
        BackendState.User u = state.users.get(call.param("username"));
        if (u == null) {
            return Reply.refuse("用户不存在");
        }
        if (!u.pwd.equals(call.param("password"))) {
            return Reply.refuse("密码错误，请重新登录");
        }
        return loggedIn(call, state, u);
    }

    private static Reply qylogin(Call call, BackendState state) throws Exception {
        BackendState.User u = state.users.get(call.param("username"));
        if (call.param("checkCode").isEmpty()) {
            return Reply.refuse("密码不能为空");
        }
        if (u == null || !"4".equals(u.userType) || !u.pwd.equals(call.param("checkCode"))) {
            return Reply.refuse("账号或密码错误");
        }
        return loggedIn(call, state, u);
    }

    private static Reply loggedIn(Call call, BackendState state, BackendState.User u) throws Exception {
        call.session.username = u.username;
        call.loggedIn = true;
        return Reply.ok(state.loginMessage(u));
    }
}
