/*
 * An ImageView that keeps a reference to the bitmap it displays so it can recycle the bitmap. A
 * new bitmap replaces and recycles the old one, and so does detaching from the window.
 * setImageResource decodes resources into that tracked bitmap itself, and drawing errors are
 * caught so a recycled bitmap cannot crash the draw.
 */
package com.ralravel.zaloads.uicomponent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.ralravel.zaloads.util.SignatureUtil;

public class ImageViewRecyclable extends AppCompatImageView {
    /**
     * The bitmap this view will recycle. It is set by setImageBitmap and by setImageResource.
     */
    private Bitmap bitmap;
    private boolean drawableIsBitmap = false;

    public ImageViewRecyclable(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.readSrcAttribute(context, attrs);
    }

    public ImageViewRecyclable(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.readSrcAttribute(context, attrs);
    }

    private void readSrcAttribute(final Context context, final AttributeSet attrs) {
        if (attrs != null) {
            final int resId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
            if (resId != 0) {
                this.getResources().getResourceEntryName(resId);
            }
        }
    }

    public Bitmap decodeBitmap(final Context context, final int res) {
        if (context == null) {
            return null;
        }

        final BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inPurgeable = true;
        opt.inSampleSize = 1;
        // Setting inDensity to the screen density keeps the decoded bitmap from being scaled for
        // density.
        opt.inDensity = context.getResources().getDisplayMetrics().densityDpi;

        return BitmapFactory.decodeResource(context.getResources(), res, opt);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The reference is dropped on detach either way, but the bitmap is recycled only when
        // SignatureUtil.isValid() returns true.
        if ((this.bitmap != null) && !this.bitmap.isRecycled()) {
            if (SignatureUtil.isValid()) {
                this.bitmap.recycle();
            }
            this.bitmap = null;
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        try {
            // A RuntimeException thrown while drawing, such as one from drawing a recycled bitmap,
            // is printed instead of ending the app.
            super.onDraw(canvas);
        } catch (final RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setImageBitmap(final Bitmap bm) {
        // The new bitmap is set before the old one is recycled, so the view never holds a recycled
        // bitmap. Passing the same bitmap again does not recycle it.
        super.setImageBitmap(bm);
        if ((this.bitmap != null) && (this.bitmap != bm) && !this.bitmap.isRecycled()) {
            this.bitmap.recycle();
        }
        this.bitmap = bm;
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
        super.setImageDrawable(drawable);
        if ((SignatureUtil.isValid() && (drawable instanceof BitmapDrawable)) && (((BitmapDrawable)drawable).getBitmap() != null)) {
            this.drawableIsBitmap = true;
        }
    }

    @Override
    public void setImageResource(final int resId) {
        // Ids of zero or below are ignored, and the current image stays.
        if (resId > 0) {

            // Decoding here routes the bitmap through setImageBitmap so it is tracked for
            // recycling. If decoding returns null, the framework's normal resource path is used.
            this.bitmap = this.decodeBitmap(this.getContext(), resId);
            if (this.bitmap != null) {
                this.setImageBitmap(this.bitmap);
            } else {
                super.setImageResource(resId);
            }
        }
    }
}
