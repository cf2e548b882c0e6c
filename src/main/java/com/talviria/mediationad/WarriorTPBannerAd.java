/*
 * Wraps a MAX banner view attached to the activity's content FrameLayout, and tells a
 * BannerAdListener when the banner is both loaded and visible. getInstance builds the view and
 * registers this object as its ad listener. The first showAd attaches the view, starts loading and
 * turns on auto-refresh; later calls only reposition and show it. hideAd hides the view and
 * re-arms the notification. Both showAd and the MAX onAdLoaded callback call onAdDisplayedToView,
 * so whichever of the two comes last is the one that fires the listener.
 */
package com.talviria.mediationad;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.talviria.core.WarriorGame;
import com.talviria.warriorAnalytics.WarriorAnalytics;

import java.util.HashMap;
import java.util.Map;

public class WarriorTPBannerAd implements MaxAdViewAdListener
{
    private static final String TAG = "WarriorTPBannerAd";

    private Activity m_BindAct;
    private BannerAdListener m_listener;
    /**
     * True once the view has been added and loading has started; an ad may not have arrived yet.
     */
    private boolean m_IsLoaded = false;
    /**
     * Set only in onAdLoaded and never cleared, so once an ad has loaded, every later showAd can
     * notify at once.
     */
    private boolean m_isReady = false;
    /**
     * Stops the listener from firing twice for one show. showAd and hideAd reset it, so each
     * showAd call can fire the listener once more.
     */
    private boolean m_isTriggerDisplayToView = false;

    private MaxAdView m_BannerAd = null;

    public interface BannerAdListener {
        void onAdDisplayedToView();
    }

    /**
     * Returns null for a null or empty ad unit id, so callers must check the result. The revenue
     * listener only logs, and only in debug mode.
     */
    public static WarriorTPBannerAd getInstance(Activity activity, String adUnitId, BannerAdListener listener) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            Log.e(TAG, "广告id不可以为空");
            return null;
        }
        WarriorTPBannerAd inst = new WarriorTPBannerAd();
        inst.m_BindAct = activity;
        inst.m_BannerAd = new MaxAdView(adUnitId, activity);
        inst.m_BannerAd.setListener(inst);
        inst.m_BannerAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override public void onAdRevenuePaid(MaxAd ad) {
                if (WarriorGame.getInstance().getDebugMode()) Log.e(TAG, "产生了收益" + ad.getRevenue());
            }
        });
        inst.m_listener = listener;
        return inst;
    }

    public void showAd(FrameLayout.LayoutParams params) {
        if (m_BindAct == null) return;

        m_isTriggerDisplayToView = false;
        // Runs on the first call only. addView throws if the view already has a parent, so this
        // block must not run a second time.
        if (!m_IsLoaded) {
            FrameLayout rootView = m_BindAct.findViewById(android.R.id.content);
            rootView.addView(m_BannerAd, params);
            m_BannerAd.loadAd();
            m_BannerAd.startAutoRefresh();
            m_IsLoaded = true;
        }
        // Later calls reuse the attached view and only update its layout and visibility.
        m_BannerAd.setLayoutParams(params);
        m_BannerAd.setVisibility(View.VISIBLE);
        // If an ad has already loaded, the listener fires here; otherwise onAdLoaded fires it
        // later.
        onAdDisplayedToView();
    }

    public void hideAd() {
        if (m_BindAct == null) return;

        m_isTriggerDisplayToView = false;
        m_BannerAd.setVisibility(View.GONE);
    }

    /**
     * Fires only when an ad is loaded, the view is VISIBLE, a listener is set and the listener
     * hasn't fired for this show. Example: showAd before any load does nothing, the later
     * onAdLoaded fires the listener, and a second showAd resets the flag and fires it again.
     */
    public void onAdDisplayedToView() {
        if (m_isReady && m_BannerAd != null && m_BannerAd.getVisibility() == View.VISIBLE && m_listener != null) {
            if (!m_isTriggerDisplayToView) {
                m_isTriggerDisplayToView = true;
                m_listener.onAdDisplayedToView();
            }
        }
    }

    private void trackEvent2Thinking(double revenue) {
        Map<String, Object> map = new HashMap<>();
        map.put("revenue", revenue);
        WarriorAnalytics.getInstance().event("ad_banner", map);
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        // MAX calls this on every load, including auto-refreshes; after the listener has fired, a
        // refresh does not fire it again until the next showAd.
        m_isReady = true;
        if (WarriorGame.getInstance().getDebugMode()) Log.e(TAG, "onAdLoaded");
        onAdDisplayedToView();
    }
    @Override public void onAdLoadFailed(String adUnitId, MaxError error) {}
    @Override public void onAdClicked(MaxAd ad) {}
    @Override public void onAdDisplayed(MaxAd ad) {}
    @Override public void onAdHidden(MaxAd ad) {}
    @Override public void onAdDisplayFailed(MaxAd ad, MaxError error) {}
    @Override public void onAdCollapsed(MaxAd ad) {}
    @Override public void onAdExpanded(MaxAd ad) {}


}
