/*
 * Checks the barrier-free screen UncActicity. Its WebView must load the freelySignLanguageSumi
 * page from Util.serverUrls with JavaScript on, that page must embed the app's local asset server,
 * and its WebChromeClient must grant camera and microphone only to the backend's own origin. The
 * asset server's responses are then checked on a separate MyHTTPServer bound to port 0. The
 * finally block stops that server and destroys the activity, so a failed assertion does not leave
 * either one held.
 */
package com.rentedex.changting.sy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.rentedex.changting.R;
import com.rentedex.changting.common.Util;
import com.rentedex.changting.nanohttpd.MyHTTPServer;
import com.rentedex.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The barrier-free screen starts the local asset server and loads the backend's page, which
 * shows that server. The app's own server binds 127.0.0.1:8080, which another test JVM on the
 * machine may hold, so its serving is checked on a second MyHTTPServer on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class BarrierFreePageTest {
    @Test
    public void pageIsLoadedFromTheBackendAndTheAssetServerServesIndexAndTypedAssets() throws Exception {
        StandInServer.start();
        ActivityController<UncActicity> controller = Robolectric.buildActivity(UncActicity.class).setup();
        UncActicity unc = controller.get();
        WebView web = unc.findViewById(R.id.about_webshowa);
        String url = Util.serverUrls + "/freelySignLanguageSumi";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        HttpURLConnection page = get(url);
        assertEquals(200, page.getResponseCode());
        // The page must point its embedded frame at the app's fixed local server, not at the free
        // port used further down.
        assertTrue(read(page).contains("src=\"http://127.0.0.1:8080/\""));
        // Camera and microphone go to the app's own page; a page from another site is refused.
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        assertEquals("granted", ask(chrome, Util.serverUrls + "/"));
        assertEquals("denied", ask(chrome, "https://example.com/"));

        // Port 0 lets the system pick a free port; getListeningPort then reports the real one.
        MyHTTPServer server = new MyHTTPServer("127.0.0.1", 0);
        server.start();
        try {
            String local = "http://127.0.0.1:" + server.getListeningPort();
            HttpURLConnection index = get(local + "/");
            assertTrue(index.getContentType().startsWith("text/html"));
            // The wildcard CORS header lets the backend's page, which comes from another origin,
            // read these assets.
            assertEquals("*", index.getHeaderField("Access-Control-Allow-Origin"));
            // The \r\n after the title checks that the index is served with its line endings
            // intact.
            assertTrue(read(index).contains("<title>无障碍沟通</title>\r\n"));
            HttpURLConnection css = get(local + "/index.css");
            assertTrue(css.getContentType().startsWith("text/css"));
            assertTrue(read(css).startsWith("body {"));
        } finally {
            server.stop();
            controller.destroy();
        }
    }

    /**
     * Gives the client one request for video and audio capture from the given origin and reports
     * which callback it made. If neither grant nor deny runs before onPermissionRequest returns,
     * the result is "unanswered", so an answer given later on another thread is not seen.
     */
    private static String ask(WebChromeClient chrome, final String origin) {
        // A one-element array is used because the anonymous PermissionRequest can only capture
        // effectively final locals.
        final String[] answer = {"unanswered"};
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            @Override
            public String[] getResources() {
                return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                answer[0] = "granted";
            }

            @Override
            public void deny() {
                answer[0] = "denied";
            }
        });
        return answer[0];
    }

    /**
     * Only opens the connection. The request goes out on the first getResponseCode,
     * getContentType, getHeaderField or getInputStream call.
     */
    private static HttpURLConnection get(String url) throws Exception {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /**
     * Reads the body to end of stream and decodes it as UTF-8. If a read throws, the stream is not
     * closed.
     */
    private static String read(HttpURLConnection connection) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream. It does not return 0 for a non-empty buffer, so the
        // loop ends at end of stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
