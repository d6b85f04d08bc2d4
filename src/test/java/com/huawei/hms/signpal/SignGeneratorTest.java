/*
 * Drives SignGenerator against StandInServer and checks what it reports, per task id, through a
 * log of callback strings. setUp starts the server and reports an active connected Wi-Fi network.
 * It resets the shared LanguageProvider and sets an API key. It also installs a callback that
 * turns every event, error, warning and data fragment into one string prefixed with the task id.
 * Each test submits texts and polls with waitMovingClock until a task's final event appears. It
 * then compares the entries that of and data pick out for that id. tearDown shuts the generator
 * down after every test.
 */
package com.huawei.hms.signpal;

import static com.rentedex.changting.BackendSession.waitMovingClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Pair;

import com.huawei.hms.signpal.common.agc.SignPalApplication;
import com.huawei.hms.signpal.synthesis.LanguageProvider;
import com.rentedex.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * SignGenerator against the SignPal stand-in server, which signs each letter or digit in 15 frames
 * and refuses a text with none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignGeneratorTest {
    /**
     * Synchronized because callbacks arrive on the generator's threads while the test thread
     * reads. A synchronized list's iterator is not itself locked, so of() also holds the list's
     * lock while it walks it.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private SignGenerator generator;

    @Before
    public void setUp() {
        StandInServer.start();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network info is faked; any connectivity check made through this
        // ConnectivityManager sees a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // LanguageProvider is a singleton shared by every test in the process. Clearing its
        // loading flag, update time and stored preferences keeps one test's language cache from
        // carrying over to the next.
        LanguageProvider provider = LanguageProvider.ProviderHolder.instance;
        provider.loading = false;
        provider.lastUpdate = 0;
        provider.prefs.edit().clear().commit();
        SignPalApplication.getInstance().setApiKey("YOUR_SIGNPAL_API_KEY");
        generator = new SignGenerator(new GeneratorSetting().setLanguage("CN_CSL"));
        generator.setCallback(new GeneratorCallback() {
            @Override
            public void onEvent(String id, int event, Bundle bundle) {
                // The bundle's "interrupted" flag is appended, so a task that ran to its end logs
                // "event 2 false" and one that was refused or dropped logs "event 2 true".
                log.add(id + ": event " + event + (bundle == null ? "" : " " + bundle.getBoolean("interrupted")));
            }

            @Override
            public void onError(String id, SignPalError error) {
                log.add(id + ": error " + error.getErrorId() + " " + error.getExtension());
            }

            @Override
            public void onWarning(String id, SignPalWarning warning) {
                log.add(id + ": " + warning);
            }

            @Override
            public void onSignDataAvailable(String id, SignMotionFragment fragment, Pair<Integer, Integer> range, Bundle bundle) {
                // The range holds character positions in the submitted text and the last number is
                // the task's total frame count. For "谢谢" the log gets "data 0-1 frames 15 of 30".
                log.add(id + ": data " + range.first + "-" + range.second + " frames " + fragment.getSignMotionDataMap().size()
                        + " of " + bundle.getInt("totalFrameCount"));
            }
        });
    }

    @After
    public void tearDown() {
        generator.shutdown();
    }

    @Test
    public void textsBecomeFragmentsInOrderOneTaskAfterAnother() throws Exception {
        // Both calls return at once with task ids. In QUEUE_MODE the second task only starts after
        // the first has ended.
        String first = generator.text2SignMotion("你好, ab", GeneratorConstants.QUEUE_MODE);
        final String second = generator.text2SignMotion("谢谢", GeneratorConstants.QUEUE_MODE);
        // Waiting for the second task's end is enough, because in queue mode the first has
        // finished by then.
        waitMovingClock(new Callable<Boolean>() {
            public Boolean call() {
                return of(second).contains("event 2 false");
            }
        });
        // For "你好, ab" the positions are 你=0, 好=1, comma=2, space=3, a=4, b=5. Only the four
        // letters are signed, giving ranges 0-1, 1-2, 4-5 and 5-6. At 15 frames each the total is
        // 4 × 15 = 60.
        assertEquals(Arrays.asList("event 0", "event 1", "data 0-1 frames 15 of 60", "data 1-2 frames 15 of 60",
                "data 4-5 frames 15 of 60", "data 5-6 frames 15 of 60", "event 2 false"), of(first));
        // Two signed characters at 15 frames each make a total of 30.
        assertEquals(Arrays.asList("data 0-1 frames 15 of 30", "data 1-2 frames 15 of 30"), data(second));
    }

    @Test
    public void badTextMissingKeyAndRefusedTextReachOnErrorWithTheSdkCodes() throws Exception {
        // An empty text and a text of 5001 characters are rejected at once and return "" instead
        // of a task id. Their errors are therefore logged under the empty id.
        assertEquals("", generator.text2SignMotion("", GeneratorConstants.QUEUE_MODE));
        assertEquals("", generator.text2SignMotion(new String(new char[5001]).replace('\0', '字'), GeneratorConstants.QUEUE_MODE));
        // With id "" the prefix is ": ", so of("") collects exactly these two errors: 10001 for
        // the empty text, then 10002 for the long one, each with a null extension.
        assertEquals(Arrays.asList("error 10001 null", "error 10002 null"), of(""));
        // A text of punctuation only is accepted locally and gets an id. It is then refused by the
        // server and ends interrupted.
        final String refused = generator.text2SignMotion("？！……", GeneratorConstants.QUEUE_MODE);
        waitMovingClock(new Callable<Boolean>() {
            public Boolean call() {
                return of(refused).contains("event 2 true");
            }
        });
        // With the API key cleared the request still starts, and the failure comes back as error
        // 10005 with extension 401.
        SignPalApplication.getInstance().setApiKey(null);
        final String noKey = generator.text2SignMotion("你好", GeneratorConstants.QUEUE_MODE);
        waitMovingClock(new Callable<Boolean>() {
            public Boolean call() {
                return of(noKey).contains("event 2 true");
            }
        });
        assertTrue(of(refused).contains("error 10001 2050"));
        assertTrue(of(noKey).contains("error 10005 401"));
        // A refused text yields an error and an interrupted end, but never a data fragment.
        assertEquals(Collections.emptyList(), data(refused));
    }

    @Test
    public void flushModeStopsTheRunningTaskAndDropsTheQueuedOne() throws Exception {
        // A 300-character text keeps the first task busy long enough for the two later calls to
        // find it still running.
        generator.text2SignMotion(new String(new char[300]).replace('\0', '字'), GeneratorConstants.QUEUE_MODE);
        String queued = generator.text2SignMotion("你好", GeneratorConstants.QUEUE_MODE);
        // FLUSH_MODE ends the running task and drops the queued one. The queued task therefore
        // logs only an interrupted end and no start or data.
        final String flushing = generator.text2SignMotion("谢谢", GeneratorConstants.FLUSH_MODE);
        waitMovingClock(new Callable<Boolean>() {
            public Boolean call() {
                return of(flushing).contains("event 2 false");
            }
        });
        assertEquals(Collections.singletonList("event 2 true"), of(queued));
        // "谢谢" has two characters, so the flushing task delivers two fragments.
        assertEquals(2, data(flushing).size());
    }

    @Test
    public void languageListIsCachedAndReadBack() throws Exception {
        // No text is submitted here; the wait relies on the language list request that the
        // generator makes on its own, whose success shows up in Robolectric's captured log.
        waitMovingClock(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowLog.getLogsForTag("SignPal_SignController").toString().contains("requestLanguagerList success");
            }
        });
        // The provider keeps the server's answer as raw JSON. getLanguageSupport and
        // isLanguageAvailable then answer from that list.
        assertEquals("[\"CN_CSL\"]", LanguageProvider.ProviderHolder.instance.getCachedJson());
        assertEquals(Collections.singletonList("CN_CSL"), generator.getLanguageSupport());
        assertEquals(GeneratorConstants.LANGUAGE_AVAILABLE, generator.isLanguageAvailable("CN_CSL"));
        assertEquals(GeneratorConstants.LANGUAGE_NOT_SUPPORT, generator.isLanguageAvailable("ASL"));
    }

    /**
     * Keeps the entries whose prefix is the id followed by ": " and strips that prefix. For "abc:
     * event 0" and id "abc" the result is "event 0".
     */
    private List<String> of(String id) {
        List<String> entries = new ArrayList<>();
        synchronized (log) {
            for (String entry : log) {
                if (entry.startsWith(id + ": ")) {
                    entries.add(entry.substring(id.length() + 2));
                }
            }
        }
        return entries;
    }

    /**
     * Narrows of(id) to data fragments only, keeping their order.
     */
    private List<String> data(String id) {
        List<String> entries = new ArrayList<>();
        for (String entry : of(id)) {
            if (entry.startsWith("data ")) {
                entries.add(entry);
            }
        }
        return entries;
    }
}
