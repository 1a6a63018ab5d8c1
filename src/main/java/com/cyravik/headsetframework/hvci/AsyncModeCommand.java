/*
 * Requests opcode 0x34 with no payload; parameter 1 enables and 2 disables.
 */
package com.cyravik.headsetframework.hvci;

public final class AsyncModeCommand extends HvciCommand<Void> {
    public AsyncModeCommand(boolean enable)
    {
        super("HvciAsyncModeCommand", (byte)0x34, (short)(enable ? 1 : 2), new byte[0]);
    }

}
