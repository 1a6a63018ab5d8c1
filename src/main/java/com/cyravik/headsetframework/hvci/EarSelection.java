/*
 * Maps ear choices to the integers written into payloads: right is 1, left is 2, and both is the
 * largest int.
 */
package com.cyravik.headsetframework.hvci;

public enum EarSelection
{
    NONE(-1),
    RIGHT(1),
    LEFT(2),
    BOTH(0x7fffffff);
    
    EarSelection(int value)
    {
        this.value = value;
    }
    
    public int getValue()
    {
        return value;
    }
    
    private final int value;
}
