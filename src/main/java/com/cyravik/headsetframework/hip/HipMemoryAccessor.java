package com.cyravik.headsetframework.hip;

import com.cyravik.headsetframework.protocol.HipProtocol;

/**
 * <p>This class handles the HIP commands related to accessing memory in the attached Cirrus
 * audio device.</p>
 */
public class HipMemoryAccessor extends HipCommandBase {
    /* this is the packet used for data transfer */
    private HipPacketBuffer packet;

    /* defaults for all xfer */
    private  int defaultLength = 0x80; // 128 bytes

    /**
     * Create a HIP memory access channel using the specified {@link HipProtocol} instance.
     * @param protocol A HipProtocol set up to communicate with a Cirrus device.
     */
    public HipMemoryAccessor(HipProtocol protocol) {
        // using the base class to create the packet
        super(protocol);
        // The header is built once here; writeBlock and readBlock then overwrite command,
        // sub-command and bytes 8-15 in place on each call.
        super.initRequest();
        // using the base class init reply packet
        super.initReply();
    }

    /**
     * A reply is accepted only if its type is 0x03 and byte 4 holds the ack for the operation;
     * other status bytes are not examined.
     */
    private boolean validateReply(byte[] buf, boolean write) {
        // the reply type is held little endian in the first two bytes
        char rtype = (char) (((buf[1] << 8) & 0xFF00) | (buf[0] & 0xFF));
        if (rtype != (char) 0x03)
            return false;

        // writes set 0xA0 for reply byte when successful, reads set 0xA3
        byte commandAck = (byte) (write ? 0xA0 : 0xA3);
        if (buf[4] != commandAck)
            return false;

        return true;
    }

    /**
     * Sends a memory write command, followed by the data to be written via a second command.
     *
     * @param data The bytes to write
     * @param len  The number of bytes to write
     * @return True if all operations occurred successfully
     */
    public boolean writeBlock(byte[] data, byte len) {
        // len must be at most 32 so the data fits after byte 4 of the 36-byte frame; a larger len
        // makes the put throw IndexOutOfBoundsException.
        byte subCommand = 1;
        byte command = 4;

        requestPacket.putSubCommand(subCommand);
        requestPacket.putCommand(command);
        // Two little-endian ints from byte 8: the default transfer size 0x80, then the caller's
        // length.
        final int[] params = {defaultLength, len};
        requestPacket.putIntParams(params, params.length, (byte) 8);

        // using the base class init reply packet - done in constructor
        final int TYPEDATA = 0x02;
        // The data goes out in a separate packet of type 0x02; only its type is set here, and its
        // payload and length come from putBytes before sending.
        packet = new HipPacketBuffer();
        packet.putType((char) TYPEDATA);

        // send
        if (requestPacket.send(transport) < 0) {
            return false;
        }

        // wait for reply
        int status = replyPacket.receive(transport, (byte) 36);
        if (status != 0) {
            return false;
        }

        boolean validate = validateReply(replyPacket.getBytes(), true);
        if (!validate) {
            return false;
        }

        // write the data
        packet.putBytes(data, len);
        status = packet.send(transport);
        if (status < 0) {
            return false;
        }

        // wait for reply
        status = replyPacket.receive(transport, (byte) 36);
        // The second reply confirms the data packet and carries the same write ack as the first.
        return status == 0 && validateReply(replyPacket.getBytes(), true);
    }

    /**
     * Send a memory read command.
     *
     * @param buf The data array that will hold the results
     * @param len The length of data to read back to the provided data array
     * @param startAddr The offset in the data array at which the data read is stored
     * @return True if all operations occurred successfully
     */
    public boolean readBlock(byte[] buf, int startAddr, int len) {
        // writing command byte: 0x03
        final byte command = 3;
        requestPacket.putCommand(command);
        final int[] params = {defaultLength, len};
        requestPacket.putIntParams(params, params.length, (byte) 8);
        // Every put writes a fixed position, so setting the sub-command after the params gives the
        // same frame.
        requestPacket.putSubCommand((byte) 0);

        // using the base class init reply packet - done in constructor
        packet = new HipPacketBuffer();

        int status = requestPacket.send(transport);
        if (status < 0) {
            return false;
        }

        // wait for reply
        status = replyPacket.receive(transport, (byte) 36);
        if (status != 0) {
            return false;
        }

        boolean validate = validateReply(replyPacket.getBytes(), false);
        if (!validate) {
            return false;
        }

        // read the data blocks
        char rtype;
        char TYPEBULKDATA = 0x04;
        // offset indexes the caller's buf from startAddr; each bulk packet's data is appended
        // after the previous one.
        int offset = startAddr;
        int actual_len = 0;
        // The device chooses each chunk size, so count only drops by whatever each packet reports
        // until len bytes have arrived.
        for (int count = len; count > 0; count -= actual_len) {
            status = packet.receive(transport, (byte) 36);
            if (status != 0) {
                return false;
            }

            // check the packet
            byte[] pkt_buf = packet.getBytes();
            // Bulk data packets carry type 0x04, little-endian in bytes 0-1.
            rtype = (char) (((pkt_buf[1] << 8) & 0xFF00) | (pkt_buf[0] & 0xFF));
            if (rtype != TYPEBULKDATA) {
                return false;
            }

            // Chunk length is the little-endian 16-bit value in bytes 2-3, e.g. 0x20 0x00 gives
            // 32; the data follows from byte 4. buf needs room for startAddr plus every chunk, or
            // arraycopy throws.
            actual_len = pkt_buf[2] & 0xFF;
            actual_len += (pkt_buf[3] & 0xFF) << 8;
            System.arraycopy(pkt_buf, 4, buf, offset, actual_len);
            offset += actual_len;
        }

        // wait for last reply
        status = replyPacket.receive(transport, (byte) 36);
        // The closing reply is checked against the write ack 0xA0, not the read ack 0xA3 used for
        // the first reply.
        return validateReply(replyPacket.getBytes(), true);
    }
}
