// Stand-in for SublimeNavigationView (com.appeaser.sublimenavigationviewlibrary), which is not
// served on Maven Central: only the members this app calls.
package com.appeaser.sublimenavigationviewlibrary;

import android.os.Parcel;
import android.os.Parcelable;

/** A navigation menu's saved state; the app only reads it back from a Bundle. */
public class SublimeMenu implements Parcelable {
    public static final Creator<SublimeMenu> CREATOR = new Creator<SublimeMenu>() {
        @Override
        public SublimeMenu createFromParcel(Parcel in) {
            return new SublimeMenu();
        }

        @Override
        public SublimeMenu[] newArray(int size) {
            return new SublimeMenu[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
