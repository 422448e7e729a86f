package adrt;

import android.content.Context;

/**
 * Stand-in for the debug hook of the IDE the app was written in (it forwarded logcat to that IDE).
 * No registry serves it; here it does nothing.
 */
public class ADRTLogCatReader {
    public static void onContext(Context context, String idePackage) {
    }
}
