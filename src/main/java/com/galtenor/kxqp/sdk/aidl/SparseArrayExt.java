/*
 * Carries a string array across Binder as a Parcelable, where createStringArray in the constructor
 * matches writeStringArray in writeToParcel.
 */
package com.galtenor.kxqp.sdk.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class SparseArrayExt implements Parcelable {

    private String[] strings;

    protected SparseArrayExt(Parcel in) {
        strings = in.createStringArray();
    }

    public static final Creator<SparseArrayExt> CREATOR = new Creator<SparseArrayExt>() {
        @Override
        public SparseArrayExt createFromParcel(Parcel source) {
            return new SparseArrayExt(source);
        }

        @Override
        public SparseArrayExt[] newArray(int size) {
            return new SparseArrayExt[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(strings);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the payload holds only strings and no file descriptors.
        return 0;
    }
}
