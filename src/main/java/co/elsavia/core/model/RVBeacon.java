/*
 * Holds a beacon's major and minor numbers, which Gson maps to the JSON keys "major" and "minor".
 */
package co.elsavia.core.model;

import com.google.gson.annotations.SerializedName;

public class RVBeacon extends RVObject {
    /**
     * Boxed Integer, so a missing key stays null rather than zero.
     */
    @SerializedName("major")
    private Integer mMajor;

    @SerializedName("minor")
    private Integer mMinor;

    /**
     * Sets the inherited object name when the object is created.
     */
    public RVBeacon() {
        this.mObjectName = "iBeacon";
    }

    public Integer getMajor() {
        return mMajor;
    }

    public Integer getMinor() {
        return mMinor;
    }

    public void setMajor(Integer major) {
        mMajor = major;
    }

    public void setMinor(Integer minor) {
        mMinor = minor;
    }
}
