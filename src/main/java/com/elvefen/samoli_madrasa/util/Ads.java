/*
 * Gives the screens banner and interstitial calls that log their network and unit id under the tag
 * Ads. Banner calls also add a centred grey TextView naming the network to the container, while
 * interstitial calls show nothing. showBanner only adds a view, so the caller must clear the
 * container first if one banner should replace another.
 */
package com.elvefen.samoli_madrasa.util;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the AdMob and Facebook ad services, which are not rebuilt here. Each call logs the
 * network and unit it stands in for; a banner puts one plain placeholder naming its network into
 * the container.
 */
public class Ads {
    private static final String TAG = "Ads";
    private Context context;

    public Ads(Context context) {
        this.context = context;
    }

    public void loadBannerAdmob(ViewGroup container, String unitId, String size) {
        Log.i(TAG, "AdMob banner " + unitId + " (" + size + ")");
        showBanner(container, "AdMob");
    }

    public void loadBannerFacebook(ViewGroup container, String unitId) {
        Log.i(TAG, "Facebook banner " + unitId);
        showBanner(container, "Facebook");
    }

    public void loadInterstitialAdmob(String unitId) {
        Log.i(TAG, "AdMob interstitial " + unitId);
    }

    public void loadInterstitialFacebook(String unitId) {
        Log.i(TAG, "Facebook interstitial " + unitId);
    }

    private void showBanner(ViewGroup container, String network) {
        TextView banner = new TextView(context);
        banner.setText(network + " ad");
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(Color.LTGRAY);
        banner.setTextColor(Color.BLACK);
        // The label reads "AdMob ad" or "Facebook ad". It is full width with wrapped height and is
        // placed after any existing children.
        container.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
