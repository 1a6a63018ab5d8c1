package com.cyravik.headsetframework.hip;

import com.cyravik.headsetframework.protocol.HipProtocol;

/**
 * A base class for all Cirrus HIP commands.
 */
class HipCommandBase {
    HipPacketBuffer requestPacket;
    HipPacketBuffer replyPacket;
    final protected HipProtocol transport;

    /**
     * Constructs an instance of a HipCommandBase, responsible for a single HIP request.
     *
     * @param protocol A {@link HipProtocol} instance defining how this command will be sent and
     *                 received.
     */
    HipCommandBase(HipProtocol protocol) {
        this.transport = protocol;
    }

    /**
     * Create a {@link HipPacketBuffer} initialised for HIP format requests.
     */
    void initRequest() {
        final byte PADDING_TO_ZERO = 0;
        final char REQUEST_TYPE = 0x01;
        final byte REQUEST_RESERVED_BYTE = 2;

        // Each call replaces the previous request, so any command or parameters written earlier
        // are dropped.
        this.requestPacket = new HipPacketBuffer();
        // The request header fills bytes 0-7: type in 0-1, length in 2-3, command 4, sub-command
        // 5, param A 6 and param B 7.
        this.requestPacket.putParamA(PADDING_TO_ZERO);
        this.requestPacket.putType(REQUEST_TYPE);
        this.requestPacket.putParamB(REQUEST_RESERVED_BYTE);
    }

    /**
     * Create a {@link HipPacketBuffer} initialised for receiving HIP format responses.
     */
    void initReply() {
        this.replyPacket = new HipPacketBuffer();
    }
}
