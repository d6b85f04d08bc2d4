/*
 * Covers the membership payment screens against StandInServer's backend. A registered user marked
 * paid sees the expiry on WXPayEntryActivity and WXPayaActivity, and the terms link opens
 * MembershipActivity on the server's membership page. The order test wraps the screen's msgApi in
 * a dynamic proxy, clicks confirm, and compares the PayReq passed to sendReq with the order
 * MembershipApi holds for outTradeNo. It then calls onResp with codes 0, -1 and -2 and checks the
 * toast for each. After -1 the order must still be NOTPAY, and after -2 it must be closed.
 */
package com.rentedex.changting.wxapi;

import static com.rentedex.changting.BackendSession.registerClient;
import static com.rentedex.changting.BackendSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.rentedex.changting.MembershipActivity;
import com.rentedex.changting.R;
import com.rentedex.changting.WXPayaActivity;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.wxapi.util.WeiXinConstants;
import com.rentedex.standin.AppBackendStandIn;
import com.rentedex.standin.MembershipApi;
import com.rentedex.standin.StandInServer;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The pay screens show a member's expiry; the order reaches the WeChat SDK; a cancel closes it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WXPayEntryActivityTest {

    @Before
    public void start() {
        StandInServer.start();
    }

    @Test
    public void memberSeesExpiryAndTerms() throws Exception {
        final String user = "13700000181";
        // Each test uses its own account, so per-user backend state does not carry over between
        // tests.
        registerClient(user);
        AppBackendStandIn.markPaid(user, LocalDate.of(2031, 5, 20));
        WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        WXPayaActivity paya = Robolectric.buildActivity(WXPayaActivity.class).setup().get();
        final TextView hysj = pay.findViewById(R.id.hysj);
        final TextView hysja = paya.findViewById(R.id.hysja);
        // The expiry arrives asynchronously, so both labels are polled until they end with the
        // expected date.
        waitFor("expiry", new Callable<Boolean>() {
            public Boolean call() {
                return hysj.getText().toString().endsWith("2031-05-20") && hysja.getText().toString().endsWith("2031-05-20");
            }
        });
        assertEquals("尊敬的会员用户您好,您的会员到期时间为：2031-05-20", hysj.getText().toString());
        // Only the second screen includes the account in its greeting.
        assertEquals("尊敬的" + user + "会员用户您好,您的会员到期时间为：2031-05-20", hysja.getText().toString());

        pay.findViewById(R.id.hyxy).performClick();
        Intent terms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MembershipActivity.class.getName(), terms.getComponent().getClassName());
        // The captured intent is used to build the terms screen, so its WebView's loaded URL can
        // be checked.
        MembershipActivity page = Robolectric.buildActivity(MembershipActivity.class, terms).setup().get();
        assertEquals(Util.serverUrl + "/appHtml/membership.html",
                shadowOf((WebView) page.findViewById(R.id.about_webshowa)).getLastLoadedUrl());
    }

    @Test
    public void orderReachesWeChatAndCancelClosesIt() throws Exception {
        final String user = "13700000182";
        registerClient(user);
        final WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        // Records what the screen hands to the real SDK, which gets it too (no WeChat here: it answers false).
        final IWXAPI sdk = ReflectionHelpers.getField(pay, "msgApi");
        final List<Object> sent = new ArrayList<>();
        // Exceptions from the real SDK come out of m.invoke wrapped in InvocationTargetException,
        // not as the SDK threw them.
        ReflectionHelpers.setField(pay, "msgApi", Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[]{IWXAPI.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        Object answer = m.invoke(sdk, args);
                        if (m.getName().equals("sendReq")) {
                            // The request is stored first and the answer second, which is the
                            // order read back below.
                            sent.add(args[0]);
                            sent.add(answer);
                        }
                        return answer;
                    }
                }));
        pay.findViewById(R.id.qrzf).performClick();
        // The click does not reach sendReq at once, so the proxy's record is polled.
        waitFor("sendReq", new Callable<Boolean>() {
            public Boolean call() {
                return !sent.isEmpty();
            }
        });
        PayReq req = (PayReq) sent.get(0);
        assertEquals(false, sent.get(1));
        MembershipApi.PayOrder order = MembershipApi.payOrder(pay.outTradeNo);
        assertNotNull(order);
        assertEquals(user, order.username);
        assertEquals(360, order.amount);
        assertEquals("畅听无碍会员年卡", order.desc);
        // The request must match the backend's record of this trade, and its app id must come from
        // WeiXinConstants.
        assertEquals(order.prepayId, req.prepayId);
        assertEquals(WeiXinConstants.APP_ID, req.appId);
        assertEquals("1900000109", req.partnerId);
        assertEquals("Sign=WXPay", req.packageValue);
        assertTrue(req.checkArgs());
        assertEquals(32, req.sign.length());

        PayResp resp = new PayResp();
        resp.errCode = 0;
        // onResp is called directly with a hand-made PayResp, and each code leads to its own
        // toast.
        pay.onResp(resp);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        resp.errCode = -1;
        pay.onResp(resp);
        assertEquals("配置错误", ShadowToast.getTextOfLatestToast());
        // A -1 result leaves the order open and unpaid; only a cancel closes it.
        assertEquals("NOTPAY", order.state);
        resp.errCode = -2;
        pay.onResp(resp);
        assertEquals("取消支付关闭订单", ShadowToast.getTextOfLatestToast());
        // The order is closed through the backend, so its state is polled until it reads CLOSED.
        waitFor("closed order", new Callable<Boolean>() {
            public Boolean call() {
                return "CLOSED".equals(MembershipApi.payOrder(pay.outTradeNo).state);
            }
        });
        // After a cancel, the screen starts WXPayEntryActivity again.
        assertEquals(WXPayEntryActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
