package com.cyravik.headsetframework.diagnostics;

/**
 * One named flag of the oversight registers: the register address, the mask width and the shift
 * that locate it, and the last left and right values read.
 */
public class OversightFlag {
    private final String name;
    private final int address;
    private final int width;
    private final int shift;
    private int[] values = new int[0];

    public OversightFlag(String name, int address, int width, int shift) {
        this.name = name;
        this.address = address;
        this.width = width;
        this.shift = shift;
    }

    public int getAddress() {
        return address;
    }

    public int getWidth() {
        return width;
    }

    public int getShift() {
        return shift;
    }

    public void setValues(int[] values) {
        this.values = values;
    }
}
