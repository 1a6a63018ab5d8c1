/*
 * Requests opcode 0x07 and returns the reply payload as a map keyed by FwInfoKey.
 */
package com.cyravik.headsetframework.hvci;

import java.util.Map;

public final class FwInfoCommand extends HvciCommand<Map<FwInfoCommand.FwInfoKey, Integer>>
{
    @Override
    public Map<FwInfoKey, Integer> parseResult(HvciInPacket inPacket) throws HvciException
    {
        return validateResponse(inPacket);
    }

    public FwInfoCommand() {
        super("HvciGetFwInfoCommand", (byte)0x07);
    }

    public Map<FwInfoKey, Integer> validateResponse(HvciInPacket inPacket) throws HvciException
    {
        int payloadSize = inPacket.getPayload().length;
        // Accepts only 36 or 40 bytes, that is nine or ten four-byte values against ten keys; any
        // other size throws before the values are read.
        if (payloadSize != 9 * 4 && payloadSize != 10 * 4)
            throw new HvciException("HvciGetFwInfoCommand: unexpected response packet payload size: " + payloadSize + ". Expected to be " + 9*4 + " or " + 10*4 + ".");
        return inPacket.getPayloadValues(FwInfoKey.class);
    }

    public enum FwInfoKey
    {
        ROM,
        PATCH1,
        PATCH2,
        PRE_PATCH_XML,
        POST_PATCH_XML,
        POST_INIT_XML,
        MISC1_XML,
        MISC2_XML,
        NVDB,
        NVDB_CRC
    }
}
