/*
 * Wraps one Picasso instance, so images prefetched by fetchAll land in Picasso's cache and a later
 * getBitmapFromUrl for the same URL can be served from it.
 */
package co.elsavia.core.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import co.elsavia.core.model.RVCard;
import co.elsavia.core.model.RVDeck;
import co.elsavia.core.model.RVVisit;

import com.squareup.picasso.Picasso;

import java.io.IOException;

/**
 * The image loader on Picasso, whose cache keeps the prefetched images.
 */
public class PicassoImageLoader implements ImageLoader {
    static final String TAG = PicassoImageLoader.class.getSimpleName();

    private final Picasso mPicasso;

    public PicassoImageLoader(Context context) {
        mPicasso = Picasso.with(context);
    }

    @Override
    public void fetchAll(RVVisit visit) {
        // A visit without decks, such as one not yet updated from the server, has nothing to
        // prefetch.
        if (!visit.hasDecks()) {
            return;
        }
        for (RVDeck deck : visit.getDecks()) {
            for (RVCard card : deck.getCards()) {
                if (!TextUtils.isEmpty(card.getImageUrl())) {
                    // fetch() downloads into the cache without a target and returns without
                    // waiting.
                    mPicasso.load(card.getImageUrl()).fetch();
                }
            }
        }
    }

    @Override
    public Bitmap getBitmapFromUrl(String url) {
        try {
            // get() blocks until the image loads, which is why callers stay off the main thread. A
            // load failure is logged and turned into null.
            return mPicasso.load(url).get();
        } catch (IOException e) {
            Log.e(TAG, "Cannot load image " + url, e);
            return null;
        }
    }
}
