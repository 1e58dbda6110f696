/*
 * Draws a darkening overlay on top of the layout's own background. Setting any background also
 * builds a small tiled black bitmap. When dark paint is enabled, onDraw stretches that overlay
 * over the whole view with an alpha scaled from the ratio passed to setRatio.
 */
package com.galvolin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MyCustomLayout extends RelativeLayout {
	/**
	 * Darkness fraction that onDraw turns into alpha as ratio*200: 0 draws nothing visible, 0.5
	 * gives 100 and 1 gives 200 out of 255.
	 */
	private float ratio = 0;
	private BitmapDrawable backgroundDrawable;
	private boolean darkPaintEnabled = false;
	private int lastWidth = 0, lastHeight = 0;

	public MyCustomLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyCustomLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyCustomLayout(Context context) {
		super(context);
	}

	@Override
	public void setBackgroundDrawable(Drawable d) {
		// The passed drawable becomes the real background, while the overlay built below ignores
		// it and is always solid black.
		super.setBackgroundDrawable(d);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		// A 10x10 black bitmap tiled with REPEAT on both axes covers any view size without
		// allocating a full-size bitmap.
		Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		c.drawRect(0, 0, 10, 10, paint);

		backgroundDrawable = new BitmapDrawable(getResources(),bitmap);
		backgroundDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		// The new overlay has no bounds yet: the next draw sets them whatever the size.
		lastWidth = lastHeight = 0;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (darkPaintEnabled && backgroundDrawable!=null) {
			// Bounds are reset only when the size changes or a background is set, so steady
			// redraws reuse the last rectangle.
			if (lastWidth != getWidth() || lastHeight != getHeight()) {
				lastWidth = getWidth();
				lastHeight = getHeight();
				backgroundDrawable.setBounds(new Rect(0, 0, lastWidth, lastHeight));
			}
			backgroundDrawable.setAlpha((int) (ratio * 200));
			backgroundDrawable.draw(canvas);
		}
	}

	public void setRatio(float f) {
		ratio = f;
		// invalidate schedules onDraw so the new alpha is shown.
		invalidate();
	}

	public void setEnableDarkPaint(boolean b) {
		// No redraw is requested here, so the new state appears on the next draw, such as the one
		// setRatio triggers.
		darkPaintEnabled = b;
	}
}
