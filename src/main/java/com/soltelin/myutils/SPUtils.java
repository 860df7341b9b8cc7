/*
 * Keeps simple settings as key-value pairs in one private SharedPreferences file named by
 * FILENAME, so every method here reads or changes the same data. Callers write with put and read
 * back with get, where the runtime type of the default picks which typed getter runs. getAll,
 * remove and clear act on that same file. Each write ends with apply, which updates the in-memory
 * values at once and saves them to disk in the background.
 */
package com.soltelin.myutils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SPUtils {
    /**
     * Every method opens the file under this name, so changing it moves all reads and writes to a
     * different store.
     */
    private static String FILENAME = "config"; //文件名
    /**  
     * 向SharedPreferences文件中存入数据（String、Integer、Boolean、Float、Long）
     */  
    public static void put(Context context, String key, Object value){
        SharedPreferences preferences = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // A value of any other type, including null, matches no branch, so nothing is written but
        // apply still runs.
        if(value instanceof String){
            editor.putString(key, (String)value);
        }else if(value instanceof Integer){
            editor.putInt(key, (Integer)value);
        }else if(value instanceof Boolean){
            editor.putBoolean(key, (Boolean)value);
        }else if(value instanceof Float){
            editor.putFloat(key, (Float)value);
        }else if(value instanceof Long){
            editor.putLong(key, (Long)value);
        }
        editor.apply();
    }

    /**
     * 查找，value 为默认值并决定读取的类型
     */
    public static Object get(Context context, String key, Object value) {
        SharedPreferences preferences = context.getSharedPreferences(FILENAME,
                Context.MODE_PRIVATE);
        // Example: get(ctx, "task_num", "3") returns the stored string, or "3" when the key is
        // absent; a default of null or of an unsupported type matches no branch and the method
        // returns null.
        if(value instanceof String){
            return preferences.getString(key, (String)value);
        }else if(value instanceof Integer){
            return preferences.getInt(key, (Integer)value);
        }else if(value instanceof Boolean){
            return preferences.getBoolean(key,(Boolean) value);
        }else if(value instanceof Float){
            return preferences.getFloat(key, (Float)value);
        }else if(value instanceof Long){
            return preferences.getLong(key, (Long)value);
        }
        return null;
    }

    /**
     * 取出所有
     */
    public static Map<String, ?> getAll(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(FILENAME,
                Context.MODE_PRIVATE);
        // The map holds each stored value with whatever type it was written as.
        return preferences.getAll();
    }

    /**
     * 删除
     */
    public static void remove(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(FILENAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * 清除所有数据
     */
    public static void clear(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(FILENAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }
}
