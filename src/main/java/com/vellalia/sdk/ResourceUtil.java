/*
 * Looks up Android resource ids by name and type inside the app's own package, and loads one JSON
 * object from an asset file. Each id getter calls Resources.getIdentifier with a fixed type string
 * and context.getPackageName(). getIdentifier returns 0 when no resource of that name and type
 * exists, so callers should check for 0 before using an id. getAssets reads the asset's text,
 * drops a fixed-length prefix and parses what remains as JSON, returning null on any failure.
 */
package com.vellalia.sdk;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * @description： 根据类型 获取资源id
 */

public class ResourceUtil {

    //获取布局文件资源id
    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    //获取字符串资源id
    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    //获取图片资源id
    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    //获取style id
    public static int getStyleId(Context context, String name) {
        return context.getResources().getIdentifier(name, "style", context.getPackageName());
    }

    //获取资源控件 id
    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    //获取颜色值 id
    public static int getColorId(Context context, String name) {
        return context.getResources().getIdentifier(name, "color", context.getPackageName());
    }

    //获取动画文件 id
    public static int getAnimId(Context context, String name) {
        return context.getResources().getIdentifier(name, "anim", context.getPackageName());
    }

    //获取Raw目录下的资源 ID
    public static int getRawId(Context context, String name) {
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

    //获取dimen资源 ID
    public static int getDimenId(Context context, String name) {
        return context.getResources().getIdentifier(name, "dimen", context.getPackageName());
    }

    //获取attr目录下的资源 ID
    public static int getAttrId(Context context, String name) {
        return context.getResources().getIdentifier(name, "attr", context.getPackageName());
    }

    public static int getMipmapId(Context context, String name){
        return context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
    }

    public static int getIntegerId(Context context, String name){
        return context.getResources().getIdentifier(name, "integer", context.getPackageName());
    }

    public static int[] getStyleableIds(Context context, String name) {
        // Returns a one-element array holding the id found under type "declare-styleable", which
        // is 0 when nothing matches.
        int intId = context.getResources().getIdentifier(name, "declare-styleable", context.getPackageName());
        return new int[]{intId};
    }

    public static int getStyleableId(Context context, String name) {
        // Uses type "styleable", unlike getStyleableIds above, which uses "declare-styleable", so
        // the two can return different ids for the same name.
        return context.getResources().getIdentifier(name, "styleable", context.getPackageName());
    }

    public static JSONObject getAssets(Context context, String name) {
        JSONObject result = null;
        try {
            InputStream inputStream = context.getAssets().open(name);
            if (inputStream != null) {
                StringBuilder sb = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                // readLine strips line terminators, so the lines are joined with no separator
                // between them. Reading stops as soon as ready() reports that no more input can be
                // read without blocking.
                while (reader.ready()) {
                    sb.append(reader.readLine());
                }
                reader.close();
                String strInfo = sb.toString();
                //跳过内容开头的10个字符
                if (strInfo.length() > 10) {
                    // The prefix is cut only when the text is longer than 10 characters: a
                    // 25-character text leaves its last 15 characters to parse, while a text of 10
                    // or fewer is parsed whole.
                    strInfo = strInfo.substring(10);
                }
                result = new JSONObject(strInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when the asset is missing or can't be read, or when the remaining text is not a
        // valid JSON object; the exception is only printed.
        return result;
    }
}
