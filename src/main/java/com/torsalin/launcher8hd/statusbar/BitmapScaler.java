/*
 * Decodes image files and streams at a reduced sample size, turns decoded file images upright by
 * their EXIF orientation, and fits bitmaps to an exact size. A fit either scales and center-crops
 * the bitmap, or centers it on a transparent canvas. A file decode reads the EXIF tag, measures
 * the image with a bounds-only pass, picks an integer sample size in calculateInSampleSize,
 * decodes, then hands the result to rotateBitmap. rotateBitmap always recycles its input once a
 * new bitmap replaces it, and scaleAndCrop does so when asked.
 */
package com.torsalin.launcher8hd.statusbar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class BitmapScaler {

    private static final String TAG = "BitmapUtil";

    /**
     * Rotates about the bitmap's center. A zero rotation or a null bitmap comes back unchanged,
     * and on OutOfMemoryError the unrotated input is returned, still usable. A supplied matrix is
     * overwritten by setRotate, so any transform it held is lost.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotation, Matrix matrix) {

        if (rotation != 0 && bitmap != null) {
            if (matrix == null) matrix = new Matrix();
            matrix.setRotate(rotation, (float) bitmap.getWidth() / 2.0f,
                    (float) bitmap.getHeight() / 2.0f);

            try {
                Bitmap converted = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(),
                        matrix, true);
                // createBitmap can hand back its source when nothing changes, so the input is
                // recycled only when a distinct copy was made.
                if (bitmap != converted) {
                    bitmap.recycle();
                    bitmap = converted;
                }
            } catch (OutOfMemoryError ex) {
                Log.e(TAG, "Got oom exception ", ex);
            }
        }
        return bitmap;
    }

    /**
     * Reads the bounds from options.outWidth and outHeight, and -1 for maxPixels or targetSize
     * means that limit is unset. initialSize is the smallest factor keeping the pixel count within
     * maxPixels. roundedSize is the largest factor keeping both sides at least targetSize, and it
     * replaces initialSize only when it is not smaller. Example: 4000x3000 with maxPixels 1000000
     * gives ceil(sqrt(12)) = 4. targetSize 500 then gives min(8, 6) = 6, so 6 is returned, while
     * targetSize 1000 gives min(4, 3) = 3, below 4, so 4 is returned.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options,
                                             int targetSize,
                                             int maxPixels) {

        double w = options.outWidth;
        double h = options.outHeight;
        int initialSize;
        if (maxPixels == -1) {
            initialSize = 1;
        } else {
            initialSize = (int) Math.ceil(Math.sqrt(w * h / maxPixels));
        }

        int roundedSize;
        if (targetSize == -1) {
            // With no target size, 128 only feeds the comparison below and the result stays
            // initialSize, which is 1 when maxPixels is unset too.
            roundedSize = 128;
        } else {
            roundedSize = (int) Math.min(Math.floor(w / targetSize),
                    Math.floor(h / targetSize));
        }

        if (roundedSize >= initialSize) {
            if (maxPixels == -1 && targetSize == -1) {
                initialSize = 1;
            } else if (targetSize != -1) {
                initialSize = roundedSize;
            }
        }
        return initialSize;
    }

    /**
     * The output is always exactly targetWidth by targetHeight. With returnSameIfEqual the input
     * is recycled unless it is itself returned; without it the input is never recycled.
     */
    public static Bitmap scaleAndCrop(Matrix matrix, Bitmap bitmap, int targetWidth, int targetHeight,
                                      boolean fullScale, boolean returnSameIfEqual) {

        int deltaX = bitmap.getWidth() - targetWidth;
        int deltaY = bitmap.getHeight() - targetHeight;

        Bitmap newBitmap = null;

        // Runs when the bitmap covers the target on both sides, or when fullScale allows scaling
        // up. The bitmap is scaled until one side matches the target exactly, then the overflow on
        // the other side is cropped evenly from both ends.
        if (fullScale || (deltaX >= 0 && deltaY >= 0)) {

            float bitmapAr = (float) bitmap.getWidth() / (float) bitmap.getHeight();
            float targetAr = (float) targetWidth / (float) targetHeight;

            Matrix m = null;

            // A bitmap wider than the target's aspect is matched on height, leaving extra width to
            // crop. Example: 1000x500 into 400x400 has aspect 2 > 1, so sm = 0.8 and it becomes
            // 800x400, then deltaX = 400 crops 200 px from each side.
            if (bitmapAr > targetAr) {

                float sm = (float) targetHeight / (float) bitmap.getHeight();
                // Factors from 0.9 to 1 skip rescaling; such a factor means that side already
                // meets the target, so the crop alone still fits.
                if (sm < 0.9f || sm > 1f) {
                    m = matrix;
                    m.setScale(sm, sm);
                }
            } else {

                float sm = (float) targetWidth / (float) bitmap.getWidth();
                if (sm < 0.9f || sm > 1f) {
                    m = matrix;
                    m.setScale(sm, sm);
                }
            }

            if (m != null) {
                newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                        m, true);
            } else {
                newBitmap = bitmap;
            }

            if (returnSameIfEqual) {
                if (newBitmap != bitmap) {
                    bitmap.recycle();
                }
            }
            deltaX = Math.max(0, newBitmap.getWidth() - targetWidth);
            deltaY = Math.max(0, newBitmap.getHeight() - targetHeight);

            // createBitmap throws if the region runs past the bitmap, so the scaled bitmap must be
            // at least targetWidth by targetHeight.
            Bitmap newScaledBitmap = Bitmap.createBitmap(newBitmap, deltaX / 2, deltaY / 2,
                    targetWidth, targetHeight);
            // The input itself is recycled here only with returnSameIfEqual, while a scaled
            // intermediate the caller never saw is always recycled once cropped.
            if (newScaledBitmap != newBitmap) {
                if (returnSameIfEqual || newBitmap != bitmap) {
                    newBitmap.recycle();
                }
            }
            newBitmap = newScaledBitmap;

        } else {
            // Reached when fullScale is false and the bitmap is smaller than the target on some
            // side. It is drawn unscaled at the center of a new, initially transparent bitmap and
            // cut evenly on any larger side. Example: 300x600 into 400x400 gives srcRect (0, 100,
            // 300, 500) and dstRect (50, 0, 350, 400).
            newBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newBitmap);

            final int srcX = Math.max(0, deltaX / 2);
            final int srcY = Math.max(0, deltaY / 2);

            final Rect srcRect = new Rect(srcX, srcY, srcX + Math.min(targetWidth, bitmap.getWidth()),
                    srcY + Math.min(targetHeight, bitmap.getHeight()));

            final int dstX = (targetWidth - srcRect.width()) / 2;
            final int dstY = (targetHeight - srcRect.height()) / 2;

            final Rect dstRect = new Rect(dstX, dstY, targetWidth - dstX, targetHeight - dstY);
            canvas.drawBitmap(bitmap, srcRect, dstRect, null);

            if (returnSameIfEqual) {
                bitmap.recycle();
            }
        }

        return newBitmap;
    }


    /**
     * Returns null when the bounds cannot be read, the decode is cancelled or memory runs out. A
     * supplied options object is changed: its inSampleSize and inJustDecodeBounds are left as set
     * here, and its bounds may be swapped.
     */
    public static Bitmap decodeSampledFile(int targetSize, int maxPixels,
                                           String filePath,
                                           BitmapFactory.Options options) {
        Bitmap unscaledBitmap = null;

        try {

            if (options == null) options = new BitmapFactory.Options();

            int orientation;
            try {
                ExifInterface exif = new ExifInterface(filePath);
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException e) {

                // A file without readable EXIF data is treated as upright.
                orientation = ExifInterface.ORIENTATION_NORMAL;
            }

            // The bounds-only pass fills outWidth and outHeight without allocating pixels, and -1
            // in either means the file could not be decoded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            if (options.mCancel || options.outWidth == -1
                    || options.outHeight == -1) {
                return null;
            }

            // For quarter turns the bounds are swapped, so the sample size is measured against the
            // image as shown after rotation.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90
                    || orientation == ExifInterface.ORIENTATION_ROTATE_270) {

                int temp = options.outWidth;
                options.outWidth = options.outHeight;
                options.outHeight = temp;
            }

            options.inSampleSize = calculateInSampleSize(options, targetSize,
                    maxPixels);
            options.inJustDecodeBounds = false;

            unscaledBitmap = BitmapFactory.decodeFile(filePath, options);

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                unscaledBitmap = rotateBitmap(unscaledBitmap, 90, null);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                unscaledBitmap = rotateBitmap(unscaledBitmap, 180, null);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                unscaledBitmap = rotateBitmap(unscaledBitmap, 270, null);
            }

        } catch (OutOfMemoryError ex) {
            Log.e(TAG, "Got oom exception ", ex);
            return null;
        }
        return unscaledBitmap;
    }

    /**
     * Decodes the stream in one pass, with the sample size taken from whatever outWidth and
     * outHeight the options already carry. No EXIF rotation is applied, and OutOfMemoryError
     * yields null.
     */
    public static Bitmap decodeSampledStream(int targetSize, int maxPixels,
                                             InputStream in,
                                             BitmapFactory.Options options) {
        Bitmap unscaledBitmap = null;

        try {

            if (options == null) options = new BitmapFactory.Options();

            options.inSampleSize = calculateInSampleSize(options, targetSize,
                    maxPixels);
            options.inJustDecodeBounds = false;

            unscaledBitmap = BitmapFactory.decodeStream(in, null, options);

        } catch (OutOfMemoryError ex) {
            Log.e(TAG, "Got oom exception ", ex);
        }
        return unscaledBitmap;
    }
}
