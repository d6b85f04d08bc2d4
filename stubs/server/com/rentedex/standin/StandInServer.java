package com.rentedex.standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * The stand-in server program: starts every stand-in for the outside services the app talks to, each
 * on its loopback port. Each stand-in is a class beside this one whose static start() serves it and
 * returns what stops it (open() for the websocket ones, whose start() is the server's own); add it
 * to start() below.
 *
 * <p>Robolectric loads this class once per sandbox; the stand-ins of the copy that called start()
 * last serve, so that a test reaches the state it can read (the copy that owns them is kept in
 * the JVM's system properties, which all copies share).
 */
public final class StandInServer {
    private static final String OWNER = "changting.standin.owner";
    private static final List<AutoCloseable> RUNNING = new ArrayList<>();

    public static synchronized void start() {
        Object owner = System.getProperties().get(OWNER);
        if (owner == RUNNING && !RUNNING.isEmpty()) {
            return;
        }
        if (owner instanceof List) {
            close((List<?>) owner);
        }
        System.getProperties().put(OWNER, RUNNING);
        launch(new Callable<AutoCloseable>() {
            @Override
            public AutoCloseable call() throws Exception {
                return SignPalStandIn.start();
            }
        });
        launch(new Callable<AutoCloseable>() {
            @Override
            public AutoCloseable call() throws Exception {
                return VohBackendStandIn.start();
            }
        });
        launch(new Callable<AutoCloseable>() {
            @Override
            public AutoCloseable call() throws Exception {
                return AppWebSocketStandIn.open();
            }
        });
        launch(new Callable<AutoCloseable>() {
            @Override
            public AutoCloseable call() throws Exception {
                return BaiduRtAsrStandIn.open();
            }
        });
        launch(new Callable<AutoCloseable>() {
            @Override
            public AutoCloseable call() throws Exception {
                return IflytekRtasrStandIn.open();
            }
        });
        launch(new Callable<AutoCloseable>() {
            @Override
            public AutoCloseable call() throws Exception {
                return TencentAsrStandIn.open();
            }
        });
        launch(new Callable<AutoCloseable>() {
            @Override
            public AutoCloseable call() throws Exception {
                return AppBackendStandIn.start();
            }
        });
    }

    public static synchronized void stop() {
        close(RUNNING);
    }

    private static void close(List<?> running) {
        for (Object standIn : running) {
            try {
                ((AutoCloseable) standIn).close();
            } catch (Exception e) {
                System.err.println("StandInServer: stop failed: " + e);
            }
        }
        running.clear();
    }

    // A port already taken is left to whoever serves it (e.g. another program on this machine).
    private static void launch(Callable<AutoCloseable> standIn) {
        try {
            RUNNING.add(standIn.call());
        } catch (BindException e) {
            System.err.println("StandInServer: port in use, left as it is: " + e.getMessage());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Serves handler under path at the URL's host and port (the HTTP stand-ins); returns what stops it. */
    static AutoCloseable serveHttp(URI uri, String path, HttpHandler handler) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(path, handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return new AutoCloseable() {
            @Override
            public void close() {
                server.stop(0);
            }
        };
    }

    public static void main(String[] args) {
        start();
        System.out.println("StandInServer: stand-ins running");
    }
}
