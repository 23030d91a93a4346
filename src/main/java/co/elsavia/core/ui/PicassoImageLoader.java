package co.elsavia.core.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import co.elsavia.core.RoverConfig;
import co.elsavia.core.model.RVCard;
import co.elsavia.core.model.RVDeck;
import co.elsavia.core.model.RVVisit;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The image loader on Picasso, whose cache keeps the prefetched images. Images on the server's base
 * URL are requested with its auth token, which other hosts are not sent.
 */
public class PicassoImageLoader implements ImageLoader {
    static final String TAG = PicassoImageLoader.class.getSimpleName();

    private final Picasso mPicasso;

    public PicassoImageLoader(Context context) {
        final String baseUrl = RoverConfig.getBaseUrl(context);
        final String authToken = RoverConfig.getAuthToken(context);
        mPicasso = new Picasso.Builder(context).downloader(new UrlConnectionDownloader(context) {
            @Override
            protected HttpURLConnection openConnection(Uri uri) throws IOException {
                HttpURLConnection connection = super.openConnection(uri);
                if (uri.toString().startsWith(baseUrl)) {
                    connection.setRequestProperty("Authorization", "Bearer " + authToken);
                }
                return connection;
            }
        }).build();
    }

    @Override
    public void fetchAll(RVVisit visit) {
        if (!visit.hasDecks()) {
            return;
        }
        for (RVDeck deck : visit.getDecks()) {
            for (RVCard card : deck.getCards()) {
                if (!TextUtils.isEmpty(card.getImageUrl())) {
                    mPicasso.load(card.getImageUrl()).fetch();
                }
            }
        }
    }

    @Override
    public Bitmap getBitmapFromUrl(String url) {
        try {
            return mPicasso.load(url).get();
        } catch (IOException e) {
            Log.e(TAG, "Cannot load image " + url, e);
            return null;
        }
    }
}
