/*
 * Three values: nothing attached, a built-in attachment, or an external one.
 */
package com.cyravik.headsetframework.api;

public enum Attached {
    NONE,
    BUILT_IN,
    EXTERNAL
}
