/*
 * Lazily created singleton storing one BaseActivity reference. CardListActivity stores itself here
 * in onStart, onResume and onPause. Nothing in this class clears it, so the reference outlives the
 * activity's visible time.
 */
package co.elsavia.core.ui.activity;

/**
 * Holds the card activity that is currently being displayed on the device.
 */
public class CardActivityManager {
    public static final String TAG = CardActivityManager.class.getSimpleName();

    private static CardActivityManager sSharedInstance;

    private BaseActivity mActivity;

    public static CardActivityManager getInstance() {
        if (sSharedInstance == null) {
            sSharedInstance = new CardActivityManager();
        }

        return sSharedInstance;
    }

    private CardActivityManager() {

    }

    public void setActivity(BaseActivity activity) {
        mActivity = activity;
    }

    public BaseActivity getActivity() {
        return mActivity;
    }
}
