/*
 * Requests opcode 0x00 and renders the high and low parts of the reply's parameter as a
 * major.minor string.
 */
package com.cyravik.headsetframework.hvci;

public final class VersionCommand extends HvciCommand<String>
{
    @Override
    public String parseResult(HvciInPacket inPacket) throws HvciException {
        return validateResponse(inPacket);
    }

    public VersionCommand()
    {
        super("HvciGetVersionCommand", (byte)0x00);
    }

    public String validateResponse(HvciInPacket inPacket)
    {
        return inPacket.getParameterHigh() + "." + inPacket.getParameterLow();
    }

    /**
     * Returning false skips the parameter check in checkResponse, since the reply's parameter
     * holds the version rather than echoing 0.
     */
    @Override
    boolean hasParameter()
    {
        return false;
    }
}
