/*
 * Holds one card as Gson fills it from a deck's JSON. The adapter shows the card's title and text,
 * and its URL is passed on when the card is clicked.
 */
package co.elsavia.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * One card of a deck, shown in the card list.
 */
public class RVCard extends RVObject {
    @SerializedName("title")
    private String mTitle;

    @SerializedName("text")
    private String mText;

    @SerializedName("url")
    private String mUrl;

    /**
     * The image loader prefetches this URL for every card of a visit; an empty value is skipped.
     */
    @SerializedName("image_url")
    private String mImageUrl;

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getImageUrl() {
        return mImageUrl;
    }
}
