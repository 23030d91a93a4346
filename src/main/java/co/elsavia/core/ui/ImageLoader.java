package co.elsavia.core.ui;

import android.graphics.Bitmap;

import co.elsavia.core.model.RVVisit;

/**
 * Loads the images of cards.
 */
public interface ImageLoader {

    /**
     * Prefetches the image of every card of the visit's decks.
     */
    void fetchAll(RVVisit visit);

    /**
     * Loads one image synchronously, so it is called off the main thread; null when it fails.
     */
    Bitmap getBitmapFromUrl(String url);
}
