/*
 * Holds a title, label, count, version code and its own copy of a string list, and hands the
 * parcel-writing step to mm.a, with a static mm as CREATOR.
 */
package com.google.android.gms.internal;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import java.util.ArrayList;
import java.util.List;

public final class ParcelableStringList implements SafeParcelable {
    public static final mm CREATOR;
    private final List<String> items;
    private final int count;
    private final String title;
    private final int versionCode;
    private final String label;

    static {
        CREATOR = new mm();
    }

    /**
     * Copies the caller's list into a new ArrayList, so later changes to that list don't show
     * here; a null list makes addAll throw.
     */
    ParcelableStringList(int versionCode, String title, List<String> stringList, int count, String queryId) {
        this.items = new ArrayList();
        this.versionCode = versionCode;
        this.title = title;
        this.items.addAll(stringList);
        this.count = count;
        this.label = queryId;
    }

    public String getTitle() {
        return this.title;
    }

    public int getCount() {
        return this.count;
    }

    public String getLabel() {
        return this.label;
    }

    public List<String> getItems() {
        // Returns a fresh copy on each call, so callers can't change the stored items.
        return new ArrayList(this.items);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getCode() {
        return this.versionCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        mm.a(this, dest, flags);
    }
}
