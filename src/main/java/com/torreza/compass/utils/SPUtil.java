/*
 * Reads and writes single values in one private preferences file. The runtime type of the value,
 * or of the default, picks the int or the boolean accessor.
 */
package com.torreza.compass.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存在SharedPreferences中的用户数据，按值或默认值的类型（int或boolean）读写
 */
public class SPUtil {
    private static final String FILE_NAME = "share_data";

    /**
     * Values must be Integer or Boolean.
     */
    public static void put(Context context, String key, Object object) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else {
            // Anything that is not an Integer reaches this Boolean cast.
            editor.putBoolean(key, (Boolean) object);
        }
        // apply writes to disk in the background, but a get on the same file sees the new value at
        // once.
        editor.apply();
    }

    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        }
        // A non-Integer default is read as a boolean, so the stored type must match the default's
        // type.
        return sp.getBoolean(key, (Boolean) defaultObject);
    }
}
