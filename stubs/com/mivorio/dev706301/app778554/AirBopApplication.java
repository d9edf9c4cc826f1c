// Stand-in for the push service's Application base class (not served): a plain Application.
package com.mivorio.dev706301.app778554;

import android.app.Application;

public class AirBopApplication extends Application {
}
