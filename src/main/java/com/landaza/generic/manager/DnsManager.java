/*
 * Resolves named app URLs from the DNS TXT records of one domain, falling back to built-in
 * defaults. getInstance creates the singleton and seeds a static key-to-URL map. findUrlFromDns
 * answers from that map when it can, then always starts a background TXT lookup. The lookup's
 * parsed key|value pairs are merged back into the map, so later calls see the refreshed values.
 * Each findUrlFromDns call ends in exactly one onUrlFound or onError.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsManager {


    /**
     * Key of the account creation page URL
     */
    public final static String ACCOUNT_CREATION_URL = "accountCreationUrl";

    /**
     * Key of the server API URL
     */
    public final static String SERVER_API_URL = "serverAPIUrl";

    /**
     * Key of the server URL
     */
    public final static String SERVER_URL = "serverUrl";

    /**
     * Key of the server API URL for anonymous requests
     */
    public final static String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";

    /**
     * Key of the "forget password" page URL
     */
    public final static String FORGET_PASSWORD_URL = "forgetPasswordUrl";

    /**
     * Key of the MEYCLUB page URL
     */
    public final static String MEY_CLUB_URL = "meyclubUrl";

    /**
     * Key of the "my account" page URL
     */
    public final static String MY_ACCOUNT_URL = "myAccountUrl";

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static DnsManager instance;

    /**
     * Number of retries for DNS requests
     */
    private static final int retryCount = 10;

    /**
     * Cache containing the latest update of URLs
     */
    private static Map<String, String> cache = new HashMap<>();

    /**
     * Private constructor for singleton
     */
    private DnsManager() {

    }

    /**
     * Method that we use to get singleton instance
     * @return the singleton instance
     */
    public static DnsManager getInstance() {
        // Defaults are seeded only when the instance is first created, so a later getInstance call
        // never overwrites URLs already refreshed from DNS.
        if (instance == null) {
            instance = new DnsManager();

            // Add default urls to cache
            addDefaultUrlsToCache();
        }
        return instance;
    }

    /**
     * Public method which we use to retrieve Url from dns cache
     * @param key We use the constant key defined above
     * @param callback Callback we give to process asynchronously the Url from search
     */
    public void findUrlFromDns(final Context context, final String key, final GetUrlCallback callback) {
        // Whether the callback was already called with a cached value
        final Boolean[] finalCompletionCalled = {false};

        // Check if value is in the cache
        if (cache.get(key) != null) {
            // Notify that the search is finish
            finalCompletionCalled[0] = true;

            // Call back
            callback.onUrlFound(cache.get(key));
        }

        // Create interface that we use to notify the end of refreshing DNS
        RefreshDnsCallback refreshDnsCallback = new RefreshDnsCallback() {

            // Runs on the main thread after DnsSpotifyAsyncTask finishes, whether or not the
            // cached value was already delivered.
            @Override
            public void onRefreshFinished(Map<String, String> urlsMap) {
                // The key must be present with a non-empty value. A bare record such as
                // "serverUrl" is stored as "" (see doInBackground) and falls through to the error
                // branch.
                if (urlsMap.containsKey(key) && !TextUtils.isEmpty(urlsMap.get(key))) {
                    // Update cache
                    updateCache(urlsMap);

                    // Return the value only if callback was not already called
                    if (!finalCompletionCalled[0]) {
                        // The whole returned map was merged above, so every other key in the
                        // record set is refreshed as well, not only the requested one.
                        callback.onUrlFound(urlsMap.get(key));
                    }
                } else if (!finalCompletionCalled[0]) {
                    // In case we have empty give an error
                    if(NetworkUtils.isConnected(context)) {
                        // The error branch is reached only when nothing was cached for the key.
                        // Code -2 means the device is online but the record set lacks the key, and
                        // -1 means there is no connection.
                        callback.onError(context.getString(R.string.dns_missing_url, key, "url-config.example"), -2);
                    } else {
                        callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                    }
                }
            }
        };

        // Launch async request for refreshing the urls
        new DnsSpotifyAsyncTask(refreshDnsCallback).execute(new Pair<>(context, "url-config.example"));
    }

    /**
     * Add default url to the cache
     */
    private static void addDefaultUrlsToCache() {
        Map<String, String> defaultUrls = new HashMap<>();

        // These values are the fallback for every key until a DNS refresh returns a non-empty
        // value for it.
        defaultUrls.put(ACCOUNT_CREATION_URL, "https://www.portal.example/login_site.php#creation?webViewMode=1");
        defaultUrls.put(SERVER_API_URL, "https://www.portal.example/gestion/api/v1");
        defaultUrls.put(SERVER_URL, "https://www.portal.example/");
        defaultUrls.put(SERVER_API_URL_ANONYMOUS, "https://www.portal.example/gestion/api/v1.1");
        defaultUrls.put(FORGET_PASSWORD_URL, "https://www.portal.example/oublie_login.php?webViewMode=1");
        defaultUrls.put(MEY_CLUB_URL, "https://www.portal.example/meyclub_autoconnect.php");
        defaultUrls.put(MY_ACCOUNT_URL, "https://www.portal.example/page.php?id=-200");
        updateCache(defaultUrls);
    }

    /**
     * Update cache values
     * @param map the new URLs by key
     */
    private static void updateCache(Map<String, String> map) {
        // putAll replaces existing entries, so a value from DNS overrides the default for the same
        // key.
        cache.putAll(map);
    }

    /**
     * Task that we use to refresh cache urls in background
     */
    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {

        // Callback to notify that task was finish
        RefreshDnsCallback mRefreshDnsCallback;

        /**
         * The callback is invoked once, from onPostExecute.
         */
        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback) {
            mRefreshDnsCallback = refreshDnsCallback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... pairs) {
            // Check params are not null
            String baseUrl = pairs[0].second;
            // An empty map makes the caller's callback report an error unless a cached value was
            // already returned.
            if (baseUrl == null) {
                return new HashMap<>();
            }

            // Start retrieving TXT record
            List<String> recordList = lookupForTXT(pairs[0].first, baseUrl, retryCount);
            // Null comes only from the length check in lookupForTXT.
            if(recordList==null){
                return new HashMap<>();
            }
            
            // Now we parse the list of TXT
            Map<String, String> returnMap = new HashMap<>();
            for (String s : recordList) {
                final String[] arrRec = s.replace("\"", "").split("\\|");
                // A record that is just "|" splits into zero elements, because Java drops trailing
                // empty strings, and is skipped here.
                if (arrRec.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + s);
                    continue;
                }

                if (arrRec.length < 2) {
                    // A key without a value is kept with an empty string, which findUrlFromDns
                    // treats as missing.
                    returnMap.put(arrRec[0], "");
                    continue;
                }

                // If several records share a key, the last one read wins.
                returnMap.put(arrRec[0], arrRec[1]);
            }

            return returnMap;
        }

        @Override
        protected void onPostExecute(Map<String, String> urlMap) {
            super.onPostExecute(urlMap);
            // onPostExecute runs on the main thread, so the callback can touch the UI.
            mRefreshDnsCallback.onRefreshFinished(urlMap);
        }


        private List<String> lookupForTXT(Context context, String baseUrl, int retryCount) {
            Log.i("DNS", "performLookup for " + baseUrl);
            // Names of three characters or fewer are rejected with null, which doInBackground
            // turns into an empty map.
            if (baseUrl.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            List<String> returnList = new ArrayList<>();
            // A new cache on each attempt means a retry queries the resolver again instead of
            // reusing a cached failure.
            Cache myCache = new Cache();
            try {
                Lookup lookup = new Lookup(baseUrl, Type.TXT);

                SimpleResolver simpleResolver = new SimpleResolver();
                // Queries are sent over TCP rather than UDP.
                simpleResolver.setTCP(true);

                lookup.setCache(myCache);
                lookup.setResolver(simpleResolver);

                // Prepare lookup with the context
                LookupExtKt.prepare(lookup, context);

                // run() returns null when the lookup fails. That case is treated like an
                // exception: nothing is added and the retry below applies.
                Record[] records = lookup.run();
                if (records != null) {
                    Log.i("DNS", "Number of records found: " + records.length);
                    for (Record r : records) {
                        Log.i("DNS", r.rdataToString());
                        returnList.add(r.rdataToString());
                    }
                }
            } catch (TextParseException e) {
                Log.i("DNS", "TextParseException: " + e.toString());
            } catch (UnknownHostException e) {
                Log.i("DNS", "Resolver not found: " + e.toString());
            } catch (Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }

            myCache.clearCache();
            // Retry while nothing was found
            if (returnList.isEmpty() && retryCount > 0) {
                return lookupForTXT(context, baseUrl, retryCount - 1);
            }
            return returnList;
        }


    }
}
