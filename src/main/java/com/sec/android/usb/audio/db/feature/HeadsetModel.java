/*
 * Maps each headset model to its USB product ID, and lets a model cross process boundaries as a
 * Parcelable by writing its ordinal.
 */
package com.sec.android.usb.audio.db.feature;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * PID Table
 */
public enum HeadsetModel implements Parcelable {
	EARPHONE_BQ(41048), // 0xA058
	EARPHONE_BQ_BEFORE(41015), // 0xA037
	EARPHONE_BQ_TEST1(337), // 0x0151
	EARPHONE_BQ_TEST2(289), // 0x0121
	EARPHONE_BQ_DFU(289), // 0x0121
	EARPHONE_BES_FMR(41044), // 0xA054
	EARPHONE_BES_FMR_OLD(0xA05F), // 0xA05F
	EARPHONE_BES_SYNAPTICS(0xA051), // 0xA051
	UNKNOWN_DEVICE(65535);

	private int mPid = 0;

	HeadsetModel(int pid) {
		mPid = pid;
	}

	public static final Creator<HeadsetModel> CREATOR = new Parcelable.Creator<HeadsetModel>() {
		@Override
		public HeadsetModel createFromParcel(Parcel parcel) {
			// Reads back the ordinal from writeToParcel, so reordering the constants changes what
			// a parcel decodes to; an out-of-range value throws ArrayIndexOutOfBoundsException.
			return HeadsetModel.values()[parcel.readInt()];
		}

		@Override
		public HeadsetModel[] newArray(int size) {
			return new HeadsetModel[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(this.ordinal());
	}

	/**
	 * EARPHONE_BQ_TEST2 and EARPHONE_BQ_DFU return the same ID, so a lookup by ID alone can't tell
	 * them apart.
	 */
	public int getNumber() {
		return mPid;
	}
}
