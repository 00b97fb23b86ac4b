/*
 * Stand-in for a vendor start-up library that no registry serves: DoodleCameraActivity.onCreate
 * calls this member, and it does nothing, so that onCreate runs.
 */
package vendor.startup.setup;

import android.content.Context;

public class StartupInitializer {

    public static void init(Context context) {
    }
}
