package com.cyravik.headsetframework.hvci;

import android.support.annotation.NonNull;

import com.cyravik.headsetframework.dispatch.HexFormatter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * A type-safe way to interact with an HVCI packet that the app has received from the headset
 *
 * <p> To interpret the payload values, use {@link #getPayloadValues(Class)}.
 */
public final class HvciInPacket {
    /**
     * Fields mirror the fixed 8-byte header plus the payload. Nothing changes after construction
     * except through the payload array that getPayload() hands out.
     */
    private final short statusOrReserved;
    private final PacketType packetType;
    private final byte opcode;
    private final short parameter;
    private final byte[] payload;

    private HvciInPacket(PacketType packetType, byte opcode, short parameter, short statusOrReserved,
                         byte[] payload) {
        this.packetType = packetType;
        this.opcode = opcode;
        this.parameter = parameter;
        this.statusOrReserved = statusOrReserved;
        this.payload = payload;
    }

    /**
     * Builds a HvciInPacket from a byte[].
     *
     * @param buffer A byte[] representing a HVCI packet.  Only as many payload bytes as the
     *               packet's size field gives are used.
     */
    public static HvciInPacket parse(byte[] buffer) throws HvciException {
        // The header alone is 8 bytes: report id, opcode, then three little-endian shorts for
        // parameter, status or reserved, and payload size.
        if (buffer.length < 8) {
            throw new HvciException("HvciInPacket: Buffer too short: " + HexFormatter.format(buffer));
        }

        ByteBuffer wrappedBuffer = ByteBuffer.wrap(buffer);
        wrappedBuffer.order(
                ByteOrder.LITTLE_ENDIAN);

        // The report id is checked first, so an unknown id fails before any other field is read.
        PacketType packetType = PacketType.fromReportId(wrappedBuffer.get());
        byte opcode = wrappedBuffer.get();
        short parameter = wrappedBuffer.getShort();
        short statusOrReserved = wrappedBuffer.getShort();
        short size = wrappedBuffer.getShort();

        // These are the bytes after the header; a 64-byte transfer leaves 56.
        final int availablePayloadSize = buffer.length - 8;

        // A size smaller than what is available is accepted and the trailing bytes are dropped.
        // For example, size 4 in a 64-byte buffer keeps bytes 8 to 11 only.
        if (size > availablePayloadSize) {
            throw new HvciException(
                    "HvciInPacket: Size field (" + size
                            + ") is greater than the available payload size ("
                            + availablePayloadSize + ")"
                            + " in packet: " + HexFormatter.format(buffer));
        }

        byte[] payload = new byte[size];
        wrappedBuffer.get(payload);

        return new HvciInPacket(packetType, opcode, parameter, statusOrReserved, payload);
    }

    /**
     * Returns the packet's type.
     */
    public PacketType getPacketType() {
        return this.packetType;
    }

    /**
     * Returns the packet's opcode.
     */
    public byte getOpcode() {
        return this.opcode;
    }

    /**
     * Returns the packet's parameter.
     */
    public short getParameter() {
        return this.parameter;
    }

    /**
     * Returns the packet's parameter (high byte).
     */
    public short getParameterHigh() {
        // For example, parameter 0x0305 gives 3 here and 5 from getParameterLow(). The byte cast
        // keeps each result within -128..127.
        return (short) highByte(getParameter());
    }

    /**
     * Returns the packet's parameter (low byte).
     */
    public short getParameterLow() {
        return (short) lowByte(getParameter());
    }

    /**
     * Returns the packet's status.  Don't call this method if the packet is a notification.
     */
    public short getStatus() {
        // Notifications use this header field as reserved, so it carries no status for them.
        checkNotNotification("getStatus");
        return statusOrReserved;
    }

    private void checkNotNotification(String methodName) {
        if (this.getPacketType() == PacketType.NOTIFICATION) {
            throw new UnsupportedOperationException(
                    "HvciInPacket." + methodName + " is not valid for a notification packet.");
        }
    }

    /**
     * Returns the packet's payload.
     *
     * <p> To illustrate what type of object the payload represents (e.g.
     * an int[], char[], etc), consider switching to {@link
     * #getPayloadValues(Class)}, which understands the internal structure
     * of the payload.
     */
    public byte[] getPayload() {
        // The stored array itself is returned, so changes made through it show up in later
        // getPayloadValues() results.
        return this.payload;
    }

    /**
     * Returns an immutable map of values parsed from the packet's payload.
     *
     * @param enumClass An Enum Class with elements in the order that the 32-bit values appear in the
     *                  packet's payload.  If the payload contains more data than is in the enum then
     *                  the excess will be ignored.  If the enum contains more data than is in the payload
     *                  the missing values will be absent from the map.
     * @param <T> Type of enumClass.
     *
     *
     * @return An immutable map of values parsed from the packet's payload.
     */
    @NonNull
    public <T extends Enum<T>> Map<T, Integer> getPayloadValues(
            Class<T> enumClass) {
        EnumMap<T, Integer> values = new EnumMap<>(enumClass);

        ByteBuffer payloadBuffer = ByteBuffer.wrap(getPayload());
        payloadBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // Constants are read in declaration order, 4 little-endian bytes each. An 8-byte payload
        // and a three-constant enum fill the first two keys and leave the third absent.
        for (T key : enumClass.getEnumConstants()) {
            if (payloadBuffer.hasRemaining()) {
                values.put(key, payloadBuffer.getInt());
            }
        }

        return Collections.unmodifiableMap(values);
    }

    /**
     * Returns a printable representation of the packet.
     */
    @Override
    public String toString() {
        return String.format(
                "HvciInPacket{mPacketType=%s (report_id=0x%02X), mOpcode=0x%02X, mParameter=0x%02X, "
                        + "mStatusOrReserved=0x%02X, mPayload=[%s]}", this.packetType,
                        this.packetType.getValue(), this.opcode, this.parameter,
                this.statusOrReserved, HexFormatter.format(this.payload));
    }

    private static byte lowByte(short parameters) {
        return (byte) (parameters & 0xFF);
    }

    private static byte highByte(short parameters) {
        return (byte) (parameters >> 8);
    }

    /**
     * HVCI packet type, identified by the packet's report id
     */
    public enum PacketType {
        RESPONSE((byte) 0x02),
        NOTIFICATION((byte) 0x03);

        private final byte type;

        PacketType(byte type) {
            this.type = type;
        }

        byte getValue() {
            return this.type;
        }

        /**
         * The report id byte arrives widened to int. Both known ids are positive, so a
         * sign-extended byte of 0x80 or more never matches.
         */
        static PacketType fromReportId(int reportId) throws HvciException {
            if (reportId == RESPONSE.type) {
                return RESPONSE;
            }

            if (reportId == NOTIFICATION.type) {
                return NOTIFICATION;
            }

            throw new HvciException(
                    String.format(Locale.US,
                            "HvciInPacket: Invalid report_id: 0x%02X. Expected 0x%02X or 0x%02X.",
                            reportId, RESPONSE.getValue(), NOTIFICATION.getValue()));
        }
    }
}
