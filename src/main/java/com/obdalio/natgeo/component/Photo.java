/*
 * Identifies a photo by its type, its count (its position from the end of that type's sequence)
 * and a version number. Photo can be carried in a Parcel or as JSON. The Parcel constructor must
 * read type code, count and version in the same order that writeToParcel writes them. JSON uses
 * the keys type, count and version, and both JSON methods return null on null input or on a JSON
 * error. equals and hashCode use all three fields.
 */
package com.obdalio.natgeo.component;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;

import com.obdalio.natgeo.constant.PhotoType;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Photo implements Parcelable {
    private static final String TAG = "Photo";

    private final PhotoType type;

    // The number of slides from the end the photo is.
    private int count;
    private int version;

    public Photo(@NonNull Photo photo) {
        this(photo.type, photo.getCount(), photo.getVersion());
    }

    /**
     * The version defaults to 1 when none is given.
     */
    public Photo(PhotoType type, int count) {
        this.type = type;
        this.count = count;

        this.version = 1;
    }

    public Photo(PhotoType type, int count, int version) {
        this.type = type;
        this.count = count;
        this.version = version;
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them; changing one side without the
     * other mixes up the fields.
     */
    protected Photo(Parcel in) {
        this.type = PhotoType.fromCode(in.readString());
        this.count = in.readInt();
        this.version = in.readInt();
    }

    public static JSONObject getJson(Photo photo) {
        if (photo == null) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("type", photo.getType().getCode());
            jsonObject.put("count", photo.getCount());
            jsonObject.put("version", photo.getVersion());
        } catch (JSONException e) {
            Log.e(TAG, "Failed to generate JSON object.");
            return null;
        }

        return jsonObject;
    }

    /**
     * A missing key, or a value that is not a valid int, raises JSONException, which is logged and
     * turned into a null result.
     */
    public static Photo fromJson(String jsonObj) {
        if (jsonObj == null) {
            return null;
        }

        Photo photo;

        try {
            JSONObject jsonObject = new JSONObject(jsonObj);

            PhotoType type = PhotoType.fromCode(jsonObject.getString("type"));
            int count = jsonObject.getInt("count");
            int version = jsonObject.getInt("version");

            photo = new Photo(type, count, version);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse JSON object.");
            return null;
        }

        return photo;
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the type as its code string, which the Parcel constructor turns back with
        // PhotoType.fromCode.
        dest.writeString(this.type.getCode());
        dest.writeInt(this.count);
        dest.writeInt(this.version);
    }

    public PhotoType getType() {
        return this.type;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getVersion() {
        return this.version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @NonNull
    @Override
    public String toString() {
        return String.format(
                Locale.ENGLISH,
                "Photo(Type: %s, Count: %d, Version: %d)",
                this.type.getCode(),
                this.count,
                this.version);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Photo photo = (Photo) o;

        if (this.count != photo.count) return false;
        if (this.version != photo.version) return false;

        return this.type == photo.type;
    }

    @Override
    public int hashCode() {
        // Uses the usual multiply-by-31 combination of the same three fields that equals compares,
        // so equal photos get equal hashes.
        int result = this.type.hashCode();
        result = 31 * result + this.count;
        result = 31 * result + this.version;
        return result;
    }
}
