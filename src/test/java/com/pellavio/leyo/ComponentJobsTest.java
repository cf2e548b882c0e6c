/*
 * Drives the app's Android components under Robolectric against a started game. It covers the push
 * service on token and message intents, the notification publisher broadcast, the activity's move
 * to the background and back, and the studio's video ad screen. Each test checks what reached the
 * notification manager, the push registry, the foreground-time database or a list of events. The
 * video tests give the screen a shadow media player for a 3 s clip and advance the main looper's
 * clock to reach the reward.
 */
package com.pellavio.leyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.VideoView;

import com.pellavio.unity.UnityGame;
import com.talviria.advertisement.WarriorMediaActivity;
import com.talviria.advertisement.WarriorRewardedAd;
import com.vellalia.sdk.MyNotificationPublisher;
import com.vellalia.sdk.warrior.LeyoFCMService;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.PushRoutes;

/** Push token and message, the notification publisher, foreground/background, the video-ad screen. */
@RunWith(RobolectricTestRunner.class)
public class ComponentJobsTest {
    /**
     * The app's NotificationManager; shadowOf exposes what was posted to it.
     */
    private NotificationManager notifications;

    @Before
    public void start() throws Exception {
        // Started before each test, so every test can use the game's activity in
        // UnityGame.activity.
        UnityGame.start();
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Starts the push service with an Intent as Firebase does. */
    private static void deliver(Intent intent) {
        // The service is created, given the intent once and destroyed, so each delivery is a
        // separate service lifetime.
        Robolectric.buildService(LeyoFCMService.class, intent).create().startCommand(0, 1).destroy();
    }

    @Test
    public void newPushTokenIsRegisteredForTheDevice() throws Exception {
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "f3Kx:APA91bToken"));
        UnityGame.awaitQuiet();
        // The registry keeps a token only from a known app (statistics_app_key) for a device code.
        assertEquals("f3Kx:APA91bToken", PushRoutes.tokenOf(UnityGame.ANDROID_ID));
    }

    @Test
    public void pushWithNotificationIsShownAndOpensTheGame() {
        // The gcm.notification extras are how a notification payload arrives in the intent, so
        // this is a push with a title and a body.
        deliver(new Intent().putExtra("gcm.notification.title", "Rent day").putExtra("gcm.notification.body", "Collect your rent"));
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification shown = posted.get(0);
        assertEquals("Rent day", shadowOf(shown).getContentTitle());
        assertEquals("Collect your rent", shadowOf(shown).getContentText());
        assertEquals(com.vellalia.tt.R.drawable.app_icon, shown.getSmallIcon().getResId());
        // Tapping the notification must open MainActivity; the saved intent of its PendingIntent
        // is the one that would be started.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class), opens.getComponent());
    }

    @Test
    public void dataOnlyPushShowsNothing() {
        // Only data keys are present, with no gcm.notification ones, so nothing may be posted.
        deliver(new Intent().putExtra("from", "1234").putExtra("campaign", "spring"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void publisherPostsTheGivenNotificationUnderItsId() {
        Context app = RuntimeEnvironment.getApplication();
        Notification reminder = new Notification.Builder(app, "d_channel").setContentTitle("Come back").setSmallIcon(com.vellalia.tt.R.drawable.app_icon).build();
        // The publisher receives the built notification and its id as extras, and idling the main
        // looper delivers the broadcast.
        app.sendBroadcast(new Intent(app, MyNotificationPublisher.class).putExtra("notification", reminder).putExtra("notification-id", 7));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Come back", shadowOf(shadowOf(notifications).getNotification(7)).getContentTitle());
        // The channel given to the builder must also be registered by then.
        assertNotNull(notifications.getNotificationChannel("d_channel"));
    }

    @Test
    public void backgroundThenForegroundReachListenerAndSdk() throws Exception {
        List<Boolean> states = new ArrayList<>();
        // The listener records each state change: true when the game goes to the background and
        // false when it returns, as the asserts below require.
        MyApplication.registerLifeCycleCallback(states::add);
        // Android moves the running game to the background and back through its Instrumentation.
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        MainActivity game = UnityGame.activity;
        android.callActivityOnPause(game);
        android.callActivityOnStop(game);
        UnityGame.awaitQuiet();
        assertEquals(Arrays.asList(true), states);
        // WarriorGame.onPause stored the foreground span (kept until the BI server takes it).
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(UnityGame.activity.getDatabasePath("warrior_foreground_time").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor spans = db.rawQuery("SELECT duration FROM ForegroundTimeLongPair", null)) {
            // moveToLast reads the newest stored span, which must be positive.
            assertTrue(spans.moveToLast());
            assertTrue(spans.getLong(0) > 0);
        }
        // Restart, start and resume is the order Android uses to bring a stopped activity back.
        android.callActivityOnRestart(game);
        android.callActivityOnStart(game);
        android.callActivityOnResume(game);
        // The return to the foreground adds false without any wait.
        assertEquals(Arrays.asList(true, false), states);
    }

    /** Shows the studio's own video ad from the game's activity, as the ad code would; the events reach the list. */
    private static ActivityController<WarriorMediaActivity> showVideoAd(List<String> events) {
        WarriorRewardedAd ad = WarriorRewardedAd.getInstance();
        // initSDK takes the game's activity, from which showAd starts the ad screen.
        ad.initSDK(UnityGame.activity);
        ad.setAdListener(new WarriorRewardedAd.AdListener() {
            public void onAdFailed(String error) { events.add("failed"); }
            public void onAdReward(boolean isReward) { events.add("reward"); }
            public void onAdClose() { events.add("close"); }
            public void onAdImpressionRevenue(double price, String adId) { }
        });
        // showAd launches WarriorMediaActivity with an intent; Robolectric records it instead of
        // starting it, so the test builds the screen from that intent.
        ad.showAd();
        Intent started = shadowOf(UnityGame.activity).getNextStartedActivity();
        assertEquals(WarriorMediaActivity.class.getName(), started.getComponent().getClassName());
        // setup drives the screen through create, start, post-create and resume, and makes it
        // visible.
        return Robolectric.buildActivity(WarriorMediaActivity.class, started).setup();
    }

    private static ShadowVideoView videoOf(ActivityController<WarriorMediaActivity> screen) {
        return shadowOf((VideoView) screen.get().findViewById(com.talviria.R.id.warrior_reward_ad_show));
    }

    /**
     * The platform prepares the 3 s clip and hands the screen its player; the screen's seek
     * reaches that player (the shadow VideoView keeps none), whose seek end starts the countdown.
     */
    private static void play(ActivityController<WarriorMediaActivity> screen) throws Exception {
        Uri clip = Uri.parse("android.resource://" + screen.get().getPackageName() + "/" + com.talviria.R.raw.reward_ad_1);
        // Registers the clip's data source as 3000 ms long with no preparation delay, so the
        // prepare below succeeds at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen.get(), clip), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(screen.get(), clip);
        player.prepare();
        // The shadow VideoView needs its own duration set, because it knows nothing of the player.
        videoOf(screen).setDuration(3000);
        videoOf(screen).getOnPreparedListener().onPrepared(player);
        player.seekTo(0);
    }

    @Test
    public void videoAdPlaysThenRewardsAndCloses() throws Exception {
        List<String> events = new ArrayList<>();
        ActivityController<WarriorMediaActivity> screen = showVideoAd(events);
        ShadowVideoView video = videoOf(screen);
        Uri clip = Uri.parse("android.resource://" + screen.get().getPackageName() + "/" + com.talviria.R.raw.reward_ad_1);
        // The screen plays the first reward clip from the app's raw resources.
        assertEquals(clip.toString(), video.getVideoURIString());
        // START means the view was told to begin playing.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        play(screen);
        // 3100 ms passes the 3000 ms length of the clip, so the countdown ends and the reward
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(Arrays.asList("reward"), events);

        // The close event is checked only after the screen has been torn down.
        screen.get().findViewById(com.talviria.R.id.btn_close).performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertEquals(Arrays.asList("reward", "close"), events);
    }

    @Test
    public void videoPlaysOnAfterTheFirstSeek() throws Exception {
        ActivityController<WarriorMediaActivity> screen = showVideoAd(new ArrayList<>());
        play(screen);
        shadowOf(Looper.getMainLooper()).idle();
        // resume() would reopen the player and play the clip again from its start
        assertEquals(ShadowVideoView.START, videoOf(screen).getCurrentVideoState());
        screen.pause().stop().destroy();
    }

    @Test
    public void videoAdPausedAndResumedStillRewards() throws Exception {
        List<String> events = new ArrayList<>();
        ActivityController<WarriorMediaActivity> screen = showVideoAd(events);
        play(screen);
        // Pauses 1000 ms into the clip and resumes; a further 3100 ms passes the remaining 2000
        // ms, and exactly one reward must arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(Arrays.asList("reward"), events);
        screen.pause().stop().destroy();
    }

    @Test
    public void muteKeepsTheVideoPlaying() throws Exception {
        ActivityController<WarriorMediaActivity> screen = showVideoAd(new ArrayList<>());
        play(screen);
        shadowOf(Looper.getMainLooper()).idle();
        // Muting must neither stop nor restart playback.
        screen.get().findViewById(com.talviria.R.id.btn_audio_close).performClick();
        assertEquals(ShadowVideoView.START, videoOf(screen).getCurrentVideoState());
        screen.pause().stop().destroy();
    }

    @Test
    public void videoThatFailsToPlayReportsFailureThenClose() {
        List<String> events = new ArrayList<>();
        ActivityController<WarriorMediaActivity> screen = showVideoAd(events);
        // Fires the view's error listener directly, as the platform would when the clip cannot
        // play; the screen must then finish.
        videoOf(screen).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // The failure comes before the close, and no reward is reported.
        assertEquals(Arrays.asList("failed", "close"), events);
    }
}
