/*
 * Logging interface that takes a tag, a format string and its args at three levels.
 */
package com.cyravik.headsetframework.dispatch;

public interface Logger {
    void info(String className, String s, Object... args);
    void error(String className, String s, Object... args);
    void fatal(String className, String s, Object... args);
}
