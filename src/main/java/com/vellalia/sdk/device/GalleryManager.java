/*
 * Saves a byte array as an image in the device's public Pictures folder, or a named subfolder of
 * it, and reports the outcome to a Unity scene object as JSON. saveImage stores its arguments in
 * static fields, then either writes at once (API 29+, or storage permission already held) or
 * requests WRITE_EXTERNAL_STORAGE and returns. The host activity must forward the permission
 * result to onSaveImagePermissionResult, which resumes the save. saveImageDirectly picks the
 * MediaStore path or the file-plus-media-scan path by API level. Each path through it ends in one
 * galleryCallback call followed by clearing the static state, and a later saveImage call replaces
 * any save still waiting for permission.
 */
package com.vellalia.sdk.device;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * 相册管理类
 */
public class GalleryManager {

	

    private static final String TAG = "GalleryManager";


    // 权限请求码
    public static final int SAVE_IMAGE_REQUEST_CODE = 9876;

    // 等待保存的图片参数（申请权限期间暂存）
    private static byte[] m_imageData;
    private static String m_imageName;
    private static String m_albumName;
    /**
     * m_activity also serves as the pending flag: onSaveImagePermissionResult ignores results
     * while it is null, so a late or repeated result after clearStaticRefs does nothing.
     */
    private static Activity m_activity;

    /**
     * 保存图片到相册
     *
     * Android 版本处理：
     * - Android 10+ (API 29+): 使用 MediaStore，不需要权限
     * - Android 9 及以下: 检查存储权限，无权限时申请，结果在 onSaveImagePermissionResult 中处理
     *
     * @param activity Activity 实例
     * @param imageData 图片数据（byte数组）
     * @param albumName 相册名（可为空）
     * @param imageName 图片名
     */
    public static void saveImage(Activity activity, byte[] imageData, 
                                String albumName, String imageName) {
        m_imageData = imageData;
        m_imageName = imageName;
        // A null album becomes "" so both write helpers can call isEmpty() without a null check;
        // "" means the image goes straight into Pictures.
        m_albumName = albumName == null ? "" : albumName;
        m_activity = activity;

        // Android 10+ 直接保存（使用MediaStore，不需要权限）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveImageDirectly();
            return;
        }

        // Android 9 及以下需要检查存储权限
        if (ContextCompat.checkSelfPermission(activity, 
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                != PackageManager.PERMISSION_GRANTED) {
            // 无权限，申请权限
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    SAVE_IMAGE_REQUEST_CODE);
            // No callback is sent here; the static fields keep the data until the host passes the
            // SAVE_IMAGE_REQUEST_CODE result to onSaveImagePermissionResult.
            return;
        }

        // 有权限，直接保存
        saveImageDirectly();
    }

    /**
     * 权限请求结果回调
     * 
     * @param requestCode 请求码
     * @param grantResults 权限授予结果
     */
    public static void onSaveImagePermissionResult(int requestCode, int[] grantResults) {
        // Results for other request codes belong to other features, and a null m_activity means no
        // save is waiting.
        if (requestCode != SAVE_IMAGE_REQUEST_CODE || m_activity == null) {
            return;
        }

        // 检查权限授予结果
        if (grantResults != null && grantResults.length > 0 
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // 权限已授予，执行保存
            saveImageDirectly();
        } else {
            // 权限被拒绝
            galleryCallback(false, "用户拒绝存储权限");
        }
        // saveImageDirectly already clears in its own finally, so this call covers the denied
        // branch; clearing twice is harmless because it only nulls fields.
        clearStaticRefs();
    }

    /**
     * 执行图片保存
     */
    private static void saveImageDirectly() {
        // Catches a null activity, data or name passed to saveImage; m_albumName cannot be null
        // here because saveImage has already normalized it.
        if (m_activity == null || m_imageData == null || m_imageName == null) {
            galleryCallback(false, "参数无效");
            clearStaticRefs();
            return;
        }

        try {
            // On both paths the bytes are written unchanged and labeled image/jpeg; no encoding or
            // format check happens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 使用 MediaStore
                saveImageViaMediaStore(m_activity, m_imageData, 
                        m_imageName, m_albumName, "image/jpeg");
            } else {
                // Android 9 及以下使用文件系统
                saveImageViaFileAndScan(m_activity, m_imageData, 
                        m_imageName, m_albumName, "image/jpeg");
            }

            Log.d(TAG, "保存图片到相册成功");
            // An empty message makes galleryCallback leave out the errorMsg key.
            galleryCallback(true, "");

        } catch (Exception e) {
            Log.e(TAG, "保存图片到相册异常", e);
            // Exceptions without a message would otherwise give a failure report with no errorMsg,
            // so the fallback text keeps the key present.
            String errorMsg = e.getMessage() != null ? e.getMessage() : "未知错误";
            galleryCallback(false, errorMsg);
        } finally {
            // Runs after both the success and failure callbacks, so the byte array and activity
            // are released only once the result has been reported.
            clearStaticRefs();
        }
    }

    /**
     * Android 10+ 使用 MediaStore 保存图片
     *
     * @param context Context
     * @param data 图片数据（byte数组）
     * @param fileName 文件名
     * @param albumName 相册目录名（可为空字符串）
     * @param mimeType MIME 类型（如 "image/jpeg"）
     * @throws Exception 保存失败时抛出异常
     */
    private static void saveImageViaMediaStore(Context context, byte[] data, 
            String fileName, String albumName, String mimeType) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

        // 设置相对路径："Pictures/AlbumName" 或 "Pictures"
        if (!albumName.isEmpty()) {
            // Example: albumName "Shots" gives RELATIVE_PATH "Pictures/Shots"; the folder does not
            // need to exist beforehand.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/" + albumName);
        } else {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES);
        }

        // A null Uri means the provider refused the row; it is turned into an exception so
        // saveImageDirectly reports failure.
        Uri uri = context.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new RuntimeException("MediaStore 插入失败");
        }

        // try-with-resources closes the stream even if write throws, and the exception then
        // reaches saveImageDirectly's catch.
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            if (out == null) {
                throw new RuntimeException("无法打开输出流");
            }
            out.write(data);
        }
    }

    /**
     * Android 9 及以下使用文件系统保存图片并扫描
     *
     * @param context Context
     * @param data 图片数据（byte数组）
     * @param fileName 文件名
     * @param albumName 相册目录名（可为空字符串）
     * @param mimeType MIME 类型（如 "image/jpeg"）
     * @throws Exception 保存失败时抛出异常
     */
    private static void saveImageViaFileAndScan(Context context, byte[] data, 
            String fileName, String albumName, String mimeType) throws Exception {
        // The media scan at the end is started asynchronously with no callback, so success is
        // reported once the bytes are on disk, possibly before the image shows in the gallery.
        File dir;
        if (!albumName.isEmpty()) {
            dir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), albumName);
        } else {
            dir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
        }

        // mkdirs also creates a missing Pictures parent; it only counts as failure if the folder
        // is still absent.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new RuntimeException("无法创建目录: " + dir.getAbsolutePath());
        }

        // Unlike the MediaStore path, this overwrites any existing file with the same name in that
        // folder.
        File outFile = new File(dir, fileName);
        try (FileOutputStream fos = new FileOutputStream(outFile)) {
            fos.write(data);
        }

        // 触发媒体扫描，使图片出现在相册中
        MediaScannerConnection.scanFile(context,
                new String[]{outFile.getAbsolutePath()},
                new String[]{mimeType},
                null);
    }

    /**
     * 回调 Unity 结果
     *
     * @param isSuccess 是否成功
     * @param errorMsg 错误信息（失败时传入）
     */
    private static void galleryCallback(boolean isSuccess, String errorMsg) {
        try {
            JSONObject saveInfo = new JSONObject();
            saveInfo.put("isSuccess", isSuccess);
            // Example failure payload: {"saveImageInfo":{"isSuccess":false,"errorMsg":"参数无效"}}; a
            // success payload carries only isSuccess.
            if (errorMsg != null && !errorMsg.isEmpty()) {
                saveInfo.put("errorMsg", errorMsg);
            }

            JSONObject msg = new JSONObject();
            msg.put("saveImageInfo", saveInfo);

            // UnityPlayer is reached by reflection; if the class is absent, the exception is
            // caught and logged, and the result is lost without crashing the save.
            Class<?> cls = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = cls.getMethod("UnitySendMessage", String.class, String.class, String.class);
            // For a static method the receiver passed to invoke is ignored; the target object and
            // method are the same ones LeyoRemoteConfig uses, and only the top-level key differs.
            method.invoke(cls, "UGlobalGameObject", "OnAndroidMessage", msg.toString());
        } catch (Exception e) {
            Log.e(TAG, "galleryCallback failed", e);
        }
    }

    /**
     * 清理静态引用
     */
    private static void clearStaticRefs() {
        // Dropping the Activity reference keeps a finished activity from being held alive by a
        // static field.
        m_activity = null;
        m_imageData = null;
        m_imageName = null;
        m_albumName = null;
    }

}
