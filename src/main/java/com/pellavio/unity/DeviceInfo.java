/*
 * Static helper around a single DeviceInfo built by init() from UnityPlayer.currentActivity.
 * Building it records the OS version, the device model string, the Android ID and a udid. The same
 * activity supplies the clipboard used by the copy and paste methods. init must run first, because
 * getSysUdid and copyTextToClipboard use the static fields without null checks.
 */
package com.pellavio.unity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

public class DeviceInfo {
    private static final String TAG = "DeviceInfo";
    private static final boolean DEBUG_PHONE_INFO = true;      // 是否需要打印手机申请信息
    private static ClipboardManager clipboard;
    private String m_osVersion = "";        //  操作系统版本
    private String m_deviceVersion = "";    //  手机机型
    private String m_macAddress = "";       //  当前活动网络的 MAC 地址
    private String m_udid = "";             //  本机uid
    private String m_androidID = "";
    private static String m_IMEI = "";
    private static String m_deviceID = "";
    private static Activity m_unityActivity;

    private static DeviceInfo mDeviceInfo;

    /**
     * 模拟器标志
     */
    public static boolean m_isEmulator = false;

    /**
     * 是否多开
     */
    public static boolean m_isMulInstance = false;

    public static void init() {
        m_unityActivity = UnityPlayer.currentActivity;
        // m_unityActivity has to be assigned before this, since the constructor reads its content
        // resolver.
        mDeviceInfo = new DeviceInfo();

        //  初始化剪切板
        clipboard = (ClipboardManager) m_unityActivity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public DeviceInfo() {
        initSelf();
    }

    private void initSelf() {
        initPhoneInfo();
    }

    /* 初始化机型相关信息*/
    private void initPhoneInfo() {
        // Example: release "13" with SDK level 33 gives "13_SDK_33".
        m_osVersion = String.format("%s_SDK_%d", android.os.Build.VERSION.RELEASE, android.os.Build.VERSION.SDK_INT);
        // Brand, model and product joined with underscores.
        m_deviceVersion = String.format("%s_%s_%s", Build.BRAND, Build.MODEL, Build.PRODUCT);
        m_androidID = Settings.Secure.getString(m_unityActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The udid is the Android ID with Build.SERIAL appended directly, with no separator.
        m_udid = m_androidID + Build.SERIAL;
    }

    public static String getSysUdid() {
        return mDeviceInfo.m_udid;
    }

    /**
     * @brief 复制文本内容到剪切板
     */
    public static void copyTextToClipboard(String text) {
        ClipData myClip = ClipData.newPlainText("data", text);
        clipboard.setPrimaryClip(myClip);
    }

    /**
     * @brief 获取剪切板文本内容
     */
    public static String pasteTextFromClipboard() {
        // Only a plain-text primary clip is read, and only its first item.
        if (clipboard != null && clipboard.hasPrimaryClip()) {
            if(clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)){
                return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
            }
        }

        // Returns the literal string "null", not a null reference, when there is no clipboard or
        // no plain-text clip.
        return "null";
    }

    /**
     * @brief 获取键盘高度（固定返回 0）
     */
    public static int getSoftKeyboardHeight(){
        // Always 0; no measurement is done.
        return 0;
    }

}
