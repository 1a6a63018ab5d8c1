/*
 * Checks the HVCI wire format. A parameterized set command serialises into one 64-byte
 * little-endian report. A primitive-status read accepts a parsed reply only when it echoes the
 * read opcode with an OK status and a size field that fits the buffer. reply builds such 64-byte
 * replies from a report id, opcode, parameter, status and int payload.
 */
package com.cyravik.headsetframework.hvci;

import com.sec.android.usb.audio.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class HvciPacketTest {

    private static byte[] reply(int reportId, int opcode, int parameter, int status, int... payloadInts) {
        ByteBuffer buffer = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        // Header: report id byte, opcode byte, then 16-bit parameter, status and payload byte
        // length. Two ints, for example, give length 8, with the payload starting at byte 8.
        buffer.put((byte) reportId).put((byte) opcode).putShort((short) parameter).putShort((short) status)
                .putShort((short) (payloadInts.length * 4));
        for (int value : payloadInts) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    /** Each test's application is new, as in a new process: the lifecycle library's statics too. */
    @After
    public void resetLifecycle() throws Exception {
        AppHost.resetLifecycle();
    }

    @Test
    public void parameterizedSetIsOneLittleEndianRequestReport() {
        byte[] bytes = ParameterizedCommand.ancMute(ToggleState.ENABLE_ON_START, EarSelection.BOTH).getPacket().getBytes();

        assertEquals(64, bytes.length);
        // The first eight bytes are the header in the same layout reply uses: report 0x01, opcode
        // 0x2E, parameter 2, status 0 and length 12 for three payload ints. All bytes after the
        // 20th must be zero.
        assertArrayEquals(new byte[] {0x01, 0x2E, 0x02, 0x00, 0x00, 0x00, 12, 0x00,
                0x00, 0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x7F, 0x01, 0x00, 0x00, 0x00},
                Arrays.copyOf(bytes, 20));
        assertTrue(Arrays.equals(new byte[44], Arrays.copyOfRange(bytes, 20, 64)));
    }

    @Test
    public void responseMustEchoTheRequestWithStatusOk() throws Exception {
        HvciReadPrimitiveStatusCommand read = new HvciReadPrimitiveStatusCommand(HvciReadPrimitiveStatusCommand.PrimitiveId.ANC_MUTE);
        int parameter = 0;

        HvciReadPrimitiveStatusCommand.PrimitiveStatus status = (HvciReadPrimitiveStatusCommand.PrimitiveStatus)
                read.execute(HvciInPacket.parse(reply(0x02, 0x2F, parameter, 1, 1, 0)));
        assertEquals(1, status.getLeftChannel());
        assertEquals(0, status.getRightChannel());

        for (byte[] bad : new byte[][] {
                reply(0x02, 0x2F, parameter, -1, 1, 1),     // error status
                reply(0x02, 0x2E, parameter, 1, 1, 1)}) {   // another opcode
            try {
                read.execute(HvciInPacket.parse(bad));
                fail("accepted " + Arrays.toString(Arrays.copyOf(bad, 8)));
            } catch (HvciException expected) {
            }
        }
        try {
            // Cutting to 12 bytes leaves 4 payload bytes while the header claims 8, so parse must
            // throw rather than read past the end.
            HvciInPacket.parse(Arrays.copyOf(reply(0x02, 0x2F, parameter, 1, 1, 1), 12));
            fail("a size field beyond the buffer was accepted");
        } catch (HvciException expected) {
        }
    }
}
