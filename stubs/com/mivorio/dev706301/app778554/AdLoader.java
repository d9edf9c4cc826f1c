// Stand-in for the ad service (not rebuilt): puts a plain banner into the given layout, and
// reaches no network.
package com.mivorio.dev706301.app778554;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdLoader {
    public static void loadBanner(Activity activity, LinearLayout layout) {
        if (layout == null || layout.getChildCount() > 0) return;
        TextView banner = new TextView(activity);
        banner.setText("Ad");
        layout.addView(banner);
    }

    /** A new ad would be fetched here; the plain banner stays as it is. */
    public static void refresh() {
    }
}
