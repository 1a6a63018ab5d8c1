/*
 * Sends opcode 46 with parameter 2 and an eight-byte payload holding the fixed value 39 followed
 * by the preset number, then decodes the reply. Preset 0 is treated as a listing query whose reply
 * must carry three little-endian integers. Any other preset expects an empty reply, and
 * parseResult then returns null.
 */
package com.cyravik.headsetframework.hvci;

import com.cyravik.headsetframework.dispatch.LogHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class DspPresetSelectCommand extends HvciCommand<DspPresetSelectCommand.PresetInfo>
{
    @Override
    public PresetInfo parseResult(HvciInPacket inPacket) throws HvciException
    {
        return validateResponse(inPacket);
    }

    public DspPresetSelectCommand(int preset)
    {
        super(
                "HvciDspFixedFilterPresetSelect",
                (byte)46,
                (short)2,
                buildPayload(39, preset)
        );
        // The expected reply size is fixed here, so validateResponse rejects any reply whose size
        // does not match the preset chosen at construction.
        if (preset == 0) // list presets
            expectedLength = 12;
        else
            expectedLength = 0;
    }

    private static byte[] buildPayload(int obiect, int preset)
    {
        // Both ints are written little-endian; for preset 3 the payload is 27 00 00 00 03 00 00
        // 00.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(obiect);
        buffer.putInt(preset);

        return buffer.array();
    }

    public DspPresetSelectCommand.PresetInfo validateResponse(HvciInPacket inPacket) throws HvciException
    {
        int payloadSize = inPacket.getPayload().length;
        if (payloadSize != expectedLength) {
            throw new HvciException("HvciGetChipInfoCommand: unexpected response packet payload size: " + payloadSize + ". Expected " + expectedLength + ".");
        }
        if (payloadSize > 0)
        {
            ByteBuffer chipIdBuffer = ByteBuffer.wrap(inPacket.getPayload());
            chipIdBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // The three integers arrive as current preset, preset count and force-train flag,
            // while PresetInfo takes the count first, so below they are passed as count, current,
            // flag; any nonzero flag reads as true.
            int current = chipIdBuffer.getInt();
            int presetCount = chipIdBuffer.getInt();
            int forceTrain = chipIdBuffer.getInt();

            LogHelper.info("aaa", "got current %d, preset count %d, force train %d", current, presetCount, forceTrain);
            return new DspPresetSelectCommand.PresetInfo(presetCount, current, forceTrain != 0);
        }
        else
        {
            return null;
        }
    }

    private final int expectedLength;

    public static class PresetInfo
    {
        public PresetInfo(int presetCount, int currentPreset, boolean forceTrain) {
            this.presetCount = presetCount;
            this.currentPreset = currentPreset;
            this.forceTrain = forceTrain;
        }

        public int getPresetCount() {
            return presetCount;
        }

        public int getCurrentPreset() {
            return currentPreset;
        }

        public boolean isForceTrain() {
            return forceTrain;
        }

        private final int presetCount;
        private final int currentPreset;
        private final boolean forceTrain;
    }
}
