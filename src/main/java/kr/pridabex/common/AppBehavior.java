/*
 * Toggles the activity's status and navigation bars by replacing the decor view's system UI
 * visibility flags; hideSystemUI and showSystemUI each overwrite the whole flag set rather than
 * adding to it.
 */
package kr.pridabex.common;

import android.app.Activity;
import android.view.View;

public class AppBehavior {
    final static public String TAG = "AppBehavior";

    //----------------------------------------------------------------------------------------------
    /* Android's UI */
    public static void hideSystemUI(Activity activity) {
        // The LAYOUT flags keep content sized as if the bars were gone, so it does not shift when
        // they hide or return.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE; // immersive fullscreen

        activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    public static void showSystemUI(Activity activity) {
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

        activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

}
