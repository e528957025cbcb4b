/*
 * Wraps an ArrayList of CustomItem in a Parcelable type and exposes the list through getItems.
 * CREATOR builds single instances and arrays from a Parcel, as the Parcelable contract requires.
 */
package com.quavotro.launcher.grandlauncher.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavotro.lib.ui.CustomItem;

import java.util.ArrayList;

public class ArrayListParcelable implements Parcelable {

    public static final Creator<ArrayListParcelable> CREATOR = new Creator<ArrayListParcelable>() {
        public ArrayListParcelable createFromParcel(Parcel in) {
            return new ArrayListParcelable(in);
        }

        public ArrayListParcelable[] newArray(int size) {
            return new ArrayListParcelable[size];
        }
    };

    private ArrayList<CustomItem> items;

    public ArrayListParcelable(Parcel in) {

    }

    /**
     * Keeps the caller's list reference itself, so later changes to that list show through
     * getItems.
     */
    public ArrayListParcelable(ArrayList<CustomItem> items) {
        this.items = items;
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public ArrayList<CustomItem> getItems() {
        return items;
    }
}
