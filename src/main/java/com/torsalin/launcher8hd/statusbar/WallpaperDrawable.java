/*
 * Wraps another drawable and draws it at its intrinsic size, anchored at the top-left of the
 * wrapper's bounds instead of stretched. Alpha, color filter and opacity pass straight through.
 */
package com.torsalin.launcher8hd.statusbar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

public class WallpaperDrawable extends Drawable {
    private final Drawable drawable;

    public WallpaperDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // Example: bounds (0, 0, 1080, 1920) around a 1440x2560 image give (0, 0, 1440, 2560),
        // extending past the right and bottom edges.
        drawable.setBounds(left, top, left + drawable.getIntrinsicWidth(), top
                + drawable.getIntrinsicHeight());
    }

    @Override
    public void draw(Canvas canvas) {
        drawable.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        drawable.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return drawable.getOpacity();
    }
}
