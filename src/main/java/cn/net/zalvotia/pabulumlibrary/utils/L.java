/*
 * Each method passes its tag and message straight to the matching android.util.Log level. The
 * Class form uses the simple class name as the tag.
 */
package cn.net.zalvotia.pabulumlibrary.utils;

import android.util.Log;

/**
 * 日志工具: forwards to {@link Log}.
 */
public class L {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(Class<?> cls, String msg) {
        Log.i(cls.getSimpleName(), msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
