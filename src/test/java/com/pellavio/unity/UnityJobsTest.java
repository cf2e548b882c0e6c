/*
 * Calls the non-purchase services Unity reaches through UnityActivityDelegate, including ads,
 * consent, store and mail intents, vibration, dialogs, notifications, remote config, sharing,
 * gallery saving, A/B tests, feature flags, WeChat, QQ and permissions, and checks what each
 * leaves on the Robolectric device. Tests read started activities and permission requests from the
 * ShadowActivity in screen, UnitySendMessage replies from UnityGame.messages, and outgoing
 * requests from the local server's log. The consent tests switch static flags on
 * UserMessagingPlatform and reset them in finally blocks, because the flags outlive a test within
 * the class's process. Packages added with install go onto the device Robolectric gives each test.
 */
package com.pellavio.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import com.google.android.ump.UserMessagingPlatform;
import com.talviria.googleUMP.WarriorGoogleUMP;
import com.vellalia.sdk.device.GalleryManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVibrator;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import server.StandInServer;

/** Ads, consent, device, sharing, A/B tests and other services: what Unity asks of the SDK's services through UnityActivityDelegate. */
@RunWith(RobolectricTestRunner.class)
public class UnityJobsTest {
    /**
     * The app's package name, expected in the Play Store and settings URIs.
     */
    private static final String PACKAGE = "com.talviria.officebuilding.gp";
    /**
     * A Base64 image, sent as the share payload and decoded to bytes for the gallery test.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP438AARAwQCgAt7gX9iz9uhAAAAABJRU5ErkJggg==";

    /**
     * The activity's shadow, which records started activities and permission requests in order.
     */
    private ShadowActivity screen;

    @Before
    public void start() throws Exception {
        screen = shadowOf(UnityGame.start());
        // Empties the queue, so getNextStartedActivity in a test returns only what that test
        // started.
        while (screen.getNextStartedActivity() != null) {
            // drop what the start opened (the notification permission request)
        }
    }

    /**
     * Makes a package visible as installed to package manager queries. Robolectric's per-test
     * device drops it after the test.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Like a newest-first scan of the log, but returns null instead of failing when the path was
     * never requested.
     */
    private static StandInServer.Request lastRequest(String path) {
        List<StandInServer.Request> requests = UnityGame.server.requests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.equals(path)) {
                return requests.get(i);
            }
        }
        return null;
    }

    @Test
    public void rewardedAdShownSendsFinished() throws Exception {
        // Each ad call answers with its own finished message, awaited before the next call is
        // made.
        UnityActivityDelegate.PlayRewardAd("office_upgrade");
        UnityGame.await("ad_reward_finished");
        UnityActivityDelegate.PlayInterAd();
        UnityGame.await("ad_inter_finished");
        UnityActivityDelegate.PlayBannerAd();
        UnityGame.await("ad_banner_finished");
    }

    @Test
    public void rewardedAdNotReadySendsFailed() throws Exception {
        // Waits first, so the preloaded rewarded ad has finished loading.
        UnityGame.awaitQuiet();
        // This call takes the only loaded ad.
        UnityActivityDelegate.PlayRewardAd("office_upgrade");
        // The one loaded ad is taken; the next is not loaded yet.
        UnityActivityDelegate.PlayRewardAd("office_upgrade");
        // await searches the whole message list, so the test passes whichever of the failed and
        // finished messages arrives first.
        UnityGame.await("ad_reward_failed");
        UnityGame.await("ad_reward_finished");
    }

    @Test
    public void privacyOptionsFollowTheConsentRegion() throws Exception {
        // With consent not required, the privacy settings button is reported disabled.
        assertFalse(UnityActivityDelegate.WarriorPrivacySettingsButtonEnable());
        UserMessagingPlatform.consentRequired = true;
        try {
            assertTrue(UnityActivityDelegate.WarriorPrivacySettingsButtonEnable());
            // Set to false so that the assertion below shows the options form ran and obtained
            // consent again.
            UserMessagingPlatform.consentObtained = false;
            UnityActivityDelegate.ShowPrivacyUpdateOption();
            UnityGame.awaitQuiet();
            assertTrue(UserMessagingPlatform.consentObtained);
        } finally {
            UserMessagingPlatform.consentRequired = false;
        }
    }

    @Test
    public void consentFlowEndsWhenTheFormCannotLoad() {
        UserMessagingPlatform.consentRequired = true;
        UserMessagingPlatform.formLoadFails = true;
        try {
            boolean[] done = {false};
            // The callback only flips done, which shows the flow ended even though the form failed
            // to load.
            WarriorGoogleUMP.getInstance().requestConsent(UnityGame.activity, "", () -> done[0] = true);
            // one task at a time: a load retried at once would never leave the queue empty
            for (int i = 0; i < 50 && !done[0]; i++) {
                // At most 50 tasks, so a flow that never ends fails the assertion instead of
                // hanging the test.
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            assertTrue(done[0]);
        } finally {
            UserMessagingPlatform.consentRequired = false;
            UserMessagingPlatform.formLoadFails = false;
        }
    }

    @Test
    public void storeReviewOpensThePlayStorePage() {
        UnityActivityDelegate.StoreReview();
        // StoreReview opens the Play Store details URI with the package set to the Play Store app.
        Intent intent = screen.getNextStartedActivity();
        assertEquals("market://details?id=" + PACKAGE, intent.getDataString());
        assertEquals("com.android.vending", intent.getPackage());
    }

    @Test
    public void feedbackMailGoesToSupportWithTheDetails() {
        // The language passed in must appear in the mail text, along with the device's ANDROID_ID
        // and the version string.
        UnityActivityDelegate.SendFeedbackMail("pt-BR");
        Intent intent = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:support@officebuilding.example", intent.getDataString());
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Language: pt-BR") && text.contains(UnityGame.ANDROID_ID) && text.contains("2.9.4"));
    }

    @Test
    public void vibrateIsOneShortPulse() {
        // A single 50 ms vibration.
        UnityActivityDelegate.startVibrate();
        ShadowVibrator vibrator = shadowOf((Vibrator) UnityGame.activity.getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(vibrator.isVibrating());
        assertEquals(50, vibrator.getMilliseconds());
    }

    @Test
    public void exitDialogCancelDismisses() {
        // The four arguments are the title, the message and two button labels; the message is
        // checked below.
        UnityActivityDelegate.AndroidExitGame("Quit?", "Leave the office for today?", "Quit", "Stay");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Leave the office for today?", shadowOf(dialog).getMessage().toString());
        // The negative button only dismisses the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the posted dismissal before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void notificationStateAndSettings() throws Exception {
        // The answer arrives later as a notificationState message.
        UnityActivityDelegate.getNotificationState();
        // Robolectric's notification manager reports notifications enabled until the test changes
        // it.
        assertTrue(UnityGame.awaitJson("notificationState").getBoolean("is_open"));
        // It asks the hidden notification service by reflection and answers true (fails open)
        // when it cannot; Robolectric's service answers false for every package.
        assertFalse(UnityActivityDelegate.CheckNotifyEnabled());
        // Disabling them through the shadow flips the next notificationState, which shows that
        // this call reads NotificationManager, unlike CheckNotifyEnabled.
        shadowOf((NotificationManager) UnityGame.activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        UnityActivityDelegate.getNotificationState();
        assertFalse(UnityGame.awaitJson("notificationState").getBoolean("is_open"));
        // Opens the app's details page in system settings.
        UnityActivityDelegate.ShowApplicationSetting();
        Intent intent = screen.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + PACKAGE, intent.getDataString());
    }

    @Test
    public void remoteConfigIsSent() throws Exception {
        UnityActivityDelegate.getRemoteConfig();
        JSONObject config = UnityGame.awaitJson("remoteConfig");
        // The state value comes from the server's config reply.
        assertEquals(2, config.getInt("state"));
    }

    @Test
    public void facebookShareWithoutTheAppShowsNothing() throws Exception {
        // com.facebook.katana is not installed on this test's device, so no share activity starts
        // and Unity gets no reply.
        UnityActivityDelegate.shareToFacebook(2, "{\"ImageSourceBase64\":\"" + PNG + "\"}");
        UnityGame.awaitQuiet();
        assertNull(screen.getNextStartedActivity());
        assertTrue(UnityGame.messages.toString(), UnityGame.messages.isEmpty());
    }

    @Test
    public void facebookShareResultReachesUnity() throws Exception {
        install("com.facebook.katana");
        UnityActivityDelegate.shareToFacebook(2, "{\"ImageSourceBase64\":\"" + PNG + "\"}");
        Intent share = screen.getNextStartedActivity();
        assertEquals("com.facebook.katana", share.getPackage());
        // Plays the Facebook app returning RESULT_OK with a post id; the result reaches the
        // activity and becomes a shareInfo reply with isSuccess true.
        screen.receiveResult(share, Activity.RESULT_OK, new Intent().putExtra("post_id", "1001_42"));
        assertTrue(UnityGame.awaitJson("shareInfo").getBoolean("isSuccess"));
    }

    @Test
    public void facebookShareOfMalformedJsonShowsNothing() throws Exception {
        install("com.facebook.katana");
        // The payload is not JSON, so no share starts even though the app is installed.
        UnityActivityDelegate.shareToFacebook(2, "ImageSourceBase64=" + PNG);
        UnityGame.awaitQuiet();
        assertNull(screen.getNextStartedActivity());
        assertTrue(UnityGame.messages.isEmpty());
    }

    @Test
    public void facebookGroupOpensInTheBrowserOrTheApp() {
        // Without the Facebook app the group opens as a web URL; once the app is installed, the fb
        // scheme is used instead.
        UnityActivityDelegate.openFacebookGroup("officebuilding.players");
        assertEquals("https://www.facebook.com/groups/officebuilding.players", screen.getNextStartedActivity().getDataString());
        install("com.facebook.katana");
        UnityActivityDelegate.openFacebookGroup("officebuilding.players");
        assertEquals("fb://group/officebuilding.players", screen.getNextStartedActivity().getDataString());
    }

    @Test
    public void saveToGalleryPutsTheImageInMediaStore() throws Exception {
        byte[] png = Base64.decode(PNG, Base64.DEFAULT);
        // The arguments are the image bytes, the album folder and the file name; the image is
        // stored under Pictures plus the folder.
        UnityActivityDelegate.saveToGallery(png, "OfficeBuilding", "tower_0001.jpg");
        assertTrue(UnityGame.awaitJson("saveImageInfo").getBoolean("isSuccess"));
        ContentResolver resolver = UnityGame.activity.getContentResolver();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Finds the saved row by display name and reads its id and relative path.
        try (Cursor row = resolver.query(images, new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH},
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{"tower_0001.jpg"}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Pictures/OfficeBuilding", row.getString(1));
            try (InputStream in = resolver.openInputStream(ContentUris.withAppendedId(images, row.getLong(0)))) {
                // The stored bytes equal the input exactly, even though the file name ends in jpg.
                assertTrue(Arrays.equals(png, in.readAllBytes()));
            }
        }
    }

    @Test
    public void saveToGalleryWithoutImageFails() throws Exception {
        // Passing null bytes gives an isSuccess false reply.
        UnityActivityDelegate.saveToGallery(null, "OfficeBuilding", "tower_0001.jpg");
        assertFalse(UnityGame.awaitJson("saveImageInfo").getBoolean("isSuccess"));
    }

    @Test
    public void abTestAssignsTheUserAVariant() throws Exception {
        // Asks for the shop_layout experiment for a user whose first version is 2.9.4.
        UnityActivityDelegate.getWarriorABTest("{\"experimentType\":\"shop_layout\",\"firstVersion\":\"2.9.4\"}");
        JSONObject ab = UnityGame.awaitJson("warriorAbTest");
        assertEquals("shop_layout_2409", ab.getString("experimentKey"));
        assertEquals(3, ab.getInt("experimentVersion"));
        // The server picks the variant, so the expected parameters depend on the label: control
        // has 2 columns and any other label has 3.
        String columns = "control".equals(ab.getString("variantLabel")) ? "2" : "3";
        assertEquals("{\"columns\":" + columns + "}", ab.getString("variantParameters"));
        // The request body carries the device's ANDROID_ID as userId and the app version as
        // nowVersion.
        JSONObject body = new JSONObject(lastRequest("/experiment/client/experiment/assign/all").body);
        assertEquals(UnityGame.ANDROID_ID, body.getString("userId"));
        assertEquals("2.9.4", body.getString("nowVersion"));
    }

    @Test
    public void abTestOutsideTheVersionWindowIsNotAssigned() throws Exception {
        // The server does not assign the experiment for this first version, so the reply has an
        // empty label and version -1.
        UnityActivityDelegate.getWarriorABTest("{\"experimentType\":\"shop_layout\",\"firstVersion\":\"2.5.0\"}");
        JSONObject ab = UnityGame.awaitJson("warriorAbTest");
        assertEquals("", ab.getString("variantLabel"));
        assertEquals(-1, ab.getInt("experimentVersion"));
    }

    @Test
    public void abTestOfMalformedRequestAsksWithDefaults() throws Exception {
        // A request that is not JSON is still sent with default values, including first version
        // 1.0.0, and the reply has no experimentKey.
        UnityActivityDelegate.getWarriorABTest("{shop_layout");
        JSONObject ab = UnityGame.awaitJson("warriorAbTest");
        assertFalse(ab.has("experimentKey"));
        assertEquals("1.0.0", new JSONObject(lastRequest("/experiment/client/experiment/assign/all").body).getString("firstVersion"));
    }

    @Test
    public void featureInfoIsTheServersData() throws Exception {
        UnityActivityDelegate.getFeatureInfo();
        JSONObject features = UnityGame.awaitJson("featureInfo");
        assertTrue(features.getBoolean("aghanimStore"));
        // The feature request sends the appId as a query parameter.
        assertEquals("10086", lastRequest("/client-api/rfm/user/feature/config/get").query.get("appId"));
    }

    @Test
    public void wechatNotInstalledSendsNothing() throws Exception {
        // WeChat is not installed, so login, pay and share each do nothing: no activity starts and
        // Unity gets no message.
        assertFalse(UnityActivityDelegate.WechatExist());
        UnityActivityDelegate.WechatLogin();
        UnityActivityDelegate.WechatPay("wx2024prepay", "1900000109", "gem.099", "5K8264ILTKCH16CQ", "1717000000", "C380BEC2BFD727A4");
        UnityActivityDelegate.WechatShare("Office Tycoon", "Build your tower", "https://officebuilding.example", "");
        UnityGame.awaitQuiet();
        assertNull(screen.getNextStartedActivity());
        assertTrue(UnityGame.messages.isEmpty());
    }

    @Test
    public void qqGroupNeedsQQ() throws Exception {
        // Makes starting an activity that nothing resolves fail, which is how the missing QQ app
        // shows up as the no_install_qq message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        UnityActivityDelegate.JumpQQGroup("a1b2c3");
        UnityGame.await("no_install_qq");
        ComponentName qq = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Registers QQ's jump activity and a VIEW filter for the mqqopensdkapi scheme, so the
        // second call can resolve.
        shadowOf(pm).addActivityIfNotPresent(qq);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mqqopensdkapi");
        shadowOf(pm).addIntentFilterForActivity(qq, filter);
        UnityActivityDelegate.JumpQQGroup("a1b2c3");
        // The started URI ends with the group key as an encoded k= parameter.
        assertTrue(screen.getNextStartedActivity().getDataString().endsWith("k%3Da1b2c3"));
    }

    @Test
    public void permissionsAskedAreTheManifestsAndResultsAreForwarded() throws Exception {
        // Requests the manifest's permissions with request code 1000.
        UnityGame.activity.GetAllPermission();
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
                "android.permission.INTERNET", "android.permission.VIBRATE", "android.permission.POST_NOTIFICATIONS")));
        // Results reach GalleryManager too; a denial with no save waiting for it is dropped.
        UnityGame.activity.onRequestPermissionsResult(GalleryManager.SAVE_IMAGE_REQUEST_CODE,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{PackageManager.PERMISSION_DENIED});
        UnityGame.awaitQuiet();
        // No save is waiting, so the denial sends nothing to Unity.
        assertTrue(UnityGame.messages.isEmpty());
    }
}
