/*
 * Controls headset DSP features by sending request packets over a HID interface. open() claims the
 * second interface of class 3, subclass 0 that has a single IN endpoint. It then builds an
 * HvciPacketHandler around that interface with 64-byte packets, a 1000 ms timeout and the caller's
 * callback; a non-null handler marks the protocol as open. Each feature method builds an
 * HvciCommand. The private runCommand sends that command's packet through the handler and hands
 * the reply to the command's execute. runVoid and the defaulting runCommand turn errors into a log
 * line plus false or a fixed default. readRequestData and sendRequest skip the command classes and
 * send raw requests, used for the SOTP check and the reboot to DFU.
 */
package com.cyravik.headsetframework.protocol;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.cyravik.headsetframework.dispatch.LogHelper;
import com.cyravik.headsetframework.driver.FrameworkSession;
import com.cyravik.headsetframework.hvci.AsyncModeCommand;
import com.cyravik.headsetframework.hvci.ChipInfoCommand;
import com.cyravik.headsetframework.hvci.ChipInfoCommand.ChipInfo;
import com.cyravik.headsetframework.hvci.DspInfoCommand;
import com.cyravik.headsetframework.hvci.DspInfoCommand.DspInfoKey;
import com.cyravik.headsetframework.hvci.DspPresetSelectCommand;
import com.cyravik.headsetframework.hvci.DspPresetSelectCommand.PresetInfo;
import com.cyravik.headsetframework.hvci.EarSelection;
import com.cyravik.headsetframework.hvci.FwInfoCommand;
import com.cyravik.headsetframework.hvci.FwInfoCommand.FwInfoKey;
import com.cyravik.headsetframework.hvci.HvciCommand;
import com.cyravik.headsetframework.hvci.HvciException;
import com.cyravik.headsetframework.hvci.HvciInPacket;
import com.cyravik.headsetframework.hvci.HvciMemoryReadCommand;
import com.cyravik.headsetframework.hvci.HvciNotificationHandler;
import com.cyravik.headsetframework.hvci.HvciPacketHandler;
import com.cyravik.headsetframework.hvci.HvciReadPrimitiveStatusCommand;
import com.cyravik.headsetframework.hvci.HvciReadPrimitiveStatusCommand.PrimitiveId;
import com.cyravik.headsetframework.hvci.HvciReadPrimitiveStatusCommand.PrimitiveStatus;
import com.cyravik.headsetframework.hvci.HvciRequestPacket;
import com.cyravik.headsetframework.hvci.OversightDspReadCommand;
import com.cyravik.headsetframework.hvci.ParameterizedCommand;
import com.cyravik.headsetframework.hvci.ToggleState;
import com.cyravik.headsetframework.hvci.VersionCommand;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;

public class HvciProtocol extends UsbProtocol {
	/**
	 * Handed to the packet handler when open() builds it; this class never runs it directly.
	 */
	private final Runnable callback;
	private UsbInterface hvciInterface;
	/**
	 * Set together with inEndpoint by find2ndHidInterface, and passed to the packet handler.
	 */
	private int interfaceId;
	private HvciPacketHandler packetHandler;
	private UsbEndpoint inEndpoint;

	public HvciProtocol(FrameworkSession usbConnection, final UsbDevice device, final Runnable callback) {
		super(usbConnection, "ProtocolHvci", device);
		this.callback = callback;
	}

	public boolean open() {
		if (openConnection() == null) {
			return false;
		}

		if (!find2ndHidInterface()) {
			closeConnection();
			return false;
		}

		if (!claimInterface(hvciInterface)) {
			closeConnection();
			return false;
		}

		final int maxPacketSize = 64;
		final int timeoutMs = 1000;
		// Created only after the interface is claimed, so isInitialized stays false after any
		// earlier failure.
		packetHandler = new HvciPacketHandler(callback, connection2, interfaceId, inEndpoint, maxPacketSize, timeoutMs);
		return true;
	}

	public boolean isInitialized() {
		return packetHandler != null;
	}

	/**
	 * The handler is reset and dropped before the interface is released and the connection closed.
	 * After that, commands fall back to their defaults and runVoid returns false.
	 */
	public void close() {
		if (packetHandler != null) {
			packetHandler.reset();
			packetHandler = null;
		}
		releaseInterface(hvciInterface);
		hvciInterface = null;
		closeConnection();
	}

	/**
	 * Before open() or after close(), this returns a snapshot of two new empty sets instead of
	 * asking a handler.
	 */
	public HvciNotificationHandler.Snapshot readNotifications() {
		if (packetHandler == null) {
			return new HvciNotificationHandler.Snapshot(new HashSet<>(), new HashSet<>());
		}
		return packetHandler.drainNotifications();
	}

	public String readVersion() {
		return runCommand(new VersionCommand(), null);
	}

	/**
	 * Returns defaultValue on any HvciException or interrupt. A null or empty default therefore
	 * also stands for failure, as with null from readVersion or an empty array from readRegisters.
	 */
	private <T> T runCommand(final HvciCommand<T> command, final T defaultValue) {
		try {
			return runCommand(command);
		} catch(HvciException e) {
			LogHelper.printError(tag, e.getLocalizedMessage());
			return defaultValue;
		} catch (InterruptedException e) {
			LogHelper.printError(tag, e.getLocalizedMessage());
			// Restore the interrupted flag, as we're handling the exception.
			Thread.currentThread().interrupt();
			return defaultValue;
		}
	}

	/**
	 * The handler sends the command's packet, and the reply goes to that same command's execute,
	 * which builds the typed result. Without a handler this throws instead of sending.
	 */
	private <T> T runCommand(final HvciCommand<T> command) throws HvciException, InterruptedException {
		if (packetHandler != null) {
			return command.execute(packetHandler.send(command.getPacket()));
		} else {
			throw new HvciException("mHvciPacketHandler was not initialised");
		}
	}

	/**
	 * Used for commands with no result value. It returns true only if sending and execute both
	 * finish without an exception.
	 */
	private boolean runVoid(final HvciCommand<Void> command) {
		try {
			runCommand(command);
			return true;
		} catch(HvciException e) {
			LogHelper.printError(tag, e.getLocalizedMessage());
			return false;
		} catch(InterruptedException e) {
			LogHelper.printError(tag, e.getLocalizedMessage());
			// Restore the interrupted flag, as we're handling the exception.
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/**
	 * Like most setters below, this ignores runVoid's result, so a failure shows only in the log.
	 * Among the runVoid callers, startForceTrain is the only one that returns the result.
	 */
	public void setPhoneCallMode(final ToggleState toggleState, final EarSelection earSelection) {
		LogHelper.printInfo(tag, "setPhoneCallModeStartEnd");
		runVoid(ParameterizedCommand.phoneCallModeStartEnd(toggleState, earSelection));
	}

	public void setSoundclearBypass(final ToggleState toggleState, final EarSelection earSelection) {
		LogHelper.printInfo(tag, "setScvBypass");
		runVoid(ParameterizedCommand.scvBypass(toggleState, earSelection));
	}

	public boolean startForceTrain(final int level, final int min, final int max, final EarSelection earSelection) {
		LogHelper.printInfo(tag, "startForceTrain");
		return runVoid(ParameterizedCommand.forceTrain(level, min,max, earSelection));
	}

	public void setAncMute(final ToggleState toggleState, final EarSelection earSelection) {
		LogHelper.printInfo(tag, "setAncMute");
		runVoid(ParameterizedCommand.ancMute(toggleState, earSelection));
	}

	public int[] readRegisters(final int basePage, final int length) {
		LogHelper.printInfo(tag, "readMemory");
		// An empty array, not null, signals failure here, while readStatus below yields null.
		return runCommand(new HvciMemoryReadCommand(basePage, length), new int[0]);
	}

	public int[] readStatus(final long requestedMask, final int lengthBytes) {
		LogHelper.printInfo(tag, "readOversightDspRegisters");
		return runCommand(new OversightDspReadCommand(requestedMask, lengthBytes), null);
	}

	public PresetInfo dspPresetSelect(final int newFilterPresetId) {
		LogHelper.printInfo(tag, "dspFixedFilterPresetSelect");
		return runCommand(new DspPresetSelectCommand(newFilterPresetId), null);
	}

	public void setAncLevel(final int level, final EarSelection earSelection) {
		LogHelper.printInfo(tag, "setAncLevel");
		runVoid(ParameterizedCommand.setAncLevel(level, earSelection));
	}

	public void writeToggle(final ToggleState toggleState, final EarSelection earSelection) {
		LogHelper.printInfo(tag, "set HaEnabled");
		runVoid(ParameterizedCommand.haEnabled(toggleState, earSelection));
	}

	public void writeTalkthrough(final ToggleState toggleState, final EarSelection earSelection) {
		LogHelper.printInfo(tag, "setHaTalkthrough");
		runVoid(ParameterizedCommand.haTalkthroughEnable(toggleState, earSelection));
	}

	public void writeValue(final int mode, final EarSelection earSelection) {
		LogHelper.printInfo(tag, "setHaMode");
		runVoid(ParameterizedCommand.setHaMode(mode, earSelection));
	}

	public void setAdaptiveSidetone(final ToggleState toggleState, final EarSelection earSelection) {
		LogHelper.printInfo(tag, "setAstEnabled");
		runVoid(ParameterizedCommand.adaptiveSidetoneEnable(toggleState, earSelection));
	}

	public void setForceAdaptiveSidetone(final ToggleState toggleState, final EarSelection earSelection) {
		LogHelper.printInfo(tag, "SetForceAstEnabled");
		runVoid(ParameterizedCommand.forceAdaptiveSidetone(toggleState, earSelection));
	}

	public void setBinauralRecording(final ToggleState toggleState, final EarSelection earSelection) {
		LogHelper.printInfo(tag, "setBinauralRecordingEnabled");
		runVoid(ParameterizedCommand.binauralRecordingEnable(toggleState, earSelection));
	}

	public void writeOneShotForceTrain(final ToggleState toggleState) {
		LogHelper.printInfo(tag, "setOneShotForceTrainEnabled");
		runVoid(ParameterizedCommand.oneShotForceTrain(toggleState));
	}

	public void writeEnabled(final ToggleState toggleState, final EarSelection earSelection) {
		LogHelper.printInfo(tag, "setOffEarDetectEnabled");
		runVoid(ParameterizedCommand.offEarDetectEnable(toggleState, earSelection));
	}

	public void clearSavedForceTrain() {
		LogHelper.printInfo(tag, "requestForceTrainFilterReset");
		runVoid(ParameterizedCommand.forceTrainFilterReset());
	}

	public void setAsyncNotificationsEnabled(final boolean enable) {
		LogHelper.printInfo(tag, "setAsyncMode");
		runVoid(new AsyncModeCommand(enable));
	}

	/**
	 * On failure both channels read 0, so isPrimitiveEnabled reports false and readPrimitive
	 * returns 0.
	 */
	public PrimitiveStatus readPrimitiveStatus(final PrimitiveId id) {
		LogHelper.printInfo(tag, "readDspStatus " + id);
		return runCommand(new HvciReadPrimitiveStatusCommand(id), new PrimitiveStatus(0, 0));
	}

	/**
	 * A channel counts as enabled only when it reads exactly 1, and either channel is enough.
	 * Channels that differ are logged but still give true.
	 */
	public boolean isPrimitiveEnabled(final PrimitiveId id) {
		PrimitiveStatus status = readPrimitiveStatus(id);
		int left = status.getLeftChannel();
		int right = status.getRightChannel();
		boolean leftBool = left == 1;
		boolean rightBool = right == 1;
		if(leftBool != rightBool) {
			LogHelper.printError(tag, "readDspTrueIfEitherAreTrue, left=" + leftBool + " right=" + rightBool);
		}
		return leftBool || rightBool;
	}

	/**
	 * Returns the lower channel value. For example, left 3 and right 5 give 3 and log the
	 * mismatch.
	 */
	public int readPrimitive(final PrimitiveId id) {
		PrimitiveStatus status = readPrimitiveStatus(id);
		int left = status.getLeftChannel();
		int right = status.getRightChannel();
		if(left != right) {
			LogHelper.printError(tag, "readDspMinValueLogErrorIfNotEqual, left=" + left + " right=" + right);
		}
		return Math.min(left, right);
	}

	/**
	 * A failure yields an empty EnumMap, so missing keys rather than null mark a failed read.
	 * getFirmwareInfo does the same.
	 */
	public Map<DspInfoKey, Integer> readDspInfo() {
		return runCommand(new DspInfoCommand(), new EnumMap<DspInfoKey, Integer>(DspInfoKey.class));
	}

	public Map<FwInfoKey, Integer> getFirmwareInfo() {
		return runCommand(new FwInfoCommand(), new EnumMap<FwInfoKey, Integer>(FwInfoKey.class));
	}

	public ChipInfo getChipInfo() {
		return runCommand(new ChipInfoCommand(), new ChipInfo(0, 0));
	}

	/**
	 * Sends the request with parameter 0 and returns the reply payload, or null when sendRequest
	 * failed.
	 */
	private byte[] readRequestData(final byte requestId) {
		final String name = String.format("Request data command 0x%X", requestId);
		LogHelper.printInfo(tag, name);
		HvciInPacket packet = sendRequest(name, requestId, (short) 0);
		return packet == null ? null : packet.getPayload();
	}

	/**
	 * Builds a raw request packet, sends it and passes the reply to HvciCommand.checkResponse. A
	 * missing handler, an interrupt, or any HvciException from sending or checking all come back
	 * as null.
	 */
	private HvciInPacket sendRequest(final String name, final byte id, final short parameter) {
		try {
			if (packetHandler == null) {
				return null;
			}
			final HvciRequestPacket packet = HvciRequestPacket.build(id, parameter);
			final HvciInPacket response = packetHandler.send(packet);
			HvciCommand.checkResponse(response, name, id, parameter, id != 0);
			return response;
		} catch (HvciException exception) {
			LogHelper.printError(tag, exception.getLocalizedMessage());
			return null;
		} catch (InterruptedException exception) {
			LogHelper.printError(tag, exception.getLocalizedMessage());
			// Restore the interrupted flag, as we're handling the exception.
			Thread.currentThread().interrupt();
			return null;
		}
	}

	public boolean isSotpSupported() {
		final long TRIM_PRESENT_MASK = 0x80000000L;
		final int TRIM_PRESENT_SHIFT = 31;
		final byte REQUEST_COMMAND = 0x4;

		LogHelper.printInfo(tag, "Check if SOTP is present");
		// Request 4's payload must hold at least four bytes, or the indexing below throws.
		final byte[] data = readRequestData(REQUEST_COMMAND);
		if (data == null) {
			return false;
		}

		// Assembles bytes 0 to 3 in little-endian order. The int mask used for byte 3 is negative
		// and widens with its upper 32 bits set, so val can carry high bits. The long mask below
		// keeps only bit 31, the top bit of data[3]: a data[3] of (byte) 0x80 gives 1, and 0x7F
		// gives 0.
		long val = 0x000000ffL & ((long) data[0]);
		val |= 0x0000ff00 & (((long) data[1]) << 8);
		val |= 0x00ff0000 & (((long) data[2]) << 16);
		val |= 0xff000000 & (((long) data[3]) << 24);

		long isPresent = (val & TRIM_PRESENT_MASK) >> TRIM_PRESENT_SHIFT;
		return isPresent == 1;
	}

	public boolean rebootToDfu() {
		LogHelper.printInfo(tag, "performRebootToDfuMode");

		final short REBOOT_TO_DFU = (short)0x434C;
		final byte REBOOT_COMMAND = 0x2;

		// Sends request 2 with parameter 0x434C. True means sendRequest got a reply that passed
		// checkResponse.
		return sendRequest("performRebootToDfuMode", REBOOT_COMMAND, REBOOT_TO_DFU) != null;
	}

	/**
	 * Skips the first class-3, subclass-0 interface whatever its endpoints are. Among later
	 * matches, one with more than one endpoint is passed over, but the first with exactly one
	 * decides. That interface's IN endpoint is used, and if its only endpoint is OUT the search
	 * stops with false. For example, if the matches have 2, then 2, then 1 endpoints, the third is
	 * chosen.
	 */
	private boolean find2ndHidInterface() {
		LogHelper.printInfo(tag, "get2ndHIDInterface");

		final int SKIP_ONCE = 1;
		int skip = 0;

		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface hidInterface = device.getInterface(i);
			if (3 == hidInterface.getInterfaceClass()
					&& hidInterface.getInterfaceSubclass() == 0) {

				if (skip == 0) {
					skip += SKIP_ONCE;
				} else if (hasSingleEndpoint(hidInterface)) {
					inEndpoint = findEndpoint(hidInterface, UsbConstants.USB_DIR_IN);

					if(inEndpoint != null) {
						interfaceId = hidInterface.getId();
						LogHelper.info(tag, "getInterface: Found 2nd HID Interface, index %d", interfaceId);
						hvciInterface = hidInterface;
						return true;
					} else {
						LogHelper.printInfo(tag, "getInterface: No 2nd HID interface");
						return false;
					}
				}
			}
		}

		LogHelper.printInfo(tag, "getInterface: No interface found");
		return false;
	}

	/**
	 * Returns the first endpoint whose direction equals the second argument, or null when none
	 * matches or there is no interface.
	 */
	private UsbEndpoint findEndpoint(UsbInterface hidInterfaceToUse, final int interruptInEndpoint) {
		LogHelper.printInfo(tag, "getEP: dir = " + interruptInEndpoint);
		if(hidInterfaceToUse != null) {
			for (int i = 0; i < hidInterfaceToUse.getEndpointCount(); i++) {
				UsbEndpoint endpoint = hidInterfaceToUse.getEndpoint(i);
				if (endpoint.getDirection() == interruptInEndpoint) {
					return endpoint;
				}
			}
			LogHelper.printInfo(tag, "getEP: No matching EP found");
			return null;
		}
		LogHelper.printInfo(tag, "getEP: No interface");
		return null;
	}

	private boolean hasSingleEndpoint(UsbInterface usbInterface) {
		return usbInterface != null && usbInterface.getEndpointCount() == 1;
	}

	public String getProtocolName() {
		return "HVCI";
	}
}
