/*
 * Starts DnsStandIn, then runs two rounds over the same keys with the Robolectric application
 * context, printing each callback as it arrives. Answers that come only after the refresh print
 * when finishRefresh drains the main looper, still under that round's heading.
 */
package com.landaza.generic.manager;

import android.content.Context;

import com.landaza.generic.interfaces.GetUrlCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: asks DnsManager for each key of -Dkeys (comma-separated), lets the DNS refresh
 * from the stand-in finish, then asks again. Run it with
 * mvn -B -ntp test -Dtest=DnsManagerExample -Dkeys=serverUrl,meyclubUrl,someKey
 */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerExample {

    @Test
    public void run() throws Exception {
        DnsStandIn.start();
        Context context = RuntimeEnvironment.getApplication();
        // The key list is split on commas without trimming, so spaces stay part of a key.
        String[] keys = System.getProperty("keys", "serverUrl,meyclubUrl,someKey").split(",");
        for (String round : new String[]{"First ask", "After the DNS refresh"}) {
            System.out.println(round + ":");
            for (final String key : keys) {
                DnsManager.getInstance().findUrlFromDns(context, key, new GetUrlCallback() {
                    @Override
                    public void onUrlFound(String url) {
                        System.out.println("  " + key + " -> " + url);
                    }

                    @Override
                    public void onError(String message, int code) {
                        System.out.println("  " + key + " -> error " + code + ": " + message);
                    }
                });
            }
            // Deferred callbacks from this round print here, before the next heading.
            DnsManagerTest.finishRefresh();
        }
    }
}
