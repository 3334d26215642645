/*
 * Parcels a sentence's per-word results as three arrays, written and read in the same order. The
 * getters index directly, so i must be below getSuggestionsCount, which counts suggestionsInfos
 * alone.
 */
package com.fenlerel.view.textservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Results for the words of one sentence. The three arrays are parallel: index i holds one word's
 * SuggestionsInfo, its offset within the sentence and its length.
 */
public class SentenceSuggestionsInfo implements Parcelable {
	private final SuggestionsInfo[] suggestionsInfos;
	private final int[] offsets;
	private final int[] lengths;

	public SentenceSuggestionsInfo(SuggestionsInfo[] suggestionsInfos, int[] offsets, int[] lengths){
		this.suggestionsInfos = suggestionsInfos;
		this.offsets = offsets;
		this.lengths = lengths;
	}

	public SentenceSuggestionsInfo(Parcel source){
		// Elements come back through SuggestionsInfo.CREATOR, cookie and sequence included.
		suggestionsInfos = source.createTypedArray(SuggestionsInfo.CREATOR);
		offsets = source.createIntArray();
		lengths = source.createIntArray();
	}

	public int getSuggestionsCount(){
		return suggestionsInfos.length;
	}

	public SuggestionsInfo getSuggestionsInfoAt(int i){
		return suggestionsInfos[i];
	}

	public int getOffsetAt(int i){
		return offsets[i];
	}

	public int getLengthAt(int i){
		return lengths[i];
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		dest.writeTypedArray(suggestionsInfos, flags);
		dest.writeIntArray(offsets);
		dest.writeIntArray(lengths);
	}

	public static final Parcelable.Creator<SentenceSuggestionsInfo> CREATOR = new Parcelable.Creator<SentenceSuggestionsInfo>() {
		@Override
		public SentenceSuggestionsInfo createFromParcel(Parcel source){
			return new SentenceSuggestionsInfo(source);
		}

		@Override
		public SentenceSuggestionsInfo[] newArray(int size){
			return new SentenceSuggestionsInfo[size];
		}
	};
}
