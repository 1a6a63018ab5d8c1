/*
 * Base for typed request/response commands. The constructor builds the request packet once from
 * the opcode, parameter and payload, and getPacket returns it. execute takes the matching reply,
 * runs checkResponse on it and then parseResult, which subclasses override to decode the payload;
 * the base version returns null. Subclasses override hasParameter to return false when the reply's
 * parameter field does not echo the request's.
 */
package com.cyravik.headsetframework.hvci;

import com.cyravik.headsetframework.dispatch.HexFormatter;

import java.util.ArrayList;

public class HvciCommand<T>
{
    HvciCommand(String name, byte opcode)
    {
        this(name, opcode, (short)0, new byte[0]);
    }
    HvciCommand(String name, byte opcode, short parameter, byte[] payload) {
        this.name = name;
        this.opcode = opcode;
        this.parameter = parameter;
        this.packet = HvciRequestPacket.buildWithPayload(opcode, parameter, payload);
    }

    public final HvciRequestPacket getPacket()
    {
        return packet;
    }

    public final T execute(HvciInPacket inPacket) throws HvciException
    {
        validateResponse(inPacket);
        return parseResult(inPacket);
    }

    private void validateResponse(HvciInPacket inPacket) throws HvciException {
        checkResponse(inPacket, name, opcode, parameter, hasParameter());
    }

    /**
     * Collects every mismatch rather than stopping at the first, so a single HvciException reports
     * opcode, parameter and status problems together. A notification packet is refused outright
     * with UnsupportedOperationException.
     */
    public static void checkResponse(HvciInPacket inPacket, String name, byte opcode, short parameter, boolean hasParameter) throws HvciException {
        if (inPacket.getPacketType() == HvciInPacket.PacketType.NOTIFICATION) {
            throw new UnsupportedOperationException(name + ": A notification should not be processed as a response to a request. The incoming packet was: " + inPacket.toString());
        }
        ArrayList<String> responseErrorString = new ArrayList<String>();
        if (inPacket.getOpcode() != opcode) {
            responseErrorString.add(formatMismatch("opcode", opcode, inPacket.getOpcode(), "0x%02X"));
        }
        if (hasParameter && inPacket.getParameter() != parameter) {
            responseErrorString.add(formatMismatch("parameter", parameter, inPacket.getParameter(), "0x%04X"));
        }
        final short status = inPacket.getStatus();
        // Only status 1 counts as success; any other value, including 0, is an error.
        final short expected_status = 1;
        if (status != expected_status) {
            responseErrorString.add("status: expected " + expected_status + " (" + HvciStatusCodes.describeStatus(expected_status) + ")" + ", got " + status + " (" + HvciStatusCodes.describeStatus(status) + ")");
        }
        if (!responseErrorString.isEmpty()) {
            String responseError = HexFormatter.join(", ", responseErrorString);
            throw new HvciException(name + " invalid response: " + responseError + ".");
        }
    }

    private static String formatMismatch(String name, int expected, int got, String mask) {
        // The inner format splices the mask into the template, so opcode with 0x%02X becomes
        // "opcode (expected 0x%02X, got 0x%02X)". The outer format then fills it: 3 and 7 give
        // "opcode (expected 0x03, got 0x07)".
        return String.format(String.format("%s (expected %s, got %s)", name, mask, mask), expected, got);
    }


    T parseResult(HvciInPacket inPacket) throws HvciException
    {
        return null;
    }

    boolean hasParameter()
    {
        return true;
    }

    private final String name;
    private final byte opcode;
    private final short parameter;
    private final HvciRequestPacket packet;
}
