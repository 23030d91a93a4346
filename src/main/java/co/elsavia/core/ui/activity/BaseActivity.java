/*
 * Empty Activity base that card screens extend; it holds a head-icon intent extra key.
 */
package co.elsavia.core.ui.activity;

import android.app.Activity;

public class BaseActivity extends Activity {

    public static final String EXTRA_HEAD_ICON_ID = "co.elsavia.core.ui.activity.CardListActivity:head_icon";

    public BaseActivity() {
    }
}
