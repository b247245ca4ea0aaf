// Stand-in for simplecropview's CropImageView (com.isseiaoki.simplecropview; no registry here serves
// it), with the names the app calls. It shows the bitmap with a centred crop frame of the mode's
// ratio (no dragging), crops to that frame, scales to the output maximum, saves the crop to the Uri
// given and calls the callbacks on the main thread.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.b.b_2;
import com.isseiaoki.simplecropview.b.d;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * In simplecropview the user drags and resizes the frame, and cropping runs on a background
 * executor. Here the frame stays centred and fixed, and a(Uri, b_2, d) crops, scales and writes
 * the file on the calling thread, posting only the callbacks to the main thread.
 */
public class CropImageView extends ImageView {
    private static final String TAG = "CropImageView";

    /**
     * Holds only four of simplecropview's modes; its fixed ratios such as 4:3 or 16:9 and its
     * circle modes are missing.
     */
    public enum CropMode {
        /** The ratio given by a(int, int). */
        CUSTOM,
        /** The image's own ratio: the whole image. */
        FIT_IMAGE,
        /** Any ratio; without dragging, the whole image. */
        FREE,
        SQUARE
    }

    public enum RotateDegrees {
        ROTATE_90D(90),
        ROTATE_270D(270);

        private final int degrees;

        RotateDegrees(int degrees) {
            this.degrees = degrees;
        }
    }

    private CropMode cropMode = CropMode.FREE;
    private int ratioX = 1;
    private int ratioY = 1;
    private int outputMaxWidth;
    private int outputMaxHeight;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint overlayPaint = new Paint();

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        overlayPaint.setColor(Color.argb(0x99, 0, 0, 0));
    }

    public void setCropMode(CropMode mode) {
        this.cropMode = mode;
        invalidate();
    }

    /** Custom ratio x:y; switches to CUSTOM. */
    public void a(int x, int y) {
        if (x > 0 && y > 0) {
            this.ratioX = x;
            this.ratioY = y;
            this.cropMode = CropMode.CUSTOM;
            invalidate();
        }
    }

    /** Output maximum size: a larger crop is scaled down to fit, keeping its ratio. */
    public void b(int maxWidth, int maxHeight) {
        this.outputMaxWidth = maxWidth;
        this.outputMaxHeight = maxHeight;
    }

    public void setCompressFormat(Bitmap.CompressFormat format) {
        this.compressFormat = format;
    }

    public void rotateImage(RotateDegrees degrees) {
        Bitmap source = currentBitmap();
        if (source == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees.degrees);
        setImageBitmap(Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true));
    }

    /**
     * Crops the shown image to the frame, writes it to saveUri, then calls
     * cropCallback.a(bitmap) and saveCallback.a(saveUri); on failure both a().
     */
    public void a(final Uri saveUri, final b_2 cropCallback, final d saveCallback) {
        Bitmap cropped = null;
        try {
            Bitmap source = currentBitmap();
            if (source == null) {
                throw new IllegalStateException("no image");
            }
            Rect frame = frameOf(source.getWidth(), source.getHeight());
            cropped = Bitmap.createBitmap(source, frame.left, frame.top, frame.width(), frame.height());
            float scale = 1f;
            if (outputMaxWidth > 0 && outputMaxHeight > 0) {
                scale = Math.min(1f, Math.min(outputMaxWidth / (float) cropped.getWidth(), outputMaxHeight / (float) cropped.getHeight()));
            }
            if (scale < 1f) {
                cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropped.getWidth() * scale)),
                        Math.max(1, Math.round(cropped.getHeight() * scale)), true);
            }
        } catch (Exception e) {
            Log.w(TAG, "crop", e);
            post(cropCallback, null);
            post(saveCallback, null);
            return;
        }
        post(cropCallback, cropped);
        OutputStream out = null;
        try {
            out = "file".equals(saveUri.getScheme()) ? new FileOutputStream(saveUri.getPath())
                    : getContext().getContentResolver().openOutputStream(saveUri);
            if (out == null || !cropped.compress(compressFormat, 100, out)) {
                throw new IllegalStateException("not written");
            }
            post(saveCallback, saveUri);
        } catch (Exception e) {
            Log.w(TAG, "save", e);
            post(saveCallback, null);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void post(final b_2 callback, final Bitmap cropped) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cropped != null) {
                    callback.a(cropped);
                } else {
                    callback.a();
                }
            }
        });
    }

    private void post(final d callback, final Uri saved) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (saved != null) {
                    callback.a(saved);
                } else {
                    callback.a();
                }
            }
        });
    }

    private Bitmap currentBitmap() {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** The largest centred rectangle of the mode's ratio inside a width x height image. */
    private Rect frameOf(int width, int height) {
        float x;
        float y;
        switch (cropMode) {
            case CUSTOM:
                x = ratioX;
                y = ratioY;
                break;
            case SQUARE:
                x = 1;
                y = 1;
                break;
            default:
                return new Rect(0, 0, width, height);
        }
        int frameWidth = width;
        int frameHeight = Math.round(width * y / x);
        if (frameHeight > height) {
            frameHeight = height;
            frameWidth = Math.round(height * x / y);
        }
        frameWidth = Math.max(1, Math.min(frameWidth, width));
        frameHeight = Math.max(1, Math.min(frameHeight, height));
        int left = (width - frameWidth) / 2;
        int top = (height - frameHeight) / 2;
        return new Rect(left, top, left + frameWidth, top + frameHeight);
    }

    /**
     * Draws only the dimmed outside and the frame outline; simplecropview also draws corner
     * handles and guide lines on the frame.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        RectF frame = new RectF(frameOf(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
        getImageMatrix().mapRect(frame);
        frame.offset(getPaddingLeft(), getPaddingTop());
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        outside.addRect(frame, Path.Direction.CW);
        canvas.drawPath(outside, overlayPaint);
        canvas.drawRect(frame, framePaint);
    }
}
