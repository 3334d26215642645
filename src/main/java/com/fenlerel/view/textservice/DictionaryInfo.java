/*
 * Carries an array of dictionary names through a Parcel; the Parcel constructor and CREATOR
 * rebuild it from the single string array writeToParcel writes.
 */
package com.fenlerel.view.textservice;

import android.os.Parcel;
import android.os.Parcelable;

public class DictionaryInfo implements Parcelable {
	private final String[] dictionaries;

	public DictionaryInfo(String[] dictionaries){
		this.dictionaries = dictionaries;
	}

	public DictionaryInfo(Parcel source){
		// An array written as null comes back as null.
		dictionaries = source.createStringArray();
	}

	public String[] getDictionaries(){
		// Returns the stored array itself, so changes to it show in this object.
		return dictionaries;
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		dest.writeStringArray(dictionaries);
	}

	public static final Parcelable.Creator<DictionaryInfo> CREATOR = new Parcelable.Creator<DictionaryInfo>() {
		@Override
		public DictionaryInfo createFromParcel(Parcel source){
			return new DictionaryInfo(source);
		}

		@Override
		public DictionaryInfo[] newArray(int size){
			return new DictionaryInfo[size];
		}
	};
}
