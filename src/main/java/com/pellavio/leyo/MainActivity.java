/*
 * Unity host activity that starts QdSdk and forwards its activity result, resume, pause and
 * destroy events to it. On Android 13 and later it also asks for the notification permission. It
 * hands the Adjust deep link from the launch or any later intent to
 * UnityActivityDelegate.m_deeplink_data, but only while that field is still empty. All permission
 * replies arrive in onRequestPermissionsResult, which passes them to EasyPermissions, logs the
 * notification reply and hands every result to GalleryManager. The static getActivity returns
 * whichever instance ran onCreate most recently.
 */
package com.pellavio.leyo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.vellalia.sdk.QdSdk;
import com.vellalia.sdk.device.GalleryManager;
import com.unity3d.player.UnityPlayerActivity;
import com.talviria.adjust.WarriorAdjustDeepLink;
import com.talviria.core.WarriorGame;
import com.pellavio.unity.UnityActivityDelegate;

import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends UnityPlayerActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Request code taken from this instance's hash, used to pick out the notification permission
     * reply in onRequestPermissionsResult.
     */
    private final int requestNotificationPermissionCode = hashCode();
    /**
     * Set to this in each onCreate and returned by getActivity, so a newer instance replaces an
     * older one.
     */
    private static MainActivity m_unityActivity;
    private static Context context;
    private static final int RC_ALL_PERMISSION = 1000;

    public static MainActivity getActivity() {
        return m_unityActivity;
    }

    @Override

    protected void onCreate(Bundle bundle) {
        // Any player left over from an earlier instance is quit and dropped before super.onCreate,
        // which sets up mUnityPlayer for this activity.
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        super.onCreate(bundle);
        m_unityActivity = this;
        context = this;
        // Must follow super.onCreate, because that call is what fills mUnityPlayer.
        UnityActivityDelegate.setUnityPlayer(this.mUnityPlayer);

        QdSdk.getInstance().init(m_unityActivity);

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                Log.d("LeyoSDK", "FCM SDK has not granted POST_NOTIFICATIONS permission");
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, requestNotificationPermissionCode);
            }
        }

        // adjust deep link
        WarriorAdjustDeepLink.getInstance().onCreate(this);
        // The Adjust handler reads the intent in its onCreate first, so the string is only
        // available after that call; an existing non-empty delegate value is kept rather than
        // overwritten.
        String deepLinkStr = WarriorAdjustDeepLink.getInstance().getDataString();
        if (UnityActivityDelegate.m_deeplink_data.equals("")) {
            UnityActivityDelegate.m_deeplink_data = deepLinkStr;
        }
        Log.d("system.out", "onCreate get adjust deepLink data: " + deepLinkStr);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        WarriorAdjustDeepLink.getInstance().onNewIntent(intent);
        // Both Adjust and WarriorGame see the new intent before the deep link is read; the same
        // keep-if-already-set rule as in onCreate applies.
        WarriorGame.getInstance().onNewIntent(intent);
        String deepLinkStr = WarriorAdjustDeepLink.getInstance().getDataString();
        if (UnityActivityDelegate.m_deeplink_data.equals("")) {
            UnityActivityDelegate.m_deeplink_data = deepLinkStr;
        }
        Log.d("system.out", "onNewIntent get adjust deepLink data: " + deepLinkStr);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        QdSdk.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        QdSdk.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        QdSdk.getInstance().onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        QdSdk.getInstance().onDestroy(this);
    }

    /**
     * 动态权限获取
     */
    @AfterPermissionGranted(RC_ALL_PERMISSION)
    public void GetAllPermission() {
        // Reads every permission declared in the manifest via GET_PERMISSIONS and returns without
        // asking if the package lookup fails. Because of the AfterPermissionGranted annotation,
        // EasyPermissions calls this method again once every RC_ALL_PERMISSION permission is
        // granted. On that call hasPermissions is true, so no second request is made.
        PackageInfo packageinfo = null;
        PackageManager packageManager = m_unityActivity.getPackageManager();
        try {
            packageinfo = packageManager.getPackageInfo(m_unityActivity.getBaseContext().getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        String[] permissions = packageinfo.requestedPermissions;
        if (!EasyPermissions.hasPermissions(this, permissions)) { //验证是否已被赋予清单中申请的全部权限
            EasyPermissions.requestPermissions(this, "应用需要您的授权用来获取设备，网络，文件读写的权限和信息",
                    RC_ALL_PERMISSION, permissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions routes the reply to onPermissionsGranted or onPermissionsDenied and to
        // the annotated GetAllPermission. Both callbacks are empty here.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        //fcm
        if (requestCode == requestNotificationPermissionCode) {
            // Only the notification request made in onCreate is logged; other request codes pass
            // by.
            Log.d("LeyoSDK", "FCM SDK request notification permission result: " +
                    Arrays.toString(grantResults));
        }

        // Every result goes here whatever its request code, including the notification and
        // RC_ALL_PERMISSION replies.
        GalleryManager.onSaveImagePermissionResult(requestCode, grantResults);
    }

    /**
     * Intentionally empty; a full grant is handled by re-running GetAllPermission through the
     * annotation.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }
}
