/*
 * Shows a small, muted, looping video ad in a box laid over an activity's content view, and opens
 * a configured conversion URL when the video is touched. One shared instance is set up by init.
 * init builds the views, loads the bundled clip and registers the touch handler, then leaves
 * everything invisible. show places and reveals the box and hide conceals it; both do nothing
 * until init has finished. On a touch, the optional AdListener is told first, then a view intent
 * is started for the URL with the advertising id filled in.
 */
package com.talviria.littleSquareAd;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.talviria.R;
import com.talviria.common.AdvertisingIdClient;
import com.talviria.core.WarriorGame;

public class WarriorLittleSquareAd {
    /**
     * Told about each ad tap, before the conversion URL is opened.
     */
    public interface AdListener {
        void onClickAd();
    }

    private static final String TAG = "WarriorLittleSquareAd";

    private static WarriorLittleSquareAd m_Inst;

    /**
     * Set only at the very end of a successful init, and checked by show, hide and dip2px.
     */
    private boolean             m_IsInited;
    /**
     * Activity whose content view holds the container; a call to init with a different activity
     * replaces it.
     */
    private Activity            m_BindActivity;
    private AdListener          m_AdListener;

    private RelativeLayout      m_LayoutContainer;
    private VideoView           m_VideoView;

    public WarriorLittleSquareAd() {
        m_IsInited = false;
        m_BindActivity = null;
        m_LayoutContainer = null;
    }

    public static WarriorLittleSquareAd getInstance() {
        if (null == m_Inst) {
            m_Inst = new WarriorLittleSquareAd();
        }
        return m_Inst;
    }

    /**
     * When the conversion URL config is empty this returns before m_IsInited is set, so a later
     * call can try again. A call with another activity, such as one recreated on rotation, binds
     * the ad to that activity.
     */
    public void init(Activity act) {
        // Only a repeat call with the same activity is skipped; a different activity goes on to
        // get a fresh set of views.
        if (m_IsInited && m_BindActivity == act) {
            Log.e(TAG, "重复初始化");
            return;
        }
        // Here the URL is only checked for being configured; it is read again on each tap.
        String conversion_url = WarriorGame.getInstance().getGameConfig("warrior_littleAd_conversion_url");
        if (conversion_url.equals("")) {
            Log.e(TAG, "参数未配置");
            return;
        }

        m_BindActivity = act;

        bindView();

        loadVideoRes();

        registerListener();

        // Both views start hidden until show is called.
        m_VideoView.setVisibility(View.INVISIBLE);
        m_LayoutContainer.setVisibility(View.INVISIBLE);

        m_IsInited = true;
    }

    private void bindView() {
        // 父布局
        {
            m_LayoutContainer = new RelativeLayout(m_BindActivity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dip2px(80), dip2px(96));
            params.gravity = Gravity.RIGHT | Gravity.TOP;
            params.setMargins(0, dip2px(50), dip2px(50), 0);
            m_LayoutContainer.setLayoutParams(params);
            m_LayoutContainer.setBackgroundResource(R.drawable.warrior_little_ad_bg);
        }

        m_VideoView = new VideoView(m_BindActivity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // These margins are raw pixels, not passed through dip2px, so the inset around the video
        // varies with screen density.
        params.setMargins(16, 12, 16, 36);
        m_VideoView.setLayoutParams(params);

        m_LayoutContainer.addView(m_VideoView);

        // The content root holds the activity's own views, and the box is added to it last, so it
        // draws over them.
        ViewGroup contentViewGroup = m_BindActivity.findViewById(android.R.id.content);
        contentViewGroup.addView(m_LayoutContainer);
    }

    private void loadVideoRes() {
        // The android.resource URI, built from the package name and the raw resource id, points
        // VideoView at the clip bundled in the app.
        Uri uri = Uri.parse("android.resource://" + m_BindActivity.getPackageName() + "/" + R.raw.reward_ad_1);
        m_VideoView.setVideoURI(uri);

        MediaController mediaController = new MediaController(m_BindActivity);
        // The controller is attached but hidden, so no playback controls appear over the ad.
        mediaController.setVisibility(View.INVISIBLE);
        m_VideoView.setMediaController(mediaController);

        m_VideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mediaPlayer) {}
                });
                // Playback starts as soon as the clip is prepared, repeating with both channels at
                // zero volume.
                mediaPlayer.setLooping(true);
                mediaPlayer.setVolume(0, 0);

                m_VideoView.start();
            }
        });
        m_VideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Returning false leaves the error to VideoView's own default handling.
                return false;
            }
        });
        m_VideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {}
        });
    }

    private void registerListener() {
        // Returning false leaves each event to the view, which does not take the down event
        // either, so the later events of a tap never reach this listener: one call per tap.
        m_VideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (null != m_AdListener)
                    m_AdListener.onClickAd();

                openAppsflyerURL();
                
                return false;
            }
        });
    }

    /**
     * The stored config string is a format template whose %s receives the advertising id. A
     * template ending in id=%s becomes id= followed by the id, or just id= when the lookup throws
     * and the id stays empty.
     */
    private void openAppsflyerURL() {
        String conversion_url = WarriorGame.getInstance().getGameConfig("warrior_littleAd_conversion_url");
        String advertisingId = "";
        try {
            advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(m_BindActivity).getId();
        } catch (Exception ignored) {}
        conversion_url = String.format(conversion_url, advertisingId);

        Uri uri = Uri.parse(conversion_url);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        // If no app can view the URI, the tap opens nothing.
        try {
            m_BindActivity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {}
    }

    /**
     * Converts dip to pixels, rounding to nearest by adding 0.5 before the int cast: 50 dp at
     * density 2.625 gives 131.25 + 0.5 = 131.75, cast to 131. Returns 0 while m_IsInited is false.
     */
    private int dip2px(float dpValue) {
        if (!m_IsInited) {
            return 0;
        }
        final float scale = m_BindActivity.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public void setAdListener(AdListener listener) {
        m_AdListener = listener;
    }

    /**
     * align takes Gravity flags and the four margins are in dip, while the box stays 80 × 96 dip.
     * The params are rebuilt on each call, so the latest position wins, and dip2px gives real
     * pixel values here because init has finished.
     */
    public void show(int align, float left_dip, float top_dip, float right_dip, float bottom_dip) {
        if (!m_IsInited) {
            Log.e(TAG, "未初始化(show)");
            return;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dip2px(80), dip2px(96));
        params.gravity = align;
        params.setMargins(dip2px(left_dip), dip2px(top_dip), dip2px(right_dip), dip2px(bottom_dip));
        m_LayoutContainer.setLayoutParams(params);

        m_LayoutContainer.setVisibility(View.VISIBLE);
        m_VideoView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        if (!m_IsInited) {
            Log.e(TAG, "未初始化(hide)");
            return;
        }
        // Only visibility changes; nothing here pauses the looping playback.
        m_LayoutContainer.setVisibility(View.INVISIBLE);
        m_VideoView.setVisibility(View.INVISIBLE);
    }
}
