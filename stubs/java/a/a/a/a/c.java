// Stand-in for the crash-reporting kit loader (Fabric.with, called as a.a.a.a.c.a). It records
// which kits were started and never throws.
package a.a.a.a;

import android.content.Context;
import android.util.Log;

public class c {
    private static final String TAG = "Fabric";

    public static void a(Context context, Object... kits) {
        try {
            if (kits != null) {
                for (Object kit : kits) {
                    Log.i(TAG, "started " + (kit != null ? kit.getClass().getName() : "null"));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "start", e);
        }
    }
}
