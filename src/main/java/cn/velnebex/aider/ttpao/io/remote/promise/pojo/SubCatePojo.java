/*
 * Parses a category object from JSON and passes it between components as a Parcelable. The JSON
 * constructor cuts the arrays to total entries. The Parcel path writes and reads the arrays at
 * whatever length they have, so a parcelled copy keeps the one-id, zero-name shape that a total of
 * 0 produces. The private constructor exists only for CREATOR.
 */
package cn.velnebex.aider.ttpao.io.remote.promise.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A guide category with its sub-categories, as a page hands it over. One sub-category id is kept
 * even when total is 0, since such a category is shown as a single page.
 */
public class SubCatePojo implements Parcelable {
    /**
     * Reads in the order writeToParcel writes: total, name, ids, names. createIntArray and
     * createStringArray restore the lengths that were written.
     */
    public static final Creator<SubCatePojo> CREATOR = new Creator<SubCatePojo>() {
        @Override
        public SubCatePojo createFromParcel(Parcel source) {
            SubCatePojo pojo = new SubCatePojo();
            pojo.total = source.readInt();
            pojo.cateName = source.readString();
            pojo.subCateIds = source.createIntArray();
            pojo.subCateNames = source.createStringArray();
            return pojo;
        }

        @Override
        public SubCatePojo[] newArray(int size) {
            return new SubCatePojo[size];
        }
    };

    public int total;
    public String cateName;
    public int[] subCateIds;
    public String[] subCateNames;

    private SubCatePojo() {
    }

    /**
     * Reads total, cateName and the first total entries of subCateIds and subCateNames; throws
     * when a key is missing or an array is shorter than that.
     */
    public SubCatePojo(JSONObject json) throws JSONException {
        total = json.getInt("total");
        cateName = json.getString("cateName");
        JSONArray ids = json.getJSONArray("subCateIds");
        // At least one id is always read. A total of 0 gives a one-slot array filled from ids[0],
        // so ids must hold an entry even then. A total of 3 reads ids[0..2] and ignores any
        // extras.
        subCateIds = new int[Math.max(total, 1)];
        for (int i = 0; i < subCateIds.length; i++) {
            subCateIds[i] = ids.getInt(i);
        }
        JSONArray names = json.getJSONArray("subCateNames");
        // Names follow total with no minimum, so a total of 0 gives an empty array and the JSON
        // names array may be empty.
        subCateNames = new String[total];
        for (int i = 0; i < subCateNames.length; i++) {
            subCateNames[i] = names.getString(i);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(total);
        dest.writeString(cateName);
        dest.writeIntArray(subCateIds);
        dest.writeStringArray(subCateNames);
    }
}
