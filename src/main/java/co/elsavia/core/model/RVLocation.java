package co.elsavia.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * The place a visit happens at.
 */
public class RVLocation extends RVObject {
    @SerializedName("title")
    private String mTitle;

    /**
     * Null when the server's JSON has no title.
     */
    public String getTitle() {
        return mTitle;
    }
}
