package com.landaza.generic.interfaces;

import java.util.Map;

/**
 * Callback notified when the URLs were refreshed from DNS
 */
public interface RefreshDnsCallback {

    /**
     * @param urlsMap the URLs found in the TXT records, by key
     */
    void onRefreshFinished(Map<String, String> urlsMap);
}
