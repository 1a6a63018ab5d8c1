package com.cyravik.headsetframework.dispatch;

import android.util.Log;

/**
 * s always goes through String.format, so a '%' in it is read as a specifier even when no args are
 * given.
 */
public class LogHelper {
    public static void info(String className, String s, Object... args) {
        printInfo(className, String.format(s, args));
    }

    public static void error(String className, String s, Object... args) {
        printError(className, "Error - " + String.format(s, args));
    }

    public static void fatal(String className, String s, Object... args) {
        printFatal(className, "Fatal Error - " + String.format(s, args));
    }

    private static void printInfo(String className, String s) {
        Log.i(className, s);
    }

    private static void printError(String className, String s) {
        Log.e(className, s);
    }

    /**
     * Logs first and then throws, so fatal never returns normally.
     */
    private static void printFatal(String className, String s) {
        RuntimeException e = new RuntimeException(s);
        Log.e(className, s);
        throw e;
    }
}
