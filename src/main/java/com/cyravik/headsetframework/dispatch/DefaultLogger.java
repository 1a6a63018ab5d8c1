package com.cyravik.headsetframework.dispatch;

/**
 * Hands the format and its args on to LogHelper, which formats them once.
 */
public class DefaultLogger implements Logger {
    @Override
    public void info(String className, String s, Object... args) {
        LogHelper.info(className, s, args);
    }

    @Override
    public void error(String className, String s, Object... args) {
        LogHelper.error(className, s, args);
    }

    @Override
    public void fatal(String className, String s, Object... args) {
        LogHelper.fatal(className, s, args);
    }
}
