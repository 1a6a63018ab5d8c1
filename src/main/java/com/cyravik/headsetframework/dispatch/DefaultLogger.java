package com.cyravik.headsetframework.dispatch;

/**
 * The message is formatted here and then passed through String.format again by LogHelper, with no
 * args.
 */
public class DefaultLogger implements Logger {
    @Override
    public void info(String className, String s, Object... args) {
        LogHelper.info(className, String.format(s, args));
    }

    @Override
    public void error(String className, String s, Object... args) {
        LogHelper.error(className, String.format(s, args));
    }

    @Override
    public void fatal(String className, String s, Object... args) {
        LogHelper.fatal(className, String.format(s, args));
    }
}
