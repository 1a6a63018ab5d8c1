/*
 * Requests opcode 0x03 and decodes the reply. The inherited execute checks the opcode, parameter
 * and status first; parseResult then hands the payload to validateResponse, which requires exactly
 * four bytes and splits them into a metal revision and a chip id.
 */
package com.cyravik.headsetframework.hvci;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ChipInfoCommand extends HvciCommand<ChipInfoCommand.ChipInfo>
{
    @Override
    public ChipInfo parseResult(HvciInPacket inPacket) throws HvciException
    {
        return validateResponse(inPacket);
    }

    public ChipInfoCommand()
    {
        super("HvciGetChipInfoCommand", (byte)0x03);
    }

    public ChipInfoCommand.ChipInfo validateResponse(HvciInPacket inPacket) throws HvciException
    {
        int payloadSize = inPacket.getPayload().length;
        final int expectedSize = 4;
        if (payloadSize != expectedSize)
            throw new HvciException("HvciGetChipInfoCommand: unexpected response packet payload size: " + payloadSize + ". Expected " + expectedSize + ".");
        ByteBuffer chipIdBuffer = ByteBuffer.wrap(inPacket.getPayload());
        chipIdBuffer.order(ByteOrder.LITTLE_ENDIAN);
        int metalValue = chipIdBuffer.getInt();
        // The low four bits are the metal revision and bits 4 to 23 are the chip id; bits above 23
        // are dropped. Example: 0x00123456 gives revision 6 and chip id 0x12345.
        return new ChipInfo(metalValue & 0xF, (metalValue & 0xFFFFF0) >> 4);
    }

    public static class ChipInfo
    {
        public ChipInfo(int metalRevision, int chipId) {
            this.metalRevision = metalRevision;
            this.chipId = chipId;
        }

        public int getRevision() {
            return metalRevision;
        }

        public int getChipId() {
            return chipId;
        }

        private final int chipId;
        private final int metalRevision;
    }
}
