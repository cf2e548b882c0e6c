/*
 * Plays a rewarded video ad full screen from a raw resource chosen by WarriorRewardedAdData, and
 * reports the outcome through WarriorRewardedAd. Once the player is prepared, it seeks to the
 * saved pause position. Each completed seek starts playback and a countdown for the time left, and
 * the end of that countdown fires the reward callback. onPause saves the position and cancels the
 * countdown, and onResume rebuilds the countdown from that position. A playback error reports
 * failure and finishes; the close is reported either by the close button or, failing that, by
 * onDestroy.
 */
package com.talviria.advertisement;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.talviria.R;

public class WarriorMediaActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "WarriorMediaActivity";

    /**
     * Set to the newest created instance in onCreate.
     */
    private static WarriorMediaActivity m_Inst;

    private VideoView m_VideoView;
    /**
     * Total length in milliseconds, read from getDuration once prepared; it stays 0 until then.
     */
    private int m_VideoDuration = 0;
    private boolean m_IsPlaying = false;

    /**
     * Besides pausing, onResume uses whether this is null to decide if a countdown must be
     * rebuilt.
     */
    private CountDownTimer m_CountDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.warrior_reward_ad_activity);

        m_PosOfVideoWhenPaused = 0;
        m_Inst = this;
        m_IsClickClose = false;
        m_IsPlaying = false;
        bindComponent();
    }

    private void bindComponent() {
        m_VideoView = findViewById(R.id.warrior_reward_ad_show);

        // The ad selected by randomAd before WarriorRewardedAd.showAd launches this activity; its
        // rawId names the raw video resource.
        WarriorRewardedAdData.RewardedAdInfo adInfo = WarriorRewardedAdData.getInstance().getCurrentAdInfo();

        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + adInfo.rawId);
        m_VideoView.setVideoURI(uri);
        MediaController mediaController = new MediaController(this);
        // The controller is attached but hidden, so no playback controls appear on screen.
        mediaController.setVisibility(View.INVISIBLE);
        m_VideoView.setMediaController(mediaController);
        m_VideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                Toast.makeText(WarriorMediaActivity.this, "onPrepared", Toast.LENGTH_SHORT).show();

                // This listener is set on the player itself, so it stays active after the prepared
                // listener is cleared below. Every completed seek restarts playback and rebuilds
                // the countdown for the remaining time.
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        m_VideoView.start();
                        initCountDown(m_VideoDuration - m_PosOfVideoWhenPaused);
                    }
                });

                // Playback starts before the duration is read and the seek is issued; the
                // seek-complete listener then starts it again from the saved position.
                m_VideoView.start();

                // The duration in milliseconds feeds the countdown in onSeekComplete; for example,
                // a 30000 ms video seeked to 0 gets a 30000 ms countdown.
                m_VideoDuration = m_VideoView.getDuration();
                Log.e(TAG, "时长:" + mp.getDuration());
                Log.e(TAG, "pos:" + m_PosOfVideoWhenPaused);
                // Kept so the audio buttons in onClick can change the volume; it is null until
                // this point.
                m_MediaPlayer = mp;

                // On first creation the position is 0, so this seek only serves to trigger
                // onSeekComplete, which is what starts the countdown.
                m_VideoView.seekTo(m_PosOfVideoWhenPaused);

                // Cleared so this setup runs only for the first prepare of this view.
                m_VideoView.setOnPreparedListener(null);
            }
        });

        m_VideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // After finish, onDestroy also sends a close callback, because m_IsClickClose is
                // still false.
                WarriorRewardedAd.getInstance().adFailedCallback("播放失败");
                finish();

                // Returning true marks the error as handled, so VideoView neither shows its own
                // error dialog nor calls the completion listener.
                return true;
            }
        });

        m_VideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

            }
        });
    }

    /**
     * Builds a countdown of duration ms that ticks every 100 ms. Only onFinish acts: it nulls the
     * field and then reports the reward.
     */
    private void initCountDown(int duration) {
        // Cancelling first keeps two countdowns from both granting the reward.
        if (m_CountDownTimer != null) {
            m_CountDownTimer.cancel();
        }
        m_CountDownTimer = new CountDownTimer(duration, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                Log.e(TAG, "tick finish");
                // Nulling the field before the callback means a later onResume sees no timer and
                // does not start a second countdown.
                m_CountDownTimer = null;
                WarriorRewardedAd.getInstance().adRewardCallback();
            }
        }.start();
    }

    /**
     * Playback position in ms saved by onPause; onPrepared seeks to it, and the countdowns measure
     * the remaining time from it.
     */
    private int m_PosOfVideoWhenPaused = 0;

    @Override
    protected void onResume() {
        super.onResume();
        if (m_VideoView != null) {
            m_VideoView.start();
        }
        // A non-null timer means the countdown has started and not finished, so it is rebuilt for
        // the time left. For example, a 30000 ms video paused at 12000 ms gets an 18000 ms
        // countdown.
        if (m_CountDownTimer != null) {
            initCountDown(m_VideoDuration - m_PosOfVideoWhenPaused);
        }

        Toast.makeText(WarriorMediaActivity.this, "onResume", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (m_VideoView != null) {
            // Saved before pausing, so onResume and any later seek know where the countdown should
            // resume from.
            m_PosOfVideoWhenPaused = m_VideoView.getCurrentPosition();
            Log.e(TAG, "pause , pos : " + m_PosOfVideoWhenPaused);

            if (m_VideoView.canPause()) {

                Toast.makeText(WarriorMediaActivity.this, "onPause", Toast.LENGTH_LONG).show();
                m_VideoView.pause();
            }
            // the timer exists from the first completed seek until it finishes
            if (m_CountDownTimer != null) {
                m_CountDownTimer.cancel();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When the close button was used, onClick already reported the close, so this check avoids
        // reporting it twice; any other exit, such as finish after an error, reports it here.
        if (!m_IsClickClose) {
            WarriorRewardedAd.getInstance().adCloseCallback();
        }
        Log.e(TAG, "onDestroy");
        Toast.makeText(WarriorMediaActivity.this, "onDestroy", Toast.LENGTH_LONG).show();

        // Nulling the view after releasing it makes the null checks in onResume and onPause skip
        // it.
        if (m_VideoView != null) {
            m_VideoView.stopPlayback();
            m_VideoView.setOnCompletionListener(null);
            m_VideoView.setOnPreparedListener(null);
            m_VideoView.setOnErrorListener(null);
            m_VideoView.suspend();
            m_VideoView = null;
        }
    }

    /**
     * Set only by the close button and read by onDestroy.
     */
    private boolean m_IsClickClose = false;

    @Override
    public void onClick(View v) {
        // The close button reports the close itself and sets the flag first, so onDestroy, reached
        // through finish, does not report it again.
        if (v.getId() == R.id.btn_close) {
            m_IsClickClose = true;
            WarriorRewardedAd.getInstance().adCloseCallback();
            finish();
        } else if (v.getId() == R.id.btn_audio_close) {
            // The player is null until onPrepared, so a mute tap before then does nothing.
            if (m_MediaPlayer != null) {
                m_MediaPlayer.setVolume(0.0f, 0.0f);
            }
        } else if (v.getId() == R.id.btn_audio_open) {
            // Unmuting also resumes playback.
            m_VideoView.start();
            if (m_MediaPlayer != null) {
                m_MediaPlayer.setVolume(1.0f, 1.0f);
            }
        }
    }

    /**
     * Back does nothing, so the back key cannot end the ad early.
     */
    @Override
    public void onBackPressed() {}

    @Override
    protected void onStop() {
        super.onStop();
        Toast.makeText(WarriorMediaActivity.this, "onStop", Toast.LENGTH_LONG).show();
        Log.e(TAG, "enter Stop");
    }

    /**
     * Player handed over in onPrepared; it is used only to set the volume.
     */
    private MediaPlayer m_MediaPlayer;
}
