package com.google.android.gms.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play services creator of ParcelableStringList (the original is obfuscated
 * library code that is not available): a() writes the list's fields to a parcel and
 * createFromParcel() reads them back in the same order.
 */
public class mm implements Parcelable.Creator<ParcelableStringList> {

    static void a(ParcelableStringList list, Parcel dest, int flags) {
        dest.writeInt(list.getCode());
        dest.writeString(list.getTitle());
        dest.writeStringList(list.getItems());
        dest.writeInt(list.getCount());
        dest.writeString(list.getLabel());
    }

    @Override
    public ParcelableStringList createFromParcel(Parcel source) {
        int versionCode = source.readInt();
        String title = source.readString();
        List<String> items = new ArrayList<String>();
        source.readStringList(items);
        int count = source.readInt();
        String label = source.readString();
        return new ParcelableStringList(versionCode, title, items, count, label);
    }

    @Override
    public ParcelableStringList[] newArray(int size) {
        return new ParcelableStringList[size];
    }
}
