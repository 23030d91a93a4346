package co.elsavia.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * What every model shares: its id and the name of its kind of object, mapped to the JSON keys "id"
 * and "object" through Gson.
 */
public class RVObject {
    /**
     * RVVisit's constructor sets "visit"; Gson overwrites it when the JSON has an "object" key.
     */
    @SerializedName("object")
    protected String mObjectName;

    @SerializedName("id")
    protected String mId;

    public String getId() {
        return mId;
    }
}
