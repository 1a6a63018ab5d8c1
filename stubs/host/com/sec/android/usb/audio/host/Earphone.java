/*
 * Stand-in for the USB-C earphone (vendor id 1256, product id 41048 or 41015), which these machines
 * lack. It shows the USB interfaces the headset framework looks for (the HVCI interface is the
 * second HID interface, with one IN endpoint) and answers each HVCI request that arrives by
 * SET_REPORT from a state it keeps: a parameterised set changes the state, a primitive read reports
 * what the last write left, and firmware, DSP and chip information, SOTP and the protocol version
 * come from its own fields. Answers and notifications go out as 64-byte input reports, which
 * EarphoneConnection hands to the host's UsbRequests.
 * Asked to reboot to DFU, it goes away and comes back as product id 289 with a DFU interface
 * (class 254, subclass 1) that takes an image by DFU DNLOAD blocks, answers GETSTATUS, and answers
 * the device-id ("DIDR") and erase ("ESRE") commands through UPLOAD; reset (request 7) brings it
 * back as the earphone, running the image it took in. In this stand-in an image's firmware version
 * is the first data word of its first "NRUB" record.
 * Made with mem(), it shows only its MEM interface (audio class, subclass 1): after the identity
 * and unlock handshake, HVCI requests and answers go by vendor control transfers instead.
 * Made with hip(), it is instead a CS47L50 earphone that speaks HIP: 36-byte frames by bulk
 * transfer out and replies as input reports, over a bank of 8-bit registers in pages (page select
 * by writing register 0; a read starts at register 1 after it, or where a one-byte write points).
 * Page 0 register 7 takes commands: 2 toggles ANC mute (register 3 bit 0), 4 ANC on/off (register
 * 4 bit 3), 8 talkthrough (register 4 bit 4), 16 steps the ANC level (register 15, 0..3).
 */
package com.sec.android.usb.audio.host;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Earphone {
    public static final int VENDOR_ID = 1256;
    public static final int PRODUCT_ID = 41048;
    public static final int DFU_PRODUCT_ID = 289;
    static final int DFU_IDLE = 2;
    static final int DFU_DNLOAD_IDLE = 5;

    static final int REPORT_REQUEST = 0x01;
    static final int REPORT_RESPONSE = 0x02;
    static final int REPORT_NOTIFICATION = 0x03;
    static final short STATUS_OK = 1;
    static final short STATUS_ERROR = -1;
    static final int EAR_RIGHT = 1;
    static final int EAR_LEFT = 2;
    static final int PRESET_OBJECT = 39;

    /** Parameterised set ids (opcode 0x2E) and the primitive (opcode 0x2F) each one changes. */
    private static final Map<Integer, Integer> PRIMITIVE_OF_PARAMETER = new HashMap<>();
    /**
     * The A0 firmware's registers the framework reads with memory reads, and the primitive (left
     * ear) each one shows; an odd entry shows the right ear. Register 0x50246188 (off-ear detection
     * fitted) always reads 1, and 0x501E5C58 (playback mode) reads 0: the earphone is in call mode.
     */
    private static final Map<Integer, Integer> PRIMITIVE_OF_REGISTER = new HashMap<>();
    private static final int RIGHT_EAR = 0x10000;

    static {
        PRIMITIVE_OF_REGISTER.put(1344536888, 0x01);           // ANC mute
        PRIMITIVE_OF_REGISTER.put(1344542540, 0x04);           // ANC level preset, 0..3
        PRIMITIVE_OF_REGISTER.put(1344543944, 0x05);           // talkthrough / adaptive sidetone
        PRIMITIVE_OF_REGISTER.put(1343266232, 0x06);           // phone call mode
        PRIMITIVE_OF_REGISTER.put(1343227864, 0x08);           // soundclear bypass
        PRIMITIVE_OF_REGISTER.put(1343433736, 0x106);          // left ear off
        PRIMITIVE_OF_REGISTER.put(1344744456, 0x106 | RIGHT_EAR); // right ear off
    }

    private int register(int address) {
        if (address == 1344538504) {
            return 1;
        }
        Integer primitive = PRIMITIVE_OF_REGISTER.get(address);
        if (primitive == null) {
            return 0;
        }
        return primitive((primitive & ~RIGHT_EAR))[(primitive & RIGHT_EAR) != 0 ? 1 : 0];
    }

    /** Set ids whose payload carries no ear field. */
    private static final Set<Integer> WITHOUT_EAR = new HashSet<>();

    static {
        int[][] pairs = {
                {0x00, 0x01}, // ANC mute
                {0x01, 0x03}, // ANC on/off
                {0x03, 0x04}, // ANC level control
                {0x13, 0x04}, // ANC level
                {0x04, 0x05}, // talkthrough
                {0x16, 0x05}, // hearing augmentation mode (takes a count, then the mode)
                {0x07, 0x06}, // phone call mode
                {0x08, 0x07}, // soundclear NREC
                {0x09, 0x08}, // soundclear bypass
                {0x0a, 0x09}, // soundclear bandwidth
                {0x0b, 0x0a}, // soundclear mic number
                {0x0c, 0x0b}, // adaptive sidetone
                {0x17, 0x0c}, // forced adaptive sidetone
                {0x0d, 0x0d}, // playback dynamic EQ
                {0x0e, 0x0e}, // playback crossfeed
                {0x0f, 0x0f}, // playback bass boost
                {0x10, 0x10}, // playback compressor
                {0x14, 0x12}, // sidetone level
                {0x1D, 0x2a}, // hearing augmentation features
                {0x1F, 0x2c}, // off-ear detector
                {0x21, 0x2e}, // binaural recording
                {0x24, 0x32}, // one-shot force train
        };
        for (int[] pair : pairs) {
            PRIMITIVE_OF_PARAMETER.put(pair[0], pair[1]);
        }
        WITHOUT_EAR.add(0x24);
        WITHOUT_EAR.add(0x26);
        WITHOUT_EAR.add(PRESET_OBJECT);
    }

    private final boolean hip;
    private boolean mem = false;
    private boolean unlocked = false;
    private byte[] memAnswer = null;
    private final Map<Integer, byte[]> pages = new HashMap<>();
    private int page = 0;
    private int pointer = 1;
    private boolean awaitingData = false;
    private final UsbDevice normalDevice;
    private final UsbDevice dfuDevice;
    private boolean dfuMode = false;
    /** Set when the earphone has re-enumerated itself and the host is to show that to the phone. */
    private boolean reenumerating = false;
    private int dfuState = DFU_IDLE;
    private byte[] lastCommand = new byte[0];
    private final java.io.ByteArrayOutputStream image = new java.io.ByteArrayOutputStream();

    /** Left and right values of each primitive, as the last write left them. */
    private final Map<Integer, int[]> primitives = new HashMap<>();
    private final ArrayDeque<byte[]> inputReports = new ArrayDeque<>();
    private final Set<Integer> failingOpcodes = new HashSet<>();
    private final Map<Integer, Integer> requestCounts = new HashMap<>();

    private int romVersion = 0x01020304;
    private int firmwareVersion;
    private boolean sotp = true;
    private boolean asyncMode = false;
    private boolean rebootPending = false;
    private int presetCount = 3;
    private int currentPreset = 1;
    private boolean forceTrainSaved = false;
    private volatile boolean attached = false;

    public Earphone(int productId, int firmwareVersion) {
        this(VENDOR_ID, productId, firmwareVersion);
    }

    public Earphone(int vendorId, int productId, int firmwareVersion) {
        this(vendorId, productId, firmwareVersion, false);
    }

    /** A CS47L50 earphone speaking HIP, with ANC on and dynamic and playback EQ on. */
    public static Earphone hip(int productId) {
        Earphone earphone = new Earphone(VENDOR_ID, productId, 0x01000002, true);
        earphone.registers(0)[1] = 1;
        earphone.registers(0)[4] = 8;
        earphone.registers(0)[13] = 3;
        earphone.registers(1)[2] = 5;
        return earphone;
    }

    /** An earphone reached through its MEM interface alone. */
    public static Earphone mem(int productId) {
        return new Earphone(VENDOR_ID, productId, 0x01000002, false, true);
    }

    private Earphone(int vendorId, int productId, int firmwareVersion, boolean hip) {
        this(vendorId, productId, firmwareVersion, hip, false);
    }

    private Earphone(int vendorId, int productId, int firmwareVersion, boolean hip, boolean mem) {
        this.hip = hip;
        this.mem = mem;
        this.firmwareVersion = firmwareVersion;
        // The DSP's number of ANC effect levels, less one: five levels.
        primitives.put(0x26, new int[] {4, 4});
        this.normalDevice = buildDevice(vendorId, productId, false);
        this.dfuDevice = buildDevice(vendorId, DFU_PRODUCT_ID, true);
    }

    private UsbDevice buildDevice(int vendorId, int productId, boolean dfu) {
        UsbConfiguration configuration = new UsbConfiguration(1, "Earphone", 0x80, 50);
        if (mem && !dfu) {
            UsbInterface memInterface = new UsbInterface(0, 0, "MEM", 1, 1, 0);
            memInterface.setEndpoints(new UsbEndpoint[0]);
            configuration.setInterfaces(new UsbInterface[] {memInterface});
        } else if (hip) {
            UsbInterface hipInterface = new UsbInterface(3, 0, "HIP", 3, 0, 0);
            hipInterface.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x83, 3, 64, 1), new UsbEndpoint(0x03, 3, 64, 1)});
            configuration.setInterfaces(new UsbInterface[] {hipInterface});
        } else if (dfu) {
            UsbInterface dfuInterface = new UsbInterface(0, 0, "DFU", 254, 1, 2);
            dfuInterface.setEndpoints(new UsbEndpoint[0]);
            configuration.setInterfaces(new UsbInterface[] {dfuInterface});
        } else {
            UsbEndpoint buttons = new UsbEndpoint(0x81, 3, 16, 1);
            UsbEndpoint hvci = new UsbEndpoint(0x82, 3, 64, 1);
            UsbInterface audio = new UsbInterface(0, 0, "Audio", 1, 1, 0);
            audio.setEndpoints(new UsbEndpoint[0]);
            UsbInterface buttonsInterface = new UsbInterface(3, 0, "Buttons", 3, 0, 0);
            buttonsInterface.setEndpoints(new UsbEndpoint[] {buttons});
            UsbInterface hvciInterface = new UsbInterface(4, 0, "HVCI", 3, 0, 0);
            hvciInterface.setEndpoints(new UsbEndpoint[] {hvci});
            configuration.setInterfaces(new UsbInterface[] {audio, buttonsInterface, hvciInterface});
        }
        final String serial = "EP" + Integer.toHexString(productId) + "0001";
        return new UsbDevice.Builder("/dev/bus/usb/001/" + productId, vendorId, productId, 0, 0, 0,
                "Earphone maker", "USB-C Earphone", "1.0", new UsbConfiguration[] {configuration}, serial,
                true, true, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    /** The device as the phone sees it now: the earphone, or its DFU mode. */
    public synchronized UsbDevice getDevice() {
        return dfuMode ? dfuDevice : normalDevice;
    }

    public synchronized boolean isInDfuMode() {
        return dfuMode;
    }

    /**
     * Whether the earphone has rebooted into the other mode since last asked: the host then shows
     * the phone the old device leaving and the new one arriving.
     */
    synchronized UsbDevice takeReenumeration() {
        if (!reenumerating) {
            return null;
        }
        reenumerating = false;
        return dfuMode ? normalDevice : dfuDevice;
    }

    private void reboot(boolean toDfu) {
        dfuMode = toDfu;
        dfuState = DFU_IDLE;
        image.reset();
        inputReports.clear();
        reenumerating = true;
        notifyAll();
    }

    public boolean isAttached() {
        return attached;
    }

    synchronized void setAttached(boolean attached) {
        this.attached = attached;
        if (!attached) {
            inputReports.clear();
        }
        notifyAll();
    }

    /** The ROM word in the firmware information; 0xAE4AE4E7 makes the framework use its mode A0. */
    public synchronized void setRomVersion(int romVersion) {
        this.romVersion = romVersion;
    }

    public synchronized int getFirmwareVersion() {
        return firmwareVersion;
    }

    public synchronized void setSotpSupported(boolean sotp) {
        this.sotp = sotp;
    }

    /** Whether a custom force train is saved on the earphone, as a past training left it. */
    public synchronized void setForceTrainSaved(boolean saved) {
        forceTrainSaved = saved;
    }

    public synchronized boolean isForceTrainSaved() {
        return forceTrainSaved;
    }

    /** Requests with this opcode are answered with an error status from now on. */
    public synchronized void failOpcode(int opcode) {
        failingOpcodes.add(opcode);
    }

    /** Both ears' values of a primitive, as a read would report them. */
    public synchronized int[] primitive(int primitiveId) {
        int[] values = primitives.get(primitiveId);
        return values == null ? new int[2] : values.clone();
    }

    /** Changes a primitive from the earphone's side, as its own buttons or sensors would. */
    public synchronized void changePrimitive(int primitiveId, int left, int right) {
        primitives.put(primitiveId, new int[] {left, right});
    }

    /**
     * Sends a notification (opcode 0x10, or 0x13 for a custom action) with the given parameter,
     * while the host has asynchronous notifications on; returns whether it went out.
     */
    public synchronized boolean sendNotification(int opcode, int parameter) {
        if (asyncMode && attached) {
            queue(report(REPORT_NOTIFICATION, opcode, parameter, STATUS_OK, new byte[0]));
        }
        return asyncMode && attached;
    }

    /** The next input report, or null when none is waiting. */
    synchronized byte[] takeInputReport() {
        byte[] report = inputReports.poll();
        if (rebootPending && inputReports.isEmpty()) {
            rebootPending = false;
            reboot(true);
        }
        return report;
    }

    /**
     * The MEM interface's vendor requests: identity (value 0x4944), unlock (0x554C), and, once
     * unlocked, an HVCI request written (0x4843, request 5) and its answer read (request 133).
     */
    private int memTransfer(int requestType, int request, int value, byte[] buffer, int offset, int length) {
        boolean read = requestType == 0xA1 && request == 133;
        boolean write = requestType == 0x21 && request == 5;
        if (read && value == 0x4944) {
            System.arraycopy("EJVTDMDG".getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0, buffer, offset, 8);
            return 8;
        }
        if (write && value == 0x554C) {
            unlocked = new String(buffer, offset, 8, java.nio.charset.StandardCharsets.US_ASCII).equals("HMEMUNLK");
            return length;
        }
        if (read && value == 0x554C && unlocked) {
            System.arraycopy("HMEMUNLK".getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0, buffer, offset, 8);
            return 8;
        }
        if (write && value == 0x4843 && unlocked && length >= 8) {
            ByteBuffer in = ByteBuffer.wrap(buffer, offset, length).order(ByteOrder.LITTLE_ENDIAN);
            in.get();
            int opcode = in.get() & 0xFF;
            int parameter = in.getShort() & 0xFFFF;
            memAnswer = answer(opcode, parameter, ByteBuffer.wrap(buffer, offset + 8, length - 8).order(ByteOrder.LITTLE_ENDIAN));
            return length;
        }
        if (read && value == 0x4843 && memAnswer != null) {
            int size = Math.min(length, memAnswer.length);
            System.arraycopy(memAnswer, 0, buffer, offset, size);
            memAnswer = null;
            return size;
        }
        return -1;
    }

    /** A page of the HIP earphone's registers. */
    public synchronized byte[] registers(int page) {
        byte[] registers = pages.get(page);
        if (registers == null) {
            registers = new byte[256];
            pages.put(page, registers);
        }
        return registers;
    }

    /** A HIP frame from the host by bulk transfer; every frame is answered with input reports. */
    synchronized int bulkTransfer(UsbDevice device, byte[] buffer, int offset, int length) {
        if (!attached || !hip || device != getDevice() || length < 4) {
            return -1;
        }
        ByteBuffer in = ByteBuffer.wrap(buffer, offset, length).order(ByteOrder.LITTLE_ENDIAN);
        int type = in.getShort(offset) & 0xFFFF;
        if (type == 0x02 && awaitingData) { // the data of a block write
            awaitingData = false;
            int size = in.getShort(offset + 2) & 0xFFFF;
            writeBlock(java.util.Arrays.copyOfRange(buffer, offset + 4, offset + 4 + size));
            queue(hipReply(0xA0, 0));
            return length;
        }
        int command = buffer[offset + 4];
        int argument = length >= 12 ? in.getInt(offset + 8) : 0;
        switch (command) {
            case 0x07: { // properties: 1 HIP version, 2 firmware version, 3 device id
                byte[] reply = hipReply(0xA7, 0);
                if (argument == 3) {
                    for (int i = 12; i <= 21; i++) {
                        reply[i] = (byte) (i - 10);
                    }
                } else {
                    reply[15] = (byte) (argument == 1 ? 'H' : 'F');
                    reply[14] = 1;
                    reply[13] = (byte) (argument == 1 ? 0 : 2);
                    reply[12] = (byte) (argument == 1 ? 3 : 4);
                }
                queue(reply);
                break;
            }
            case 0x0C: // the I2C lock
                queue(hipReply(0xA0, 0));
                break;
            case 0x04: // block write: its data follows
                awaitingData = true;
                queue(hipReply(0xA0, 0));
                break;
            case 0x03: { // block read from the pointer, in chunks of up to 32 bytes
                int size = length >= 16 ? in.getInt(offset + 12) : 0;
                queue(hipReply(0xA3, 0));
                byte[] registers = registers(page);
                for (int done = 0; done < size; done += 32) {
                    int chunk = Math.min(32, size - done);
                    ByteBuffer data = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
                    data.putShort((short) 0x04).putShort((short) chunk);
                    for (int i = 0; i < chunk; i++) {
                        data.put(registers[(pointer + done + i) & 0xFF]);
                    }
                    queue(data.array());
                }
                queue(hipReply(0xA0, 0));
                break;
            }
            default:
                queue(hipReply(0xFF, -1));
        }
        return length;
    }

    private void writeBlock(byte[] data) {
        if (data.length == 1) {
            pointer = data[0] & 0xFF;
        } else if (data[0] == 0) {
            page = data[1] & 0xFF;
            pointer = 1;
        } else if (page == 0 && data[0] == 7) {
            byte[] registers = registers(0);
            switch (data[1]) {
                case 2: registers[3] ^= 1; break;
                case 4: registers[4] ^= 8; break;
                case 8: registers[4] ^= 0x10; break;
                case 16: registers[15] = (byte) ((registers[15] + 1) & 3); break;
                default: break;
            }
        } else if (page != 0xBD) {
            byte[] registers = registers(page);
            for (int i = 1; i < data.length; i++) {
                registers[((data[0] & 0xFF) + i - 1) & 0xFF] = data[i];
            }
        }
    }

    private static byte[] hipReply(int ack, int status) {
        ByteBuffer reply = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
        reply.putShort((short) 0x03).putShort((short) 8).put((byte) ack);
        reply.putInt(8, status);
        return reply.array();
    }

    /** DFU class requests: DNLOAD 1, UPLOAD 2, GETSTATUS 3, and 7 to leave DFU mode. */
    private int dfuTransfer(int requestType, int request, byte[] buffer, int offset, int length) {
        switch (request) {
            case 1: // DNLOAD: a block, then an empty one that ends it
                if (length > 0) {
                    lastCommand = java.util.Arrays.copyOfRange(buffer, offset, offset + length);
                    if (length >= 8 && (tag(lastCommand, "HSAB") || tag(lastCommand, "NRUB"))) {
                        image.write(lastCommand, 0, length);
                    }
                    dfuState = DFU_DNLOAD_IDLE;
                } else {
                    dfuState = DFU_IDLE;
                }
                return length;
            case 2: { // UPLOAD: the answer to the last command
                ByteBuffer out = ByteBuffer.wrap(buffer, offset, length).order(ByteOrder.LITTLE_ENDIAN);
                if (tag(lastCommand, "DIDR")) {
                    out.put("didr".getBytes()).putInt(0x47A60 << 4 | 0x2).putInt(sotp ? 0x80000000 : 0);
                    return 12;
                }
                if (tag(lastCommand, "ESRE")) {
                    out.put("esre".getBytes());
                    return 4;
                }
                return 0;
            }
            case 3: // GETSTATUS: status OK, state in byte 4
                if (length >= 6) {
                    java.util.Arrays.fill(buffer, offset, offset + 6, (byte) 0);
                    buffer[offset + 4] = (byte) dfuState;
                }
                return 6;
            case 7: // back to the earphone, running the new image
                Integer version = imageVersion(image.toByteArray());
                if (version != null) {
                    firmwareVersion = version;
                }
                reboot(false);
                return 0;
            default:
                return -1;
        }
    }

    private static boolean tag(byte[] bytes, String tag) {
        return bytes.length >= 4 && new String(bytes, 0, 4, java.nio.charset.StandardCharsets.US_ASCII).equals(tag);
    }

    /** The first data word of the image's first NRUB record, or null. */
    static Integer imageVersion(byte[] image) {
        ByteBuffer in = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN);
        while (in.remaining() >= 8) {
            byte[] tag = new byte[4];
            in.get(tag);
            int words = in.getInt();
            if (tag(tag, "NRUB") && words > 0 && in.remaining() >= 4) {
                return in.getInt(in.position());
            }
            in.position(Math.min(in.limit(), in.position() + words * 4));
        }
        return null;
    }

    synchronized boolean hasInputReport() {
        return !inputReports.isEmpty();
    }

    private void queue(byte[] report) {
        inputReports.add(report);
        notifyAll();
    }

    /**
     * A control transfer from the host: a SET_REPORT carrying an HVCI request is answered; an
     * acknowledgement of a notification needs no answer. Returns the bytes taken, or -1 once the
     * earphone is gone.
     */
    synchronized int controlTransfer(UsbDevice device, int requestType, int request, int value, byte[] buffer, int offset, int length) {
        if (!attached || device != getDevice()) {
            return -1;
        }
        if (dfuMode) {
            return dfuTransfer(requestType, request, buffer, offset, length);
        }
        if (mem) {
            return memTransfer(requestType, request, value, buffer, offset, length);
        }
        if (requestType == 0x21 && request == 9 && value == 0x0201 && length >= 8) {
            ByteBuffer in = ByteBuffer.wrap(buffer, offset, length).order(ByteOrder.LITTLE_ENDIAN);
            int reportId = in.get() & 0xFF;
            int opcode = in.get() & 0xFF;
            int parameter = in.getShort() & 0xFFFF;
            in.getShort();
            int size = in.getShort();
            byte[] payload = new byte[size];
            in.get(payload);
            if (reportId == REPORT_REQUEST) {
                queue(answer(opcode, parameter, ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)));
            }
        }
        return length;
    }

    /** How many requests with this opcode have arrived. */
    public synchronized int requestCount(int opcode) {
        Integer count = requestCounts.get(opcode);
        return count == null ? 0 : count;
    }

    private byte[] answer(int opcode, int parameter, ByteBuffer payload) {
        Integer count = requestCounts.get(opcode);
        requestCounts.put(opcode, count == null ? 1 : count + 1);
        if (failingOpcodes.contains(opcode)) {
            return report(REPORT_RESPONSE, opcode, parameter, STATUS_ERROR, new byte[0]);
        }
        switch (opcode) {
            case 0x00: // protocol version, in the parameter
                return report(REPORT_RESPONSE, opcode, 0x0102, STATUS_OK, new byte[0]);
            case 0x02: // reboot to DFU, once the answer has gone out
                if (parameter != 0x434C) {
                    return report(REPORT_RESPONSE, opcode, parameter, STATUS_ERROR, new byte[0]);
                }
                rebootPending = true;
                return report(REPORT_RESPONSE, opcode, parameter, STATUS_OK, new byte[0]);
            case 0x03: // chip info: part number above a 4-bit silicon revision
                return ok(opcode, parameter, ints(0x47A60 << 4 | 0x2));
            case 0x04: // SOTP: bit 31
                return ok(opcode, parameter, ints(sotp ? 0x80000000 : 0));
            case 0x07: // firmware info; entry 8 is the firmware version
                return ok(opcode, parameter, ints(romVersion, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, firmwareVersion, 0x5A5A));
            case 0x1D: // DSP info, left then right
                return ok(opcode, parameter, ints(0x21, 1, 0xC0DE, 1, 2, 3, 0x21, 1, 0xC0DE, 1, 2, 3));
            case 0x21: { // memory read: the address and size echoed, then the words from there
                int address = payload.getInt();
                int size = payload.getInt();
                ByteBuffer out = ByteBuffer.allocate(8 + size).order(ByteOrder.LITTLE_ENDIAN);
                out.putInt(address).putInt(size);
                for (int word = 0; word < size / 4; word++) {
                    out.putInt(register(address + word * 4));
                }
                return ok(opcode, parameter, out.array());
            }
            case 0x2E:
                return parameterised(opcode, parameter, payload);
            case 0x2F: { // primitive read
                int[] values = primitive(payload.getInt());
                return ok(opcode, parameter, ints(values[0], values[1]));
            }
            case 0x34: // async notifications on (1) or off (2)
                asyncMode = parameter == 1;
                return ok(opcode, parameter, new byte[0]);
            default:
                return report(REPORT_RESPONSE, opcode, parameter, STATUS_ERROR, new byte[0]);
        }
    }

    private byte[] parameterised(int opcode, int parameter, ByteBuffer payload) {
        int id = payload.getInt();
        if (id == PRESET_OBJECT) {
            int preset = payload.getInt();
            if (preset == 0) {
                return ok(opcode, parameter, ints(currentPreset, presetCount, forceTrainSaved ? 1 : 0));
            }
            currentPreset = preset;
            return ok(opcode, parameter, new byte[0]);
        }
        if (id == 0x26) { // forget the saved force train
            forceTrainSaved = false;
            return ok(opcode, parameter, new byte[0]);
        }
        int ear = WITHOUT_EAR.contains(id) ? 0x7fffffff : payload.getInt();
        if (id == 0x16) {
            payload.getInt(); // argument count
        }
        Integer primitiveId = PRIMITIVE_OF_PARAMETER.get(id);
        if (primitiveId == null) {
            return ok(opcode, parameter, new byte[0]);
        }
        int value = payload.remaining() >= 4 ? payload.getInt() : 0;
        int[] values = primitive(primitiveId);
        if (ear != EAR_RIGHT) {
            values[0] = value;
        }
        if (ear != EAR_LEFT) {
            values[1] = value;
        }
        primitives.put(primitiveId, values);
        if (id == 0x24 && value == 1) {
            forceTrainSaved = true;
        }
        return ok(opcode, parameter, new byte[0]);
    }

    private static byte[] ok(int opcode, int parameter, byte[] payload) {
        return report(REPORT_RESPONSE, opcode, parameter, STATUS_OK, payload);
    }

    static byte[] report(int reportId, int opcode, int parameter, short status, byte[] payload) {
        ByteBuffer out = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) reportId).put((byte) opcode).putShort((short) parameter).putShort(status)
                .putShort((short) payload.length).put(payload);
        return out.array();
    }

    static byte[] ints(int... values) {
        ByteBuffer out = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) {
            out.putInt(value);
        }
        return out.array();
    }
}
