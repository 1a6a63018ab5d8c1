package com.cyravik.headsetframework.hip;

import android.util.Log;

import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.protocol.HipProtocol;

/**
 * Class to encapsulate common attached audio accessory HIP property commands.
 */
public class HipCommandProperty extends HipCommandBase {

    private final static String TAG = "HipCommandProperty";
    /**
     * Creates a HIP command instance for sending hip property commands via the provided protocol.
     *
     * @param protocol A {@link HipProtocol} instance that handles the sending/receiving of HIP
     *                 packets to/from the attached cirrus device
     */
    public HipCommandProperty(HipProtocol protocol) {
        super(protocol);
        // The sub-command byte is written once here, so every property command from this instance
        // reuses it.
        super.initRequest();
        // for hip property commands, this byte is set to 0x0
        requestPacket.putSubCommand((byte) 0);
        super.initReply();
    }

    /**
     * Decodes a version reply: type 0x03 in bytes 0-1, ack 0xA7 in byte 4, version bytes 12-15
     * with the highest first.
     */
    private String parseVersion(byte[] rx_buf) {
        final char REPLY_TYPE = 0x03;
        final char ASCII_OFFSET = 0x30;
        // buffer to hold the string format: Major.Minor.Build
        char[] strVersion = new char[6];
        /* checks
         * 1) rtype = 0x03 1st Byte
         * 2) Validation byte =  	 0xA7
         */
        char rx_type = (char) ((rx_buf[1] << 8) | rx_buf[0]);
        if (rx_type != REPLY_TYPE) {
            return null;
        }

        // 0xA7 is the reply byte for a version number request
        if (rx_buf[4] != (byte) 0xa7) {
            return null;
        }

        // get version bytes & create String in Major.Minor.Build format
        strVersion[0] = (char) rx_buf[15];
        // Byte 15 is used as a character as it stands; bytes 14, 13 and 12 become digits by adding
        // 0x30, e.g. 0x32, 5, 1, 0 give "25.1.0". Values above 9 leave the digit range.
        strVersion[1] = (char) (((char) ASCII_OFFSET) + rx_buf[14]);
        strVersion[2] = '.';
        strVersion[3] = (char) (((char) ASCII_OFFSET) + rx_buf[13]);
        strVersion[4] = '.';
        strVersion[5] = (char) (((char) ASCII_OFFSET) + rx_buf[12]);
        String version = new String(strVersion);
        Log.i(TAG, "validateVersion: version = " + version);

        return version;
    }

    /**
     * Queries the connected Cirrus device for its notional HIP version.
     *
     * @return A HIP version string in the form Major.Minor.Build, or null on error.
     */
    public String getHipVersion() {
        final byte HIP_VERSION_COMMAND = 0x07;
        Log.i(TAG, "getHIPVersion");
        requestPacket.putCommand(HIP_VERSION_COMMAND);
        // Selector 1 picks the HIP version; getFwVersion sends 2 and getDevId 3, all with command
        // 0x07.
        requestPacket.putIntValue(1);

        // A negative send result or any receive status other than 0 gives null.
        if (requestPacket.send(transport) >= 0) {
            // REPLY
            int status = replyPacket.receive(transport, (byte) 36);
            if (status == 0) {
                return parseVersion(replyPacket.getBytes());
            }
        }

        return null;
    }

    /**
     * Queries the connected Cirrus device for its DSP firmware version.
     *
     * @return A DSP firmware version string in the form Major.Minor.Build, or null on error.
     */
    public String getFwVersion() {
        final byte HIP_VERSION_COMMAND = 0x07;
        Log.i(TAG, "getFWVersion");
        requestPacket.putCommand(HIP_VERSION_COMMAND);
        // Selector 2 asks for the DSP firmware version, whose reply has the same layout as the HIP
        // version.
        requestPacket.putIntValue(2);

        if (requestPacket.send(transport) >= 0) {
            // REPLY
            int status = replyPacket.receive(transport, (byte) 36);
            if (status == 0) {
                return parseVersion(replyPacket.getBytes());
            }
        }

        return null;
    }

    /**
     * Builds the ID from bytes 21 down to 12, most significant first, after the same type and ack
     * checks as parseVersion.
     */
    private String parseDevId(byte[] rx_buf) {
        final int REPLY_TYPE = 0x00000003;
        // buffer to hold the device id as a hex string
        StringBuilder devId = new StringBuilder();
        char rx_type = (char) ((rx_buf[1] << 8) | rx_buf[0]);

        if (rx_type != REPLY_TYPE) {
            return null;
        }

        if (rx_buf[4] != (byte) 0xa7) {
            return null;
        }

        // Bytes are not zero-padded: 0x0A appends "a", and a negative byte such as 0x80 appends
        // "ffffff80".
        for (int i = 21; i >= 12; i--) {
            devId.append(Integer.toHexString(rx_buf[i]));
        }

        return devId.toString();
    }

    /**
     * Queries the connected Cirrus device for its device ID number.
     *
     * @return The device ID as a hex string or null on error.
     */
    public String getDevId() {
        final byte HIP_VERSION_COMMAND = 0x07;
        Log.i(TAG, "getDevId");
        requestPacket.putCommand(HIP_VERSION_COMMAND);
        requestPacket.putIntValue(3);

        if (requestPacket.send(transport) >= 0) {
            // REPLY
            int status = replyPacket.receive(transport, (byte) 36);
            if (status == 0) {
                return parseDevId(replyPacket.getBytes());
            }
        }

        return null;
    }

    /**
     * Returns -1 for a wrong type or ack, otherwise the 32-bit little-endian status from bytes
     * 8-11, where 0 means success.
     */
    private int validateStatus(byte[] rx_buf, boolean write) {
        /* checks
         * 1) rtype = 0x03 1st Byte
         * 2) Validation byte =  	 0xA0 (writes) or 0xA7 (reads)
         * 3) Successful = 0 status code
         */
        int recd = ((rx_buf[1] << 8) & 0x0000FF00) | (rx_buf[0] & 0x000000FF);
        if (recd != 0x00000003) {
            return -1;
        }

        // 0xA0 is the reply byte for a successful write request
        int checkValue;
        if (write) {
            // Byte 4 is sign-extended when compared with an int, so each ack is written in its
            // negative int form: 0xffffffa0 equals (byte) 0xA0.
            checkValue = 0xffffffa0;
        } else {
            checkValue = 0xffffffa7;
        }

        if (rx_buf[4] != checkValue) {
            LogHelper.printError(TAG,"validateStatus: recd response: " + rx_buf[4] + " does " +
                                     "not match response: " + checkValue);
            return -1;
        } else {
            // get status code
            int status;
            // E.g. bytes 8-11 = 01 02 00 00 give status 0x0201 = 513.
            status = (rx_buf[8] & 0xff);
            status |= (rx_buf[9] << 8) & 0xff00;
            status |= (rx_buf[10] << 16) & 0xff0000;
            status |= (rx_buf[11] << 24) & 0xff000000;
            return status;
        }
    }

    private static final byte HIP_LOCK_I2C_MUTEX_COMMAND = 0xC;
    private static final int I2C_MUTEX_PARAMETER = 5;

    /**
     * Locks an I2C mutex on the attached cirrus accessory
     * @param num The parameter sent with the lock command
     * @return True if the mutex was locked
     */
    public boolean lockI2cMutex(int num) {
        // Layout: command 0x0C at byte 4, value 5 at bytes 8-11, then num at bytes 12-15.
        int[] sent_params = {num};
        //field A
        requestPacket.putCommand(HIP_LOCK_I2C_MUTEX_COMMAND);
        //field B
        requestPacket.putIntValue(I2C_MUTEX_PARAMETER);
        //put parameters
        requestPacket.putIntParams(sent_params, sent_params.length, (byte) 12);

        if (requestPacket.send(transport) < 0) {
            LogHelper.printInfo(TAG,"Failed to send I2C lock command");
            return false;
        } else {
            int status = replyPacket.receive(transport,  (byte) 36);
            if (status == 0) {
                status = validateStatus(replyPacket.getBytes(), true);
            }
            if (status != 0) {
                LogHelper.printInfo(TAG,"Failed to lock I2C mutex");
                return false;
            }
            return true;
        }
    }
}
