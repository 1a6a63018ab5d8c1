/*
 * Reads DSP registers. The request carries the 64-bit start address, little-endian, as its
 * payload. The reply must hold two 32-bit values for each requested register, and these are
 * returned in order as an int array.
 */
package com.cyravik.headsetframework.hvci;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class OversightDspReadCommand extends HvciCommand<int[]>
{
    @Override
    int[] parseResult(HvciInPacket inPacket) throws HvciException
    {
        return validateResponse(inPacket);
    }

    public OversightDspReadCommand(long address, int size)
    {
        super("HvciGetOversightDspRegisters", (byte)0x35, (short)0, packLong(address));
        registerCount = size;
    }

    private static byte[] packLong(long address)
    {
        // Eight bytes; address 0x1000 is sent as 00 10 00 00 00 00 00 00.
        final int cLongSize = (Long.SIZE / Byte.SIZE);
        ByteBuffer buffer = ByteBuffer.allocate(cLongSize);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(address);
        return buffer.array();
    }

    int[] validateResponse(HvciInPacket inPacket) throws HvciException
    {
        int payloadSize = inPacket.getPayload().length;
        final int cIntSize = Integer.SIZE / Byte.SIZE;
        // The payload must first be a whole number of eight-byte pairs, and then exactly
        // registerCount pairs. Example: size 3 needs 24 bytes, giving 6 ints; 20 bytes fails the
        // first check and 16 bytes fails the second.
        if ((payloadSize % (cIntSize *2)) != 0)
        {
            throw new HvciException("HvciMemoryReadCommand: unexpected response packet payload size: " + payloadSize);
        }
        int registersRead = payloadSize / cIntSize;
        if (registersRead != registerCount * 2) {
            throw new HvciException("HvciMemoryReadCommand: unexpected response packet payload size: " + "Got " + registersRead + "registers, Expected " + registerCount * 2 + '.');
        }

        ByteBuffer buffer = ByteBuffer.wrap(inPacket.getPayload());
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        int[] registers = new int[registersRead];
        for (int i = 0; i != registersRead; i++)
        {
            registers[i] = buffer.getInt();
        }

        return registers;
    }

    private int registerCount;
}
