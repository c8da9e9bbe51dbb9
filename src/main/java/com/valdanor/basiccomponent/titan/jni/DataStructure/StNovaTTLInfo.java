/*
 * Parcelable holder of three int TTL values, fg, bg and mobileBg, written to and read from a
 * Parcel as three ints in that order.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import android.os.Parcel;
import android.os.Parcelable;

public class StNovaTTLInfo implements Parcelable {
	public int fg;
	public int bg;
	public int mobileBg;

	/**
	 * The defaults are 60 for fg and 600 for both bg and mobileBg.
	 */
	public StNovaTTLInfo(){
		this.fg = 60;
		this.bg = 600;
		this.mobileBg = 600;
	}

	public StNovaTTLInfo(int FgTTL, int BgTTL, int MobileBgTTL){
		this.fg = FgTTL;
		this.bg = BgTTL;
		this.mobileBg = MobileBgTTL;
	}

	/**
	 * Reads fg, bg and mobileBg in the order writeToParcel writes them. Reordering either side
	 * swaps values without any error.
	 */
	protected StNovaTTLInfo(Parcel in) {
		fg = in.readInt();
		bg = in.readInt();
		mobileBg = in.readInt();
	}

	public static final Creator<StNovaTTLInfo> CREATOR = new Creator<StNovaTTLInfo>() {
		@Override
		public StNovaTTLInfo createFromParcel(Parcel in) {
			return new StNovaTTLInfo(in);
		}

		@Override
		public StNovaTTLInfo[] newArray(int size) {
			return new StNovaTTLInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return "StNovaTTLInfo{" +
			"fg=" + fg +
			", bg=" + bg +
			", mobileBg=" + mobileBg +
			'}';
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeInt(fg);
		parcel.writeInt(bg);
		parcel.writeInt(mobileBg);
	}
}
