/*
 * Tests what DnsManager answers before and after its DNS refresh against the dnsmasq records
 * started by DnsStandIn. Each test resets the singleton, asks for keys through ask, which returns
 * a list that keeps filling as callbacks arrive, then calls finishRefresh to let the background
 * work end and the main looper deliver the rest. Assertions made before and after finishRefresh
 * show which answers come at once and which only after the refresh.
 */
package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.AsyncTask;
import android.os.Looper;

import com.landaza.generic.interfaces.GetUrlCallback;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

    /**
     * Expected error text for a missing key: code -2, a space, then the message with the key put
     * in for %s.
     */
    private static final String MISSING = "-2 No URL for %s in the DNS records of url-config.example";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same manager that the tests change through Robolectric shadows to go offline or swap the
     * DNS servers.
     */
    private final ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);

    @Before
    public void setUp() throws Exception {
        // Runs dnsmasq only on the first call in the JVM, so every test shares one server.
        DnsStandIn.start();
        // The singleton keeps its cache in statics: start each test from the built-in defaults
        Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the field makes the next getInstance build a fresh manager.
        instance.set(null, null);
        Field cache = DnsManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        cache.set(null, new HashMap<String, String>());
    }

    /**
     * Asks for the key and returns the list that gets every answer, in order
     */
    private List<String> ask(String key) {
        // Answers given at once are in the list on return, and later ones are added to the same
        // list, so callers check it again after finishRefresh.
        final List<String> answers = new ArrayList<>();
        DnsManager.getInstance().findUrlFromDns(context, key, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                answers.add(url);
            }

            @Override
            public void onError(String message, int code) {
                // Code and message are joined with a space to match MISSING.
                answers.add(code + " " + message);
            }
        });
        return answers;
    }

    /**
     * Waits for the background refresh, then delivers its result on the main looper
     */
    static void finishRefresh() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // AsyncTask.execute runs runnables one at a time, in order, on its serial executor, so the
        // latch opens only after work queued earlier has finished.
        AsyncTask.execute(latch::countDown);
        // If nothing finishes within 60 seconds, the wait ends anyway and the looper is still
        // idled.
        latch.await(60, TimeUnit.SECONDS);
        // Runs the messages posted to the main looper, where the callbacks queued by the refresh
        // fire.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void defaultAtOnceThenDnsValueAfterRefresh() throws Exception {
        List<String> first = ask(DnsManager.SERVER_URL);
        // The built-in default comes back right away, and exactly once.
        assertEquals(List.of("https://www.portal.example/"), first);
        finishRefresh();
        // The refresh sends no second answer to a caller that already got the default.
        assertEquals(List.of("https://www.portal.example/"), first);

        List<String> second = ask(DnsManager.SERVER_URL);
        finishRefresh();
        // After a refresh the cache holds the value from the TXT record, not the default.
        assertEquals(List.of("https://dns.portal.example/"), second);

        // A default that the records do not hold stays in the cache
        List<String> other = ask(DnsManager.ACCOUNT_CREATION_URL);
        finishRefresh();
        assertEquals(List.of("https://www.portal.example/login_site.php#creation?webViewMode=1"), other);
    }

    @Test
    public void keyOnlyInRecordsArrivesWhenRefreshEnds() throws Exception {
        // A key with no default gets no answer until the refresh ends.
        List<String> answers = ask("newsUrl");
        assertEquals(List.of(), answers);
        finishRefresh();
        assertEquals(List.of("https://dns.portal.example/news.php"), answers);
    }

    @Test
    public void keyMissingOrEmptyInRecordsIsAnError() throws Exception {
        List<String> missing = ask("unknownUrl");
        // Both asks wait on the same refresh, and an empty record value fails the same way as no
        // record.
        List<String> empty = ask("helpUrl");
        finishRefresh();
        assertEquals(List.of(String.format(MISSING, "unknownUrl")), missing);
        assertEquals(List.of(String.format(MISSING, "helpUrl")), empty);
    }

    @Test
    public void offlineMissingKeyIsNoInternetError() throws Exception {
        // With no active network info the device counts as offline, so a key with no default gets
        // code -1 rather than -2.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        List<String> answers = ask("unknownUrl");
        finishRefresh();
        assertEquals(List.of("-1 No internet connection. Check your network and try again."), answers);
    }

    @Test
    public void lookupGoesToTheDnsServersOfTheActiveNetwork() throws Exception {
        // The network lists a DNS server that is not the stand-in, so the records are not found
        LinkProperties linkProperties = new LinkProperties();
        // The loopback address on the standard DNS port is not where dnsmasq listens, so a -2
        // shows that the network's servers were used instead of the dns.server property.
        linkProperties.setDnsServers(List.of(InetAddress.getLoopbackAddress()));
        shadowOf(connectivityManager).setLinkProperties(connectivityManager.getActiveNetwork(), linkProperties);
        List<String> answers = ask("newsUrl");
        finishRefresh();
        assertEquals(List.of(String.format(MISSING, "newsUrl")), answers);
    }
}
