/*
 * Writes formatted messages to the Android log at info or error level; for fatal messages it logs
 * and then throws a RuntimeException with the same text.
 */
package com.cyravik.headsetframework.dispatch;

import android.util.Log;

public class LogHelper {
    public static void info(String className, String s, Object... args) {
        // Formats once and passes no args on, so a % in the result is not read a second time:
        // "%d%%" with 50 logs "50%".
        printInfo(className, String.format(s, args));
    }

    public static void error(String className, String s, Object... args) {
        printError(className, "Error - " + String.format(s, args));
    }

    public static void fatal(String className, String s, Object... args) {
        printFatal(className, "Fatal Error - " + String.format(s, args));
    }

    /**
     * The print forms take s as it is, or as a format string when args are given.
     */
    public static void printInfo(String className, String s, Object... args) {
        Log.i(className, args.length == 0 ? s : String.format(s, args));
    }

    public static void printError(String className, String s, Object... args) {
        Log.e(className, args.length == 0 ? s : String.format(s, args));
    }

    public static void printFatal(String className, String s, Object... args) {
        s = args.length == 0 ? s : String.format(s, args);
        // The exception is built before logging and thrown after it, so a fatal call never returns
        // normally.
        RuntimeException e = new RuntimeException(s);
        Log.e(className, s);
        throw e;
    }
}
