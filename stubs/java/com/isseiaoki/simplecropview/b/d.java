// Stand-in for simplecropview's SaveCallback, named as the app calls it.
package com.isseiaoki.simplecropview.b;

import android.net.Uri;

public interface d extends c {

    /** The crop was written to this Uri. */
    void a(Uri saved);
}
