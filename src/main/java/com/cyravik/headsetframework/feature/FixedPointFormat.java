/*
 * Describes a fixed-point number layout and turns a raw coded value into a double.
 */
package com.cyravik.headsetframework.feature;

public class FixedPointFormat {
	final private String name;
	private final int wordBits;
	final private boolean signed;
	final private double scale;
	private final int fractionBits;

	public FixedPointFormat(String name, int wordBits, boolean signed, double scale, int fractionBits) {
		this.name = name;
		this.wordBits = wordBits;
		this.signed = signed;
		this.scale = scale;
		this.fractionBits = fractionBits;
	}

	/**
	 * Get word size in bits
	 */
	public int getWordBits() {
		return wordBits;
	}

	public int getFractionBits() {
		return fractionBits;
	}

	/**
	 * For signed formats, any set bit from bit 31 upward fills the upper 32 bits with ones before
	 * dividing by scale; e.g. with scale 256, 0x100 gives 1.0 and 0xFFFFFF00 gives -1.0.
	 */
	public double decode(long codedValue) {
		long signExtended = codedValue;
		if (signed && (codedValue & 0xFFFFFFFF80000000L) != 0L) {
			signExtended |= 0xFFFFFFFF00000000L;
		}
		return signExtended / scale;
	}
}
