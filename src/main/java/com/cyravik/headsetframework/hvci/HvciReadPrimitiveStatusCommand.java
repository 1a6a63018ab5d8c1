/*
 * Requests the current status of one headset primitive and decodes the reply as a left and a right
 * channel value. The constructor packs the PrimitiveId's value as a 4-byte little-endian payload
 * for opcode 0x2f. parseResult passes each response to validateResponse, which requires an 8-byte
 * payload and reads two ints from it in order.
 */
package com.cyravik.headsetframework.hvci;

import android.support.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;

/**
 * HVCI primitive reading command
 *
 */
@SuppressWarnings("unused")
public final class HvciReadPrimitiveStatusCommand extends
        HvciCommand {

    public HvciReadPrimitiveStatusCommand(PrimitiveId id) {
        // The name passed to the superclass includes the constant's name, e.g.
        // "HvciReadPrimitiveStatusCommand ANC_MUTE".
        super("HvciReadPrimitiveStatusCommand " + id, (byte) 0x2f, (short) 0, buildPayload(id));
    }

    @NonNull
    private static byte[] buildPayload(PrimitiveId id) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // A full int is written because some ids exceed one byte. OFF_EAR is 0x106, written as
        // bytes 06 01 00 00.
        buffer.putInt(id.getValue());
        return buffer.array();
    }

    public PrimitiveStatus validateResponse(HvciInPacket response)
            throws HvciException {
        int responsePayloadLength = response.getPayload().length;
        int expectedPayloadLength = 8;
        // Only an exact length of 8 bytes is accepted. Shorter and longer payloads both throw
        // rather than being truncated or padded.
        if(responsePayloadLength != expectedPayloadLength) {
            throw new HvciException("HvciReadPrimitiveStatusCommand: unexpected response packet payload"
                    + " size: " + responsePayloadLength + ". Expected " + expectedPayloadLength + ".");
        }

        ByteBuffer responseBuffer = ByteBuffer.wrap(response.getPayload());
        responseBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // The first four bytes give the left channel and the next four the right, both
        // little-endian.
        int leftChannelData = responseBuffer.getInt();
        int rightChannelData = responseBuffer.getInt();

        return new PrimitiveStatus(leftChannelData, rightChannelData);
    }

    @Override
    public Object parseResult(HvciInPacket response) throws HvciException {
        return validateResponse(response);
    }

    /**
     * Each constant's value is the number sent in the payload. The codes are not contiguous, so
     * ordinal() differs from it; SIDETONE_LEVEL has ordinal 16 but value 0x12.
     */
    public enum PrimitiveId {
        ANC_MUTE(0x01),
        ANC_MUTE_OVERRIDE(0x02),
        ANC_FEATURE_ENABLE_DISABLE(0x03),
        ANC_EFFECT_LEVEL(0x04),
        TALKTHROUGH_ENABLE_DISABLE(0x05),
        PHONE_CALL_MODE_START_END(0x06),
        SOUNDCLEAR_NREC_ON_OFF(0x07),
        SOUNDCLEAR_BYPASS_MODE_ON_OFF(0x08),
        SOUNDCLEAR_BANDWIDTH_SELECT(0x09),
        SOUNDCLEAR_MIC_NUMBER_SELECT(0x0a),
        ADAPTIVE_SIDETONE_ENABLE_DISABLE(0x0b),
        FORCE_ADAPTIVE_SIDETONE_ENABLE_DISABLE(0x0c),
        PLAYBACK_DYNAMIC_EQ_ENABLE_DISABLE(0x0d),
        PLAYBACK_CROSSFEED_ENABLE_DISABLE(0x0e),
        PLAYBACK_BASS_BOOST_ENABLE_DISABLE(0x0f),
        PLAYBACK_COMPRESSOR_ENABLE_DISABLE(0x10),
        SIDETONE_LEVEL(0x12),
        ANC_ALLOWED(0x13),
        OVERSIGHT_ENABLE_DISABLE(0x1f),
        ANC_W1_ADAPTING(0x22),
        ANC_SE_ADAPTING(0x23),
        MESSAGE_PRIMUS_HOST(0x25),
        NUM_EFFECT_CONTROL(0x26),
        PHONE_CALL_ACTIVE(0x27),
        ADAPTIVE_SIDETONE_ACTIVE(0x28),
        HA_TALK_THRU_ACTIVE(0x29),
        HA_FEATURES_ENABLE_DISABLE(0x2a),
        ADAPTIVE_ANTINOISE_DISABLE(0x2b),
        OFF_EAR_DETECTOR(0x2c),
        BINAURAL_RECORDING(0x2e),
        ONE_SHOT_FORCE_TRAIN(0x32),
        OFF_EAR(0x106);

        private final int value;

        PrimitiveId(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * A value holder compared by both channel values, so two statuses read at different times are
     * equal when both ints match.
     */
    public static class PrimitiveStatus {
        private int leftChannel;
        private int rightChannel;

        public PrimitiveStatus(int leftChannel, int rightChannel) {
            this.leftChannel = leftChannel;
            this.rightChannel = rightChannel;
        }

        public int getLeftChannel() {
            return leftChannel;
        }

        public int getRightChannel() {
            return rightChannel;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PrimitiveStatus that = (PrimitiveStatus) o;
            // Objects.equals boxes the ints, which compares them by value.
            return Objects.equals(leftChannel, that.leftChannel) &&
                    Objects.equals(rightChannel, that.rightChannel);
        }

        @Override
        public int hashCode() {
            return Objects.hash(leftChannel, rightChannel);
        }

        @Override
        public String toString() {
            return "Response{"
                    + "mLeftChannelData=" + leftChannel
                    + ", mRightChannelData=" + rightChannel
                    + '}';
        }
    }
}
