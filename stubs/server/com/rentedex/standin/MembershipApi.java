package com.rentedex.standin;

import com.rentedex.standin.AppBackendStandIn.Call;
import com.rentedex.standin.AppBackendStandIn.Reply;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the app backend stand-in (AppBackendStandIn): WeChat Pay orders of the membership and the
 * real-name verification. No endpoint pays: an order stays "NOTPAY" until it is closed;
 * membership comes only from AppBackendStandIn.markPaid. Refused calls answer {"result":false,"message"}.
 * POST /weixin/create_order amount (yuan, a positive whole number), desc, attach (the user name):
 * a new unpaid order; {"result":true,"appid","partnerid","prepayid","noncestr","timestamp","package",
 * "sign","out_trade_no"} (sign: MD5, upper-case hex, of the sorted "k=v&..." of those fields plus
 * "&key=" and the seed's weixinPay key).
 * GET /weixin/closeOrder?outTradeNo=: an unpaid order becomes "CLOSED"; {"result":true,"message"}.
 * POST /front/usersIdentityAuthentication/add (multipart) userName, idCardSide ("front", "back",
 * "disabled"), that side's fields (front: name, gender, ethnic, birthday, address, idNumber; back:
 * signDate, expiryDate, issueAuthority; disabled: disabledCard, result) and the photo as part "file":
 * kept per side, a new upload replacing the old; {"result":true,"message"}.
 * POST /front/usersIdentityAuthentication/authenticationSumbit userName: with the front and back on
 * file, usersIdentityAuthenticationStatus "0"/"3" -> "1" (under review).
 * POST /front/usersIdentityAuthentication/getAuthenticationStatus userName:
 * {"result":true,"identityStatus":"0" none,"1" under review,"2" approved,"3" refused}.
 * For tests: payOrder, identityUpload.
 */
public final class MembershipApi implements AppBackendStandIn.Area {
    private static final String IDENTITY = "/front/usersIdentityAuthentication/";

    /** A WeChat Pay order. state: "NOTPAY" or "CLOSED" (nothing here pays). */
    public static final class PayOrder {
        public String outTradeNo;
        public String username;
        public int amount;
        public String desc;
        public String prepayId;
        public String state = "NOTPAY";
        public LocalDateTime created;
        public LocalDateTime closed;
    }

    /** One side of the verification: the fields sent with it and its photo. */
    public static final class Upload {
        public final Map<String, String> fields = new LinkedHashMap<>();
        public byte[] photo;
        public LocalDateTime time;
    }

    @Override
    public void register(Map<String, AppBackendStandIn.Area> routes) {
        routes.put("/weixin/create_order", this);
        routes.put("/weixin/closeOrder", this);
        routes.put(IDENTITY + "add", this);
        routes.put(IDENTITY + "authenticationSumbit", this);
        routes.put(IDENTITY + "getAuthenticationStatus", this);
    }

    @Override
    public Reply handle(Call call, BackendState state) throws Exception {
        switch (call.path) {
            case "/weixin/create_order":
                return createOrder(call, state);
            case "/weixin/closeOrder": {
                PayOrder o = state.payOrders.get(call.param("outTradeNo"));
                if (o == null) {
                    return Reply.refuse("订单不存在");
                }
                if (!"NOTPAY".equals(o.state)) {
                    return Reply.refuse("订单已关闭");
                }
                o.state = "CLOSED";
                o.closed = LocalDateTime.now();
                return Reply.ok("订单已关闭");
            }
            case IDENTITY + "add":
                return upload(call, state);
            case IDENTITY + "authenticationSumbit": {
                BackendState.User u = state.users.get(call.param("userName"));
                if (u == null) {
                    return Reply.refuse("用户不存在");
                }
                if ("1".equals(u.usersIdentityAuthenticationStatus) || "2".equals(u.usersIdentityAuthenticationStatus)) {
                    return Reply.refuse("1".equals(u.usersIdentityAuthenticationStatus) ? "实名认证正在审核中" : "您已通过实名认证");
                }
                Map<String, Upload> sides = state.identityUploads.get(u.username);
                if (sides == null || !sides.containsKey("front")) {
                    return Reply.refuse("请上传身份证正面照");
                }
                if (!sides.containsKey("back")) {
                    return Reply.refuse("请上传身份证背面照");
                }
                u.usersIdentityAuthenticationStatus = "1";
                return Reply.ok("审核资料已提交");
            }
            default: {
                BackendState.User u = state.users.get(call.param("userName"));
                if (u == null) {
                    return Reply.refuse("用户不存在");
                }
                return Reply.json(new JSONObject().put("result", true)
                        .put("identityStatus", u.usersIdentityAuthenticationStatus));
            }
        }
    }

    private static Reply createOrder(Call call, BackendState state) throws Exception {
        BackendState.User u = state.users.get(call.param("attach"));
        if (u == null) {
            return Reply.refuse("用户不存在");
        }
        if (!call.param("amount").matches("[1-9]\\d{0,6}")) {
            return Reply.refuse("金额不正确");
        }
        if (call.param("desc").isEmpty()) {
            return Reply.refuse("商品描述不能为空");
        }
        PayOrder o = new PayOrder();
        o.created = LocalDateTime.now();
        o.outTradeNo = "WX" + o.created.format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                + String.format("%04d", state.payOrders.size() + 1);
        o.username = u.username;
        o.amount = Integer.parseInt(call.param("amount"));
        o.desc = call.param("desc");
        o.prepayId = "wx" + state.token(30);
        state.payOrders.put(o.outTradeNo, o);

        JSONObject pay = state.seed.getJSONObject("weixinPay");
        Map<String, String> fields = new TreeMap<>();
        fields.put("appid", pay.getString("appId"));
        fields.put("partnerid", pay.getString("partnerId"));
        fields.put("prepayid", o.prepayId);
        fields.put("package", "Sign=WXPay");
        fields.put("noncestr", state.token(32));
        fields.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder signed = new StringBuilder();
        JSONObject reply = new JSONObject().put("result", true);
        for (Map.Entry<String, String> f : fields.entrySet()) {
            signed.append(f.getKey()).append('=').append(f.getValue()).append('&');
            reply.put(f.getKey(), f.getValue());
        }
        signed.append("key=").append(pay.getString("key"));
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.toString().getBytes(StandardCharsets.UTF_8));
        reply.put("sign", String.format("%032X", new BigInteger(1, md5)));
        reply.put("out_trade_no", o.outTradeNo);
        return Reply.json(reply);
    }

    private static Reply upload(Call call, BackendState state) throws Exception {
        BackendState.User u = state.users.get(call.param("userName"));
        if (u == null) {
            return Reply.refuse("用户不存在");
        }
        String side = call.param("idCardSide");
        if (!side.equals("front") && !side.equals("back") && !side.equals("disabled")) {
            return Reply.refuse("未识别出证件，请重新拍摄");
        }
        byte[] photo = call.files.get("file");
        if (photo == null || photo.length == 0) {
            return Reply.refuse("请上传证件照片");
        }
        if ("1".equals(u.usersIdentityAuthenticationStatus) || "2".equals(u.usersIdentityAuthenticationStatus)) {
            return Reply.refuse("1".equals(u.usersIdentityAuthenticationStatus) ? "实名认证正在审核中" : "您已通过实名认证");
        }
        Upload upload = new Upload();
        for (Map.Entry<String, String> p : call.params.entrySet()) {
            if (!p.getKey().equals("userName") && !p.getKey().equals("idCardSide")) {
                upload.fields.put(p.getKey(), p.getValue());
            }
        }
        upload.photo = photo;
        upload.time = LocalDateTime.now();
        Map<String, Upload> sides = state.identityUploads.get(u.username);
        if (sides == null) {
            sides = new HashMap<>();
            state.identityUploads.put(u.username, sides);
        }
        sides.put(side, upload);
        return Reply.ok("上传成功");
    }

    // ---- for tests ----

    /** The pay order by its out_trade_no, or null. */
    public static PayOrder payOrder(String outTradeNo) {
        BackendState state = AppBackendStandIn.state();
        synchronized (state) {
            return state.payOrders.get(outTradeNo);
        }
    }

    /** The user's last upload of that side ("front", "back", "disabled"), or null. */
    public static Upload identityUpload(String username, String side) {
        BackendState state = AppBackendStandIn.state();
        synchronized (state) {
            Map<String, Upload> sides = state.identityUploads.get(username);
            return sides == null ? null : sides.get(side);
        }
    }
}
