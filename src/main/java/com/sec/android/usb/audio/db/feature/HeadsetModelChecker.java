/*
 * Answers whether a headset model or attached USB device belongs to a supported family, with the
 * non-BQ models gated by two build flags in Const.
 */
package com.sec.android.usb.audio.db.feature;

import android.hardware.usb.UsbDevice;

import com.sec.android.usb.audio.util.Const;

public class HeadsetModelChecker {

	public static boolean isHeadsetSupported(HeadsetModel headsetModel) {
		boolean isSupported = false;

		if (headsetModel == HeadsetModel.EARPHONE_BQ ||
				headsetModel == HeadsetModel.EARPHONE_BQ_BEFORE ||
				headsetModel == HeadsetModel.EARPHONE_BQ_DFU) {
			isSupported = true;
		}

		// BES and Synaptics models count only when both Const flags are true; TEST1, TEST2 and
		// UNKNOWN_DEVICE always return false.
		if (Const.SUPPORT_FEATURE_SYNAPTICS
				&& Const.SUPPORT_FEATURE_BES_FMR) {
			if (headsetModel == HeadsetModel.EARPHONE_BES_FMR ||
					headsetModel == HeadsetModel.EARPHONE_BES_FMR_OLD ||
					headsetModel == HeadsetModel.EARPHONE_BES_SYNAPTICS) {
				isSupported = true;
			}
		}

		return isSupported;
	}

	public static boolean isDfuMode(UsbDevice usbDevice) {
		// Matches on product ID alone, so a device reporting EARPHONE_BQ_TEST2's ID also counts as
		// DFU; a null device throws NullPointerException.
		return usbDevice.getProductId() == HeadsetModel.EARPHONE_BQ_DFU.getNumber();
	}

	public static boolean isBQHeadsetSupported(HeadsetModel headsetModel) {
		if (headsetModel == HeadsetModel.EARPHONE_BQ ||
				headsetModel == HeadsetModel.EARPHONE_BQ_BEFORE ||
				headsetModel == HeadsetModel.EARPHONE_BQ_DFU) {
			return true;
		}
		return false;
	}

}
