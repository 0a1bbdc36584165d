package com.landaza.generic.interfaces;

/**
 * Callback that receives the URL found for a key, or why none could be found
 */
public interface GetUrlCallback {

    /**
     * @param url the URL found for the key
     */
    void onUrlFound(String url);

    /**
     * @param message the reason, for the user
     * @param code -1 when offline, -2 when the DNS records hold no URL for the key
     */
    void onError(String message, int code);
}
