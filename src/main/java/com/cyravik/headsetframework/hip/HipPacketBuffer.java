package com.cyravik.headsetframework.hip;

import android.util.Log;

import com.cyravik.headsetframework.protocol.HipProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Class used to construct HIP packets, and decode HIP responses.
 */
class HipPacketBuffer {
    /**
     * A fixed 36-byte little-endian frame. Every put uses an absolute index, so the position never
     * moves and puts may come in any order.
     */
    private ByteBuffer buffer;
    /**
     * Counts bytes written from offset 4 on; send adds 4 for the type and length fields.
     */
    private byte length;

    /**
     * Initialise HipPacketBuffer with right endianness and packet length.
     */
    HipPacketBuffer() {
        final int LENGTH = 36;
        buffer = ByteBuffer.allocate(LENGTH);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        length = 0;
    }

    /**
     * Writes the first parameter byte into position 7 of the output buffer.
     *
     * @param value The byte to write
     */
    void putParamA(byte value) {
        final int position = 6;
        buffer.put(position, value);
        length++;
    }

    /**
     * Place the contents of type into the first two bytes of the output buffer.
     *
     * @param inputChar The input character to place into the buffer
     */
    void putType(char inputChar) {
        final int LSB_POS = 0;
        final int MSB_POS = 1;

        // E.g. 0x0102 stores 0x02 at byte 0 and 0x01 at byte 1; length is unchanged because the
        // type is among the 4 bytes send adds.
        byte lsb = (byte) (inputChar & 0xFF);
        byte msb = (byte) ((inputChar & 0xFF00) >> 8);
        buffer.put(LSB_POS, lsb);
        buffer.put(MSB_POS, msb);
    }

    /**
     * Write the command byte into the outgoing buffer
     *
     * @param command Byte to be written into position 5 in the output buffer
     */
    void putCommand(byte command) {
        final int COMMAND_BYTE_LOC = 4;

        buffer.put(COMMAND_BYTE_LOC, command);
        length++;
    }

    /**
     * Write the command value into the outgoing buffer
     *
     * @param subCommand Byte to write into position 6 of the output buffer
     */
    void putSubCommand(byte subCommand) {
        final int COMMAND_BYTE_LOC = 5;
        buffer.put(COMMAND_BYTE_LOC, subCommand);
        length++;
    }

    /**
     * Writes the second parameter byte into position 8 of the output buffer.
     *
     * @param value The byte to write
     */
    void putParamB(byte value) {
        final int position = 7;
        buffer.put(position, value);
        length++;
    }

    /**
     * Writes a list of integer parameters into the buffer starting at the given byte offset.
     *
     * @param sentParams  Integers to write into the outgoing buffer.
     * @param size        Number of integers to write.
     * @param offset_byte The byte offset from the start of the command.
     */
    void putIntParams(int[] sentParams, int size, byte offset_byte) {
        byte index = offset_byte;
        // At most 7 ints, since 7 ints from offset 8 end exactly at byte 36. Larger sizes are
        // logged and ignored, leaving buffer and length unchanged.
        if (size <= 7) {
            for (int i = 0; i < size; i++) {
                // Written byte by byte, little-endian: 0x12345678 gives 78 56 34 12.
                byte LSB = (byte) (sentParams[i] & 0x000000FF);
                buffer.put(index++, LSB);
                byte MSB = (byte) ((sentParams[i] & 0xFF00) >> 8);
                buffer.put(index++, MSB);
                byte MSB2 = (byte) ((sentParams[i] & 0xFF0000) >> 16);
                buffer.put(index++, MSB2);
                // The arithmetic shift keeps sign bits above bit 7, but the byte cast drops them.
                byte MSB3 = (byte) ((sentParams[i] & 0xFF000000) >> 24);
                buffer.put(index++, MSB3);
            }

            length += 4 * size;
        } else {
            Log.i("HipPacket", "packetSetCmdSpecificParams: Incorrect param size");
        }
    }

    /**
     * writes a single integer value into the outgoing buffer starting at
     * byte offset 8.
     *
     * @param value The integer to write
     */
    void putIntValue(int value) {
        // Uses bytes 8-11, where putIntParams with offset 8 also starts, so the two overwrite each
        // other.
        byte index = 8;

        byte LSB = (byte) (value & 0x000000FF);
        buffer.put(index++, LSB);

        byte MSB = (byte) ((value & 0xFF00) >> 8);
        buffer.put(index++, MSB);

        byte MSB2 = (byte) ((value & 0xFF0000) >> 16);
        buffer.put(index++, MSB2);

        byte MSB3 = (byte) ((value & 0xFF000000) >> 24);
        buffer.put(index++, MSB3);

        length += 4;
    }

    /**
     * Stored little-endian in bytes 2-3.
     */
    private void putLength() {
        buffer.put(2, (byte) (length & 0x00FF));
        buffer.put(3, (byte) ((length & 0xFF00) >> 8));
    }

    /**
     * Attempts to send the packet to the device
     * @param protocol The {@link HipProtocol} instance to send the packet through
     * @return A non-negative integer on success, or a negative error code otherwise
     */
    int send(HipProtocol protocol) {
        // The length field is filled just before sending because every put changes length.
        putLength();

        // E.g. param A, param B, sub-command, command and one int make length 8, so 12 bytes go
        // out.
        return protocol.sendMessage(buffer, (byte) (this.length + 4));
    }

    /**
     * Receives a HIP response from the device via the given protocol transport into the
     * internal buffer.
     * @param protocol A protocol instance through which to receive the response packet
     * @param length The number of bytes to receive
     * @return 0 if the operation succeeded; a negative error code otherwise
     */
    int receive(HipProtocol protocol, byte length) {
        // Receives into the same buffer used for building, so a receive overwrites any request
        // fields held in it.
        return protocol.receiveMessage(buffer, length);
    }

    /**
     * Returns the backing array itself, so later receives change what callers already hold.
     */
    byte[] getBytes() {
        return buffer.array();
    }

    /**
     * Copies len bytes from offset 4; a len above 32 overruns the 36-byte buffer, and a negative
     * len copies nothing.
     */
    void putBytes(byte[] buf, byte len) {
        byte index = 4;
        for (byte i = 0; i < len; i++) {
            buffer.put(index++, buf[i]);
        }

        this.length += len;
    }
}
