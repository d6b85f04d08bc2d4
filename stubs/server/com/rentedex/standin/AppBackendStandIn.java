package com.rentedex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's own backend (HTTP) at the address of the system property
 * changting.serverUrl (default http://127.0.0.1:18080).
 *
 * <p>Structure. This class only serves HTTP: it parses each request into a {@link Call} (path
 * with repeated slashes folded, query, form-urlencoded, multipart or JSON body, the session of the
 * cookie) and hands it to the {@link Area} that registered the path. Areas are the classes beside
 * it, one per part of the app: {@link AccountsApi} (SMS codes, logins, logout, translation types
 * and dialects), {@link MainApi} (banners, interpreters, membership flag, statistics, roles,
 * versions, feedback), {@link OrdersApi} (bookings, their states, ratings, service records,
 * volunteer applications), {@link PagesApi} (HTML pages, images, apk files, video pages and
 * lookups), {@link MembershipApi} (WeChat Pay orders, real-name verification), {@link CallsApi}
 * (video calls to interpreters), {@link TalkApi} (talk records, languages, translation),
 * {@link FreelyApi} (barrier-free communication page). To add an area write a class implementing Area whose
 * register() adds its paths, and add one line for it to {@link #AREAS}; nothing else changes.
 * All areas share one {@link BackendState} (users, sessions, SMS codes, orders, records,
 * ratings, feedback, applications, membership); its reference data comes from seed.json beside
 * this file. Calls are handled one at a time under the state's lock.
 *
 * <p>Sessions: a request without a known session cookie gets a new session (Set-Cookie
 * JSESSIONID=...; Path=/), and every login sends Set-Cookie again, as LoginOkHttp needs.
 *
 * <p>Membership: every user is unpaid; only a test's call of {@link #markPaid} makes one a member.
 * The static methods below are for tests: markPaid, smsCode, setPresence, reviewApplication,
 * feedback, order, state.
 */
public final class AppBackendStandIn implements HttpHandler {

    /** An area of endpoints: adds its paths to the routes and answers the calls to them. */
    interface Area {
        void register(Map<String, Area> routes);

        Reply handle(Call call, BackendState state) throws Exception;
    }

    static final Area[] AREAS = {
            new AccountsApi(),
            new MainApi(),
            new OrdersApi(),
            new PagesApi(),
            new MembershipApi(),
            new CallsApi(),
            new TalkApi(),
            new FreelyApi(),
    };

    private static volatile BackendState state;
    private final Map<String, Area> routes = new HashMap<>();
    private final Map<String, Area> prefixes = new HashMap<>();

    private AppBackendStandIn() {
        Map<String, Area> all = new HashMap<>();
        for (Area area : AREAS) {
            area.register(all);
        }
        for (Map.Entry<String, Area> route : all.entrySet()) {
            // A path ending in "/" serves everything under it.
            (route.getKey().endsWith("/") ? prefixes : routes).put(route.getKey(), route.getValue());
        }
    }

    static AutoCloseable start() throws IOException, JSONException {
        URI uri = URI.create(System.getProperty("changting.serverUrl", "http://127.0.0.1:18080"));
        BackendState loaded = new BackendState(Seed.load(), "http://" + uri.getHost() + ":" + uri.getPort());
        AutoCloseable serving = StandInServer.serveHttp(uri, "/", new AppBackendStandIn());
        state = loaded;
        return serving;
    }

    // ---- for tests ----

    /**
     * The running state. Tests in another Robolectric sandbox see other copies of these classes:
     * only the copy whose start() bound the port serves, so call these from the sandbox that
     * started it (else this throws).
     */
    public static BackendState state() {
        if (state == null) {
            throw new IllegalStateException("AppBackendStandIn is not served by this class loader: call StandInServer.start() first");
        }
        return state;
    }

    /** Makes the user a member until the given day (the only way anyone gets paid). */
    public static void markPaid(String username, LocalDate memberUntil) {
        BackendState state = state();
        synchronized (state) {
            state.user(username).memberTime = memberUntil.toString();
        }
    }

    /** The SMS code last sent to this phone and not yet used, or null. */
    public static String smsCode(String phone) {
        BackendState state = state();
        synchronized (state) {
            return state.smsCodes.get(phone);
        }
    }

    /** Presence of an interpreter: "0" offline, "1" online, "2" busy (the call side sets it too). */
    public static void setPresence(String phone, String isonline) {
        BackendState state = state();
        synchronized (state) {
            state.user(phone).isonline = isonline;
        }
    }

    /** Reviews a volunteer application: approved gives status "2" and user type "3", else "3". */
    public static void reviewApplication(String phone, boolean approved) {
        BackendState state = state();
        synchronized (state) {
            state.review(phone, approved);
        }
    }

    /** Feedback received, each "username: text". */
    public static List<String> feedback() {
        BackendState state = state();
        synchronized (state) {
            return new java.util.ArrayList<>(state.feedback);
        }
    }

    /** An order by its number, or null. */
    public static BackendState.Order order(String orderNumber) {
        BackendState state = state();
        synchronized (state) {
            return state.orders.get(orderNumber);
        }
    }

    // ---- HTTP ----

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Call call = Call.read(exchange);
            Reply reply;
            synchronized (state) {
                call.session = state.session(exchange.getRequestHeaders().getFirst("Cookie"));
                Area area = routes.get(call.path);
                if (area == null) {
                    for (Map.Entry<String, Area> prefix : prefixes.entrySet()) {
                        if (call.path.startsWith(prefix.getKey())) {
                            area = prefix.getValue();
                        }
                    }
                }
                reply = area == null ? Reply.notFound(call.path) : area.handle(call, state);
                if (call.session.isNew || call.loggedIn) {
                    exchange.getResponseHeaders().add("Set-Cookie", BackendState.COOKIE + "=" + call.session.id + "; Path=/");
                }
            }
            System.out.println("AppBackendStandIn: " + call.method + " " + call.path + " " + call.params + " -> "
                    + reply.status);
            send(exchange, reply);
        } catch (JSONException e) {
            send(exchange, Reply.text(400, "bad JSON: " + e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, Reply.text(500, String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    /** One request: its path, its parameters from query and body, uploaded files, its session. */
    static final class Call {
        String method;
        String path;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        JSONObject json;
        BackendState.Session session;
        boolean loggedIn;

        static Call read(HttpExchange exchange) throws IOException, JSONException {
            Call call = new Call();
            call.method = exchange.getRequestMethod();
            call.path = exchange.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            call.path = URLDecoder.decode(call.path, "UTF-8");
            parseQuery(exchange.getRequestURI().getRawQuery(), call.params);
            byte[] body = SignPalStandIn.readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            type = type == null ? "" : type;
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(body, StandardCharsets.UTF_8), call.params);
            } else if (type.startsWith("multipart/form-data")) {
                Multipart.parse(body, type, call.params, call.files);
            } else if (type.startsWith("application/json") && body.length > 0) {
                call.json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                for (java.util.Iterator<String> keys = call.json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    call.params.put(key, call.json.isNull(key) ? null : String.valueOf(call.json.get(key)));
                }
            }
            return call;
        }

        static void parseQuery(String query, Map<String, String> into) throws UnsupportedEncodingException {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        /** The parameter, or "" when it was not sent. */
        String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value.trim();
        }
    }

    /** One answer. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(JSONObject body) {
            return new Reply(200, "application/json;charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** {"result":true,"message":message}. */
        static Reply ok(Object message) throws JSONException {
            return json(new JSONObject().put("result", true).put("message", message == null ? JSONObject.NULL : message));
        }

        /** {"result":false,"message":message}: a refused request. */
        static Reply refuse(String message) throws JSONException {
            return json(new JSONObject().put("result", false).put("message", message));
        }

        static Reply html(String html) {
            return new Reply(200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply notFound(String path) {
            return text(404, "not found: " + path);
        }
    }
}
