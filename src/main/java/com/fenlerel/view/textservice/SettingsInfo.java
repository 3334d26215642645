/*
 * Parcels its one flag as an int: writeToParcel writes 1 for true and 0 for false.
 */
package com.fenlerel.view.textservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The spell checker app's answer to a settings request: whether it wants to be used as the spell
 * checker.
 */
public class SettingsInfo implements Parcelable {
	private final boolean useThisSpellChecker;

	public SettingsInfo(boolean useThisSpellChecker){
		this.useThisSpellChecker = useThisSpellChecker;
	}

	public SettingsInfo(Parcel source){
		// Any nonzero value, not only 1, reads as true.
		useThisSpellChecker = source.readInt() != 0;
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		dest.writeInt(useThisSpellChecker ? 1 : 0);
	}

	public static final Parcelable.Creator<SettingsInfo> CREATOR = new Parcelable.Creator<SettingsInfo>() {
		@Override
		public SettingsInfo createFromParcel(Parcel source){
			return new SettingsInfo(source);
		}

		@Override
		public SettingsInfo[] newArray(int size){
			return new SettingsInfo[size];
		}
	};
}
