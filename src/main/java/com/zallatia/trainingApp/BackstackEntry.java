/*
 * Holds one back-stack position (a fragment id, a main string, a subtype, a nested Bundle and
 * notes) and makes it Parcelable so it can be put into a Bundle or Intent. A Parcel is read back
 * in sequence, so writeToParcel and the Parcel constructor must handle the fields in the same
 * order.
 */
package com.zallatia.trainingApp;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class BackstackEntry implements Parcelable{
	public static final String BUNDLEKEY_SUBCONTENTS = "subcontents";

	public int fragmentId;
	public String mainString;
	public int subtype;
	public Bundle subcontents;
	public String notes;

	/**
	 * Sets notes to an empty string rather than null.
	 */
	public BackstackEntry(int fragmentId, String mainString, int subtype, Bundle subcontents) {
		this.fragmentId = fragmentId;
		this.mainString = mainString;
		this.subtype = subtype;
		this.subcontents = subcontents;
		notes = "";
	}

	public BackstackEntry(int fragmentId, String mainString, int subtype, Bundle subcontents, String notes) {
		this.fragmentId = fragmentId;
		this.mainString = mainString;
		this.subtype = subtype;
		this.subcontents = subcontents;

		this.notes = notes;
	}

	public int describeContents(){
	    return 0;
	}

	/**
	 * Writes the fields in the order int, string, int, bundle, string. Any change here must be
	 * made in the Parcel constructor too.
	 */
	public void writeToParcel(Parcel out, int flags) {
	    out.writeInt(fragmentId);
	    out.writeString(mainString);
	    out.writeInt(subtype);
	    out.writeBundle(subcontents);
	    out.writeString(notes);
	}

	public BackstackEntry(Parcel in) {
	    fragmentId = in.readInt();
	    mainString = in.readString();
	    subtype = in.readInt();
	    subcontents = in.readBundle();
	    notes = in.readString();
	}

	/**
	 * Android uses this static CREATOR to rebuild single entries and arrays of entries from a
	 * Parcel.
	 */
	public static final Creator<BackstackEntry> CREATOR = new Creator<BackstackEntry>() {
		@Override
		public BackstackEntry createFromParcel(Parcel in) {
			return new BackstackEntry(in);
		}

		@Override
		public BackstackEntry[] newArray(int size) {
			return new BackstackEntry[size];
		}
	};
}
