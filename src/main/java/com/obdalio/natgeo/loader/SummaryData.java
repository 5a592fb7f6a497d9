/*
 * Parses a summary JSON document whose "data" array holds one object per photo type. Callers can
 * look up an entry by type, pick the entry with the newest dateTime, and detect changes against a
 * previous SummaryData chained through prev. Each lookup builds a fresh PhotoTypeSummaryData for
 * every array element it visits. Accessor failures become null or -1 rather than exceptions.
 */
package com.obdalio.natgeo.loader;

import android.util.Log;

import com.obdalio.natgeo.Utils;
import com.obdalio.natgeo.constant.PhotoType;

import java.util.Objects;
import java.util.Set;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a wrapper for the JSONObject class that handles
 * missing or malformed summary fields without throwing.
 */
public class SummaryData extends JSONObject {
    private static final String TAG = "SummaryData";
    /**
     * Previous summary used by hasSomethingChanged. Null means there is nothing to compare
     * against, so a change is reported.
     */
    private SummaryData prev;

    public SummaryData(String json) throws JSONException {
        super(json);

        this.prev = null;
    }

    public boolean hasSomethingChanged() {
        if (getPrev() == null) {
            return true;
        } else if (!equals(getPrev())) {
            return true;
        }

        return false;
    }

    /**
     * Scans the data array linearly and returns the first entry whose pdType matches. Malformed
     * elements are skipped, and a missing or non-array "data" key yields null.
     */
    public PhotoTypeSummaryData getForPdType(PhotoType pdType) {
        if (pdType == null) return null;

        try {
            JSONArray jsonArray = getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    PhotoTypeSummaryData ptsd = new PhotoTypeSummaryData(jsonArray.getJSONObject(i).toString());
                    if (ptsd.getPdType() != null && ptsd.getPdType().equals(pdType)) {
                        return ptsd;
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "Malformed JSON for PhotoTypeSummaryData");
                    continue;
                }
            }
        } catch (JSONException e){
            Log.w(TAG, "No summary data for type");
            return null;
        }

        return null;
    }

    public PhotoTypeSummaryData getLatest() {
        return getLatest(PhotoType.allTypes());
    }

    public PhotoTypeSummaryData getLatest(Set<PhotoType> photoTypes) {
        // Starts at the epoch, so any entry with a later dateTime wins. Because isAfter is strict,
        // a tie keeps the type checked first. If no entry beats the epoch, the result stays null.
        DateTime dateTime = new DateTime(0);
        PhotoTypeSummaryData data = null;

        for (PhotoType pdType : photoTypes) {
            PhotoTypeSummaryData ptsd = getForPdType(pdType);
            // An entry with a missing dateTime is skipped.
            if (ptsd != null && ptsd.getDateTime() != null && ptsd.getDateTime().isAfter(dateTime)) {
                dateTime = ptsd.getDateTime();
                data = ptsd;
            }
        }

        return data;
    }


    public SummaryData getPrev() {
        return prev;
    }

    /**
     * This class stores the previous object in a linked list.
     * The head node is the newest SummaryData object.
     */
    public void setPrev(SummaryData prev) {
        this.prev = prev;
    }

    /**
     * Checks that every entry in this object has an equal entry of the same type in obj. Entries
     * present only in obj are not inspected. An element that fails to parse, or a missing "data"
     * array on this object, makes the result false.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SummaryData)) {
            return false;
        }

        SummaryData otherSummaryData = (SummaryData) obj;

        try {
            JSONArray jsonArray = getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                PhotoTypeSummaryData ptsd = new PhotoTypeSummaryData(jsonArray.getJSONObject(i).toString());
                PhotoTypeSummaryData otherPtsd = otherSummaryData.getForPdType(ptsd.getPdType());
                if (!ptsd.equals(otherPtsd)) {
                    return false;
                }
            }
        } catch (JSONException e) {
            return false;
        }

        return true;
    }

    /**
     * View of one element of the data array. Each getter reads its key on demand and returns null
     * or -1 when the key is missing or has the wrong type.
     */
    public class PhotoTypeSummaryData extends JSONObject {

        public PhotoTypeSummaryData(String json) throws JSONException {
            super(json);
        }

        public PhotoType getPdType() {
            try {
                return PhotoType.fromCode(getString("pdType"));
            } catch (JSONException e) {
                return null;
            }
        }

        public int getCount() {
            try {
                return getInt("count");
            } catch (JSONException e) {
                return -1;
            }
        }

        public int getVersion() {
            try {
                return getInt("version");
            } catch (JSONException e) {
                return -1;
            }
        }

        public DateTime getDateTime() {
            try {
                return Utils.stringToDate(getString("dateTime"));
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof PhotoTypeSummaryData)) {
                return false;
            }

            PhotoTypeSummaryData ptsd = (PhotoTypeSummaryData) obj;

            // Requires a non-null type; two missing dateTimes are equal.
            return getPdType() != null && getPdType().equals(ptsd.getPdType())
                    && getCount() == ptsd.getCount()
                    && getVersion() == ptsd.getVersion()
                    && Objects.equals(getDateTime(), ptsd.getDateTime());
        }
    }


}
