/*
 * Requests opcode 0x1d and returns the reply payload as a map from DspInfoKey to integer, after
 * checking that the payload holds exactly one four-byte value per key.
 */
package com.cyravik.headsetframework.hvci;

import java.util.Map;

public final class DspInfoCommand extends HvciCommand<Map<DspInfoCommand.DspInfoKey, Integer>>
{
    @Override
    public Map<DspInfoKey, Integer> parseResult(HvciInPacket inPacket) throws HvciException
    {
        return validateResponse(inPacket);
    }

    public DspInfoCommand()
    {
        super("HvciGetDspInfoCommand", (byte)0x1d);
    }

    public Map<DspInfoKey, Integer> validateResponse(HvciInPacket inPacket) throws HvciException
    {
        int payloadSize = inPacket.getPayload().length;
        // A payload of any other size, including an empty one, throws before any value is read.
        if (payloadSize != expectedLength)
            throw new HvciException("HvciGetDspInfoCommand: unexpected response packet payload size: " + payloadSize + ". Expected " + (int)expectedLength + ".");
        return inPacket.getPayloadValues(DspInfoKey.class);
    }

    public enum DspInfoKey
    {
        PATCH_VERSION_LEFT,
        PATCH_INCREMENT_LEFT,
        PATCH_CRC_LEFT,

        TUNE_INFO_1_LEFT,
        TUNE_INFO_2_LEFT,
        TUNE_INFO_3_LEFT,

        PATCH_VERSION_RIGHT,
        PATCH_INCREMENT_RIGHT,
        PATCH_CRC_RIGHT,

        TUNE_INFO_1_RIGHT,
        TUNE_INFO_2_RIGHT,
        TUNE_INFO_3_RIGHT
    }

    /**
     * Twelve keys times 32 bits, divided by 8 bits per byte, gives 48 bytes, so adding or removing
     * a key changes the payload size that is accepted.
     */
    private static final byte expectedLength = (byte)(DspInfoKey.values().length * Integer.SIZE / Byte.SIZE);
}
