/*
 * Builds and checks a memory read request. The constructor validates the requested range and packs
 * it into an 8-byte payload for opcode 0x21. parseResult hands each response to validateResponse,
 * which checks that the headset echoed the same address and size, then turns the data that follows
 * into 32-bit words. The address and size fields are kept so that a response can be matched
 * against the request that produced it.
 */
package com.cyravik.headsetframework.hvci;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.security.InvalidParameterException;
import java.util.Locale;

/**
 * HVCI memory read command
 */
@SuppressWarnings("unused")
public final class HvciMemoryReadCommand extends HvciCommand<int[]> {

    private final int address;
    private final int size;

    public HvciMemoryReadCommand(int address, int size) {
        // buildPayload runs as an argument to the superclass constructor, so an invalid range
        // throws before any field is set and no command object is made.
        super("HvciMemoryReadCommand", (byte) 0x21, (short) 0, buildPayload(address, size));
        this.address = address;
        this.size = size;
    }

    private static byte[] buildPayload(int address, int size) {
        if (size <= 0) {
            throw new InvalidParameterException(
                    "HvciMemoryReadCommand: size must be greater than 0 bytes.");
        }

        if (size > 48) {
            throw new InvalidParameterException(
                    "HvciMemoryReadCommand: size must be no more than 48 bytes.");
        }

        // Sizes that pass all three checks are 4, 8, … 48, so a read returns between 1 and 12
        // words.
        if (size % 4 != 0) {
            throw new InvalidParameterException(
                    "HvciMemoryReadCommand: size (" + size
                            + ") is not a multiple of 4 (required for 32-bit integers).");
        }

        // Addresses at or above 0x80000000 are negative ints, but their remainder is still 0 when
        // they are 4-aligned, so this test holds across the whole range.
        if (address % 4 != 0) {
            throw new InvalidParameterException(
                    String.format(Locale.getDefault(),
                            "HvciMemoryReadCommand: address (0x%08X) is not 32-bit aligned.",
                            address));
        }

        ByteBuffer payload = ByteBuffer.allocate(8);
        payload.order(ByteOrder.LITTLE_ENDIAN);
        payload.putInt(address);
        payload.putInt(size);

        return payload.array();
    }

    int[] validateResponse(HvciInPacket response) throws HvciException {
        // The response payload is an 8-byte header echoing the address and size, followed by the
        // data. For size 8, this expects 16 bytes.
        int expectedResponsePayloadSize = size + 8;
        int actualResponsePayloadSize = response.getPayload().length;
        if (actualResponsePayloadSize != expectedResponsePayloadSize) {
            throw new HvciException("HvciMemoryReadCommand: unexpected response packet payload"
                    + " size: " + actualResponsePayloadSize + ". Expected " + expectedResponsePayloadSize + ".");
        }

        ByteBuffer responseBuffer = ByteBuffer.wrap(response.getPayload());
        responseBuffer.order(ByteOrder.LITTLE_ENDIAN);
        int actualAddress = responseBuffer.getInt();
        int actualSize = responseBuffer.getInt();

        if (actualAddress != this.address || actualSize != this.size) {
            String errorMessage = String.format(Locale.getDefault(), "HvciMemoryReadCommand: invalid"
                            + " response payload. Got address=0x%08X, size=%d."
                            + " Expected address=0x%08X, size=%d.",
                    actualAddress, actualSize, this.address, this.size);
            throw new HvciException(errorMessage);
        }

        // The view starts after the 8-byte header and keeps the buffer's little-endian order, so
        // its limit is size / 4. For size 8, the result holds two ints.
        IntBuffer intBuffer = responseBuffer.asIntBuffer();
        final int[] responseValues = new int[intBuffer.limit()];
        intBuffer.get(responseValues);

        return responseValues;
    }

    @Override
    int[] parseResult(HvciInPacket response) throws HvciException {
        return validateResponse(response);
    }
}
