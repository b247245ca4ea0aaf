// Stand-in for simplecropview's CropCallback, named as the app calls it.
package com.isseiaoki.simplecropview.b;

import android.graphics.Bitmap;

public interface b_2 extends c {

    /** The cropped bitmap. */
    void a(Bitmap cropped);
}
