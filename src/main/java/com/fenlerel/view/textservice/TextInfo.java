/*
 * Immutable text to check plus two ints, cookie and sequence, sent through a Parcel; the Parcel
 * constructor reads text, cookie and sequence in the order writeToParcel writes them.
 */
package com.fenlerel.view.textservice;

import android.os.Parcel;
import android.os.Parcelable;

public class TextInfo implements Parcelable {
	private final String text;
	private final int cookie;
	private final int sequence;

	public TextInfo(String text, int cookie, int sequence){
		this.text = text;
		this.cookie = cookie;
		this.sequence = sequence;
	}

	public TextInfo(Parcel source){
		// A text written as null comes back as null.
		text = source.readString();
		cookie = source.readInt();
		sequence = source.readInt();
	}

	public String getText(){
		return text;
	}

	public int getCookie(){
		return cookie;
	}

	public int getSequence(){
		return sequence;
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		dest.writeString(text);
		dest.writeInt(cookie);
		dest.writeInt(sequence);
	}

	public static final Parcelable.Creator<TextInfo> CREATOR = new Parcelable.Creator<TextInfo>() {
		@Override
		public TextInfo createFromParcel(Parcel source){
			return new TextInfo(source);
		}

		@Override
		public TextInfo[] newArray(int size){
			return new TextInfo[size];
		}
	};
}
