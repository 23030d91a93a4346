package co.elsavia.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;

import co.elsavia.core.RoverConfig;
import co.elsavia.core.model.RVCard;
import co.elsavia.core.model.RVDeck;
import co.elsavia.core.model.RVVisit;
import co.elsavia.stubs.server.ServerStub;

import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    private Application mContext;
    private ServerStub mServer;
    private UiManager mUiManager;
    private RVVisit mVisit;

    @Before
    public void setUp() throws Exception {
        UiTestData.reset();
        mContext = RuntimeEnvironment.getApplication();
        mServer = ServerStub.start(Uri.parse(RoverConfig.getBaseUrl(mContext)).getPort(),
                RoverConfig.getAuthToken(mContext));
        mUiManager = UiManager.getInstance(mContext);
        mVisit = UiTestData.visit(mContext);
    }

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    /**
     * Picasso loads synchronously only off the main thread, which is the test's thread here.
     */
    private Bitmap bitmapOffMain(final String url) throws InterruptedException {
        final Bitmap[] bitmap = new Bitmap[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                bitmap[0] = mUiManager.getBitmapFromUrl(url);
            }
        });
        thread.start();
        thread.join(10000);
        return bitmap[0];
    }

    @Test
    public void getBitmapFromUrlGivesTheCardImageOrNull() throws Exception {
        Bitmap bitmap = bitmapOffMain(mVisit.getCardWithId("card-1").getImageUrl());
        assertNotNull(bitmap);
        assertEquals(16, bitmap.getWidth());
        assertNull(bitmapOffMain(RoverConfig.getBaseUrl(mContext) + "missing.png"));
    }

    @Test
    public void fetchAllImagesPrefetchesEveryCardImage() throws Exception {
        mUiManager.fetchAllImages(mVisit);
        // Picasso's statistics tell when the four images are in.
        Field field = PicassoImageLoader.class.getDeclaredField("mPicasso");
        field.setAccessible(true);
        Picasso picasso = (Picasso) field.get(UiManager.getDefaultImageLoader(mContext));
        long deadline = System.currentTimeMillis() + 10000;
        while (picasso.getSnapshot().originalBitmapCount < 4 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        mServer.stop();
        mServer = null;

        // With the server gone, every card image still comes, from Picasso's cache.
        for (RVDeck deck : mVisit.getDecks()) {
            for (RVCard card : deck.getCards()) {
                Bitmap bitmap = null;
                while (bitmap == null && System.currentTimeMillis() < deadline) {
                    bitmap = bitmapOffMain(card.getImageUrl());
                }
                assertNotNull(card.getImageUrl(), bitmap);
            }
        }
    }
}
