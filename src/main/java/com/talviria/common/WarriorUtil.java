/*
 * Static helpers called one at a time: copying maps between string and object values, reading
 * package, device and locale details through the Context and PackageManager, checking numeric
 * text, converting between epoch time and formatted text in a named zone, hashing the signing
 * certificate, opening the store listing, pinging a host and reading the notification switch. No
 * method keeps state between calls. Most catch their own exceptions and return a fallback such as
 * an empty string, "0" or false instead of throwing.
 */
package com.talviria.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Warrior辅助功能
 */
public class WarriorUtil {

    /**
     * Log tag used by the methods below that write to the log.
     */
    private static String TAG = "WarriorUtil";


    /**
     * 转换字典数据
     * @param source
     * @return
     */
    public static Map<String, Object> MapConvert_StrStr_2_StrObj( Map<String, String> source )
    {
        Map<String, Object> resultMap = new HashMap<>( );
        // Copies each entry by key lookup. The values stay the same String references; only the
        // declared value type widens.
        for( String key : source.keySet() ) { resultMap.put( key, source.get(key) ); }
        return resultMap;
    }

    /**
     * 转换字典数据
     * @param source
     * @return
     */
    public static Map<String, String> MapConvert_StrObj_2_StrStr( Map<String, Object> source )
    {
        Map<String, String> resultMap = new HashMap<>( );
        // Each value is turned into text with toString, so every value in source must be non-null.
        // An Integer 5 becomes "5".
        for( String key : source.keySet() ) { resultMap.put( key, source.get(key).toString() ); }
        return resultMap;
    }


    /**
     * 获取版本名
     * @return
     */
    public static String GetAppVersionName(Context context) {
        // "0" is returned when the package lookup throws. When the lookup succeeds, the manifest
        // versionName is returned as is, which may be null.
        String versionName = "0";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {Log.e(TAG, "Exception", e);}
        return versionName;
    }


    /**
     * 获取应用名称
     * @return
     */
    public static String GetAppName(Context context)
    {
        PackageManager pm = context.getPackageManager();
        try {
            // Looks up the app's own package to get its label through PackageManager. A failed
            // lookup yields an empty string rather than an exception.
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
            String title = null;
            if (appInfo != null) {
                title = (String) pm.getApplicationLabel(appInfo);
            } else {
                title = "";
            }
            return title;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 获取Android版本
     * @return
     */
    public static String GetAndroidVersion()
    {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * 获取手机型号
     * @return
     */
    public static String GetModel()
    {
        return Build.MODEL;
    }


    /**
     * 打开商店
     */
    public static void GotoStorePage(Context context )
    {
        try {
            String pkgName = context.getPackageName();
            if (TextUtils.isEmpty(pkgName)) {
                Log.e(TAG, "packageName is null");
                return;
            }
            // The market-scheme URI with the package id is opened only in the store app, because
            // setPackage pins the target. If that app is missing, startActivity throws and the
            // catch below swallows it.
            Uri uri = Uri.parse("market://details?id=" + pkgName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage("com.android.vending");
            // This is needed because context may be a non-Activity context, which cannot start an
            // activity without a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch ( Exception e ) { e.printStackTrace(); }
    }


    /**
     * 获取国家代码
     * @return
     */
    public static String GetCountryCode( )
    {
        // The country comes from the default locale, not from the network. It can be an empty
        // string when the locale has no country.
        Locale locale = Locale.getDefault();
        return locale.getCountry();
    }



    /**
     * 判断是否是数字
     * @param strNum
     * @return
     */
    public static boolean IsNumeric( String strNum )
    {
        if (strNum == null) {return false; }
        // Every minus sign and dot is removed before checking. So "-12.5" becomes "125" and
        // passes, and so do "1-2-3" and "1..2".
        strNum = strNum.replaceAll("-", "").replaceAll("\\.","");
        if ("".equals(strNum)) {return false; }
        // Walks the characters from last to first, and any non-digit ends the check with false.
        for( int i = strNum.length(); --i>=0; )
        {
            if (!Character.isDigit(strNum.charAt(i))) {return false;}
        }
        return true;
    }

    /**
     * 判断是否是双精度
     * @param doubleStr
     * @return
     */
    public static boolean IsConvertDouble(String doubleStr)
    {
        // Accepts either an exponent form such as "1.5e10" or "-2E-3", or a plain signed integer
        // or decimal with a dot or comma such as "+3", "4.25" or "3,5". Text like "1." or ".5"
        // matches neither pattern.
        if(Pattern.compile("^[+-]?\\d+\\.?\\d*[Ee][+-]?\\d+$").matcher(doubleStr).find()||Pattern.compile("^[+-]?(\\d+|\\d+\\.\\d+|\\d+\\,\\d+)$").matcher(doubleStr).find())
        {
            return true;
        }
        return false;
    }

    /**
     * 获取设备ID
     * @return
     */
    @SuppressLint("HardwareIds")
    public static String GetAndroidID(Context context)
    {
        try{
            // Reads the ANDROID_ID secure setting. Any exception from the resolver yields an empty
            // string.
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }catch (Exception ex){}
        return "";
    }

    /**
     * 获取某个时区时间
     * @param ts
     * @param timeZone
     * @return
     */
    public static String GetDateFormat(long ts, String timeZone)
    {
        SimpleDateFormat format = null;
        try {
            // Locale.CHINA is tried first, with the default locale as fallback. The pattern uses
            // only numeric fields, so the output has the same shape either way.
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        } catch (Exception ex) {
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        }
        // An unknown zone ID makes TimeZone.getTimeZone fall back to GMT rather than fail. ts is
        // taken as milliseconds since the epoch.
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        return format.format(ts);
    }

    /**
     * 获取sha1
     * @param context
     * @return
     */
    public static String GetSHA1(Context context)
    {
        try{
            // Only the first entry of the signatures array is hashed.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.GET_SIGNATURES);
            byte[] cert = info.signatures[0].toByteArray();
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(cert);
            StringBuilder hexString = new StringBuilder();
            for (byte b:publicKey)
            {
                // Masking with 0xFF turns the signed byte into 0..255, so negative bytes print as
                // two hex digits. A single digit gets a leading zero. For example, bytes 0x0A and
                // 0xFF build "0A:FF:" before the trailing colon is cut.
                String appendStr = Integer.toHexString(0xFF & b).toUpperCase(Locale.US);
                if(appendStr.length() == 1)hexString.append("0");
                hexString.append(appendStr).append(":");
            }
            String result = hexString.toString();
            // Drops the final colon, leaving colon-separated uppercase hex pairs.
            return result.substring(0, result.length()-1);
        }catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException ex){
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * 获取某个时间的时间戳
     * @param dateString
     * @param timeZone
     * @return
     */
    public static String Date2TimeStamp(String dateString, String timeZone)
    {
        try{
            // The input must carry milliseconds after the seconds, as this pattern requires.
            // Otherwise parse throws and the method returns "0".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
            Date date = sdf.parse(dateString);
            if (date != null) {
                // Milliseconds are truncated to whole seconds, so a parsed value of 1999 ms gives
                // "1".
                long timestamp = date.getTime() / 1000;
                return String.valueOf(timestamp);
            }
        }
        catch (Exception ex){ }
        return "0";
    }



    /**
     * ping一个地址
     * @param ipAddress
     * @return
     */
    public static boolean Ping(String ipAddress) {
        try {
            // 地址作为单独参数传入，避免被拆分成额外的命令参数
            Process process = Runtime.getRuntime().exec(new String[] {
                    "/system/bin/ping", "-c", "4", "-w", "5", String.valueOf(ipAddress) });
            // With -c 4, ping sends four packets, and -w 5 caps the run at five seconds. waitFor
            // blocks the calling thread until the process exits.
            int status = process.waitFor();
            process.destroy();
            // An exit status of 0 counts as reachable. Any other status returns false, as does an
            // I/O failure starting the process or an interrupt while waiting.
            if (status == 0) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 是否允许推送
     * @return
     */
    public static int GetNotificationStatus(Activity act) {
        NotificationManager notificationManager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns 1 when the manager exists and the app's notifications are enabled, otherwise 0.
        if (notificationManager != null && notificationManager.areNotificationsEnabled()) {
            return 1;
        }
        return 0;
    }

}
