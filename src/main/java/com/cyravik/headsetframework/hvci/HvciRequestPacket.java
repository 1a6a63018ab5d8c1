package com.cyravik.headsetframework.hvci;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;

/**
 * HVCI request packet
 *
 * <p> Only make HVCI Request Packets with this builder.
 */
public final class HvciRequestPacket {

    /**
     * Always 64 bytes: the 8 header bytes, the payload, and zero fill up to the end.
     */
    private final byte[] bytes;

    /**
     * Build a packet with no payload.
     * @param opcode HVCI opcode
     * @param parameter HVCI parameter
     * @return A request packet object.
     */
    public static HvciRequestPacket build(byte opcode, short parameter) {
        return buildWithPayload(opcode, parameter, new byte[0]);
    }

    /**
     * Build a packet with a given payload.
     * @param opcode HVCI opcode
     * @param parameter HVCI parameter
     * @param payload Packet content
     * @return A request packet object.
     */
    public static HvciRequestPacket buildWithPayload(byte opcode, short parameter, byte[] payload) {
        // 56 is what remains of the 64-byte packet after the 8-byte header, so a larger payload
        // would overflow the buffer.
        if (payload.length > 56) {
            throw new InvalidParameterException(
                    "Request packet payload size must be no more than 56 bytes.");
        }

        // Report id 0x01 marks a request; its status field is sent as 0.
        return new HvciRequestPacket((byte) 0x01, opcode, parameter, (short) 0, payload);
    }

    /**
     * Build a packet with a status
     * @param opcode HVCI opcode
     * @param parameter HVCI parameter
     * @param status Packet status
     * @return A request packet object.
     */
    public static HvciRequestPacket buildStatus(byte opcode, short parameter, short status) {
        // Report id 0x04 marks a status reply, used to acknowledge notifications, and it carries
        // no payload.
        return new HvciRequestPacket((byte) 0x04, opcode, parameter, status, new byte[0]);
    }

    private HvciRequestPacket(byte reportId, byte opcode, short parameter,
                             short statusOrReserved, byte[] payload) {
        ByteBuffer buffer = ByteBuffer.allocate(64);
        buffer.order(
                ByteOrder.LITTLE_ENDIAN);

        buffer.put(reportId);
        buffer.put(opcode);
        buffer.putShort(parameter);
        buffer.putShort(statusOrReserved);
        // The size field lets the receiver ignore the zero fill after the payload.
        buffer.putShort((short) payload.length);
        buffer.put(payload);

        this.bytes = buffer.array();
    }

    /**
     * Returns the packet's raw bytes.
     */
    public byte[] getBytes() {
        return this.bytes;
    }
}
