package com.rentedex.standin;

import com.rentedex.standin.AppBackendStandIn.Call;
import com.rentedex.standin.AppBackendStandIn.Reply;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Part of the app backend stand-in (AppBackendStandIn): bookings and what follows them (all form
 * POSTs). Refused calls answer {"result":false,"message"}.
 * /front/subscribeTranslation/applySubscribe clientPhone, translationTypeId, startServiceTime,
 * endServiceTime ("yyyy-MM-dd HH:mm:ss"), dialect, location, detailedAddress, extendContact, remark,
 * subscribeType ("0" online, "1" offline), serviceStuffPhone (optional: a chosen interpreter):
 * creates an order in state "0"; {"result":true,"message":orderNumber}.
 * Lists (phoneNum, total = cards already shown; pages of seed pageSize, newest first):
 * getClientPublishSubscribeList (the client's orders in 0/1/7), getClientSubscribeRecordList
 * (the client's others), getNewSubscribeList (state 0, free or chosen for this interpreter),
 * getServiceStuffAcceptSubscribeList (the interpreter's in 1/7), getServiceStaffSubscribeRecordList
 * (the interpreter's others): {"result":true,"message":[order]}, order = {orderNumber,
 * startServiceTime,endServiceTime,translationTypeId,dialect,location,detailedAddress,remark,
 * extendContact,subscribeType,serviceStatus,serviceStuffPhone,serviceStuff ({name,phoneNum,
 * weChatNum,customerServicePhone} or null),customerServicePhone,evaluateRating (or null)}.
 * Moves (phoneNum, orderNumber): acceptSubscribe 0->1 (an interpreter); revocationSubscribe 0->5
 * (its client); cancelSubscribe 1->3 by its client, 1/7->4 by its interpreter; endSubscribe 1
 * (offline) or 7 -> 2 by its client, recording the service. The clock moves 0->6 past the start
 * and 1->7 past the end.
 * /front/signLanguage/getServiceStuffTranslationRecord phoneNum, total: the interpreter's service
 * records [{startServiceTime,endServiceTime,translationTypeId,evaluateRating,serviceHours (ms),
 * orderNumber,subscribeTranslation (order or null)}].
 * /front/evaluation/evaluate orderNumber, serviceStuffPhone, translationModeType, clientPhone,
 * evaluateRating (0-5), evaluateContent: rates the ended order, or (mode "0") the last unrated
 * call with that interpreter.
 * /front/serviceStuff/getServiceStuff phoneNum and /front/signLanguage/getInfoByRoomNumber
 * roomNumber: {"result":true,"message":{serviceStuff:{training,staffNumber,serviceNum,startLevel,
 * headerImageUrl},serviceStuffPhone,orderNumber}} (getServiceStuff: the staff object itself).
 * /front/serviceStuff/getServiceStuffStatus userName: {"result":true,"identityStatus"} of the
 * volunteer application ("0" none, "1" in review, "2" approved, "3" refused);
 * /front/serviceStuff/volunteersAuthentication userName, translationTypeList, dialectList, location,
 * weChatNum, training, remark: files it for review (status "1").
 */
final class OrdersApi implements AppBackendStandIn.Area {
    private static final String S = "/front/subscribeTranslation/";
    private static final List<String> OPEN = Arrays.asList("0", "1", "7");

    @Override
    public void register(Map<String, AppBackendStandIn.Area> routes) {
        for (String name : new String[]{"applySubscribe", "getClientPublishSubscribeList",
                "getClientSubscribeRecordList", "getNewSubscribeList", "getServiceStuffAcceptSubscribeList",
                "getServiceStaffSubscribeRecordList", "acceptSubscribe", "revocationSubscribe", "cancelSubscribe",
                "endSubscribe"}) {
            routes.put(S + name, this);
        }
        routes.put("/front/signLanguage/getServiceStuffTranslationRecord", this);
        routes.put("/front/evaluation/evaluate", this);
        routes.put("/front/serviceStuff/getServiceStuff", this);
        routes.put("/front/signLanguage/getInfoByRoomNumber", this);
        routes.put("/front/serviceStuff/getServiceStuffStatus", this);
        routes.put("/front/serviceStuff/volunteersAuthentication", this);
    }

    @Override
    public Reply handle(Call call, BackendState state) throws Exception {
        for (BackendState.Order o : state.orders.values()) {
            state.refresh(o);
        }
        String name = call.path.substring(call.path.lastIndexOf('/') + 1);
        switch (name) {
            case "applySubscribe":
                return apply(call, state);
            case "getServiceStuffTranslationRecord":
                return translationRecords(call, state);
            case "evaluate":
                return evaluate(call, state);
            case "getServiceStuff": {
                BackendState.User u = state.users.get(call.param("phoneNum"));
                if (u == null || !BackendState.isInterpreter(u)) {
                    return Reply.refuse("手语老师不存在");
                }
                return Reply.ok(state.staffForRating(u));
            }
            case "getInfoByRoomNumber":
                return roomInfo(call, state);
            case "getServiceStuffStatus": {
                BackendState.User u = state.users.get(call.param("userName"));
                if (u == null) {
                    return Reply.refuse("用户不存在");
                }
                return Reply.json(new JSONObject().put("result", true).put("identityStatus", u.applicationStatus));
            }
            case "volunteersAuthentication":
                return volunteer(call, state);
            default:
        }
        BackendState.User user = state.users.get(call.param("phoneNum"));
        if (user == null) {
            return Reply.refuse("用户不存在");
        }
        if (name.startsWith("get")) {
            return list(name, user, call, state);
        }
        BackendState.Order o = state.orders.get(call.param("orderNumber"));
        if (o == null) {
            return Reply.refuse("订单不存在");
        }
        return move(name, user, o, state);
    }

    private static Reply apply(Call call, BackendState state) throws Exception {
        if (!state.users.containsKey(call.param("clientPhone"))) {
            return Reply.refuse("用户不存在");
        }
        if (state.translationTypeName(call.param("translationTypeId")) == null) {
            return Reply.refuse("请选择翻译场景");
        }
        LocalDateTime start;
        LocalDateTime end;
        try {
            start = LocalDateTime.parse(call.param("startServiceTime"), BackendState.TIME);
            end = LocalDateTime.parse(call.param("endServiceTime"), BackendState.TIME);
        } catch (DateTimeParseException e) {
            return Reply.refuse("请选择服务开始和结束时间");
        }
        if (!end.isAfter(start)) {
            return Reply.refuse("结束时间必须晚于开始时间");
        }
        if (!Arrays.asList("0", "1").contains(call.param("subscribeType"))) {
            return Reply.refuse("请选择线上或线下服务");
        }
        String staff = call.param("serviceStuffPhone");
        if (!staff.isEmpty() && (!state.users.containsKey(staff) || !BackendState.isInterpreter(state.user(staff)))) {
            return Reply.refuse("指定的手语老师不存在");
        }
        BackendState.Order o = new BackendState.Order();
        o.orderNumber = state.nextOrderNumber();
        o.clientPhone = call.param("clientPhone");
        o.serviceStuffPhone = staff.isEmpty() ? null : staff;
        o.translationTypeId = call.param("translationTypeId");
        o.startServiceTime = call.param("startServiceTime");
        o.endServiceTime = call.param("endServiceTime");
        o.dialect = call.param("dialect");
        o.location = call.param("location");
        o.detailedAddress = call.param("detailedAddress");
        o.extendContact = call.param("extendContact");
        o.remark = call.param("remark");
        o.subscribeType = call.param("subscribeType");
        state.orders.put(o.orderNumber, o);
        return Reply.ok(o.orderNumber);
    }

    private static Reply list(String name, BackendState.User user, Call call, BackendState state) throws Exception {
        boolean staffList = !name.startsWith("getClient");
        if (staffList && !BackendState.isInterpreter(user)) {
            return Reply.refuse("您不是手语翻译");
        }
        List<BackendState.Order> all = new ArrayList<>(state.orders.values());
        Collections.reverse(all);
        List<JSONObject> matching = new ArrayList<>();
        for (BackendState.Order o : all) {
            boolean mine = user.username.equals(staffList ? o.serviceStuffPhone : o.clientPhone);
            boolean open = OPEN.contains(o.serviceStatus);
            boolean take;
            switch (name) {
                case "getClientPublishSubscribeList":
                    take = mine && open;
                    break;
                case "getServiceStuffAcceptSubscribeList":
                    take = mine && open && !"0".equals(o.serviceStatus);
                    break;
                case "getNewSubscribeList":
                    take = "0".equals(o.serviceStatus) && !user.username.equals(o.clientPhone)
                            && (o.serviceStuffPhone == null || mine);
                    break;
                default:
                    take = mine && !open;
            }
            if (take) {
                matching.add(order(o, state));
            }
        }
        return Reply.ok(page(matching, call, state));
    }

    private static JSONArray page(List<JSONObject> items, Call call, BackendState state) {
        int from = call.param("total").matches("\\d+") ? Integer.parseInt(call.param("total")) : 0;
        int size = state.seed.optInt("pageSize", 10);
        JSONArray page = new JSONArray();
        for (int i = from; i < items.size() && i < from + size; i++) {
            page.put(items.get(i));
        }
        return page;
    }

    static JSONObject order(BackendState.Order o, BackendState state) throws Exception {
        Object staff = JSONObject.NULL;
        String customerService = state.seed.getString("customerServicePhone");
        if (o.serviceStuffPhone != null && !"0".equals(o.serviceStatus)) {
            BackendState.User s = state.user(o.serviceStuffPhone);
            staff = new JSONObject().put("name", s.name).put("phoneNum", s.username).put("weChatNum", s.weChatNum)
                    .put("customerServicePhone", customerService);
        }
        return new JSONObject()
                .put("orderNumber", o.orderNumber)
                .put("startServiceTime", o.startServiceTime)
                .put("endServiceTime", o.endServiceTime)
                .put("translationTypeId", o.translationTypeId)
                .put("dialect", o.dialect)
                .put("location", o.location)
                .put("detailedAddress", o.detailedAddress)
                .put("remark", o.remark)
                .put("extendContact", o.extendContact)
                .put("subscribeType", o.subscribeType)
                .put("serviceStatus", o.serviceStatus)
                .put("serviceStuffPhone", o.serviceStuffPhone == null ? JSONObject.NULL : o.serviceStuffPhone)
                .put("serviceStuff", staff)
                .put("customerServicePhone", customerService)
                .put("evaluateRating", o.evaluateRating == null ? JSONObject.NULL : o.evaluateRating);
    }

    private static Reply move(String name, BackendState.User user, BackendState.Order o, BackendState state)
            throws Exception {
        boolean client = user.username.equals(o.clientPhone);
        boolean staff = user.username.equals(o.serviceStuffPhone);
        String status = o.serviceStatus;
        switch (name) {
            case "acceptSubscribe":
                if (!BackendState.isInterpreter(user)) {
                    return Reply.refuse("您不是手语翻译，不能接单");
                }
                if (client) {
                    return Reply.refuse("不能接自己的订单");
                }
                if (!"0".equals(status)) {
                    return Reply.refuse("订单已被接单或已失效");
                }
                if (o.serviceStuffPhone != null && !staff) {
                    return Reply.refuse("该订单已指定其他手语老师");
                }
                o.serviceStuffPhone = user.username;
                o.serviceStatus = "1";
                return Reply.ok("接单成功");
            case "revocationSubscribe":
                if (!client) {
                    return Reply.refuse("这不是您的订单");
                }
                if (!"0".equals(status)) {
                    return Reply.refuse("订单已被接单，不能撤回");
                }
                o.serviceStatus = "5";
                return Reply.ok("撤回成功");
            case "cancelSubscribe":
                if (client && "1".equals(status)) {
                    o.serviceStatus = "3";
                    return Reply.ok("取消成功");
                }
                if (staff && ("1".equals(status) || "7".equals(status))) {
                    o.serviceStatus = "4";
                    return Reply.ok("取消成功");
                }
                return Reply.refuse(client || staff ? "订单当前状态不能取消" : "这不是您的订单");
            default: // endSubscribe
                if (!client) {
                    return Reply.refuse("这不是您的订单");
                }
                if (!("7".equals(status) || "1".equals(status) && "1".equals(o.subscribeType))) {
                    return Reply.refuse("订单当前状态不能结束");
                }
                o.serviceStatus = "2";
                state.recordOrder(o);
                return Reply.ok("订单已结束");
        }
    }

    private static Reply translationRecords(Call call, BackendState state) throws Exception {
        BackendState.User user = state.users.get(call.param("phoneNum"));
        if (user == null || !BackendState.isInterpreter(user)) {
            return Reply.refuse("您不是手语翻译");
        }
        List<JSONObject> items = new ArrayList<>();
        for (int i = state.records.size() - 1; i >= 0; i--) {
            BackendState.ServiceRecord r = state.records.get(i);
            if (!user.username.equals(r.staffPhone)) {
                continue;
            }
            BackendState.Order o = r.orderNumber == null ? null : state.orders.get(r.orderNumber);
            items.add(new JSONObject()
                    .put("startServiceTime", r.start == null ? JSONObject.NULL : r.start.format(BackendState.TIME))
                    .put("endServiceTime", r.end == null ? JSONObject.NULL : r.end.format(BackendState.TIME))
                    .put("translationTypeId", r.serviceType == null ? JSONObject.NULL : r.serviceType)
                    .put("evaluateRating", r.evaluateRating == null ? JSONObject.NULL : r.evaluateRating)
                    .put("serviceHours", BackendState.millis(r))
                    .put("orderNumber", r.orderNumber == null ? JSONObject.NULL : r.orderNumber)
                    .put("subscribeTranslation", o == null ? JSONObject.NULL : order(o, state)));
        }
        return Reply.ok(page(items, call, state));
    }

    private static Reply evaluate(Call call, BackendState state) throws Exception {
        String client = call.param("clientPhone");
        String staff = call.param("serviceStuffPhone");
        String orderNumber = call.param("orderNumber").equals("null") ? "" : call.param("orderNumber");
        if (!call.param("evaluateRating").matches("[0-5]")) {
            return Reply.refuse("评分须为0到5");
        }
        int rating = Integer.parseInt(call.param("evaluateRating"));
        BackendState.Order o = orderNumber.isEmpty() ? null : state.orders.get(orderNumber);
        if (!orderNumber.isEmpty() && (o == null || !client.equals(o.clientPhone))) {
            return Reply.refuse("订单不存在");
        }
        if (o != null && !"0".equals(call.param("translationModeType")) && !"2".equals(o.serviceStatus)) {
            return Reply.refuse("订单未完成，不能评价");
        }
        if (o != null && o.evaluateRating != null) {
            return Reply.refuse("该订单已评价");
        }
        BackendState.ServiceRecord target = null;
        for (BackendState.ServiceRecord r : state.records) {
            boolean sameOrder = o == null ? r.orderNumber == null : o.orderNumber.equals(r.orderNumber);
            if (client.equals(r.clientPhone) && (staff.isEmpty() || staff.equals(r.staffPhone)) && sameOrder
                    && r.evaluateRating == null) {
                target = r;
            }
        }
        if (target == null && (o == null || !"2".equals(o.serviceStatus))) {
            return Reply.refuse("没有可评价的服务");
        }
        if (target != null) {
            target.evaluateRating = rating;
        }
        if (o != null && "2".equals(o.serviceStatus)) {
            o.evaluateRating = rating;
            o.evaluateContent = call.param("evaluateContent");
        }
        return Reply.ok("评价完成");
    }

    private static Reply roomInfo(Call call, BackendState state) throws Exception {
        for (BackendState.ServiceRecord r : state.records) {
            if (call.param("roomNumber").equals(r.roomNumber) && r.staffPhone != null) {
                return Reply.ok(new JSONObject()
                        .put("serviceStuff", state.staffForRating(state.user(r.staffPhone)))
                        .put("serviceStuffPhone", r.staffPhone)
                        .put("orderNumber", r.orderNumber == null ? JSONObject.NULL : r.orderNumber));
            }
        }
        return Reply.refuse("房间不存在");
    }

    private static Reply volunteer(Call call, BackendState state) throws Exception {
        BackendState.User u = state.users.get(call.param("userName"));
        if (u == null) {
            return Reply.refuse("用户不存在");
        }
        if ("1".equals(u.applicationStatus) || "2".equals(u.applicationStatus)) {
            return Reply.refuse("1".equals(u.applicationStatus) ? "申请正在审核中" : "您的申请已通过");
        }
        if (call.param("translationTypeList").isEmpty() || new JSONArray(call.param("translationTypeList")).length() == 0) {
            return Reply.refuse("请选择翻译场景");
        }
        Map<String, String> application = new java.util.HashMap<>();
        for (String key : new String[]{"translationTypeList", "dialectList", "location", "weChatNum", "training",
                "remark"}) {
            application.put(key, call.params.get(key));
        }
        u.application = application;
        u.applicationStatus = "1";
        u.serviceStuffIdentityAuthenticationStatus = "1";
        return Reply.ok("提交成功");
    }
}
