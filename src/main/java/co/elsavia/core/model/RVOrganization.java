package co.elsavia.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * The organization that runs the place of a visit.
 */
public class RVOrganization extends RVObject {
    @SerializedName("title")
    private String mTitle;

    /**
     * Null when the server's JSON leaves the title out.
     */
    public String getTitle() {
        return mTitle;
    }
}
