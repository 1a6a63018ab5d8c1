/*
 * Validated item carrying a start and an end integer; both default to 0 and only end has a setter.
 */
package com.cyravik.headsetframework.feature;

public class IntPairItem extends ValidatedItem {

    private int start;
    private int end;

    public IntPairItem() {
        super();
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

}
