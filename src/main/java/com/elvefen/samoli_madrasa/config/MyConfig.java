/*
 * Holds the endpoint URLs and the item click counts that schedule banners, interstitials and
 * other-app links.
 */
package com.elvefen.samoli_madrasa.config;

public class MyConfig {
    /**
     * The ringtone catalogue, a JSON array that SplashActivity loads. It points at the stubs/
     * catalogue server on this machine.
     */
    public static String URL_RINGTONES_JSON = "http://localhost:8765/ringtones.json";
    /**
     * The other-apps JSON. An empty URL turns the other-apps strip off.
     */
    public static String URL_OTHER_APPS_JSON = "http://localhost:8765/other_apps.json";

    // The item click counts on which each ad or link fires. 0 is the count at start, which
    // gives the first banner.
    public static final Integer[] CLICK_TO_CHANGE_BANNER = {0, 4, 8, 12, 16, 20};
    /**
     * Each network gets three counts; once the click count passes the last one, that network has
     * no further interstitial listed.
     */
    public static final Integer[] CLICK_TO_SHOW_INTERSTITIEL_ADMOB = {5, 15, 25};
    /**
     * Count 20 appears both here and in the banner array, so that one click changes the banner and
     * also brings a Facebook interstitial.
     */
    public static final Integer[] CLICK_TO_SHOW_INTERSTITIEL_FACEBOOK = {10, 20, 30};
    public static final Integer[] CLICK_TO_SHOW_INTERSTITIEL_OTHER_APPS = {7, 17, 27};
}
