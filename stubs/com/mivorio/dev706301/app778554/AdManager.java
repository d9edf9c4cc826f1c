// Stand-in for the ad service (not rebuilt): nothing to set up without its network.
package com.mivorio.dev706301.app778554;

import android.content.Context;

public class AdManager {
    public static void init(Context context) {
    }
}
