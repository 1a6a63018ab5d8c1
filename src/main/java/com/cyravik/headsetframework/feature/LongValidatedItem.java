/*
 * Validated item carrying a single long value, 0 until setValue is called.
 */
package com.cyravik.headsetframework.feature;

public class LongValidatedItem extends ValidatedItem {

    private long value;

    public LongValidatedItem() {
        super();
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

}
