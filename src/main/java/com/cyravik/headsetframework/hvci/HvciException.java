package com.cyravik.headsetframework.hvci;

/**
 * An exception thrown by the chain of functions associated with a HVCI command
 */
public class HvciException extends Exception {
    /**
     * A checked exception, so every caller in a command chain must catch or declare it.
     */
    public HvciException(String msg) {
        super(msg);
    }
}
