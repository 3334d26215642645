/*
 * Holds one word's attribute flags and suggestions, plus a cookie and sequence that can be set
 * after construction. The Parcel constructor reads attributes, suggestions, cookie and sequence in
 * the order writeToParcel writes them.
 */
package com.fenlerel.view.textservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result for one word. The attributes are bit flags: 1 the word is in the dictionary, 2 it looks
 * like a typo, 4 suggestions are present.
 */
public class SuggestionsInfo implements Parcelable {
	private final int attributes;
	private final String[] suggestions;
	private int cookie;
	private int sequence;

	public SuggestionsInfo(int attributes, String[] suggestions){
		// Cookie and sequence start at 0 until setCookieAndSequence changes them.
		this(attributes, suggestions, 0, 0);
	}

	/**
	 * A null suggestions array is kept as an empty one, so it counts 0 and never parcels as null.
	 */
	public SuggestionsInfo(int attributes, String[] suggestions, int cookie, int sequence){
		this.attributes = attributes;
		this.suggestions = suggestions == null ? new String[0] : suggestions;
		this.cookie = cookie;
		this.sequence = sequence;
	}

	public SuggestionsInfo(Parcel source){
		attributes = source.readInt();
		suggestions = source.createStringArray();
		cookie = source.readInt();
		sequence = source.readInt();
	}

	public int getSuggestionsAttributes(){
		// Flags combine: 6 is 2 | 4, a likely typo with suggestions present, and 1 alone means the
		// word was found.
		return attributes;
	}

	public int getSuggestionsCount(){
		return suggestions.length;
	}

	public String getSuggestionAt(int i){
		// i must be below getSuggestionsCount; the array is indexed directly.
		return suggestions[i];
	}

	public int getCookie(){
		return cookie;
	}

	public int getSequence(){
		return sequence;
	}

	/**
	 * Overwrites both together; nothing else changes after construction.
	 */
	public void setCookieAndSequence(int cookie, int sequence){
		this.cookie = cookie;
		this.sequence = sequence;
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		dest.writeInt(attributes);
		dest.writeStringArray(suggestions);
		dest.writeInt(cookie);
		dest.writeInt(sequence);
	}

	public static final Parcelable.Creator<SuggestionsInfo> CREATOR = new Parcelable.Creator<SuggestionsInfo>() {
		@Override
		public SuggestionsInfo createFromParcel(Parcel source){
			return new SuggestionsInfo(source);
		}

		@Override
		public SuggestionsInfo[] newArray(int size){
			return new SuggestionsInfo[size];
		}
	};
}
