/*
 * Bundles the texts to check with a limit and a locale for sending in a Parcel. writeToParcel
 * writes the TextInfo array, the int and the string in that order, and the Parcel constructor must
 * read them back in the same order or the fields would shift.
 */
package com.fenlerel.view.textservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Payload of a text request to the spell checker app. correctionMode carries the suggestions
 * limit, and locale is empty when the service should pick its default dictionary.
 */
public class MessageDTO implements Parcelable {
	private final TextInfo[] textInfos;
	private final int correctionMode;
	private final String locale;

	public MessageDTO(TextInfo[] textInfos, int correctionMode, String locale){
		this.textInfos = textInfos;
		this.correctionMode = correctionMode;
		this.locale = locale;
	}

	public MessageDTO(Parcel source){
		// Each element is rebuilt through TextInfo.CREATOR, so TextInfo's own field order applies
		// inside the array.
		textInfos = source.createTypedArray(TextInfo.CREATOR);
		correctionMode = source.readInt();
		locale = source.readString();
	}

	public TextInfo[] getTextInfos(){
		return textInfos;
	}

	public int getCorrectionMode(){
		return correctionMode;
	}

	public String getLocale(){
		return locale;
	}

	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
		dest.writeTypedArray(textInfos, flags);
		dest.writeInt(correctionMode);
		dest.writeString(locale);
	}

	public static final Parcelable.Creator<MessageDTO> CREATOR = new Parcelable.Creator<MessageDTO>() {
		@Override
		public MessageDTO createFromParcel(Parcel source){
			return new MessageDTO(source);
		}

		@Override
		public MessageDTO[] newArray(int size){
			return new MessageDTO[size];
		}
	};
}
