/*
 * A null layout is ignored, and reset has no effect here.
 */
package com.Vellenia.nokiaringthone.jamandulu;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ad and keeps the ad
 * space out of sight, so that the screens run as they would with it.
 */
public class AdManager {
    public static void showContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
