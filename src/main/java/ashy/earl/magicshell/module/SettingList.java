/*
 * A mutable String-to-String map of settings that travels across a Parcel as a Bundle. put chains,
 * and keys and get read it back.
 */
package ashy.earl.magicshell.module;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SettingList implements Parcelable {
    private HashMap<String, String> mSettings;

    public SettingList() {
        mSettings = new HashMap<>();
    }

    protected SettingList(Parcel in) {
        // A null bundle gives an empty list rather than a null map. Bundle.getString returns null
        // for any value that is not a String.
        Bundle bundle = in.readBundle(ClassLoader.getSystemClassLoader());
        mSettings = new HashMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                mSettings.put(key, bundle.getString(key));
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each entry is copied into a fresh Bundle with putString, so null values are kept as keys
        // mapped to null.
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : mSettings.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        dest.writeBundle(bundle);
    }

    public static final Parcelable.Creator<SettingList> CREATOR = new Parcelable.Creator<SettingList>() {
        @Override
        public SettingList createFromParcel(Parcel source) {
            return new SettingList(source);
        }

        @Override
        public SettingList[] newArray(int size) {
            return new SettingList[size];
        }
    };


    /**
     * An existing key is overwritten.
     */
    public SettingList put(String key, String value) {
        mSettings.put(key, value);
        return this;
    }

    public String get(String key) {
        return mSettings.get(key);
    }

    /**
     * This is HashMap's live key-set view, not a copy. Removing from it removes the setting, and
     * its iteration order is unspecified.
     */
    public Set<String> keys() {
        return mSettings.keySet();
    }

    @Override
    public String toString() {
        return mSettings.toString();
    }
}
