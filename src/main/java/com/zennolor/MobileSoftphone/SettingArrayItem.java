/*
 * Holds one settings row's data: title, optional value text, optional icon, a numeric tag that
 * decides its widget, an enabled flag, and a cached spinner index and switch state; it can be
 * passed through a Parcel.
 */
package com.zennolor.MobileSoftphone;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

class SettingArrayItem implements Parcelable {
	public String mTitle;
	/**
	 * The adapter stores SWITCH_ON/OFF text here for switch rows and an index as text for spinner
	 * rows.
	 */
	public String mValue;
	public Bitmap mIcon;
	public int mTag;
	/**
	 * Read by the adapter's isEnabled; it is true unless the five-argument constructor sets
	 * otherwise.
	 */
	public boolean enabled;
	
	public int mSpinnerValue;
	public boolean mCheckValue;
	
	public SettingArrayItem(final String title, final String value, final Bitmap icon, final int tag) {
		mTitle = title;
		mValue = value;
		mIcon = icon;
		mTag = tag;
		enabled = true;
	}
	
	public SettingArrayItem(final String title, final String value, final Bitmap icon, final int tag, final boolean benable) {
		mTitle = title;
		mValue = value;
		mIcon = icon;
		mTag = tag;
		enabled = benable;
	}
	
	public SettingArrayItem(final String title, final String value, final int tag) {
		
		// The cast selects the four-argument constructor, with no icon.
		this(title, value, (Bitmap)null, tag);
	}
	
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the read order in the Parcel constructor. The title, value,
	 * icon, tag, enabled flag, spinner value and check value are written.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mTitle);
		out.writeString(mValue);
		out.writeParcelable(mIcon, flags);
		out.writeInt(mTag);
		out.writeInt(enabled ? 1 : 0);
		out.writeInt(mSpinnerValue);
		out.writeInt(mCheckValue ? 1 : 0);
	}

	public static final Parcelable.Creator<SettingArrayItem> CREATOR = new Parcelable.Creator<SettingArrayItem>() {
		public SettingArrayItem createFromParcel(Parcel in) {
			return new SettingArrayItem(in);
		}

		public SettingArrayItem[] newArray(int size) {
			return new SettingArrayItem[size];
		}
	};

	/**
	 * Reads fields in writeToParcel's order; the booleans come back from ints, where nonzero means
	 * true.
	 */
	private SettingArrayItem(Parcel in) {
		mTitle = in.readString();
		mValue = in.readString();
		mIcon = in.readParcelable(Bitmap.class.getClassLoader());
		mTag = in.readInt();
		enabled = in.readInt() != 0;
		mSpinnerValue = in.readInt();
		mCheckValue = in.readInt() != 0;
	}
	
	public int getTag() {
		return mTag;
	}
}
